/*
 * Import check: each row's effective date lies in the bill's pay period.
 */
package kd.swc.hpdi.business.bizdata.filter;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;

/**
 * 薪资期间校验
 */
public class BizDataCalPeriodFilter implements BizDataFilter {

    @Override
    public void doFilter(Map<String, Object> queryMap, List<DynamicObject> entries, BizDataFilterChain chain,
            Map<String, Map<String, Object>> responses) {
        // The pay period comes from getQueryMap, so a bill without one skips the date check, and
        // the chain goes straight on.
        DynamicObject calPeriod = (DynamicObject) queryMap.get("calperiod");
        if (calPeriod != null) {
            Date startDate = calPeriod.getDate("startdate");
            Date endDate = calPeriod.getDate("enddate");
            for (DynamicObject entry : entries) {
                for (DynamicObject detail : entry.getDynamicObjectCollection("entryentity")) {
                    // Rows without an effective date are left to EffectiveDateFilter. Take a
                    // period from the 1st to the 30th. A non-cycle row dated the day before the
                    // 1st fails. A cycle row with that date passes. Any row dated after the 30th
                    // fails.
                    Date effectiveDate = detail.getDate("effectivedate");
                    // 周期性业务项目只需不晚于期间结束日期
                    if (effectiveDate != null && (!detail.getBoolean("bizitem.cycle") && effectiveDate.before(startDate)
                        || effectiveDate.after(endDate))) {
                        addErrorMsg(responses, entry, ResManager.loadKDString("生效日期需在薪资期间开始/结束日期[{0}~{1}]范围内。",
                            "BizDataCalPeriodFilter_0", "swc-hpdi-opplugin", SWCDateTimeUtils.formatDate(startDate),
                            SWCDateTimeUtils.formatDate(endDate)));
                    }
                }
            }
        }
        // Passes on to the next filter. The filters after this one run only because of this call.
        chain.doFilter(queryMap, entries, chain, responses);
    }
}
