/*
 * Stand-in for an enum of the maker's shared payroll library (not served by any registry): the
 * failure codes of a business data save. The code is the number as a String; the description is
 * what the failing check in BizDataSaveValidator / BizDataSaveValueValidator found, shown when a
 * check reports a bare code.
 */
package kd.swc.hsbp.common.enums;

/**
 * 业务数据保存失败状态码。
 */
public enum BizDataFailStatusEnum {

    FAILSTATUS_1010("1010", "业务数据识别号已存在。"),
    FAILSTATUS_1088("1088", "非金额类型的业务项目无需填写币种。"),
    FAILSTATUS_1090("1090", "项目值长度不符合业务项目数据长度要求。"),
    FAILSTATUS_1091("1091", "项目值格式不正确。"),
    FAILSTATUS_1092("1092", "项目值不符合最小、最大输入值的要求。"),
    FAILSTATUS_1093("1093", "项目值不符合最早、最晚日期要求。"),
    FAILSTATUS_1094("1094", "业务项目为“金额”类型，请填写币种。"),
    FAILSTATUS_1095("1095", "币种需要在业务项目规定的币种范围内。"),
    FAILSTATUS_1096("1096", "项目值小数位数超出业务项目精度。"),
    FAILSTATUS_1097("1097", "项目值超出对应币种的币种精度。"),
    FAILSTATUS_4201("4201", "生效日期不能晚于失效日期。"),
    FAILSTATUS_4202("4202", "生效日期需在薪资期间开始/结束日期范围内。"),
    FAILSTATUS_4203("4203", "业务项目不在业务数据模板中。"),
    FAILSTATUS_4204("4204", "业务项目未启用或未审核。");

    private final String code;

    private final String desc;

    BizDataFailStatusEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    /**
     * The description of a code, or null when the code is unknown.
     */
    public static String getDesc(String code) {
        for (BizDataFailStatusEnum value : values()) {
            if (value.code.equals(code)) {
                return value.desc;
            }
        }
        return null;
    }
}
