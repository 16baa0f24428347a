/*
 * Operation plugin that hands selected business data rows to the salary transfer service. Before
 * the transaction it maps the rows to their owning bills and rejects the operation if any bill has
 * a mutex conflict. Otherwise it takes a "calsalary" mutex on those bills and keeps their ids in
 * lockedBillIds. When the transaction ends it groups the rows by billtype, calls
 * AddTransSalaryService and releases the mutex in a finally block. On success, the operation
 * message is replaced with the salary-transfer processing text.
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
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.bizdata.enums.OperateStep;
import kd.swc.hpdi.business.helper.BizDataBillMutexHelper;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hpdi.business.service.AddTransSalaryService;
import kd.swc.hpdi.opplugin.HPDIResMgrOpPlugin;
import kd.swc.hpdi.opplugin.validator.bizdata.BizDataCalSalaryValidator;

/**
 * 业务数据-传薪资
 *
 */
public final class BizDataCalSalaryOp extends AbstractOperationServicePlugIn {

    /** 互斥锁持有的批量事务单 id 列表，由 beginOperationTransaction 写入，endOperationTransaction 释放。 */
    private List<Long> lockedBillIds = Collections.emptyList();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        // billtype, which doCalSalaryInTransaction groups on, is one of the keys requested here
        // alongside the fields the validator works with.
        fieldKeys.add("id");
        fieldKeys.add("bizdatastatus");
        fieldKeys.add("batchnum");
        fieldKeys.add("empposorgrel");
        fieldKeys.add("payrollgrp");
        fieldKeys.add("bizitemgroup");
        fieldKeys.add("bizitemgroup.calperiodtype.id");
        fieldKeys.add("bizitemgroup.createorg.id");
        fieldKeys.add("bizitem");
        fieldKeys.add("currency");
        fieldKeys.add("effectivedate");
        fieldKeys.add("expirydate");
        fieldKeys.add("bizdatacode");
        fieldKeys.add("description");
        fieldKeys.add("value");
        fieldKeys.add("transsalaryerror");
        fieldKeys.add("submitdate");
        fieldKeys.add("errormsg");
        fieldKeys.add("billtype");
        fieldKeys.add("depemp");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new BizDataCalSalaryValidator());
    }

    /**
     * 事务前：按业务数据反查所属事务单，预检互斥冲突并请求互斥锁；
     * 有冲突或请求不到锁时抛错阻断传薪操作。
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        if (null == dataEntities || dataEntities.length == 0) {
            return;
        }
        // Zero ids are filtered out before the bill lookup.
        List<Long> bizDataIds =
            Arrays.stream(dataEntities).map(dy -> dy.getLong("id")).filter(id -> id != 0L).collect(Collectors.toList());
        // 互斥锁维度为事务单，从业务数据 id 反查事务单 id
        List<Long> billIds = BizDataBillMutexHelper.getBillIdsByDataIds(HPDIDataServiceHelper.HPDI_BIZDATA_HELPER, bizDataIds);
        // When no owning bill is found, no lock is taken and lockedBillIds stays empty, so the
        // finally block in endOperationTransaction releases nothing.
        if (CollectionUtils.isEmpty(billIds)) {
            return;
        }
        // 先预检冲突，命中则直接抛出冲突信息
        List<String> conflictMsgs = BizDataBillMutexHelper.checkBillMutex(billIds);
        if (!conflictMsgs.isEmpty()) {
            // All conflict messages are joined with newlines into a single exception. This is
            // thrown before any lock is held, so there is nothing to release.
            throw new KDBizException(new ErrorCode("", String.join("\n", conflictMsgs)));
        }
        // 请求互斥锁，请求不到直接阻断传薪操作
        if (!BizDataBillMutexHelper.requireBillMutex(billIds, "calsalary")) {
            // 通过预检后仍争抢失败：重新获取冲突信息，没有则用兜底提示
            List<String> msgs = BizDataBillMutexHelper.checkBillMutex(billIds);
            // A false result after a clean precheck means the bills were claimed in between, so
            // the conflicts are read again. If that second read returns nothing, the fallback text
            // is used.
            String errMsg = msgs.isEmpty() ? HPDIResMgrOpPlugin.getMsgOfBillMutexFallback()
                : String.join("\n", msgs);
            throw new KDBizException(new ErrorCode("", errMsg));
        }
        // 记录已加锁的事务单，事务结束时释放
        lockedBillIds = billIds;
    }

    /**
     * 事务结束时：执行传薪，无论成败都释放互斥锁。
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        // Release runs even when the salary transfer throws. Resetting to an empty list means a
        // repeated call on this instance releases nothing twice.
        try {
            doCalSalaryInTransaction(args);
        } finally {
            if (!CollectionUtils.isEmpty(lockedBillIds)) {
                BizDataBillMutexHelper.releaseBillMutex(lockedBillIds, "calsalary");
                lockedBillIds = Collections.emptyList();
            }
        }
    }

    /**
     * 实际传薪逻辑，委托 {@link AddTransSalaryService#transSalary(List, String)}，
     * 操作步骤使用 {@link OperateStep#HAND_TRANS_SALARYA}。
     */
    private void doCalSalaryInTransaction(EndOperationTransactionArgs args) {
        DynamicObject[] bizDataArr = args.getDataEntities();
        // 数据按照来源（billtype）分类
        Map<String, List<DynamicObject>> bizDataByBillType =
                Arrays.stream(bizDataArr).collect(Collectors.groupingBy(bizData -> Strings.nullToEmpty(bizData.getString("billtype"))));

        // billtype 为 2 以外的数据不为空才进行传薪资操作
        List<DynamicObject> bizDataList = Lists.newArrayListWithCapacity(10);
        // Rows of every billtype except "2" are transferred; for example, rows typed 1, 2, 1 give
        // a list of two.
        bizDataByBillType.forEach((key, val) -> {
            if(!"2".equals(key)){
                bizDataList.addAll(val);
            }
        });

        if (!CollectionUtils.isEmpty(bizDataList)) {
            // The service receives every row except billtype "2", together with the
            // HAND_TRANS_SALARYA step code.
            BizDataHelper.getTransSalaryService(AddTransSalaryService.class)
                    .transSalary(bizDataList, OperateStep.HAND_TRANS_SALARYA.getCode());
        }
    }

    @Override
    public void onReturnOperation(ReturnOperationArgs args) {
        // The message is replaced only when the result reports success; a failed result keeps its
        // own messages.
        boolean isSucc = args.getOperationResult().isSuccess();
        // 操作成功后，替换为传薪处理的提示
        if (isSucc) {
            getOperationResult().setMessage(HPDIResMgrOpPlugin.getMsgOfTransSalaryProcess());
        }
    }

}
