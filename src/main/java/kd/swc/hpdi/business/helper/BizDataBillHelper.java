/*
 * Decides for the bill save whether a submission bill may still change its entries.
 */
package kd.swc.hpdi.business.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

/**
 * 提报单帮助类
 */
public final class BizDataBillHelper {

    private BizDataBillHelper() {
    }

    /**
     * 是否需要保存：已保存且不能再修改分录的提报单返回 false，新单需要保存。
     */
    public static boolean checkBillIsNeedSave(Object view, Object billPk) {
        long billId = billPk == null ? 0L : Long.parseLong(billPk.toString());
        DynamicObject bill = billId == 0L ? null : HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.loadOne("id,billstatus",
            new QFilter("id", "=", billId).toArray());
        // 已审核（C）、已废弃（F）的单据不能再修改分录
        return bill == null || !"C".equals(bill.getString("billstatus")) && !"F".equals(bill.getString("billstatus"));
    }
}
