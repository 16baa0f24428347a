/*
 * Import check: each row's business item belongs to the bill's template and is usable.
 */
package kd.swc.hpdi.business.bizdata.filter;

import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.swc.hpdi.business.helper.BizDataHelper;

/**
 * 业务项目校验
 */
public class BizItemFilter implements BizDataFilter {

    @Override
    public void doFilter(Map<String, Object> queryMap, List<DynamicObject> entries, BizDataFilterChain chain,
            Map<String, Map<String, Object>> responses) {
        // Template lines are keyed by business item id. The map is empty when the bill has no
        // template, so every row that has an item then fails the membership test below.
        Map<Long, DynamicObject> bizItemGroupEntMap = BizDataHelper.getBizItemFormBizItemGroup(queryMap, entries);
        for (DynamicObject entry : entries) {
            for (DynamicObject detail : entry.getDynamicObjectCollection("entryentity")) {
                DynamicObject groupLine = bizItemGroupEntMap.get(detail.getLong("bizitem.id"));
                // A row with no item gets the required-field message. Otherwise its item must sit
                // on a template line whose item has enable "1" and status C. addErrorMsg keeps
                // only a row's first message, so a row that fails twice shows only its first
                // failure.
                if (detail.getDynamicObject("bizitem") == null) {
                    addErrorMsg(responses, entry, ResManager.loadKDString("业务项目为必录，请按要求填写。",
                        "BizItemFilter_0", "swc-hpdi-opplugin"));
                } else if (groupLine == null || !"1".equals(groupLine.getString("bizitem.enable"))
                    || !"C".equals(groupLine.getString("bizitem.status"))) {
                    addErrorMsg(responses, entry, ResManager.loadKDString("业务项目“{0}”不在业务数据模板中或不是有效状态。",
                        "BizItemFilter_1", "swc-hpdi-opplugin", detail.getString("bizitem.name")));
                }
            }
        }
        // Moves the chain on after every row has been checked, whatever the outcome.
        chain.doFilter(queryMap, entries, chain, responses);
    }
}
