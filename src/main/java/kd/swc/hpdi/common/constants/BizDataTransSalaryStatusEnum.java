/*
 * The push status of a submission bill (transsalarystatus): how far its business data has gone to
 * payroll. ALL_ statuses hold for every row of the bill, SUB_ statuses for some, and the last three
 * mark an operation in progress. Codes: 1x all, 2x some, 3x in progress.
 */
package kd.swc.hpdi.common.constants;

/**
 * 提报单推送算薪状态
 */
public enum BizDataTransSalaryStatusEnum {

    ALL_TO_BE_PUSH("10", "全部待推送算薪"),
    ALL_PUSHED("11", "全部已推送算薪"),
    ALL_PUSHED_FAIL("12", "全部推送算薪失败"),
    ALL_ROLLBACK("13", "全部撤回"),
    SUB_TO_BE_PUSH("20", "部分待推送算薪"),
    SUB_PUSHED_FAIL("21", "部分推送算薪失败"),
    SUB_HSAS_REJECT("22", "部分算薪驳回"),
    SUB_ROLLBACK("23", "部分撤回"),
    SUB_ABANDON("24", "部分已废弃"),
    SUB_HSAS_ABANDON("25", "部分算薪废弃"),
    PUSHING_SALARY("30", "推送算薪中"),
    ROLLING_BACK("31", "撤回中"),
    ABANDONING("32", "废弃中");

    private final String code;

    private final String desc;

    BizDataTransSalaryStatusEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    /**
     * 状态描述；未知编码返回 null
     */
    public static String getDesc(String code) {
        for (BizDataTransSalaryStatusEnum value : values()) {
            if (value.code.equals(code)) {
                return value.desc;
            }
        }
        return null;
    }
}
