/*
 * Decides for the bill save whether a submission bill may still change its entries.
 */
package kd.swc.hpdi.business.helper;

/**
 * 提报单帮助类
 */
public final class BizDataBillHelper {

    private BizDataBillHelper() {
    }

    /**
     * 是否需要保存：false only when the stored bill can no longer change its entries; a new bill needs saving.
     */
    public static boolean checkBillIsNeedSave(Object view, Object billPk) {
        throw new UnsupportedOperationException("issue 4: bill entries and bill save");
    }
}
