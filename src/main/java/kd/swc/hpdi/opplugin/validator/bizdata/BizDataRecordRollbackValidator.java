/*
 * Runs a mutex check before a rollback of biz-data records. Record ids are read through
 * HPDI_BIZDATARECORD_HELPER to get applyno values, which are matched against bizdatabill billno to
 * find bill ids. Those ids go to BizDataBillMutexHelper.checkBillMutex, and any messages become
 * one fatal error on every record. Any empty intermediate result ends validation without errors.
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
 * “撤回”操作校验器
 */
public class BizDataRecordRollbackValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        if (extendedDataEntities == null || extendedDataEntities.length == 0) {
            return;
        }

        // 提取 bizdatarecord id 列表
        List<Long> recordIds = Arrays.stream(extendedDataEntities)
            .map(e -> e.getDataEntity().getLong("id"))
            .filter(id -> id != 0L)
            .collect(Collectors.toList());
        // Rows with id 0 are filtered out above; with none left there is nothing to look up.
        if (recordIds.isEmpty()) {
            return;
        }

        // 通过 bizdatarecord id 批量获取 applyno，进而批量查询 bizdatabill
        DynamicObject[] records = HPDIDataServiceHelper.HPDI_BIZDATARECORD_HELPER.query(
            "id, applyno",
            new QFilter[]{new QFilter("id", "in", recordIds)});
        // No stored records for the ids means no bills to check, so the batch passes.
        if (records == null || records.length == 0) {
            return;
        }
        // The set collapses repeated applyno values and drops blank ones before the bill query.
        Set<String> billNos = Arrays.stream(records)
            .map(r -> r.getString("applyno"))
            .filter(s -> s != null && !s.isEmpty())
            .collect(Collectors.toSet());
        if (billNos.isEmpty()) {
            return;
        }

        DynamicObject[] bills = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.query(
            "id", new QFilter[]{new QFilter("billno", "in", billNos)});
        // Bill numbers with no matching bizdatabill leave nothing to check.
        if (bills == null || bills.length == 0) {
            return;
        }
        List<Long> billIds = Arrays.stream(bills)
            .map(b -> b.getLong("id"))
            .collect(Collectors.toList());

        // One call checks all bills; since messages are not tied to records, a single conflict
        // fails the entire batch.
        List<String> conflictMsgs = BizDataBillMutexHelper.checkBillMutex(billIds);
        if (!conflictMsgs.isEmpty()) {
            String errorMsg = String.join("\n", conflictMsgs);
            for (ExtendedDataEntity entity : extendedDataEntities) {
                this.addFatalErrorMessage(entity, errorMsg);
            }
        }
    }
}
