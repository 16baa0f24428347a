/*
 * Runs the rollback operation on business data records. A validator screens the records first.
 * When the transaction starts, each bill the records belong to gets an exclusive lock. After the
 * transaction, the rollback runs and the locks are released. The locked bill ids are kept on the
 * plugin instance between beginOperationTransaction and afterExecuteOperationTransaction, so both
 * must run in that order on one instance. Rollback failures give a partial success: records
 * without an error become the success pk ids, and each failure becomes an error entry.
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
import kd.swc.hpdi.opplugin.validator.bizdata.BizDataRollbackValidator;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;

public final class BizDataRollbackOp extends AbstractOperationServicePlugIn {



    /**
     * 本次操作加锁的单据ID列表（用于事务结束后释放）
     */
    private List<Long> lockedBillIds = Collections.emptyList();

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new BizDataRollbackValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        // id is needed in both transaction phases to map each record to its bill and to reload it
        // for rollback.
        fieldKeys.add("id");
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        if (SWCArrayUtils.isEmpty(dataEntities)) {
            return;
        }

        // 为本次涉及的依赖明细，加上单据级别的排他锁
        List<Long> bizDataIds = Arrays.stream(dataEntities)
            .map(dy -> dy.getLong("id"))
            .filter(id -> id != 0)
            .collect(Collectors.toList());
        // Ids of 0 are dropped before the records are mapped to their owning bills. If no bill is
        // found, there is nothing to lock and the operation goes on unlocked.
        List<Long> billIds = BizDataBillMutexHelper.getBillIdsByDataIds(HPDIDataServiceHelper.HPDI_BIZDATA_HELPER,
            bizDataIds);
        if (CollectionUtils.isEmpty(billIds)) {
            return;
        }
        // Conflicts are checked before trying to lock so the user sees which bills are busy. All
        // messages are joined with newlines into one error.
        List<String> conflictMsgs = BizDataBillMutexHelper.checkBillMutex(billIds);
        if (!conflictMsgs.isEmpty()) {
            throw new KDBizException(new ErrorCode("", String.join("\n", conflictMsgs)));
        }
        // Acquiring can still fail if another operation locks a bill after the check. Checking
        // again then gives the specific conflict, or the generic fallback message when no conflict
        // is reported any more.
        if (!BizDataBillMutexHelper.requireBillMutex(billIds,
            "rollbackbizdata")) {
            List<String> msgs = BizDataBillMutexHelper.checkBillMutex(billIds);
            String errMsg = msgs.isEmpty()
                ? HPDIResMgrOpPlugin.getMsgOfBillMutexFallback()
                : String.join("\n", msgs);
            throw new KDBizException(new ErrorCode("", errMsg));
        }
        // Stored only after a successful acquire, so the finally block releases exactly these
        // bills.
        this.lockedBillIds = billIds;
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        try {
            doRollbackAfterTransaction(args);
        } finally {
            // Release is in finally so the bills are freed even if the rollback throws. The list
            // is reset so a second call does not release again.
            if (!CollectionUtils.isEmpty(this.lockedBillIds)) {
                BizDataBillMutexHelper.releaseBillMutex(this.lockedBillIds,
                    "rollbackbizdata");
                this.lockedBillIds = Collections.emptyList();
            }
        }
    }

    private void doRollbackAfterTransaction(AfterOperationArgs args) {
        DynamicObject[] waitRollbackData = args.getDataEntities();

        if (SWCArrayUtils.isEmpty(waitRollbackData)) {
            return;
        }

        // Unlike the locking step, ids of 0 are not filtered out here.
        List<Long> bizDataIds = Arrays.stream(waitRollbackData)
                .map(dy -> dy.getLong("id"))
                .collect(Collectors.toList());

        // Every hpdi_bizdata column is reloaded, because the rollback helper is given full records
        // rather than the operation's entities, which carry only id.
        String allCols = SWCEntityServiceHelper.getSelectProperties("hpdi_bizdata");

        DynamicObject[] bizDataArr = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER
                .query(allCols, new QFilter[] { new QFilter("id", "in", bizDataIds) });

        List<DynamicObject> bizDataList = Arrays.asList(bizDataArr);

        String opKey = args.getOperationKey();

        Map<String, Object> param = new HashMap<>(16);

        /** 新版回滚需要传appnumber和单据的FormId */
        Map<String, String> variables = this.getOption().getVariables();
        // appNumber and billFormId go into param only when the option has variables; otherwise
        // param stays empty.
        if (null != variables) {
            param.put("appNumber", variables.get("currbizappid"));
            param.put("billFormId", variables.get("billFormId"));
        }
        Map<String, String> errorMap = new HashMap<>(16);

        /**
         * 判断是否是关闭循环回滚
         */
        if ("nocirclerollback".equals(opKey)) {
            // Only the nocirclerollback key runs a rollback here; any other key leaves errorMap
            // empty and the operation result untouched. The keys of errorMap are matched against
            // bizdatacode below.
            errorMap = BizDataRollBackHelper.doRollBackForNoCircle(param, bizDataArr, false);
        }

        if (!errorMap.isEmpty()) {
            // Example: 5 records with 2 errors gives a capacity of 3. If the errors equal or
            // exceed the records, it falls back to 10.
            int initialCapacity = bizDataList.size() - errorMap.size();
            initialCapacity = initialCapacity > 0 ? initialCapacity : 10;
            List<Object> successBizDataIds = new ArrayList<>(initialCapacity);

            Map<String, String> codeMap = new HashMap<>(bizDataList.size());

            // A record counts as successful only when its bizdatacode is absent from errorMap, so
            // records sharing a code succeed or fail together.
            for (DynamicObject bizData : bizDataList) {
                String bizDataCode = bizData.getString("bizdatacode");
                codeMap.put(bizDataCode, bizDataCode);
                if (!errorMap.containsKey(bizDataCode)) {
                    successBizDataIds.add(bizData.getLong("id"));
                }
            }

            // 添加部分数据回滚错误信息
            getOperationResult().setSuccessPkIds(successBizDataIds);

            for (Map.Entry<String, String> entry : errorMap.entrySet()) {
                OperateErrorInfo errorInfo = new OperateErrorInfo();
                errorInfo.setErrorCode("rollback_fail");
                // The message is the code followed by the failure text. An error key that matches
                // no loaded record gives a null code, printed as "null".
                errorInfo.setMessage(codeMap.get(entry.getKey()) + "：" + entry.getValue());
                errorInfo.setErrorLevel(String.valueOf(ErrorLevel.Error));
                getOperationResult().getAllErrorInfo().add(errorInfo);
            }
        }
    }

}
