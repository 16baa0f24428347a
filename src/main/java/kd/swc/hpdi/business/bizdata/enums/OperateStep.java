/*
 * The step that sends business data to payroll, passed to AddTransSalaryService.transSalary.
 * Only the manual push is used.
 */
package kd.swc.hpdi.business.bizdata.enums;

/**
 * 推送算薪操作步骤
 */
public enum OperateStep {

    /** 手动推送算薪 */
    HAND_TRANS_SALARYA("hand_trans_salary");

    private final String code;

    OperateStep(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
