/*
 * A lock per submission bill held in the app cache, which outlives the operation: push, rollback
 * and abandon take it on their bills, and the other operations check it first. Also finds the
 * bills of business data rows and moves a bill's rows to an intermediate status in batches.
 */
package kd.swc.hpdi.business.helper;

import java.util.List;
import java.util.Set;

import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 提报单互斥锁
 */
public final class BizDataBillMutexHelper {

    private BizDataBillMutexHelper() {
    }

    /**
     * 加锁：locks all the bills for the operation, or none; false when any is locked.
     */
    public static boolean requireBillMutex(List<Long> billIds, String operationKey) {
        throw new UnsupportedOperationException("issue 6: bill-level push, rollback and abandon");
    }

    /**
     * 释放锁：frees the bills this operation key holds.
     */
    public static void releaseBillMutex(List<Long> billIds, String operationKey) {
        throw new UnsupportedOperationException("issue 6: bill-level push, rollback and abandon");
    }

    /**
     * 释放单个提报单的锁。
     */
    public static void releaseBillMutex(Long billId, String operationKey) {
        throw new UnsupportedOperationException("issue 6: bill-level push, rollback and abandon");
    }

    /**
     * 检查锁：one message per locked bill naming its number and the operation.
     */
    public static List<String> checkBillMutex(List<Long> billIds) {
        throw new UnsupportedOperationException("issue 6: bill-level push, rollback and abandon");
    }

    /**
     * 数据对应的提报单：rows -> applyno -> bill ids.
     */
    public static List<Long> getBillIdsByDataIds(SWCDataServiceHelper dataHelper, List<Long> dataIds) {
        throw new UnsupportedOperationException("issue 6: bill-level push, rollback and abandon");
    }

    /**
     * 分批更新中间状态：moves the bill's rows (and, horizontal, its records) from the given statuses
     * to toStatus; returns the number of rows moved.
     */
    public static int batchUpdateBizDataIntermediateStatus(String billNo, Set<String> fromStatuses, String toStatus,
            int batchSize, boolean isHorizontal) {
        throw new UnsupportedOperationException("issue 6: bill-level push, rollback and abandon");
    }
}
