/*
 * Works on the entry rows of submission bills (hpdi_bizdatabillent): groups the entries of an
 * operation by bill, loads their bills and what the entry checks need, copies edited bill entries
 * onto stored rows, runs the host operations on those rows, and writes a business data row's push
 * status back onto the bill entries with the same code.
 */
package kd.swc.hpdi.business.helper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.google.common.collect.Table;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.orm.query.QFilter;

/**
 * 提报单分录帮助类
 */
public final class BizDataBillEntryHelper {

    private BizDataBillEntryHelper() {
    }

    /**
     * 按提报单分组：groups the entities by bizdatabillid in order and adds each bill id once to billIds.
     */
    public static Map<Long, List<ExtendedDataEntity>> convertExtendedDataEntityToMap(ExtendedDataEntity[] dataEntities,
            List<Long> billIds) {
        throw new UnsupportedOperationException("issue 4: bill entries and bill save");
    }

    /**
     * 提报单信息：the bills by id.
     */
    public static Map<Long, DynamicObject> getBizDataBillInfoByBillIds(List<Long> billIds) {
        throw new UnsupportedOperationException("issue 4: bill entries and bill save");
    }

    /**
     * 校验参数：a mutable map of what the entry checks read from the bill (empty for no bill).
     */
    public static Map<String, Object> getQueryMap(DynamicObject bizDataBill) {
        throw new UnsupportedOperationException("issue 4: bill entries and bill save");
    }

    /**
     * 真实行号：the 1-based position of a stored entry among its bill's entries, else index.
     */
    public static int getRealRowIndex(long billId, long entryId, int index) {
        throw new UnsupportedOperationException("issue 4: bill entries and bill save");
    }

    /**
     * 校验业务项目是否失效：a message naming the row and the item, or null when every item is effective.
     */
    public static String checkBizItemInvalid(DynamicObject entry, int rowNum, boolean isHorizontal,
            Set<String> effectiveBizItemKeys, Set<String> currentBizItemKeys) {
        throw new UnsupportedOperationException("issue 4: bill entries and bill save");
    }

    /**
     * 业务数据模板中可用的业务项目，按业务项目标识。
     */
    public static Map<String, DynamicObject> getHorizontalBizItemMap(DynamicObject bizItemGroup) {
        throw new UnsupportedOperationException("issue 4: bill entries and bill save");
    }

    /**
     * 转换分录：copies the edited entry onto toEntry (a new empty entry when null) and returns it.
     */
    public static DynamicObject dealEntry(long billId, long bizItemGroupId, DynamicObject fromEntry,
            DynamicObject toEntry) {
        throw new UnsupportedOperationException("issue 4: bill entries and bill save");
    }

    /**
     * 转换明细：rebuilds toEntry's detail lines from fromEntry's and sets its entry dates.
     */
    public static void dealDetail(DynamicObject fromEntry, DynamicObject toEntry, DynamicObject bizItemGroup) {
        throw new UnsupportedOperationException("issue 4: bill entries and bill save");
    }

    /**
     * 执行分录操作：runs the operation on hpdi_bizdatabillent; a failure throws KDBizException.
     */
    public static void invokeOperation(String operationKey, OperateOption option, DynamicObject[] entries) {
        throw new UnsupportedOperationException("issue 4: bill entries and bill save");
    }

    /**
     * 执行分录操作（无操作参数）。
     */
    public static void invokeOperation(String operationKey, DynamicObject[] entries) {
        throw new UnsupportedOperationException("issue 4: bill entries and bill save");
    }

    /**
     * 回写分录推送状态：row key bizdatacode, column key bill number, value the business data row.
     */
    public static void updateTransSalaryStatus(Table<String, String, DynamicObject> statusTable) {
        if (statusTable == null || statusTable.isEmpty()) {
            return;
        }
        Map<Long, String> billNos = new HashMap<>(16);
        for (DynamicObject bill : HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.query("id, billno",
                new QFilter[] {new QFilter("billno", "in", statusTable.columnKeySet())})) {
            billNos.put(bill.getLong("id"), bill.getString("billno"));
        }
        List<DynamicObject> changedEntries = new ArrayList<>();
        for (DynamicObject entry : HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.query(
                "id, bizdatabillid, bizdatacode, bizdatastatus, errormsg",
                new QFilter[] {new QFilter("bizdatabillid", "in", billNos.keySet()),
                        new QFilter("bizdatacode", "in", statusTable.rowKeySet())})) {
            DynamicObject bizData = statusTable.get(entry.getString("bizdatacode"), billNos.get(entry.getLong("bizdatabillid")));
            if (bizData != null) {
                entry.set("bizdatastatus", bizData.getString("bizdatastatus"));
                entry.set("errormsg", bizData.getString("errormsg"));
                changedEntries.add(entry);
            }
        }
        HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.update(changedEntries.toArray(new DynamicObject[0]));
    }
}
