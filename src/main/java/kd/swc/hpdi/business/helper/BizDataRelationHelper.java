/*
 * Finds business data already submitted for persons and items, for the repeat check of the
 * business data save.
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
import kd.swc.hsbp.common.enums.BizDataStatusEnum;

/**
 * 业务数据关联查询
 */
public final class BizDataRelationHelper {

    /**
     * Private so the class is used only through its static method.
     */
    private BizDataRelationHelper() {
    }

    /**
     * 已提交的业务数据，按 String.valueOf(empposorgrelId) + bizItemId 分组。
     */
    public static Map<String, List<DynamicObject>> getSubmitBizData(Set<Long> empPosOrgRelIds, Set<Long> bizItemIds,
            Set<Long> calPeriodIds, Set<String> bizDataCodes, boolean isCycle) {
        // Holds up to five filters, which are ANDed in the query below.
        List<QFilter> filters = new ArrayList<>(5);
        filters.add(new QFilter("empposorgrel", "in", empPosOrgRelIds));
        filters.add(new QFilter("bizitem", "in", bizItemIds));
        // For cyclic data the period filter is left out, so rows of any period match the relation
        // and item.
        if (!isCycle) {
            filters.add(new QFilter("calperiod", "in", calPeriodIds));
        }
        // Rows whose codes are in bizDataCodes are excluded, so the data being saved under those
        // codes is not counted as already submitted.
        filters.add(new QFilter("bizdatacode", "not in", bizDataCodes));
        // Disabled, payroll-rejected and payroll-abandoned data no longer count as submitted;
        // every other status, such as pushed or rolled back, still does.
        filters.add(new QFilter("bizdatastatus", "not in", new String[] {BizDataStatusEnum.DISABLED.getCode(),
                BizDataStatusEnum.HSAS_REJECT.getCode(), BizDataStatusEnum.HSAS_ABANDON.getCode()}));
        DynamicObject[] bizDataArr = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.query(
                "id,bizdatacode,empposorgrel.id,bizitem.id,calperiod.id,bizdatastatus", filters.toArray(new QFilter[0]));
        // The key is the relation id's decimal digits followed directly by the item id, e.g.
        // relation 1001 and item 7 give "10017". Callers must build the same string to look a pair
        // up, and each list holds every matching row across periods and codes.
        return Arrays.stream(bizDataArr).collect(Collectors.groupingBy(
                bizData -> String.valueOf(bizData.getLong("empposorgrel.id")) + bizData.getLong("bizitem.id")));
    }
}
