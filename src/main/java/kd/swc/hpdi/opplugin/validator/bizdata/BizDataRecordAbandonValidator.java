/*
 * Checks whether biz-data records may be abandoned, in two stages. First, record ids are resolved
 * through HPDI_BIZDATARECORD_HELPER to applyno values, then to bizdatabill ids via billno, and
 * passed to BizDataBillMutexHelper.checkBillMutex. Any conflict fails every record and ends
 * validation. Otherwise, including when no ids or bill numbers are found, each record must have
 * bizdatastatus "1", "4" or "7", or it gets its own fatal error.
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
 * “废弃”操作校验器
 */
public class BizDataRecordAbandonValidator extends AbstractValidator {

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
        // An empty id list skips only the mutex stage, not the whole method, so rows with id 0
        // still reach the status check below.
        if (!recordIds.isEmpty()) {
            // 通过 bizdatarecord id 批量获取 applyno，进而批量查询 bizdatabill
            DynamicObject[] records = HPDIDataServiceHelper.HPDI_BIZDATARECORD_HELPER.query(
                "id, applyno",
                new QFilter[]{new QFilter("id", "in", recordIds)});
            // Records sharing an applyno yield one billno, and blank values are left out.
            Set<String> billNos = Arrays.stream(records)
                .map(r -> r.getString("applyno"))
                .filter(s -> s != null && !s.isEmpty())
                .collect(Collectors.toSet());
            if (!billNos.isEmpty()) {
                DynamicObject[] bills = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.query(
                    "id", new QFilter[]{new QFilter("billno", "in", billNos)});
                List<Long> billIds = Arrays.stream(bills)
                    .map(b -> b.getLong("id"))
                    .collect(Collectors.toList());

                // Conflicts fail every record, not only the conflicting ones, and the return stops
                // status errors from being added on top.
                List<String> conflictMsgs = BizDataBillMutexHelper.checkBillMutex(billIds);
                if (!conflictMsgs.isEmpty()) {
                    String errorMsg = String.join("\n", conflictMsgs);
                    for (ExtendedDataEntity entity : extendedDataEntities) {
                        this.addFatalErrorMessage(entity, errorMsg);
                    }
                    return;
                }
            }
        }

        // 校验数据状态：只有状态为1、4、7的数据才能被废弃
        for (ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            String bizDataStatus = dataEntity.getString("bizdatastatus");
            String bizDataCode = dataEntity.getString("bizdatacode");
            // The status is compared as a string; e.g. "2" or a null status is rejected, while
            // "1", "4" and "7" pass.
            if (!BizDataStatusEnum.TO_BE_PUSH.getCode().equals(bizDataStatus)
                    && !BizDataStatusEnum.PUSH_FAIL.getCode().equals(bizDataStatus)
                    && !BizDataStatusEnum.ROLLBACK.getCode().equals(bizDataStatus)) {
                // The message reads as the record's bizdatacode, a colon, then the localized text
                // loaded by key BizDataRecordAbandonValidator_0.
                StringBuilder sb = new StringBuilder();
                sb.append(bizDataCode);
                sb.append(':');
                sb.append(ResManager.loadKDString("废弃失败：只有“待推送算薪”和“推送算薪失败”的数据才能被废弃。", "BizDataRecordAbandonValidator_0", "swc-hpdi-opplugin",
                    new Object[0]));
                String errorMsg = sb.toString();
                this.addFatalErrorMessage(extendedDataEntity, errorMsg);
            }
        }
    }
}
