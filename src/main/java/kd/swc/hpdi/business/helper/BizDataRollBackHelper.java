/*
 * Withdraws pushed business data from payroll (rollback without a recalculation cycle) and builds
 * the operate-log rows of a status change.
 */
package kd.swc.hpdi.business.helper;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 业务数据撤回帮助类
 */
public final class BizDataRollBackHelper {

    private BizDataRollBackHelper() {
    }

    /**
     * 组装状态变更操作日志：a new hpdi_bizdataoperatelog object for the row.
     */
    public static DynamicObject assembleOperateLogForStatus(DynamicObject bizData, boolean isHorizontal,
            String fromStatusDesc, String toStatusDesc, String operateCode) {
        DynamicObject operateLog = HPDIDataServiceHelper.HPDI_BIZDATAOPERATELOG_HELPER.generateEmptyDynamicObject();
        operateLog.set("bizdatacode", bizData.getString("bizdatacode"));
        operateLog.set("applyno", bizData.getString("applyno"));
        operateLog.set("empposorgrel", bizData.get("empposorgrel"));
        operateLog.set("org", bizData.get("empposorgrel.adminorg"));
        operateLog.set("bizitemgroup", bizData.get("bizitemgroup"));
        operateLog.set("bizitem", bizData.get("bizitem"));
        operateLog.set("payrollgrp", bizData.get("payrollgrp"));
        operateLog.set("ishorizontal", isHorizontal);
        operateLog.set("operatetype", operateCode);
        operateLog.set("beforestatus", fromStatusDesc);
        operateLog.set("afterstatus", toStatusDesc);
        operateLog.set("operatetime", new Date());
        return operateLog;
    }

    /**
     * 非循环撤回：bizdatacode -> failure reason; empty when every row was withdrawn.
     */
    public static Map<String, String> doRollBackForNoCircle(Map<String, Object> param, DynamicObject[] bizDataArr,
            boolean isRecord) {
        throw new UnsupportedOperationException("issue 7: business data and record operations");
    }
}
