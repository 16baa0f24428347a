/*
 * Import check: the same person and business item do not appear twice in the import.
 */
package kd.swc.hpdi.business.bizdata.filter;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 业务项目重复校验
 */
public class BizItemRepeatFilter implements BizDataFilter {

    @Override
    public void doFilter(Map<String, Object> queryMap, List<DynamicObject> entries, BizDataFilterChain chain,
            Map<String, Map<String, Object>> responses) {
        throw new UnsupportedOperationException("issue 4: bill entries and bill save");
    }
}
