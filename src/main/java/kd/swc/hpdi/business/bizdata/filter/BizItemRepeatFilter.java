/*
 * Import check: the same person and business item do not appear twice in the import.
 */
package kd.swc.hpdi.business.bizdata.filter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 业务项目重复校验
 */
public class BizItemRepeatFilter implements BizDataFilter {

    @Override
    public void doFilter(Map<String, Object> queryMap, List<DynamicObject> entries, BizDataFilterChain chain,
            Map<String, Map<String, Object>> responses) {
        // 人员+业务项目在本次导入中出现的次数
        Map<String, Integer> counts = new HashMap<>(16);
        // The first pass counts each person-item key over every detail of every row. Key "101_7"
        // seen in two rows gives 2, and two details with item 7 in one row of person 101 also give
        // 2.
        entries.forEach(entry -> entry.getDynamicObjectCollection("entryentity").forEach(detail ->
            counts.merge(entry.getLong("empposorgrel.id") + "_" + detail.getLong("bizitem.id"), 1, Integer::sum)));
        for (DynamicObject entry : entries) {
            for (DynamicObject detail : entry.getDynamicObjectCollection("entryentity")) {
                // The second pass flags each row that holds a key counted more than once. Every
                // row in a repeated pair gets the message, not only the later one.
                if (counts.get(entry.getLong("empposorgrel.id") + "_" + detail.getLong("bizitem.id")) > 1) {
                    addErrorMsg(responses, entry, ResManager.loadKDString("同一人员的业务项目“{0}”在导入数据中重复。",
                        "BizItemRepeatFilter_0", "swc-hpdi-opplugin", detail.getString("bizitem.name")));
                }
            }
        }
        chain.doFilter(queryMap, entries, chain, responses);
    }
}
