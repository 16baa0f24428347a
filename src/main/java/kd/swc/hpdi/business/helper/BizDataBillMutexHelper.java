/*
 * A lock per submission bill held in the app cache, which outlives the operation: push, rollback
 * and abandon take it on their bills, and the other operations check it first. Also finds the
 * bills of business data rows and moves a bill's rows to an intermediate status in batches.
 */
package kd.swc.hpdi.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.google.common.collect.ImmutableMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;

/**
 * 提报单互斥锁
 */
public final class BizDataBillMutexHelper {

    /** 锁所在的应用缓存分区：提报单 id -> 持锁操作 */
    private static final String MUTEX_REGION = "hpdi_bizdatabill_mutex";

    /** 持锁操作的名称 */
    private static final Map<String, String> OPERATION_NAMES = ImmutableMap.of("calsalary", "推送算薪",
            "rollbackbizdata", "撤回数据", "abandonbizdata", "废弃数据");

    private BizDataBillMutexHelper() {
    }

    /**
     * 加锁：全部提报单一起加锁；任一已被锁定时都不加锁，返回 false。
     */
    public static boolean requireBillMutex(List<Long> billIds, String operationKey) {
        // Checks every bill before locking any, so a refusal leaves nothing locked. For bills [1,
        // 2] with 2 already held, false is returned and 1 stays free.
        ISWCAppCache cache = SWCAppCache.get(MUTEX_REGION);
        for (Long billId : billIds) {
            // Any stored value counts as held, whichever operation holds it, including the same
            // operation key.
            if (cache.get(String.valueOf(billId), String.class) != null) {
                return false;
            }
        }
        for (Long billId : billIds) {
            // The stored value is the operation key. checkBillMutex turns it into a name, and
            // releaseBillMutex compares against it.
            cache.put(String.valueOf(billId), operationKey);
        }
        return true;
    }

    /**
     * 释放锁：释放该操作持有的提报单锁。
     */
    public static void releaseBillMutex(List<Long> billIds, String operationKey) {
        // Each bill is released on its own, and bills held by another operation are left as they
        // are.
        for (Long billId : billIds) {
            releaseBillMutex(billId, operationKey);
        }
    }

    /**
     * 释放单个提报单的锁。
     */
    public static void releaseBillMutex(Long billId, String operationKey) {
        ISWCAppCache cache = SWCAppCache.get(MUTEX_REGION);
        // Removes the lock only when the holder matches, so calsalary cannot clear a lock taken by
        // rollbackbizdata. A bill with no lock is a no-op.
        if (operationKey.equals(cache.get(String.valueOf(billId), String.class))) {
            cache.remove(String.valueOf(billId));
        }
    }

    /**
     * 检查锁：每个被锁定的提报单一条提示，含单据编号与操作名称。
     */
    public static List<String> checkBillMutex(List<Long> billIds) {
        ISWCAppCache cache = SWCAppCache.get(MUTEX_REGION);
        // Keeps the order of billIds for the messages.
        Map<Long, String> lockedOperations = new LinkedHashMap<>();
        for (Long billId : billIds) {
            String operationKey = cache.get(String.valueOf(billId), String.class);
            if (operationKey != null) {
                lockedOperations.put(billId, operationKey);
            }
        }
        List<String> msgs = new ArrayList<>();
        // Bill numbers are queried only when at least one bill is locked.
        if (lockedOperations.isEmpty()) {
            return msgs;
        }
        Map<Long, String> billNos = new HashMap<>();
        for (DynamicObject bill : HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.query("id, billno",
                new QFilter[] {new QFilter("id", "in", new ArrayList<>(lockedOperations.keySet()))})) {
            billNos.put(bill.getLong("id"), bill.getString("billno"));
        }
        // Adds one message per locked bill. A bill not found gives a null number, and a key
        // outside OPERATION_NAMES gives a null name.
        lockedOperations.forEach((billId, operationKey) -> msgs.add(ResManager.loadKDString(
                "提报单（{0}）正在执行“{1}”操作，请稍后再试。", "BizDataBillMutexHelper_0", "swc-hpdi-opplugin",
                billNos.get(billId), OPERATION_NAMES.get(operationKey))));
        return msgs;
    }

    /**
     * 数据对应的提报单：数据 -> 申请单号 -> 提报单 id。
     */
    public static List<Long> getBillIdsByDataIds(SWCDataServiceHelper dataHelper, List<Long> dataIds) {
        // Several rows with one apply number yield that number once, because the set drops
        // duplicates.
        Set<String> applyNos = new LinkedHashSet<>();
        for (DynamicObject data : dataHelper.query("id, applyno", new QFilter[] {new QFilter("id", "in", dataIds)})) {
            applyNos.add(data.getString("applyno"));
        }
        // Business data link to bills by applyno matched against billno. Apply numbers with no
        // bill add nothing.
        return Arrays.stream(HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.query("id",
                new QFilter[] {new QFilter("billno", "in", applyNos)}))
                .map(bill -> bill.getLong("id")).collect(Collectors.toList());
    }

    /**
     * 分批更新中间状态：提报单的业务数据（横向模板连同记录）由给定状态改为 toStatus，返回业务数据条数。
     */
    public static int batchUpdateBizDataIntermediateStatus(String billNo, Set<String> fromStatuses, String toStatus,
            int batchSize, boolean isHorizontal) {
        // Horizontal templates keep business data and their records in two entities, so both are
        // moved, one after the other.
        List<SWCDataServiceHelper> helpers = isHorizontal
                ? Arrays.asList(HPDIDataServiceHelper.HPDI_BIZDATA_HELPER, HPDIDataServiceHelper.HPDI_BIZDATARECORD_HELPER)
                : Collections.singletonList(HPDIDataServiceHelper.HPDI_BIZDATA_HELPER);
        int moved = 0;
        for (SWCDataServiceHelper helper : helpers) {
            // Uses keyset paging: each batch takes ids above the largest already seen, so rows
            // already moved are not read again even if toStatus is among fromStatuses.
            long maxId = 0L;
            DynamicObject[] batch;
            do {
                batch = helper.load("id, bizdatastatus", new QFilter[] {new QFilter("applyno", "=", billNo),
                        new QFilter("bizdatastatus", "in", fromStatuses), new QFilter("id", ">", maxId)}, "id ASC", batchSize);
                for (DynamicObject row : batch) {
                    row.set("bizdatastatus", toStatus);
                    maxId = Math.max(maxId, row.getLong("id"));
                }
                helper.update(batch);
                if (helper == HPDIDataServiceHelper.HPDI_BIZDATA_HELPER) {
                    // Only business data rows count toward the result, not records.
                    moved += batch.length;
                }
            } while (batch.length >= batchSize);
        }
        // Example with batchSize 100 and 250 matching rows: loads of 100, 100 and 50 stop at the
        // short batch and return 250. Exactly 200 rows need a third, empty load to stop.
        return moved;
    }
}
