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

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.common.constants.BizDataTransSalaryStatusEnum;

/**
 * 提报单推送算薪状态
 */
public final class BizDataTransSalaryStatusHelper {

    /** 全部业务数据同一状态时的推送状态 */
    private static final Map<String, BizDataTransSalaryStatusEnum> ALL_STATUS = Map.of(
            "3", BizDataTransSalaryStatusEnum.ALL_PUSHED,
            "1", BizDataTransSalaryStatusEnum.ALL_TO_BE_PUSH,
            "4", BizDataTransSalaryStatusEnum.ALL_PUSHED_FAIL,
            "7", BizDataTransSalaryStatusEnum.ALL_ROLLBACK);

    /** 部分状态的判断顺序，与 SUB_STATUS 一一对应 */
    private static final String[] SUB_ORDER = {"1", "4", "6", "7", "5", "8"};

    private static final BizDataTransSalaryStatusEnum[] SUB_STATUS = {
            BizDataTransSalaryStatusEnum.SUB_TO_BE_PUSH, BizDataTransSalaryStatusEnum.SUB_PUSHED_FAIL,
            BizDataTransSalaryStatusEnum.SUB_HSAS_REJECT, BizDataTransSalaryStatusEnum.SUB_ROLLBACK,
            BizDataTransSalaryStatusEnum.SUB_ABANDON, BizDataTransSalaryStatusEnum.SUB_HSAS_ABANDON};

    private BizDataTransSalaryStatusHelper() {
    }

    /**
     * 刷新提报单推送算薪状态。
     */
    public static void refreshBizDataBillTransStatus(List<Long> billIds) {
        DynamicObject[] bills = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.query("id, billno, transsalarystatus",
                new QFilter[] {new QFilter("id", "in", billIds)});
        List<DynamicObject> changedBills = new ArrayList<>();
        for (DynamicObject bill : bills) {
            Set<String> statuses = Arrays.stream(HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.query("bizdatastatus",
                    new QFilter[] {new QFilter("applyno", "=", bill.getString("billno"))}))
                    .map(bizData -> bizData.getString("bizdatastatus")).collect(Collectors.toSet());
            BizDataTransSalaryStatusEnum transStatus = null;
            if (statuses.contains("2")) {
                transStatus = BizDataTransSalaryStatusEnum.PUSHING_SALARY;
            } else if (statuses.contains("9")) {
                transStatus = BizDataTransSalaryStatusEnum.ROLLING_BACK;
            } else if (statuses.size() == 1) {
                transStatus = ALL_STATUS.get(statuses.iterator().next());
            }
            for (int i = 0; transStatus == null && i < SUB_ORDER.length; i++) {
                if (statuses.contains(SUB_ORDER[i])) {
                    transStatus = SUB_STATUS[i];
                }
            }
            if (transStatus != null) {
                bill.set("transsalarystatus", transStatus.getCode());
                changedBills.add(bill);
            }
        }
        HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.update(changedBills.toArray(new DynamicObject[0]));
    }
}
