/*
 * Error codes of the business data submission checks. Only OUT_INPUT_TIME is used: the person's
 * item has reached its submission limit in the period (BizDataSaveItemRepeatValidator).
 */
package kd.swc.hpdi.business.bizdata.enums;

/**
 * 提报错误码
 */
public enum PresentErrorEnum {

    /** 超出提报次数 */
    OUT_INPUT_TIME("out_input_time");

    private final String code;

    PresentErrorEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
