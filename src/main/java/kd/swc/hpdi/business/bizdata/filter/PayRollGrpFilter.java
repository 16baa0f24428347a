/*
 * Import check: each row has a payroll group when the bill's template requires one.
 */
package kd.swc.hpdi.business.bizdata.filter;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 薪资核算组校验
 */
public class PayRollGrpFilter implements BizDataFilter {

    @Override
    public void doFilter(Map<String, Object> queryMap, List<DynamicObject> entries, BizDataFilterChain chain,
            Map<String, Map<String, Object>> responses) {
        // The message is loaded once and reused for every failing row.
        String msg = ResManager.loadKDString("薪资核算组为必录，请按要求填写。", "PayRollGrpFilter_0", "swc-hpdi-opplugin");
        // mustInputPropSet is the trimmed comma list from the template's mustinputfields, built in
        // getQueryMap. When payrollgrp is not in it, no row is flagged.
        boolean mustInput = ((Set<?>) queryMap.get("mustInputPropSet")).contains("payrollgrp");
        for (DynamicObject entry : entries) {
            if (mustInput && entry.getDynamicObject("payrollgrp") == null) {
                addErrorMsg(responses, entry, msg);
            }
        }
        // Passes on to the rest of the chain.
        chain.doFilter(queryMap, entries, chain, responses);
    }
}
