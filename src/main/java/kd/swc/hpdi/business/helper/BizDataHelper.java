/*
 * Business data services of the submission bill plug-ins: the bill fields they load, the entry
 * count, what the entry checks look up (template items, permitted items, business data already
 * submitted or still on other bills), generating business data from an approved bill, and the
 * push and rollback hand-offs (message, background task, push service).
 */
package kd.swc.hpdi.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mq.MessageQueueService;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.IPermissionService;
import kd.bos.schedule.BackgroundTaskService;
import kd.bos.service.ServiceFactory;
import kd.swc.hpdi.business.util.HPDIServiceUtils;
import kd.swc.hpdi.common.constants.BizDataTransSalaryStatusEnum;
import kd.swc.hsbp.common.enums.BizDataStatusEnum;

/**
 * 业务数据帮助类
 */
public final class BizDataHelper {

    private BizDataHelper() {
    }

    /**
     * 添加提报单插件读取的字段。
     */
    public static void addFieldKeys(List<String> fieldKeys) {
        // Appends to the caller's list without removing keys already there.
        fieldKeys.addAll(Arrays.asList("id", "billno", "billstatus", "billtype", "handletype", "bizdatacount", "auditdate",
            "bizitemgroup", "bizitemgroup.modeltype", "bizitemgroup.createorg", "calperiod", "calperiod.number",
            "calperiod.periodtypeid", "entryentity"));
    }

    /**
     * 刷新提报单的业务数据数：bizdatacount 取其分录数。
     */
    public static void refreshBillDataCount(Long billId) {
        // Counts the bill's entries by loading their ids.
        int count = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.query("id",
            new QFilter("bizdatabillid", "=", billId).toArray()).length;
        // Writes through an object on which only id and bizdatacount are set.
        DynamicObject bill = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.generateEmptyDynamicObject();
        bill.set("id", billId);
        bill.set("bizdatacount", count);
        HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.update(new DynamicObject[] {bill});
    }

    /**
     * 业务数据模板中的业务项目：模板分录，按业务项目 id。
     */
    public static Map<Long, DynamicObject> getBizItemFormBizItemGroup(Map<String, Object> queryMap,
            List<DynamicObject> entries) {
        // Keyed by business item id, with the template line as value. With no template the map is
        // empty, and BizItemFilter then fails every row that has an item.
        Map<Long, DynamicObject> bizItemGroupEntMap = new HashMap<>(16);
        DynamicObject bizItemGroup = (DynamicObject) queryMap.get("bizitemgroup");
        if (bizItemGroup == null) {
            return bizItemGroupEntMap;
        }
        for (DynamicObject group : HPDIServiceUtils.getBizItemGroupById(Collections.singletonList(bizItemGroup.getLong("id")))) {
            // A later line with the same item replaces an earlier one.
            group.getDynamicObjectCollection("entryentity").forEach(line -> bizItemGroupEntMap.put(line.getLong("bizitem.id"), line));
        }
        return bizItemGroupEntMap;
    }

    /**
     * 有权限的业务项目：组织可使用且当前用户有权限的业务项目。
     */
    public static Set<Long> getBizItemIdsHasPerm(Long orgId, Set<Long> bizItemIds) {
        // 组织可使用的业务项目（业务项目的使用组织 useorg），再按用户权限过滤
        Set<Long> orgBizItemIds = Arrays.stream(HPDIDataServiceHelper.HSBS_BIZITEM_HELPER.query("id",
            new QFilter("id", "in", bizItemIds).and("useorg.id", "=", orgId).toArray()))
            .map(item -> item.getLong("id")).collect(Collectors.toSet());
        // The permission service narrows the org-filtered ids further. Ids the organisation cannot
        // use never reach it.
        return ServiceFactory.getService(IPermissionService.class).getPermittedDataIds("hsbs_bizitem", orgBizItemIds);
    }

    /**
     * 已提交的业务数据：平铺行，不含状态 5/6/8。
     */
    public static DynamicObjectCollection getBizData(QFilter filter) {
        // Returns flat original rows with the listed fields, one per stored business data row.
        // Rows in the excluded statuses do not count as submitted.
        return HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.queryOriginalCollection(
            "id,bizdatacode,applyno,empposorgrel.id,bizitem.id,bizitem.cycle,calperiod.id",
            new QFilter[] {filter, new QFilter("bizdatastatus", "not in",
                Arrays.asList(BizDataStatusEnum.DISABLED.getCode(), BizDataStatusEnum.HSAS_REJECT.getCode(),
                    BizDataStatusEnum.HSAS_ABANDON.getCode()))});
    }

    /**
     * 本期已提交的业务数据：这些业务项目、期间与人员的平铺行，不含状态 5/6/8；无期间时为空。
     */
    public static DynamicObjectCollection getBizData(List<Long> bizItemIds, DynamicObject calPeriod,
            Set<Long> empPosOrgRelIds) {
        // A missing period filters on id 0 rather than dropping the period condition.
        return getBizData(new QFilter("bizitem", "in", bizItemIds)
            .and("calperiod", "=", calPeriod == null ? 0L : calPeriod.getLong("id"))
            .and("empposorgrel", "in", empPosOrgRelIds));
    }

    /**
     * 未提交的业务数据：bizDataColl 为本期其他未结束提报单的分录行，billNoMap 为这些提报单（按 id）；无期间时为空。
     */
    public static Map<String, Object> getUnSubmitBizData(List<Long> bizItemIds, DynamicObject calPeriod,
            Set<Long> empPosOrgRelIds, Set<String> bizDataCodes) {
        // Selects bills of the same period whose status is not C, E or F. Without a period, the
        // same id 0 filter applies.
        Map<Long, DynamicObject> billNoMap = Arrays.stream(HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.query("id,billno",
            new QFilter("calperiod", "=", calPeriod == null ? 0L : calPeriod.getLong("id"))
                .and("billstatus", "not in", Arrays.asList("C", "E", "F")).toArray()))
            .collect(Collectors.toMap(bill -> bill.getLong("id"), bill -> bill));
        // Excluding bizDataCodes keeps the rows being checked from matching their own stored
        // entries.
        DynamicObjectCollection bizDataColl = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.queryOriginalCollection(
            "id,bizdatabillid,bizdatacode,empposorgrel.id,entryentity.bizitem.id,entryentity.bizitem.cycle",
            new QFilter("bizdatabillid", "in", billNoMap.keySet()).and("empposorgrel", "in", empPosOrgRelIds)
                .and("entryentity.bizitem", "in", bizItemIds).and("bizdatacode", "not in", bizDataCodes).toArray());
        // Callers read the two values under these keys and must cast them.
        Map<String, Object> resultMap = new HashMap<>(4);
        resultMap.put("bizDataColl", bizDataColl);
        resultMap.put("billNoMap", billNoMap);
        return resultMap;
    }

    /**
     * 业务数据模板信息：{success, result: [{bizitem: [{bizitemid, cycle, maxinputtime}]}]}.
     */
    public static Map<String, Object> getBizItemGroupMapById(DynamicObject bizItemGroup) {
        // success is always true. result is empty when the template is missing or not in status C.
        List<Map<String, Object>> result = new ArrayList<>(1);
        DynamicObject[] groups = HPDIServiceUtils.getBizItemGroupById(Collections.singletonList(bizItemGroup.getLong("id")));
        // 仅已审核（C）的模板可用；不可多次录入的业务项目最多录入一次
        if (groups.length > 0 && "C".equals(groups[0].getString("status"))) {
            List<Map<String, Object>> bizItems = new ArrayList<>(16);
            for (DynamicObject line : groups[0].getDynamicObjectCollection("entryentity")) {
                Map<String, Object> bizItem = new HashMap<>(4);
                bizItem.put("bizitemid", line.getLong("bizitem.id"));
                bizItem.put("cycle", line.getBoolean("bizitem.cycle"));
                // An item that allows multiple input uses its maxinputtime, for example 3. Any
                // other item gets 1.
                bizItem.put("maxinputtime", line.getBoolean("bizitem.multipleinput") ? line.getInt("bizitem.maxinputtime") : 1);
                bizItems.add(bizItem);
            }
            // result holds at most one map, which carries the list of the template's items.
            result.add(Collections.singletonMap("bizitem", bizItems));
        }
        Map<String, Object> bizItemGroupMap = new HashMap<>(4);
        bizItemGroupMap.put("success", true);
        bizItemGroupMap.put("result", result);
        return bizItemGroupMap;
    }

    /**
     * 审批通过生成业务数据。
     */
    public static void submissionDo(DynamicObject bill) {
        long billId = bill.getLong("id");
        // Model type "2" marks a horizontal template, which also gets one record row per entry.
        boolean horizontal = "2".equals(bill.getString("bizitemgroup.modeltype"));
        // One timestamp is shared as submitdate by every row generated in this call.
        Date now = new Date();
        // Entries are read in id order, so rows are built in the bill's entry order.
        DynamicObject[] entries = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.query(
            "id,empposorgrel,payrollgrp,currency,bizdatacode,effectivedateent,expirydateent,dataapprovestatus,"
                + "bizdatastatus,entryentity", new QFilter[] {new QFilter("bizdatabillid", "=", billId)}, "id asc");
        List<DynamicObject> passedEntries = new ArrayList<>(entries.length);
        List<DynamicObject> records = new ArrayList<>(entries.length);
        List<DynamicObject> bizDataList = new ArrayList<>(entries.length);
        for (DynamicObject entry : entries) {
            // 审批未通过的分录不生成业务数据
            if ("1".equals(entry.getString("dataapprovestatus"))) {
                continue;
            }
            List<DynamicObject> generated = new ArrayList<>(10);
            DynamicObject record = null;
            // The record carries the entry-level dates that dealDetail derived: the earliest
            // effective date and the latest expiry.
            if (horizontal) {
                record = HPDIDataServiceHelper.HPDI_BIZDATARECORD_HELPER.generateEmptyDynamicObject();
                record.set("effectivedate", entry.getDate("effectivedateent"));
                record.set("expirydate", entry.getDate("expirydateent"));
                records.add(record);
                generated.add(record);
            }
            // Each detail line becomes one business data row holding its item, value and own
            // dates. The row is linked to the entry's record when there is one.
            for (DynamicObject line : entry.getDynamicObjectCollection("entryentity")) {
                DynamicObject bizData = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.generateEmptyDynamicObject();
                bizData.set("bizitem", line.get("bizitem"));
                bizData.set("value", line.get("value"));
                bizData.set("effectivedate", line.getDate("effectivedate"));
                bizData.set("expirydate", line.getDate("expirydate"));
                if (record != null) {
                    bizData.set("bizdatarecord", record);
                }
                bizDataList.add(bizData);
                generated.add(bizData);
            }
            // Records and business data rows alike get the bill and entry fields, status
            // TO_BE_PUSH and submission "1". A horizontal bill with two passed entries of three
            // lines each yields 2 records and 6 business data rows.
            for (DynamicObject row : generated) {
                row.set("applyno", bill.getString("billno"));
                row.set("billtype", bill.get("billtype"));
                row.set("bizitemgroup", bill.get("bizitemgroup"));
                row.set("calperiod", bill.get("calperiod"));
                row.set("empposorgrel", entry.get("empposorgrel"));
                row.set("payrollgrp", entry.get("payrollgrp"));
                row.set("currency", entry.get("currency"));
                row.set("bizdatacode", entry.get("bizdatacode"));
                row.set("bizdatastatus", BizDataStatusEnum.TO_BE_PUSH.getCode());
                row.set("submission", "1");
                row.set("submitdate", now);
            }
            // Only passed entries get the new status and are written back. Skipped entries stay as
            // stored.
            entry.set("bizdatastatus", BizDataStatusEnum.TO_BE_PUSH.getCode());
            passedEntries.add(entry);
        }
        // 先保存记录，业务数据引用已生成主键的记录
        HPDIDataServiceHelper.HPDI_BIZDATARECORD_HELPER.save(records.toArray(new DynamicObject[0]));
        HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.save(bizDataList.toArray(new DynamicObject[0]));
        HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.update(passedEntries.toArray(new DynamicObject[0]));
        // The bill's push status is set to ALL_TO_BE_PUSH after the rows are saved, whatever
        // number of entries passed.
        DynamicObject[] bills = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.query("id,transsalarystatus",
            new QFilter[] {new QFilter("id", "=", billId)});
        for (DynamicObject storedBill : bills) {
            storedBill.set("transsalarystatus", BizDataTransSalaryStatusEnum.ALL_TO_BE_PUSH.getCode());
        }
        HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.update(bills);
    }

    /**
     * 发送推送算薪消息：一条消息，含业务数据的 id 与申请单号。
     */
    public static void publishCalSalaryMsg(List<DynamicObject> bizDataList) {
        Map<String, Object> message = new LinkedHashMap<>();
        // The list must hold at least one row. The apply number comes from the first row only.
        message.put("applyno", bizDataList.get(0).getString("applyno"));
        // All row ids go into the one message, in list order.
        message.put("bizdataids", bizDataList.stream().map(bizData -> bizData.getLong("id")).collect(Collectors.toList()));
        // Published on topic hpdi_bizdata_calsalary, with the map as its body.
        ServiceFactory.getService(MessageQueueService.class).publish("hpdi_bizdata_calsalary", message);
    }

    /**
     * 触发提报单撤回后台任务。
     */
    public static void triggerBizDataBillRollbackTask() {
        // Dispatches the rollback task with an empty parameter map.
        ServiceFactory.getService(BackgroundTaskService.class).dispatch("hpdi_bizdatabill_rollback", new LinkedHashMap<>());
    }

    /**
     * 推送算薪服务：给定类型的实例。
     */
    public static <T> T getTransSalaryService(Class<T> type) {
        // Each call builds a new instance through the declared no-argument constructor, so the
        // type needs one that can be called from here.
        try {
            return type.getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            // Any reflective failure, such as a missing constructor, becomes an
            // IllegalStateException naming the type.
            throw new IllegalStateException("cannot create " + type.getName(), e);
        }
    }

    /**
     * 较晚的日期，任一可为空。
     */
    public static Date getMaxDate(Date first, Date second) {
        // A null counts as absent. With one null the other date is returned, and with both null
        // the result is null.
        if (first == null || second == null) {
            return first == null ? second : first;
        }
        // For equal dates second is returned.
        return first.after(second) ? first : second;
    }

    /**
     * 较早的日期，任一可为空。
     */
    public static Date getMinDate(Date first, Date second) {
        // Follows the same null rule as getMaxDate.
        if (first == null || second == null) {
            return first == null ? second : first;
        }
        // Example: dates 3 and 5 give 3. For equal dates second is returned.
        return first.before(second) ? first : second;
    }
}
