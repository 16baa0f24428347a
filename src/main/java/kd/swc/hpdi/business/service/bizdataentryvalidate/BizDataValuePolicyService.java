/*
 * Checks the detail values of one data type on a bill entry against the limits of the item and of
 * the business data template (number, decimals, min/max, date and range, text length).
 */
package kd.swc.hpdi.business.service.bizdataentryvalidate;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 业务数据值校验策略
 */
public final class BizDataValuePolicyService {

    private BizDataValuePolicyService() {
    }

    /**
     * The first failure as a row message (row = rowIndex + 1), else null.
     */
    public static String validate(long dataTypeId, Map<Long, DynamicObject> bizItemGroupEntMap, DynamicObject entry,
            int rowIndex) {
        throw new UnsupportedOperationException("issue 4: bill entries and bill save");
    }
}
