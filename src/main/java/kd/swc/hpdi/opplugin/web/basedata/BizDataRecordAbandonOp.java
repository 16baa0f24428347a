/*
 * Abandons business data records. A validator is registered first. Inside the transaction, the
 * bills that contain the records are checked for conflicts and locked under the "abandonbizdata"
 * key. The records and their linked bizdata rows are then set to DISABLED, one operate log is
 * saved per record, and the transfer status is updated for submitted records. lockedBillIds holds
 * the locked bills between lock and release. The finally block frees them whether the abandon
 * succeeds or throws.
 */
package kd.swc.hpdi.opplugin.web.basedata;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.helper.BizDataBillEntryHelper;
import kd.swc.hpdi.business.helper.BizDataBillMutexHelper;
import kd.swc.hpdi.business.helper.BizDataRollBackHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hpdi.opplugin.HPDIResMgrOpPlugin;
import kd.swc.hpdi.opplugin.validator.bizdata.BizDataRecordAbandonValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.BizDataOperateEnum;
import kd.swc.hsbp.common.enums.BizDataStatusEnum;

/**
 * 业务数据记录作废op
 *
 */
public final class BizDataRecordAbandonOp extends AbstractOperationServicePlugIn {

    /**
     * 被锁的业务单据ID列表
     */
    private List<Long> lockedBillIds = Collections.emptyList();

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        // Only these two fields are loaded with the operation entities; doAbandonInTransaction
        // queries the records again with the wider field list it needs.
        fieldKeys.add("bizdatastatus");
        fieldKeys.add("bizdatacode");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new BizDataRecordAbandonValidator());// 校验器
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        // A null or empty batch returns at once, before any lock is taken.
        if (ObjectUtils.isEmpty(dataEntities)) {
            return;
        }
        // 检查单据互斥
        List<Long> bizDataRecordIds = Arrays.stream(dataEntities).map(dy -> dy.getLong("id")).filter(id -> id != 0L)
            .collect(Collectors.toList());
        // Ids of 0 were dropped above, so only saved records are mapped to their bills. If no bill
        // is found, no lock is taken and the abandon goes ahead without one.
        List<Long> billIds = BizDataBillMutexHelper.getBillIdsByDataIds(HPDIDataServiceHelper.HPDI_BIZDATARECORD_HELPER,
            bizDataRecordIds);
        if (!CollectionUtils.isEmpty(billIds)) {
            // Conflicts that already exist fail the operation before any lock is tried, with all
            // messages joined by newlines.
            List<String> conflictMsgs = BizDataBillMutexHelper.checkBillMutex(billIds);
            if (!conflictMsgs.isEmpty()) {
                throw new KDBizException(new ErrorCode("", String.join("\n", conflictMsgs)));
            }
            // If the lock cannot be taken, the conflicts are read again to explain why. When that
            // second check finds none, the fallback message from HPDIResMgrOpPlugin is used
            // instead.
            if (!BizDataBillMutexHelper.requireBillMutex(billIds, "abandonbizdata")) {
                List<String> msgs = BizDataBillMutexHelper.checkBillMutex(billIds);
                String errMsg = msgs.isEmpty() ? HPDIResMgrOpPlugin.getMsgOfBillMutexFallback() : String.join("\n", msgs);
                throw new KDBizException(new ErrorCode("", errMsg));
            }
            // Stored only after the lock succeeds, so the finally block releases only locks this
            // call holds.
            this.lockedBillIds = billIds;
        }

        try {
            doAbandonInTransaction(bizDataRecordIds);
        } finally {
            if (!CollectionUtils.isEmpty(this.lockedBillIds)) {
                BizDataBillMutexHelper.releaseBillMutex(this.lockedBillIds, "abandonbizdata");
                // Reset after release, so a later call on this plugin instance cannot release the
                // same bills again.
                this.lockedBillIds = Collections.emptyList();
            }
        }
    }

    private void doAbandonInTransaction(List<Long> pkIdList) {
        SWCDataServiceHelper bizDataRecordHelper = HPDIDataServiceHelper.HPDI_BIZDATARECORD_HELPER;
        QFilter qFilter = new QFilter("id", "in", pkIdList);
        DynamicObject[] bizDataRecords = bizDataRecordHelper.query(
                "id,bizdatastatus,bizdatacode,applyno,submission,empposorgrel,empposorgrel.adminorg,bizitemgroup,payrollgrp.id, errormsg",
                qFilter.toArray());
        List<DynamicObject> waitSaveOperateLogs = new ArrayList<>(bizDataRecords.length);
        // 业务数据编号+申请单号，记录
        Table<String, String, DynamicObject> statusTable = HashBasedTable.create();
        for (DynamicObject record : bizDataRecords) {
            // 操作日志
            waitSaveOperateLogs.add(BizDataRollBackHelper.assembleOperateLogForStatus(record, true,
                    BizDataStatusEnum.getDesc(record.getString("bizdatastatus")),
                    BizDataStatusEnum.DISABLED.getDesc(), BizDataOperateEnum.OPERATE_ABANDON.getCode()));
            record.set("bizdatastatus", BizDataStatusEnum.DISABLED.getCode());
            // Only records whose submission is "1" are put in the table, keyed by bizdatacode and
            // applyno. A second record with the same pair replaces the first.
            if ("1".equals(record.getString("submission"))) {
                statusTable.put(record.getString("bizdatacode"), record.getString("applyno"), record);
            }
        }
        SWCDataServiceHelper bizDataHelper = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER;
        // The bizdata rows that point at these records through bizdatarecord are disabled too.
        QFilter bizDataFilter = new QFilter("bizdatarecord", "in", pkIdList);
        DynamicObject[] bizDataArr = bizDataHelper.query("id,bizdatastatus", new QFilter[] {bizDataFilter});
        for (DynamicObject bizDataDy : bizDataArr) {
            bizDataDy.set("bizdatastatus", BizDataStatusEnum.DISABLED.getCode());
        }
        // 保存
        bizDataRecordHelper.update(bizDataRecords);
        bizDataHelper.update(bizDataArr);
        // Logs are saved after both updates. The table of submitted records is then passed on to
        // update their linked status.
        HPDIDataServiceHelper.HPDI_BIZDATAOPERATELOG_HELPER.save(waitSaveOperateLogs.toArray(new DynamicObject[0]));
        // 更新已提交记录的关联状态
        BizDataBillEntryHelper.updateTransSalaryStatus(statusTable);
    }

}
