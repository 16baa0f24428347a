/*
 * Lookups the bill checks make outside the bill: the business data templates (item groups) with
 * their item lines, and the pay node window during which regular submissions are accepted.
 */
package kd.swc.hpdi.business.util;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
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
        throw new UnsupportedOperationException("issue 4: bill entries and bill save");
    }

    /**
     * 提报时间窗口：starttime/endtime Dates; an empty map when none is configured.
     */
    public static Map<String, Object> queryPayNodeTime(Map<String, Object> param) {
        Map<String, Object> payNodeTime = new HashMap<>(2);
        // 发薪节点时间配置：业务数据模板、期间编号、期间类型、组织
        QFilter filter = new QFilter("bizitemgroup", "=", param.get("bizitemgroupid"))
            .and("periodnumber", "=", param.get("periodnumber"))
            .and("calperiodtype", "=", param.get("calperiodtype"))
            .and("org", "=", param.get("org"));
        DynamicObject node = new SWCDataServiceHelper("hpdi_paynodetime").loadOne("starttime,endtime", filter.toArray());
        if (node != null) {
            payNodeTime.put("starttime", node.getDate("starttime"));
            payNodeTime.put("endtime", node.getDate("endtime"));
        }
        return payNodeTime;
    }
}
