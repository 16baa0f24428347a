/*
 * Stand-in for an enum of the maker's shared payroll library (not served by any registry): the
 * operations recorded in a business data operate log. Only abandon is used; its code is chosen
 * here as "abandon".
 */
package kd.swc.hsbp.common.enums;

/**
 * 业务数据操作类型。
 */
public enum BizDataOperateEnum {

    /** 废弃 */
    OPERATE_ABANDON("abandon");

    private final String code;

    BizDataOperateEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
