/*
 * Pushes business data to payroll: the accepted rows become pushed, the refused ones push-failed
 * with the reason, each change is logged, and the bill entries and bills follow.
 */
package kd.swc.hpdi.business.service;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 推送算薪服务
 */
public class AddTransSalaryService {

    /**
     * 推送算薪；null or empty rows do nothing.
     */
    public void transSalary(List<DynamicObject> bizDataList, String operateStep) {
        throw new UnsupportedOperationException("issue 7: business data and record operations");
    }
}
