/*
 * Checks before a bill-level push, rollback or abandon that each bill still has business data in
 * the statuses the operation works on.
 */
package kd.swc.hpdi.business.helper;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.common.enums.BizDataStatusEnum;

/**
 * 提报单业务数据状态校验
 */
public final class BizDataCODCheckHelper {

    private BizDataCODCheckHelper() {
    }

    /**
     * billno -> reason, for each bill with no business data in those statuses.
     */
    public static Map<String, String> checkCODForBills(List<String> billNos, Set<String> codStatuses) {
        Set<String> billNosWithData = new HashSet<>();
        for (DynamicObject bizData : HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.query("applyno", new QFilter[] {
                new QFilter("applyno", "in", billNos), new QFilter("bizdatastatus", "in", codStatuses)})) {
            billNosWithData.add(bizData.getString("applyno"));
        }
        String statusDescs = codStatuses.stream().map(BizDataStatusEnum::getDesc).collect(Collectors.joining("、"));
        Map<String, String> reasons = new LinkedHashMap<>();
        for (String billNo : billNos) {
            if (!billNosWithData.contains(billNo)) {
                reasons.put(billNo, ResManager.loadKDString("不存在业务数据状态为（{0}）的业务数据", "BizDataCODCheckHelper_0",
                        "swc-hpdi-opplugin", statusDescs));
            }
        }
        return reasons;
    }
}
