/*
 * Runs the import filters of the bill entries in the order they were added.
 */
package kd.swc.hpdi.business.bizdata.filter;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 业务数据导入校验过滤链
 */
public class BizDataFilterChain {

    public void addFilter(BizDataFilter filter) {
        throw new UnsupportedOperationException("issue 4: bill entries and bill save");
    }

    public void doFilter(Map<String, Object> queryMap, List<DynamicObject> entries, BizDataFilterChain chain,
            Map<String, Map<String, Object>> responses) {
        throw new UnsupportedOperationException("issue 4: bill entries and bill save");
    }
}
