/*
 * Runs a mutex check before a rollback of biz-data rows. Row ids are read through
 * HPDI_BIZDATA_HELPER to get applyno values, which are matched against bizdatabill billno to find
 * bill ids. Those ids go to BizDataBillMutexHelper.checkBillMutex, and returned messages are
 * joined into one fatal error on every row. Each empty intermediate result ends validation without
 * errors.
 */
package kd.swc.hpdi.opplugin.validator.bizdata;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.business.helper.BizDataBillMutexHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;

/**
 * 撤回校验器
 */
public class BizDataRollbackValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        if (extendedDataEntities == null || extendedDataEntities.length == 0) {
            return;
        }

        // 提取 bizdata id 列表
        List<Long> bizDataIds = Arrays.stream(extendedDataEntities)
            .map(e -> e.getDataEntity().getLong("id"))
            .filter(id -> id != 0L)
            .collect(Collectors.toList());
        // Rows with id 0 are filtered out above; if none remain, nothing is queried.
        if (bizDataIds.isEmpty()) {
            return;
        }

        // 通过 bizdata id 批量获取 applyno，进而批量查询 bizdatabill
        DynamicObject[] bizDataArr = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.query(
            "id, applyno",
            new QFilter[]{new QFilter("id", "in", bizDataIds)});
        // Ids with no stored biz data give no bills to check, so the batch passes.
        if (bizDataArr == null || bizDataArr.length == 0) {
            return;
        }
        // Duplicate applyno values collapse to one billno, and blank ones are skipped.
        Set<String> billNos = Arrays.stream(bizDataArr)
            .map(bd -> bd.getString("applyno"))
            .filter(s -> s != null && !s.isEmpty())
            .collect(Collectors.toSet());
        if (billNos.isEmpty()) {
            return;
        }

        DynamicObject[] bills = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.query(
            "id", new QFilter[]{new QFilter("billno", "in", billNos)});
        // Bill numbers that match no bizdatabill end the check without errors.
        if (bills == null || bills.length == 0) {
            return;
        }
        List<Long> billIds = Arrays.stream(bills)
            .map(b -> b.getLong("id"))
            .collect(Collectors.toList());

        // All bills are checked together; any message fails every row, whichever bill caused it.
        List<String> conflictMsgs = BizDataBillMutexHelper.checkBillMutex(billIds);
        if (!conflictMsgs.isEmpty()) {
            String errorMsg = String.join("\n", conflictMsgs);
            for (ExtendedDataEntity entity : extendedDataEntities) {
                this.addFatalErrorMessage(entity, errorMsg);
            }
        }
    }
}
