/*
 * Pushes business data to payroll: the accepted rows become pushed, the refused ones push-failed
 * with the reason, each change is logged, and the bill entries and bills follow.
 */
package kd.swc.hpdi.business.service;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.service.PayrollService;
import kd.bos.service.ServiceFactory;
import kd.swc.hpdi.business.helper.BizDataRollBackHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;
import kd.swc.hsbp.common.enums.BizDataStatusEnum;

/**
 * 推送算薪服务
 */
public class AddTransSalaryService {

    /**
     * 推送算薪：数据为空时不处理。
     */
    public void transSalary(List<DynamicObject> bizDataList, String operateStep) {
        // A null or empty list returns before any query or save.
        if (bizDataList == null || bizDataList.isEmpty()) {
            return;
        }
        List<Long> bizDataIds = bizDataList.stream().map(bizData -> bizData.getLong("id")).collect(Collectors.toList());
        // Rows are reloaded by id with all hpdi_bizdata properties, so checks and saves use stored
        // values rather than the caller's objects; ids not found are dropped.
        DynamicObject[] bizDataArr = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.query(
                SWCEntityServiceHelper.getSelectProperties("hpdi_bizdata"), new QFilter[] {new QFilter("id", "in", bizDataIds)});
        // 待推送、推送中、推送失败、已撤回的数据才推送
        List<String> pushableStatus = Arrays.asList(BizDataStatusEnum.TO_BE_PUSH.getCode(), BizDataStatusEnum.PUSHING.getCode(),
                BizDataStatusEnum.PUSH_FAIL.getCode(), BizDataStatusEnum.ROLLBACK.getCode());
        PayrollService payroll = ServiceFactory.getService(PayrollService.class);
        Date submitDate = new Date();
        List<DynamicObject> pushedList = new ArrayList<>(bizDataArr.length);
        List<DynamicObject> operateLogs = new ArrayList<>(bizDataArr.length);
        Map<Long, String> recordStatusMap = new HashMap<>(16);
        Table<String, String, DynamicObject> statusTable = HashBasedTable.create();
        for (DynamicObject bizData : bizDataArr) {
            String fromStatus = bizData.getString("bizdatastatus");
            // Other statuses, e.g. already pushed, are skipped silently: no push, no log, no save.
            if (!pushableStatus.contains(fromStatus)) {
                continue;
            }
            // A null result means payroll accepted the row; otherwise the text is the failure
            // reason.
            String reason = payroll.push(bizData);
            String toStatus = reason == null ? BizDataStatusEnum.PUSHED.getCode() : BizDataStatusEnum.PUSH_FAIL.getCode();
            // A record id of 0 is treated as no record: the log marks the row as not horizontal
            // and no record status is set.
            long recordId = bizData.getLong("bizdatarecord.id");
            operateLogs.add(BizDataRollBackHelper.assembleOperateLogForStatus(bizData, recordId != 0L,
                    BizDataStatusEnum.getDesc(fromStatus), BizDataStatusEnum.getDesc(toStatus), operateStep));
            bizData.set("bizdatastatus", toStatus);
            // On success this writes null, so an older failure message is cleared.
            bizData.set("errormsg", reason);
            if (reason == null) {
                // Only accepted rows get a submit date, and the whole batch shares one timestamp.
                bizData.set("submitdate", submitDate);
            }
            // 横向模板：记录随其数据，任一数据推送失败则记录推送失败
            if (recordId != 0L) {
                // Once a record holds PUSH_FAIL it keeps it: pushed then failed gives failed, and
                // failed then pushed also gives failed.
                recordStatusMap.merge(recordId, toStatus, (old, now) -> BizDataStatusEnum.PUSH_FAIL.getCode().equals(old) ? old : now);
            }
            // 分录随其记录：同一识别号任一数据推送失败，分录即推送失败
            DynamicObject held = statusTable.get(bizData.getString("bizdatacode"), bizData.getString("applyno"));
            // A held row that failed is never replaced, so the entry shows the failure; otherwise
            // the latest row with that code and applyno wins.
            if ("1".equals(bizData.getString("submission"))
                    && (held == null || !BizDataStatusEnum.PUSH_FAIL.getCode().equals(held.getString("bizdatastatus")))) {
                statusTable.put(bizData.getString("bizdatacode"), bizData.getString("applyno"), bizData);
            }
            pushedList.add(bizData);
        }
        // Saves even when nothing was pushed, with empty lists.
        BizDataRollBackHelper.saveStatusChange(pushedList, recordStatusMap, operateLogs, statusTable);
    }
}
