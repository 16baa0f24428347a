/*
 * Import check: each row's effective date lies in the bill's pay period.
 */
package kd.swc.hpdi.business.bizdata.filter;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 薪资期间校验
 */
public class BizDataCalPeriodFilter implements BizDataFilter {

    @Override
    public void doFilter(Map<String, Object> queryMap, List<DynamicObject> entries, BizDataFilterChain chain,
            Map<String, Map<String, Object>> responses) {
        throw new UnsupportedOperationException("issue 4: bill entries and bill save");
    }
}
