/*
 * Works on the entry rows of submission bills (hpdi_bizdatabillent): groups the entries of an
 * operation by bill, loads their bills and what the entry checks need, copies edited bill entries
 * onto stored rows, runs the host operations on those rows, and writes a business data row's push
 * status back onto the bill entries with the same code.
 */
package kd.swc.hpdi.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.google.common.collect.Table;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.OperationEngine;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.business.util.HPDIServiceUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 提报单分录帮助类
 */
public final class BizDataBillEntryHelper {

    private BizDataBillEntryHelper() {
    }

    /**
     * 按提报单分组：按 bizdatabillid 依次分组，每个提报单 id 加入 billIds 一次。
     */
    public static Map<Long, List<ExtendedDataEntity>> convertExtendedDataEntityToMap(ExtendedDataEntity[] dataEntities,
            List<Long> billIds) {
        // Insertion order keeps the bills in the order their first entry appears, which is also
        // the order of billIds.
        Map<Long, List<ExtendedDataEntity>> dataEntitiesMap = new LinkedHashMap<>(16);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            long billId = dataEntity.getDataEntity().getLong("bizdatabillid");
            // Only a bill's first entry adds its id, so billIds gets no duplicates. Entries of
            // bills 5, 5, 9 give billIds [5, 9] and groups {5: two entries, 9: one}.
            if (!dataEntitiesMap.containsKey(billId)) {
                billIds.add(billId);
            }
            dataEntitiesMap.computeIfAbsent(billId, key -> new ArrayList<>(16)).add(dataEntity);
        }
        return dataEntitiesMap;
    }

    /**
     * 提报单信息：按 id。
     */
    public static Map<Long, DynamicObject> getBizDataBillInfoByBillIds(List<Long> billIds) {
        // Loads all bills in one query. Ids with no stored bill are simply absent from the
        // returned map.
        DynamicObject[] bills = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.query(
            "id,billno,billtype,org,calperiod,bizitemgroup", new QFilter("id", "in", billIds).toArray());
        return Arrays.stream(bills).collect(Collectors.toMap(bill -> bill.getLong("id"), bill -> bill));
    }

    /**
     * 校验参数：分录校验从提报单读取的信息，无提报单时为空。
     */
    public static Map<String, Object> getQueryMap(DynamicObject bizDataBill) {
        // With no bill an empty map is returned, so every key the filters read comes back null.
        Map<String, Object> queryMap = new HashMap<>(16);
        if (bizDataBill == null) {
            return queryMap;
        }
        DynamicObject bizItemGroup = bizDataBill.getDynamicObject("bizitemgroup");
        // Without a template the array is empty, which leaves no must-input fields and makes
        // bizDateMustInput false.
        DynamicObject[] groups = bizItemGroup == null ? new DynamicObject[0]
            : HPDIServiceUtils.getBizItemGroupById(Collections.singletonList(bizItemGroup.getLong("id")));
        // 模板设置的必录字段（payrollgrp、calfrequency、remark，逗号分隔）与业务归属日期是否必录
        Set<String> mustInputPropSet = new HashSet<>(4);
        // Only the first template returned is used.
        String mustInputFields = groups.length == 0 ? null : groups[0].getString("mustinputfields");
        if (SWCStringUtils.isNotEmpty(mustInputFields)) {
            // A value such as "payrollgrp, remark" becomes {payrollgrp, remark}. PayRollGrpFilter
            // looks for payrollgrp in this set.
            Arrays.stream(mustInputFields.split(",")).map(String::trim).forEach(mustInputPropSet::add);
        }
        queryMap.put("billtype", bizDataBill.getString("billtype"));
        queryMap.put("billno", bizDataBill.getString("billno"));
        // calperiod feeds BizDataCalPeriodFilter. bizitemgroup feeds BizItemFilter through
        // BizDataHelper.getBizItemFormBizItemGroup.
        queryMap.put("calperiod", bizDataBill.getDynamicObject("calperiod"));
        queryMap.put("org", bizDataBill.getLong("org.id"));
        queryMap.put("bizitemgroup", bizItemGroup);
        queryMap.put("mustInputPropSet", mustInputPropSet);
        queryMap.put("bizDateMustInput", groups.length > 0 && groups[0].getBoolean("bizdatemustinput"));
        return queryMap;
    }

    /**
     * 真实行号：已保存分录在其提报单分录中的位置（从 1 起，按 id），否则为 index。
     */
    public static int getRealRowIndex(long billId, long entryId, int index) {
        // Every call loads all entry ids of the bill in ascending order, so calling it once per
        // row repeats the query.
        DynamicObject[] entries = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.query("id",
            new QFilter("bizdatabillid", "=", billId).toArray(), "id ASC");
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].getLong("id") == entryId) {
                // The position is 1-based: for stored ids 11, 14, 20 and entryId 14 the result is
                // 2.
                return i + 1;
            }
        }
        // An id not stored under that bill, such as a new unsaved entry, keeps the caller's index.
        return index;
    }

    /**
     * 校验业务项目是否失效：返回含行号与业务项目的提示，全部有效时返回 null。
     */
    public static String checkBizItemInvalid(DynamicObject entry, int rowNum, boolean isHorizontal,
            Set<String> effectiveBizItemKeys, Set<String> currentBizItemKeys) {
        // Stops at the first detail whose item id is not in the key set and reports only that one.
        // Details without an item are skipped.
        for (DynamicObject detail : entry.getDynamicObjectCollection("entryentity")) {
            DynamicObject bizItem = detail.getDynamicObject("bizitem");
            // Item ids are compared as decimal strings, the same form getHorizontalBizItemMap uses
            // for its keys.
            if (bizItem != null && !effectiveBizItemKeys.contains(String.valueOf(bizItem.getLong("id")))) {
                return ResManager.loadKDString("“业务数据”第{0}行，业务项目“{1}”已失效或不在业务数据模板中，请删除后再保存。",
                    "BizDataBillEntryHelper_0", "swc-hpdi-opplugin", rowNum, bizItem.getString("name"));
            }
        }
        return null;
    }

    /**
     * 业务数据模板中可用的业务项目，按业务项目标识。
     */
    public static Map<String, DynamicObject> getHorizontalBizItemMap(DynamicObject bizItemGroup) {
        // Keeps template line order. An item on several lines keeps its first position, with the
        // last line's object as its value.
        Map<String, DynamicObject> bizItemMap = new LinkedHashMap<>(16);
        if (bizItemGroup == null) {
            return bizItemMap;
        }
        for (DynamicObject group : HPDIServiceUtils.getBizItemGroupById(Collections.singletonList(bizItemGroup.getLong("id")))) {
            for (DynamicObject line : group.getDynamicObjectCollection("entryentity")) {
                DynamicObject bizItem = line.getDynamicObject("bizitem");
                // Uses the same usability rule as BizItemFilter: enable "1" and status C. Other
                // items are left out.
                if (bizItem != null && "1".equals(bizItem.getString("enable")) && "C".equals(bizItem.getString("status"))) {
                    bizItemMap.put(String.valueOf(bizItem.getLong("id")), bizItem);
                }
            }
        }
        return bizItemMap;
    }

    /**
     * 转换分录：将编辑的分录复制到 toEntry（为空时新建）并返回。
     */
    public static DynamicObject dealEntry(long billId, long bizItemGroupId, DynamicObject fromEntry,
            DynamicObject toEntry) {
        // Reuses the given stored row, or otherwise starts from a new empty bill entry.
        DynamicObject entry = toEntry == null ? HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.generateEmptyDynamicObject() : toEntry;
        // The detail collection is skipped here because dealDetail rebuilds it from copies.
        fromEntry.copy().getDataEntityType().getProperties().forEach((key, value) -> {
            if (!"entryentity".equals(key)) {
                entry.set(key, value);
            }
        });
        // Set after the copy, so the target bill id wins over whatever the edited entry carried.
        entry.set("bizdatabillid", billId);
        return entry;
    }

    /**
     * 转换明细：按 fromEntry 的明细重建 toEntry 的明细，并设置分录的生效、失效日期。
     */
    public static void dealDetail(DynamicObject fromEntry, DynamicObject toEntry, DynamicObject bizItemGroup) {
        // The entry dates span all its details: the earliest effective date and the latest expiry.
        // Details without a date are ignored, and if none is dated both stay null.
        DynamicObjectCollection details = new DynamicObjectCollection();
        Date effectiveDate = null;
        Date expiryDate = null;
        for (DynamicObject fromDetail : fromEntry.getDynamicObjectCollection("entryentity")) {
            // Each detail is copied, so fromEntry's own rows are not moved into toEntry.
            DynamicObject detail = fromDetail.copy();
            details.add(detail);
            Date detailEffectiveDate = detail.getDate("effectivedate");
            Date detailExpiryDate = detail.getDate("expirydate");
            // Example: effective days 5 and 3, with expiries none and 20, give effectivedateent 3
            // and expirydateent 20.
            if (detailEffectiveDate != null && (effectiveDate == null || detailEffectiveDate.before(effectiveDate))) {
                effectiveDate = detailEffectiveDate;
            }
            if (detailExpiryDate != null && (expiryDate == null || detailExpiryDate.after(expiryDate))) {
                expiryDate = detailExpiryDate;
            }
        }
        // Replaces toEntry's details as a whole, so details removed in the edit disappear.
        toEntry.set("entryentity", details);
        toEntry.set("effectivedateent", effectiveDate);
        toEntry.set("expirydateent", expiryDate);
    }

    /**
     * 执行分录操作：在 hpdi_bizdatabillent 上执行操作，失败时抛出 KDBizException。
     */
    public static void invokeOperation(String operationKey, OperateOption option, DynamicObject[] entries) {
        // An empty array returns before the operation engine is called.
        if (entries.length == 0) {
            return;
        }
        OperationResult result = OperationEngine.execute("hpdi_bizdatabillent", operationKey, entries, option);
        // A result counts as failed when it is unsuccessful or carries any error info, even if it
        // is marked successful.
        if (!result.isSuccess() || !result.getAllErrorInfo().isEmpty()) {
            String message = result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage)
                .collect(Collectors.joining("\n"));
            // Error messages are joined one per line. When there are none, the result's own
            // message is used.
            throw new KDBizException(new ErrorCode("", message.isEmpty() ? result.getMessage() : message));
        }
    }

    /**
     * 执行分录操作（无操作参数）。
     */
    public static void invokeOperation(String operationKey, DynamicObject[] entries) {
        // Uses a freshly created default option.
        invokeOperation(operationKey, OperateOption.create(), entries);
    }

    /**
     * 回写分录推送状态：行键为业务数据识别号，列键为提报单号，值为业务数据。
     */
    public static void updateTransSalaryStatus(Table<String, String, DynamicObject> statusTable) {
        // Column keys are bill numbers. They are turned into bill ids here because entries store
        // only bizdatabillid.
        Map<Long, String> billNos = new HashMap<>(16);
        for (DynamicObject bill : HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.query("id, billno",
                new QFilter[] {new QFilter("billno", "in", statusTable.columnKeySet())})) {
            billNos.put(bill.getLong("id"), bill.getString("billno"));
        }
        List<DynamicObject> changedEntries = new ArrayList<>();
        // The query matches any of these codes on any of these bills, so pairs missing from the
        // table also come back and are filtered out below.
        for (DynamicObject entry : HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.query(
                "id, bizdatabillid, bizdatacode, bizdatastatus, errormsg",
                new QFilter[] {new QFilter("bizdatabillid", "in", billNos.keySet()),
                        new QFilter("bizdatacode", "in", statusTable.rowKeySet())})) {
            // Looks up the cell by code and the entry's bill number. Code X on bill B1 is updated
            // only if the table has (X, B1); having only (X, B2) is not enough.
            DynamicObject bizData = statusTable.get(entry.getString("bizdatacode"), billNos.get(entry.getLong("bizdatabillid")));
            if (bizData != null) {
                entry.set("bizdatastatus", bizData.getString("bizdatastatus"));
                entry.set("errormsg", bizData.getString("errormsg"));
                changedEntries.add(entry);
            }
        }
        // Only entries whose cell exists are written, with status and errormsg copied from the
        // business data row.
        HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.update(changedEntries.toArray(new DynamicObject[0]));
    }
}
