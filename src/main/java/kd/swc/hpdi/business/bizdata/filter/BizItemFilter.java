/*
 * Import check: each row's business item belongs to the bill's template and is usable.
 */
package kd.swc.hpdi.business.bizdata.filter;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 业务项目校验
 */
public class BizItemFilter implements BizDataFilter {

    @Override
    public void doFilter(Map<String, Object> queryMap, List<DynamicObject> entries, BizDataFilterChain chain,
            Map<String, Map<String, Object>> responses) {
        throw new UnsupportedOperationException("issue 4: bill entries and bill save");
    }
}
