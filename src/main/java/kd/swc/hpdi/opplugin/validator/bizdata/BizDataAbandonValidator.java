/*
 * Checks whether business-data records may be abandoned, in two passes. First it follows each
 * record's applyno to its submission bills by billno and asks BizDataBillMutexHelper for
 * mutual-exclusion conflicts. Any conflict fails every record in the batch with one joined message
 * and ends the check. Only when there is no conflict does it test each record's bizdatastatus, and
 * it rejects records outside 1, 4 and 7 one by one.
 */
package kd.swc.hpdi.opplugin.validator.bizdata;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.business.helper.BizDataBillMutexHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hsbp.common.enums.BizDataStatusEnum;

/**
 * 业务数据-废弃校验器
 */
public class BizDataAbandonValidator extends AbstractValidator {

    @Override
    public void validate() {
        final ExtendedDataEntity[] extendedDataEntities = getDataEntities();
        // A null or empty batch has nothing to check.
        if (extendedDataEntities == null || extendedDataEntities.length == 0) {
            return;
        }
        // 先校验业务数据所属提报单的单据互斥，存在冲突时全部数据报错

        final List<Long> bizDataIds = Arrays.stream(extendedDataEntities)
            .map(e -> e.getDataEntity().getLong("id"))
            .filter(id -> id != 0L)
            .collect(Collectors.toList());
        // Records whose id is 0 are dropped first; if none remain, the mutex pass is skipped and
        // only the status pass runs.
        if (!bizDataIds.isEmpty()) {
            // Blank applyno values are filtered out so they never reach the in filter. The Set
            // collapses duplicates when several records share one bill.
            DynamicObject[] bizDataArr = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.query("id, applyno", new QFilter[]{
                new QFilter("id", "in", bizDataIds)});
            Set<String> billNos = Arrays.stream(bizDataArr)
                .map(bd -> bd.getString("applyno"))
                .filter(s -> s != null && !s.isEmpty())
                .collect(Collectors.toSet());
            if (!billNos.isEmpty()) {
                // Bill numbers are turned back into bill ids because checkBillMutex takes ids.
                DynamicObject[] bills = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.query("id", new QFilter[]{
                    new QFilter("billno", "in", billNos)});
                List<Long> billIds =
                    Arrays.stream(bills).map(b -> b.getLong("id")).collect(Collectors.toList());
                // One conflict list covers the whole batch, so its messages are not tied to any
                // single record.
                List<String> conflictMsgs = BizDataBillMutexHelper.checkBillMutex(billIds);
                if (!conflictMsgs.isEmpty()) {
                    String errorMsg = String.join("\n", conflictMsgs);
                    for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
                        // Every record gets the same fatal message, including id-0 records and
                        // records on bills that had no conflict. The return after the loop means
                        // no status message is stacked on top.
                        addFatalErrorMessage(extendedDataEntity, errorMsg);
                    }
                    return;
                }
            }
        }
        // The status pass is reached only when the mutex pass found nothing, and each record is
        // judged on its own.
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String bizDataStatus = dataEntity.getString("bizdatastatus");
            String bizDataCode = dataEntity.getString("bizdatacode");
            // 仅状态为 1、4、7 的业务数据允许废弃
            if (!BizDataStatusEnum.TO_BE_PUSH.getCode().equals(bizDataStatus)
                && !BizDataStatusEnum.PUSH_FAIL.getCode().equals(bizDataStatus)
                && !BizDataStatusEnum.ROLLBACK.getCode().equals(bizDataStatus)) {
                // The record's bizdatacode is prefixed to the message, giving "code:message", so a
                // batch report shows which record failed.
                StringBuilder sb = new StringBuilder();
                sb.append(bizDataCode);
                sb.append(':');
                sb.append(ResManager.loadKDString("废弃失败：只有“待推送算薪”和“推送算薪失败”的数据才能被废弃。",
                    "BizDataAbandonValidate_0", "swc-hpdi-opplugin", new Object[0]));
                String errorMsg = sb.toString();
                addFatalErrorMessage(extendedDataEntity, errorMsg);
            }
        }
    }
}
