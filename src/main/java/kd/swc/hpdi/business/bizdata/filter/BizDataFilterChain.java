/*
 * Runs the import filters of the bill entries in the order they were added.
 */
package kd.swc.hpdi.business.bizdata.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 业务数据导入校验过滤链
 */
public class BizDataFilterChain {

    private final List<BizDataFilter> filters = new ArrayList<>(8);

    private int position;

    public void addFilter(BizDataFilter filter) {
        filters.add(filter);
    }

    public void doFilter(Map<String, Object> queryMap, List<DynamicObject> entries, BizDataFilterChain chain,
            Map<String, Map<String, Object>> responses) {
        if (position < filters.size()) {
            filters.get(position++).doFilter(queryMap, entries, chain, responses);
        }
    }
}
