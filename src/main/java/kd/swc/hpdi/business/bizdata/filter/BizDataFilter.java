/*
 * One check of the bill entry import. Each filter writes, per failing row, its message into
 * responses[bizdatacode]["key_result_error_msg"] and hands on to the chain.
 */
package kd.swc.hpdi.business.bizdata.filter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 业务数据导入校验过滤器
 */
public interface BizDataFilter {

    void doFilter(Map<String, Object> queryMap, List<DynamicObject> entries, BizDataFilterChain chain,
            Map<String, Map<String, Object>> responses);

    /**
     * 记录一行的错误：写入 responses[bizdatacode]["key_result_error_msg"]，只保留第一条。
     */
    default void addErrorMsg(Map<String, Map<String, Object>> responses, DynamicObject entry, String msg) {
        responses.computeIfAbsent(entry.getString("bizdatacode"), code -> new HashMap<>(4))
            .putIfAbsent("key_result_error_msg", msg);
    }
}
