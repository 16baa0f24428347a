/*
 * Operation plugin run on business data records that transfers the business data rows behind them
 * to salary. Before the transaction it maps record ids to their owning bills and rejects the
 * operation on a mutex conflict. Otherwise it takes a "calsalary" mutex and remembers the bills in
 * lockedBillIds. After the transaction it queries the business data rows linked to the selected
 * records, groups them by billtype and calls AddTransSalaryService. The mutex is released in a
 * finally block. Unlike BizDataCalSalaryOp, the transfer runs after the transaction rather than at
 * its end.
 */
package kd.swc.hpdi.opplugin.bizdata;

import com.google.common.base.Strings;
import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.bizdata.enums.OperateStep;
import kd.swc.hpdi.business.helper.BizDataBillMutexHelper;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hpdi.business.service.AddTransSalaryService;
import kd.swc.hpdi.opplugin.HPDIResMgrOpPlugin;
import kd.swc.hpdi.opplugin.validator.bizdata.BizDataCalSalaryValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 业务数据-传薪资
 *
 */
public final class BizDataRecordCalSalaryOp extends AbstractOperationServicePlugIn {

    /** 互斥锁持有的批量事务单 id 列表，由 beginOperationTransaction 写入，afterExecuteOperationTransaction 释放。 */
    private List<Long> lockedBillIds = Collections.emptyList();
    
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new BizDataCalSalaryValidator());
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        // Only id and bizdatacode are loaded from the records; billtype comes from a separate
        // query in doCalSalaryAfterTransaction.
        fieldKeys.add("id");
        fieldKeys.add("bizdatacode");
    }

    /**
     * 事务前：按业务数据明细反查所属事务单，预检互斥冲突并请求互斥锁；
     * 有冲突或请求不到锁时抛错阻断传薪操作。
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        if (null == dataEntities || dataEntities.length == 0) {
            return;
        }
        List<Long> bizDataRecordIds =
                Arrays.stream(dataEntities).map(dy -> dy.getLong("id")).filter(id -> id != 0L).collect(Collectors.toList());
        // 互斥锁维度为批量事务单，从数据明细 id 反查批量事务单 id
        List<Long> billIds = BizDataBillMutexHelper.getBillIdsByDataIds(HPDIDataServiceHelper.HPDI_BIZDATARECORD_HELPER,
                bizDataRecordIds);
        if (CollectionUtils.isEmpty(billIds)) {
            // Without owning bills no lock is taken, and lockedBillIds stays empty for the finally
            // block.
            return;
        }
        // 先预检冲突，命中则直接抛出冲突信息
        List<String> conflictMsgs = BizDataBillMutexHelper.checkBillMutex(billIds);
        if (!conflictMsgs.isEmpty()) {
            // Thrown before any lock is requested, so the operation stops with nothing to release.
            throw new KDBizException(new ErrorCode("", String.join("\n", conflictMsgs)));
        }
        // 请求互斥锁，请求不到直接阻断传薪操作
        if (!BizDataBillMutexHelper.requireBillMutex(billIds, "calsalary")) {
            // 通过预检后仍争抢失败：重新获取冲突信息，没有则用兜底提示
            List<String> msgs = BizDataBillMutexHelper.checkBillMutex(billIds);
            // A failed request after a clean precheck means another operation claimed a bill in
            // between. The conflicts are read again, and the fallback text is used when none are
            // returned.
            String errMsg = msgs.isEmpty() ? HPDIResMgrOpPlugin.getMsgOfBillMutexFallback()
                : String.join("\n", msgs);
            throw new KDBizException(new ErrorCode("", errMsg));
        }
        // 记录已加锁的事务单，事务后释放
        lockedBillIds = billIds;
    }

    /**
     * 事务后：执行传薪，无论成败都释放互斥锁。
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        // The lock covers the whole transaction plus the transfer after it. The finally block
        // frees the lock even if the transfer throws, then empties the list so it cannot be
        // released twice.
        try {
            doCalSalaryAfterTransaction(args);
        } finally {
            if (!CollectionUtils.isEmpty(lockedBillIds)) {
                BizDataBillMutexHelper.releaseBillMutex(lockedBillIds, "calsalary");
                lockedBillIds = Collections.emptyList();
            }
        }
    }

    /**
     * 事务后实际传薪逻辑，委托 {@link AddTransSalaryService#transSalary(List, String)}，
     * 操作步骤使用 {@link OperateStep#HAND_TRANS_SALARYA}。
     */
    private void doCalSalaryAfterTransaction(AfterOperationArgs args) {
        DynamicObject[] bizDataRecordArr = args.getDataEntities();
        // 获取业务数据明细id，页面选择的是业务数据明细，但是传薪时按照业务数据传薪
        List<Long> bizDataRecordIds = Arrays.stream(bizDataRecordArr).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        // The query returns every business data row whose bizdatarecord is among the selected ids,
        // so the row count can differ from the number of records.
        SWCDataServiceHelper bizDataHelper = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER;
        // 查询业务数据单据信息
        QFilter bizDataFilter = new QFilter("bizdatarecord", "in", bizDataRecordIds);
        DynamicObject[] bizDataArr =
                bizDataHelper.query("id, bizdatacode, billtype, bizitemgroup", new QFilter[] {bizDataFilter});

        // 数据按照来源（billtype）分类
        Map<String, List<DynamicObject>> bizDataByBillType =
                Arrays.stream(bizDataArr).collect(Collectors.groupingBy(bizData -> Strings.nullToEmpty(bizData.getString("billtype"))));

        // billtype 为 2 以外的数据不为空才进行传薪资操作
        List<DynamicObject> bizDataList = Lists.newArrayListWithCapacity(10);
        // Everything except billtype "2" is transferred; for example, rows typed 1, 2, 3 give a
        // list of two.
        bizDataByBillType.forEach((key, val) -> {
            if(!"2".equals(key)){
                bizDataList.addAll(val);
            }
        });

        if (!CollectionUtils.isEmpty(bizDataList)) {
            // The service gets every row except billtype "2", with the HAND_TRANS_SALARYA step code.
            BizDataHelper.getTransSalaryService(AddTransSalaryService.class)
                    .transSalary(bizDataList, OperateStep.HAND_TRANS_SALARYA.getCode());
        }
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs args) {
        // The processing text replaces the message only on success; a failed result is returned
        // unchanged.
        boolean isSucc = args.getOperationResult().isSuccess();
        // 操作成功后，替换为传薪处理的提示
        if (isSucc) {
            getOperationResult().setMessage(HPDIResMgrOpPlugin.getMsgOfTransSalaryProcess());
        }
    }
}
