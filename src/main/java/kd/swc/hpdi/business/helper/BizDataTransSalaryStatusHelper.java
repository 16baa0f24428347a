/*
 * Recomputes a submission bill's push status (transsalarystatus) from the statuses of its
 * business data rows.
 */
package kd.swc.hpdi.business.helper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import com.google.common.collect.ImmutableMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.common.constants.BizDataTransSalaryStatusEnum;
import kd.swc.hsbp.common.enums.BizDataStatusEnum;

/**
 * 提报单推送算薪状态
 */
public final class BizDataTransSalaryStatusHelper {

    /** 全部业务数据同一状态时的推送状态 */
    private static final Map<String, BizDataTransSalaryStatusEnum> ALL_STATUS = ImmutableMap.of(
            BizDataStatusEnum.PUSHED.getCode(), BizDataTransSalaryStatusEnum.ALL_PUSHED,
            BizDataStatusEnum.TO_BE_PUSH.getCode(), BizDataTransSalaryStatusEnum.ALL_TO_BE_PUSH,
            BizDataStatusEnum.PUSH_FAIL.getCode(), BizDataTransSalaryStatusEnum.ALL_PUSHED_FAIL,
            BizDataStatusEnum.ROLLBACK.getCode(), BizDataTransSalaryStatusEnum.ALL_ROLLBACK);

    /** 部分业务数据处于某状态时的推送状态，按判断顺序 */
    private static final Map<String, BizDataTransSalaryStatusEnum> SUB_STATUS = ImmutableMap.of(
            BizDataStatusEnum.TO_BE_PUSH.getCode(), BizDataTransSalaryStatusEnum.SUB_TO_BE_PUSH,
            BizDataStatusEnum.PUSH_FAIL.getCode(), BizDataTransSalaryStatusEnum.SUB_PUSHED_FAIL,
            BizDataStatusEnum.HSAS_REJECT.getCode(), BizDataTransSalaryStatusEnum.SUB_HSAS_REJECT,
            BizDataStatusEnum.ROLLBACK.getCode(), BizDataTransSalaryStatusEnum.SUB_ROLLBACK,
            BizDataStatusEnum.DISABLED.getCode(), BizDataTransSalaryStatusEnum.SUB_ABANDON,
            BizDataStatusEnum.HSAS_ABANDON.getCode(), BizDataTransSalaryStatusEnum.SUB_HSAS_ABANDON);

    private BizDataTransSalaryStatusHelper() {
    }

    /**
     * 刷新提报单推送算薪状态。
     */
    public static void refreshBizDataBillTransStatus(List<Long> billIds) {
        // Only the bills whose ids are passed are read; an id with no bill is skipped.
        DynamicObject[] bills = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.query("id, billno, transsalarystatus",
                new QFilter[] {new QFilter("id", "in", billIds)});
        List<DynamicObject> changedBills = new ArrayList<>();
        for (DynamicObject bill : bills) {
            // One query per bill collects the statuses of all data whose applyno equals the bill's
            // billno; the set collapses duplicates.
            Set<String> statuses = Arrays.stream(HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.query("bizdatastatus",
                    new QFilter[] {new QFilter("applyno", "=", bill.getString("billno"))}))
                    .map(bizData -> bizData.getString("bizdatastatus")).collect(Collectors.toSet());
            BizDataTransSalaryStatusEnum transStatus = null;
            // Any row still pushing decides the bill before anything else, then any row rolling
            // back.
            if (statuses.contains(BizDataStatusEnum.PUSHING.getCode())) {
                transStatus = BizDataTransSalaryStatusEnum.PUSHING_SALARY;
            } else if (statuses.contains(BizDataStatusEnum.ROLLING_BACK.getCode())) {
                transStatus = BizDataTransSalaryStatusEnum.ROLLING_BACK;
            } else if (statuses.size() == 1) {
                transStatus = ALL_STATUS.get(statuses.iterator().next());
            }
            // ImmutableMap iterates in insertion order and the null check stops after the first
            // match, so {PUSHED, PUSH_FAIL, ROLLBACK} gives SUB_PUSHED_FAIL, not SUB_ROLLBACK.
            for (Map.Entry<String, BizDataTransSalaryStatusEnum> sub : SUB_STATUS.entrySet()) {
                if (transStatus == null && statuses.contains(sub.getKey())) {
                    transStatus = sub.getValue();
                }
            }
            // A bill with no data (empty set) keeps null and is neither changed nor written.
            if (transStatus != null) {
                bill.set("transsalarystatus", transStatus.getCode());
                changedBills.add(bill);
            }
        }
        // All changed bills are written in one update.
        HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.update(changedBills.toArray(new DynamicObject[0]));
    }
}
