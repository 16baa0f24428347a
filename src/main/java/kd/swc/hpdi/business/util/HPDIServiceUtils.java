/*
 * Lookups the bill checks make outside the bill: the business data templates (item groups) with
 * their item lines, and the pay node window during which regular submissions are accepted.
 */
package kd.swc.hpdi.business.util;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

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
        throw new UnsupportedOperationException("issue 5: approval flow");
    }
}
