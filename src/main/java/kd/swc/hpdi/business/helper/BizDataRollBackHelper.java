/*
 * Withdraws pushed business data from payroll (rollback without a recalculation cycle) and builds
 * the operate-log rows of a status change.
 */
package kd.swc.hpdi.business.helper;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.service.PayrollService;
import kd.bos.service.ServiceFactory;
import kd.swc.hsbp.common.enums.BizDataStatusEnum;

/**
 * 业务数据撤回帮助类
 */
public final class BizDataRollBackHelper {

    private BizDataRollBackHelper() {
    }

    /**
     * 组装状态变更操作日志：为该数据新建一条 hpdi_bizdataoperatelog。
     */
    public static DynamicObject assembleOperateLogForStatus(DynamicObject bizData, boolean isHorizontal,
            String fromStatusDesc, String toStatusDesc, String operateCode) {
        // Only builds the log object; saving happens later, when saveStatusChange stores the
        // collected list.
        DynamicObject operateLog = HPDIDataServiceHelper.HPDI_BIZDATAOPERATELOG_HELPER.generateEmptyDynamicObject();
        operateLog.set("bizdatacode", bizData.getString("bizdatacode"));
        operateLog.set("applyno", bizData.getString("applyno"));
        operateLog.set("empposorgrel", bizData.get("empposorgrel"));
        // The log's org is the admin org of the data's relation, not an org field on the data
        // itself.
        operateLog.set("org", bizData.get("empposorgrel.adminorg"));
        operateLog.set("bizitemgroup", bizData.get("bizitemgroup"));
        operateLog.set("bizitem", bizData.get("bizitem"));
        operateLog.set("payrollgrp", bizData.get("payrollgrp"));
        operateLog.set("ishorizontal", isHorizontal);
        // Rollback passes "nocirclerollback" here and a push passes its operateStep; the before
        // and after fields take status descriptions, not codes.
        operateLog.set("operatetype", operateCode);
        operateLog.set("beforestatus", fromStatusDesc);
        operateLog.set("afterstatus", toStatusDesc);
        operateLog.set("operatetime", new Date());
        return operateLog;
    }

    /**
     * 非循环撤回：返回识别号 -> 失败原因，全部撤回时为空。
     */
    public static Map<String, String> doRollBackForNoCircle(Map<String, Object> param, DynamicObject[] bizDataArr,
            boolean isRecord) {
        // LinkedHashMap keeps codes in the order they first failed; a code that fails on several
        // rows keeps one entry, holding the last message.
        Map<String, String> errorMap = new LinkedHashMap<>(16);
        String pushed = BizDataStatusEnum.PUSHED.getCode();
        String rollback = BizDataStatusEnum.ROLLBACK.getCode();
        PayrollService payroll = ServiceFactory.getService(PayrollService.class);
        Set<String> withdrawnCodes = new HashSet<>(16);
        List<DynamicObject> rollbackList = new ArrayList<>(bizDataArr.length);
        List<DynamicObject> operateLogs = new ArrayList<>(bizDataArr.length);
        Set<Long> recordIds = new HashSet<>(16);
        // Keyed by code and applyno; holds the row whose new status the matching bill entry gets.
        Table<String, String, DynamicObject> statusTable = HashBasedTable.create();
        // 记录（同一识别号）只在其数据全部已推送算薪时撤回
        Set<String> unpushedCodes = Arrays.stream(bizDataArr)
            .filter(bizData -> !pushed.equals(bizData.getString("bizdatastatus")))
            .map(bizData -> bizData.getString("bizdatacode")).collect(Collectors.toSet());
        for (DynamicObject bizData : bizDataArr) {
            String bizDataCode = bizData.getString("bizdatacode");
            // For a record, a row is refused when any row with its code is not pushed, so a record
            // rolls back whole or not at all; otherwise each row is judged only by its own status.
            if (isRecord ? unpushedCodes.contains(bizDataCode) : !pushed.equals(bizData.getString("bizdatastatus"))) {
                errorMap.put(bizDataCode, ResManager.loadKDString("撤回失败：只有“已推送算薪”的数据才能撤回。",
                        "BizDataRollBackHelper_0", "swc-hpdi-opplugin"));
                continue;
            }
            // 同一识别号的数据（横向模板的一条记录）一次撤回
            String reason = withdrawnCodes.contains(bizDataCode) ? null : payroll.withdraw(bizDataCode);
            // On a failed withdraw the code is not added to withdrawnCodes, so a later row with
            // the same code calls withdraw again.
            if (reason != null) {
                errorMap.put(bizDataCode, reason);
                continue;
            }
            // Added only after success, so later rows of this code skip the payroll call and roll
            // back with it.
            withdrawnCodes.add(bizDataCode);
            operateLogs.add(assembleOperateLogForStatus(bizData, isRecord, BizDataStatusEnum.getDesc(pushed),
                    BizDataStatusEnum.getDesc(rollback), "nocirclerollback"));
            // The status is changed in memory only; it is stored by saveStatusChange after the
            // loop.
            bizData.set("bizdatastatus", rollback);
            if (isRecord) {
                // The set keeps each record id once; every collected record is given the rollback
                // status below.
                recordIds.add(bizData.getLong("bizdatarecord.id"));
            }
            // Only rows with submission "1" go to the bill entries; a later row with the same code
            // and applyno replaces an earlier one in the table.
            if ("1".equals(bizData.getString("submission"))) {
                statusTable.put(bizDataCode, bizData.getString("applyno"), bizData);
            }
            rollbackList.add(bizData);
        }
        Map<Long, String> recordStatusMap = new HashMap<>(16);
        recordIds.forEach(recordId -> recordStatusMap.put(recordId, rollback));
        // Runs even when no row was rolled back, with empty lists and map.
        saveStatusChange(rollbackList, recordStatusMap, operateLogs, statusTable);
        return errorMap;
    }

    /**
     * 保存状态变更：保存数据、其记录的新状态与操作日志，再回写分录（按识别号与申请单号）并刷新提报单推送状态。
     */
    public static void saveStatusChange(List<DynamicObject> bizDataList, Map<Long, String> recordStatusMap,
            List<DynamicObject> operateLogs, Table<String, String, DynamicObject> statusTable) {
        // The data is updated first, because the bill refresh at the end reads the data statuses
        // back from the store.
        HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.update(bizDataList.toArray(new DynamicObject[0]));
        List<DynamicObject> records = new ArrayList<>(recordStatusMap.size());
        recordStatusMap.forEach((recordId, status) -> {
            // Each record is a new object with only its id and status set, one per map entry.
            DynamicObject record = HPDIDataServiceHelper.HPDI_BIZDATARECORD_HELPER.generateEmptyDynamicObject();
            record.set("id", recordId);
            record.set("bizdatastatus", status);
            records.add(record);
        });
        HPDIDataServiceHelper.HPDI_BIZDATARECORD_HELPER.update(records.toArray(new DynamicObject[0]));
        HPDIDataServiceHelper.HPDI_BIZDATAOPERATELOG_HELPER.save(operateLogs.toArray(new DynamicObject[0]));
        // Entries are written back by code and applyno from statusTable before the bills are
        // refreshed.
        BizDataBillEntryHelper.updateTransSalaryStatus(statusTable);
        // Bill ids are looked up from the ids of the changed data, and each of those bills has its
        // push status recomputed.
        BizDataTransSalaryStatusHelper.refreshBizDataBillTransStatus(BizDataBillMutexHelper.getBillIdsByDataIds(
                HPDIDataServiceHelper.HPDI_BIZDATA_HELPER,
                bizDataList.stream().map(bizData -> bizData.getLong("id")).collect(Collectors.toList())));
    }
}
