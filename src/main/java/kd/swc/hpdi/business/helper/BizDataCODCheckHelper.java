/*
 * Checks before a bill-level push, rollback or abandon that each bill still has business data in
 * the statuses the operation works on.
 */
package kd.swc.hpdi.business.helper;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 提报单业务数据状态校验
 */
public final class BizDataCODCheckHelper {

    private BizDataCODCheckHelper() {
    }

    /**
     * billno -> reason, for each bill with no business data in those statuses.
     */
    public static Map<String, String> checkCODForBills(List<String> billNos, Set<String> codStatuses) {
        throw new UnsupportedOperationException("issue 6: bill-level push, rollback and abandon");
    }
}
