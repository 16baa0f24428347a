/*
 * Finds business data already submitted for persons and items, for the repeat check of the
 * business data save.
 */
package kd.swc.hpdi.business.helper;

import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 业务数据关联查询
 */
public final class BizDataRelationHelper {

    private BizDataRelationHelper() {
    }

    /**
     * 已提交的业务数据，按 String.valueOf(empposorgrelId) + bizItemId 分组。
     */
    public static Map<String, List<DynamicObject>> getSubmitBizData(Set<Long> empPosOrgRelIds, Set<Long> bizItemIds,
            Set<Long> calPeriodIds, Set<String> bizDataCodes, boolean isCycle) {
        throw new UnsupportedOperationException("issue 7: business data and record operations");
    }
}
