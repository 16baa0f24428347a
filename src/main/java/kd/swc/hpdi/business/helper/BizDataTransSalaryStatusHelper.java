/*
 * Recomputes a submission bill's push status (transsalarystatus) from the statuses of its
 * business data rows.
 */
package kd.swc.hpdi.business.helper;

import java.util.List;

/**
 * 提报单推送算薪状态
 */
public final class BizDataTransSalaryStatusHelper {

    private BizDataTransSalaryStatusHelper() {
    }

    /**
     * 刷新提报单推送算薪状态。
     */
    public static void refreshBizDataBillTransStatus(List<Long> billIds) {
        throw new UnsupportedOperationException("issue 6: bill-level push, rollback and abandon");
    }
}
