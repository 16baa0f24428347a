/*
 * Import check: each row has an effective date, not after its expiry date.
 */
package kd.swc.hpdi.business.bizdata.filter;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 生效日期校验
 */
public class EffectiveDateFilter implements BizDataFilter {

    @Override
    public void doFilter(Map<String, Object> queryMap, List<DynamicObject> entries, BizDataFilterChain chain,
            Map<String, Map<String, Object>> responses) {
        throw new UnsupportedOperationException("issue 4: bill entries and bill save");
    }
}
