/*
 * Rolls back business data selected through its detail records. Before the transaction it maps
 * record ids to bills and rejects the operation on a mutex conflict; otherwise it takes a
 * "rollbackbizdata" mutex. After the transaction it loads full business data rows for the selected
 * records and passes them, with the caller's app and form ids, to BizDataRollBackHelper. The mutex
 * is released in a finally block. When some rows fail, the result is rewritten: records whose code
 * has no error count as succeeded, and one error entry is added per failed code.
 */
package kd.swc.hpdi.opplugin.bizdata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.helper.BizDataBillMutexHelper;
import kd.swc.hpdi.business.helper.BizDataRollBackHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hpdi.opplugin.HPDIResMgrOpPlugin;
import kd.swc.hpdi.opplugin.validator.bizdata.BizDataRecordRollbackValidator;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;

/**
 * 业务数据回滚
 *
 */
public final class BizDataRecordRollbackOp extends AbstractOperationServicePlugIn {

    /** 互斥锁持有的批量事务单 id 列表，由 beginOperationTransaction 写入，afterExecuteOperationTransaction 释放。 */
    private List<Long> lockedBillIds = Collections.emptyList();

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        // 增加校验
        args.addValidator(new BizDataRecordRollbackValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        // bizdatacode must stay loaded, because the partial-success step matches records to the
        // error map by this code.
        fieldKeys.add("id");
        fieldKeys.add("bizdatastatus");
        fieldKeys.add("bizdatacode");
    }

    /**
     * 事务前：按业务数据明细反查所属事务单，预检互斥冲突并请求互斥锁；
     * 有冲突或请求不到锁时抛错阻断回滚操作。
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        if (SWCArrayUtils.isEmpty(dataEntities)) {
            return;
        }
        // Zero ids are dropped before mapping records to their bills.
        List<Long> recordIds =
                Arrays.stream(dataEntities).map(dy -> dy.getLong("id")).filter(id -> id != 0L).collect(Collectors.toList());
        // 互斥锁维度为批量事务单，从数据明细 id 反查批量事务单 id
        List<Long> billIds = BizDataBillMutexHelper.getBillIdsByDataIds(HPDIDataServiceHelper.HPDI_BIZDATARECORD_HELPER,
                recordIds);
        // With no owning bill, no lock is taken, and the finally block later finds lockedBillIds
        // empty.
        if (CollectionUtils.isEmpty(billIds)) {
            return;
        }
        // 先预检冲突，命中则直接抛出冲突信息
        List<String> conflictMsgs = BizDataBillMutexHelper.checkBillMutex(billIds);
        if (!conflictMsgs.isEmpty()) {
            // Thrown before the lock request, so a conflict ends the operation with nothing to
            // release.
            throw new KDBizException(new ErrorCode("", String.join("\n", conflictMsgs)));
        }
        // 请求互斥锁，请求不到直接阻断回滚操作
        if (!BizDataBillMutexHelper.requireBillMutex(billIds, "rollbackbizdata")) {
            // 通过预检后仍争抢失败：重新获取冲突信息，没有则用兜底提示
            List<String> msgs = BizDataBillMutexHelper.checkBillMutex(billIds);
            // A failed request after a clean precheck means a bill was claimed in between. The
            // conflicts are re-read, and the fallback text is used when that read is empty.
            String errMsg = msgs.isEmpty() ? HPDIResMgrOpPlugin.getMsgOfBillMutexFallback()
                : String.join("\n", msgs);
            throw new KDBizException(new ErrorCode("", errMsg));
        }
        // 记录已加锁的事务单，事务后释放
        lockedBillIds = billIds;
    }

    /**
     * 事务后：执行回滚，无论成败都释放互斥锁。
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        // The finally block frees the mutex even if the rollback throws, then resets the list so a
        // repeated call releases nothing.
        try {
            doRollbackAfterTransaction(args);
        } finally {
            if (!CollectionUtils.isEmpty(lockedBillIds)) {
                BizDataBillMutexHelper.releaseBillMutex(lockedBillIds, "rollbackbizdata");
                lockedBillIds = Collections.emptyList();
            }
        }
    }

    /**
     * 事务后实际回滚逻辑。
     */
    private void doRollbackAfterTransaction(AfterOperationArgs args) {
        DynamicObject[] bizDataRecordArr = args.getDataEntities();
        // Returning here still lets the caller's finally block release any held lock.
        if (SWCArrayUtils.isEmpty(bizDataRecordArr)) {
            return;
        }
        // 获取业务数据明细id，页面选择的是业务数据明细，回滚时按照业务数据回滚
        List<Long> bizDataRecordIds = Arrays.stream(bizDataRecordArr).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        // Every property of hpdi_bizdata is selected, so the rollback helper receives whole rows
        // rather than a subset.
        String allCols = SWCEntityServiceHelper.getSelectProperties("hpdi_bizdata");
        DynamicObject[] bizDataArr = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.query(allCols,
                new QFilter[] {new QFilter("bizdatarecord", "in", bizDataRecordIds)});

        // 传入调用方应用与单据FormId，执行无环回滚
        Map<String, Object> param = new HashMap<>(16);
        // When the options carry no variables, param is passed to the helper empty.
        Map<String, String> variables = this.getOption().getVariables();
        if (null != variables) {
            param.put("appNumber", variables.get("currbizappid"));
            param.put("billFormId", variables.get("billFormId"));
        }
        // The code below treats the keys as bizdatacode values and the values as failure reasons.
        // When the map is empty, the operation result is left exactly as the framework built it.
        Map<String, String> errorMap = BizDataRollBackHelper.doRollBackForNoCircle(param, bizDataArr, true);

        // 回滚失败则返回错误信息
        if (!errorMap.isEmpty()) {

            // 这里考虑部分成功，重置OperationResult信息
            int initialCapacity = bizDataRecordArr.length - errorMap.size();
            // Capacity example: 5 records with 2 errors gives 3, while 2 records with 2 errors
            // gives 0, so 10 is used instead.
            initialCapacity = initialCapacity > 0 ? initialCapacity : 10;
            List<Object> successPkIds = new ArrayList<>(initialCapacity);
            // A record counts as succeeded only when its own bizdatacode has no entry in errorMap.
            for (DynamicObject bizDataRecord : bizDataRecordArr) {
                if (!errorMap.containsKey(bizDataRecord.getString("bizdatacode"))) {
                    successPkIds.add(bizDataRecord.getLong("id"));
                }
            }

            // 添加成功信息
            this.getOperationResult().setSuccessPkIds(successPkIds);

            // 错误信息添加
            for (Map.Entry<String, String> entry : errorMap.entrySet()) {
                // One OperateErrorInfo is built per failed code, each with the error code
                // rollback_fail and the Error level.
                OperateErrorInfo errorInfo = new OperateErrorInfo();

                errorInfo.setErrorCode("rollback_fail");
                // 回滚失败信息：编码：失败原因
                errorInfo.setMessage(entry.getKey() + "：" + entry.getValue());
                errorInfo.setErrorLevel(String.valueOf(ErrorLevel.Error));

                // Each entry is appended to the result's error list, after whatever errors it
                // already holds.
                this.getOperationResult().getAllErrorInfo().add(errorInfo);
            }

        }
    }

}
