/*
 * Lookups the bill checks make outside the bill: the business data templates (item groups) with
 * their item lines, and the pay node window during which regular submissions are accepted.
 */
package kd.swc.hpdi.business.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 业务数据服务工具
 */
public final class HPDIServiceUtils {

    private HPDIServiceUtils() {
    }

    /**
     * 业务数据模板（含分录）。
     */
    public static DynamicObject[] getBizItemGroupById(List<Long> bizItemGroupIds) {
        // Only ids and template lines are selected; the lines' items are replaced below.
        DynamicObject[] groups = new SWCDataServiceHelper("hsbs_bizitemgroup").query("id,entryentity",
            new QFilter("id", "in", bizItemGroupIds).toArray());
        // 分录的业务项目按业务项目资料加载（hsbs_bizitem）
        List<Long> bizItemIds = Arrays.stream(groups).flatMap(group -> group.getDynamicObjectCollection("entryentity").stream())
            .map(line -> line.getLong("bizitem.id")).collect(Collectors.toList());
        // The items of all lines are read in one query and mapped by id.
        Map<Long, DynamicObject> bizItems = Arrays.stream(HPDIDataServiceHelper.HSBS_BIZITEM_HELPER.query("id",
            new QFilter("id", "in", bizItemIds).toArray())).collect(Collectors.toMap(item -> item.getLong("id"), item -> item));
        for (DynamicObject group : groups) {
            for (DynamicObject line : group.getDynamicObjectCollection("entryentity")) {
                // Each line's item reference is replaced with the loaded item, or null when its id
                // was not found.
                line.set("bizitem", bizItems.get(line.getLong("bizitem.id")));
            }
        }
        return groups;
    }

    /**
     * 提报时间窗口：开始时间 starttime 与结束时间 endtime，未配置时为空。
     */
    public static Map<String, Object> queryPayNodeTime(Map<String, Object> param) {
        // Stays empty when no node matches, so a missing key means no window is configured.
        Map<String, Object> payNodeTime = new HashMap<>(2);
        // 发薪节点时间配置：业务数据模板、期间编号、期间类型、组织
        QFilter filter = new QFilter("bizitemgroup", "=", param.get("bizitemgroupid"))
            .and("periodnumber", "=", param.get("periodnumber"))
            .and("calperiodtype", "=", param.get("calperiodtype"))
            .and("org", "=", param.get("org"));
        // The node must match all four values from param: template, period number, period type and
        // org.
        DynamicObject node = new SWCDataServiceHelper("hpdi_paynodetime").loadOne("starttime,endtime", filter.toArray());
        if (node != null) {
            payNodeTime.put("starttime", node.getDate("starttime"));
            payNodeTime.put("endtime", node.getDate("endtime"));
        }
        return payNodeTime;
    }
}
