/*
 * Stops the operation on a batch of biz-data rows when the bills they came from fail
 * BizDataBillMutexHelper.checkBillMutex. Row ids are resolved to their applyno values through
 * HPDI_BIZDATA_HELPER. Those values are matched against bizdatabill billno to get bill ids, and
 * the ids go to the mutex check. Any returned messages become one fatal error on every row. Each
 * stage returns quietly when it yields nothing, so rows with no id or no applyno are never
 * checked.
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
 * 算薪校验器
 */
public class BizDataCalSalaryValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (dataEntities == null || dataEntities.length == 0) {
            return;
        }

        // 提取 bizdata id 列表
        List<Long> bizDataIds = Arrays.stream(dataEntities)
            .map(e -> e.getDataEntity().getLong("id"))
            .filter(id -> id != 0L)
            .collect(Collectors.toList());
        // Rows with id 0 are dropped by the filter above; if none remain, no query is issued.
        if (bizDataIds.isEmpty()) {
            return;
        }

        // 通过 bizdata id 批量获取 applyno，进而批量查询 bizdatabill
        DynamicObject[] bizDataArr = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.query(
            "id, applyno",
            new QFilter[]{new QFilter("id", "in", bizDataIds)});
        // Collecting into a set removes duplicates, e.g. three rows sharing one applyno produce a
        // single billno in the bill query; blank applyno values are skipped.
        Set<String> billNos = Arrays.stream(bizDataArr)
            .map(bd -> bd.getString("applyno"))
            .filter(s -> s != null && !s.isEmpty())
            .collect(Collectors.toSet());
        if (billNos.isEmpty()) {
            return;
        }

        DynamicObject[] bills = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.query(
            "id", new QFilter[]{new QFilter("billno", "in", billNos)});
        List<Long> billIds = Arrays.stream(bills)
            .map(b -> b.getLong("id"))
            .collect(Collectors.toList());

        // The check covers all bills of the batch at once and its messages are not mapped back to
        // rows, so one conflict fails every entity, joined one message per line.
        List<String> conflictMsgs = BizDataBillMutexHelper.checkBillMutex(billIds);
        if (!conflictMsgs.isEmpty()) {
            String errorMsg = String.join("\n", conflictMsgs);
            for (ExtendedDataEntity entity : dataEntities) {
                this.addFatalErrorMessage(entity, errorMsg);
            }
        }
    }
}
