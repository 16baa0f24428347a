/*
 * Stand-in for an enum of the maker's shared payroll library (not served by any registry): the
 * status (bizdatastatus) of business data, records and bill entries, codes "1" to "9". The code
 * names each status it reads or writes by its constant, and the static getDesc(code) describes any
 * stored status.
 */
package kd.swc.hsbp.common.enums;

/**
 * 业务数据状态。
 */
public enum BizDataStatusEnum {

    TO_BE_PUSH("1", "待推送算薪"),
    PUSHING("2", "推送算薪中"),
    PUSHED("3", "已推送算薪"),
    PUSH_FAIL("4", "推送算薪失败"),
    DISABLED("5", "已废弃"),
    HSAS_REJECT("6", "算薪驳回"),
    ROLLBACK("7", "已撤回"),
    HSAS_ABANDON("8", "算薪废弃"),
    ROLLING_BACK("9", "撤回中");

    private final String code;

    private final String desc;

    BizDataStatusEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return desc;
    }

    /**
     * The description of a status code, or null when the code is unknown.
     */
    public static String getDesc(String code) {
        for (BizDataStatusEnum value : values()) {
            if (value.code.equals(code)) {
                return value.desc;
            }
        }
        return null;
    }
}
