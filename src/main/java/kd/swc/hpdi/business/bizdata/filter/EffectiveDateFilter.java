/*
 * Import check: each row has an effective date, not after its expiry date.
 */
package kd.swc.hpdi.business.bizdata.filter;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;

/**
 * 生效日期校验
 */
public class EffectiveDateFilter implements BizDataFilter {

    @Override
    public void doFilter(Map<String, Object> queryMap, List<DynamicObject> entries, BizDataFilterChain chain,
            Map<String, Map<String, Object>> responses) {
        for (DynamicObject entry : entries) {
            for (DynamicObject detail : entry.getDynamicObjectCollection("entryentity")) {
                Date effectiveDate = detail.getDate("effectivedate");
                Date expiryDate = detail.getDate("expirydate");
                // A missing effective date gets the required message, and the expiry test is
                // skipped for that detail.
                if (effectiveDate == null) {
                    addErrorMsg(responses, entry, ResManager.loadKDString("生效日期为必录，请按要求填写。",
                        "EffectiveDateFilter_0", "swc-hpdi-opplugin"));
                } else if (expiryDate != null && expiryDate.before(effectiveDate)) {
                    // The test uses a strict before, so an expiry equal to the effective date
                    // passes, and a missing expiry is not checked.
                    addErrorMsg(responses, entry, ResManager.loadKDString("失效日期不能早于生效日期。",
                        "EffectiveDateFilter_1", "swc-hpdi-opplugin"));
                }
            }
        }
        // The chain continues even when rows failed, so later filters still run. Their messages
        // for a row that already failed are dropped by addErrorMsg.
        chain.doFilter(queryMap, entries, chain, responses);
    }
}
