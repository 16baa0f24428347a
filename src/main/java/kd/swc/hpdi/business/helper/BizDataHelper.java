/*
 * Business data services of the submission bill plug-ins: the bill fields they load, the entry
 * count, what the entry checks look up (template items, permitted items, business data already
 * submitted or still on other bills), generating business data from an approved bill, and the
 * push and rollback hand-offs (message, background task, push service).
 */
package kd.swc.hpdi.business.helper;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.mq.MessageQueueService;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.BackgroundTaskService;
import kd.bos.service.ServiceFactory;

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
        throw new UnsupportedOperationException("issue 5: approval flow");
    }

    /**
     * 刷新提报单的业务数据数：sets the bill's bizdatacount to its number of entries.
     */
    public static void refreshBillDataCount(Long billId) {
        throw new UnsupportedOperationException("issue 4: bill entries and bill save");
    }

    /**
     * 业务数据模板中的业务项目：the template's lines by item id.
     */
    public static Map<Long, DynamicObject> getBizItemFormBizItemGroup(Map<String, Object> queryMap,
            List<DynamicObject> entries) {
        throw new UnsupportedOperationException("issue 4: bill entries and bill save");
    }

    /**
     * 有权限的业务项目：the items the org may use that the user is granted.
     */
    public static Set<Long> getBizItemIdsHasPerm(Long orgId, Set<Long> bizItemIds) {
        throw new UnsupportedOperationException("issue 4: bill entries and bill save");
    }

    /**
     * 已提交的业务数据（flat rows, not in status 5/6/8）。
     */
    public static DynamicObjectCollection getBizData(QFilter filter) {
        throw new UnsupportedOperationException("issue 4: bill entries and bill save");
    }

    /**
     * 本期已提交的业务数据（flat rows of those items, period and persons, not in status 5/6/8）。
     */
    public static DynamicObjectCollection getBizData(List<Long> bizItemIds, DynamicObject calPeriod,
            Set<Long> empPosOrgRelIds) {
        throw new UnsupportedOperationException("issue 4: bill entries and bill save");
    }

    /**
     * 未提交的业务数据：{bizDataColl: entry lines of other open bills of the period, billNoMap: those bills by id}.
     */
    public static Map<String, Object> getUnSubmitBizData(List<Long> bizItemIds, DynamicObject calPeriod,
            Set<Long> empPosOrgRelIds, Set<String> bizDataCodes) {
        throw new UnsupportedOperationException("issue 4: bill entries and bill save");
    }

    /**
     * 业务数据模板信息：{success, result: [{bizitem: [{bizitemid, cycle, maxinputtime}]}]}.
     */
    public static Map<String, Object> getBizItemGroupMapById(DynamicObject bizItemGroup) {
        throw new UnsupportedOperationException("issue 4: bill entries and bill save");
    }

    /**
     * 审批通过生成业务数据。
     */
    public static void submissionDo(DynamicObject bill) {
        throw new UnsupportedOperationException("issue 5: approval flow");
    }

    /**
     * 发送推送算薪消息：one message with the rows' ids and applyno.
     */
    public static void publishCalSalaryMsg(List<DynamicObject> bizDataList) {
        Map<String, Object> message = new LinkedHashMap<>();
        message.put("applyno", bizDataList.get(0).getString("applyno"));
        message.put("bizdataids", bizDataList.stream().map(bizData -> bizData.getLong("id")).collect(Collectors.toList()));
        ServiceFactory.getService(MessageQueueService.class).publish("hpdi_bizdata_calsalary", message);
    }

    /**
     * 触发提报单撤回后台任务。
     */
    public static void triggerBizDataBillRollbackTask() {
        ServiceFactory.getService(BackgroundTaskService.class).dispatch("hpdi_bizdatabill_rollback", new LinkedHashMap<>());
    }

    /**
     * 推送算薪服务：an instance of the given service type.
     */
    public static <T> T getTransSalaryService(Class<T> type) {
        throw new UnsupportedOperationException("issue 7: business data and record operations");
    }

    /**
     * 较晚的日期；either may be null.
     */
    public static Date getMaxDate(Date first, Date second) {
        throw new UnsupportedOperationException("issue 7: business data and record operations");
    }

    /**
     * 较早的日期；either may be null.
     */
    public static Date getMinDate(Date first, Date second) {
        throw new UnsupportedOperationException("issue 7: business data and record operations");
    }
}
