/*
 * Stand-in for an enum of the maker's shared payroll library (not served by any registry): the
 * value types of a business item. The code is the number of the item's data type
 * (hsbs_bizitem.datatype.number), which BizDataSaveValueValidator compares with getCode().
 * The codes are chosen here, plainly: "amount", "decimal", "integer", "date", "text".
 */
package kd.swc.hsbp.business.datagrade.enums;

/**
 * 业务项目数据类型（值类型）。
 */
public enum DataGradeValueTypeEnum {

    /** 金额 */
    AMOUNT("amount"),
    /** 小数 */
    DECIMAL("decimal"),
    /** 整数 */
    INTEGER("integer"),
    /** 日期 */
    DATE("date"),
    /** 文本 */
    TEXT("text");

    private final String code;

    DataGradeValueTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
