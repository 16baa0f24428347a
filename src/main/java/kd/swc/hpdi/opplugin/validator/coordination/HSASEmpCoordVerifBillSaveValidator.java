/*
 * Checks, on save, that each employee coordination bill sets its change reason and its change date
 * together. If only one of the two fields is filled, the record gets a localized error message.
 */
package kd.swc.hpdi.opplugin.validator.coordination;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 人员协调单保存时校验器
 */
public class HSASEmpCoordVerifBillSaveValidator extends AbstractValidator {

    @Override
    public void validate() {
        // 变动原因和变动日期需同时填写或同时不填
        ExtendedDataEntity[] dataList = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : dataList) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();

            DynamicObject changeReason = dataEntity.getDynamicObject("changereason_r12");
            Date changeDate = dataEntity.getDate("changedate_r12");

            // This is an exclusive-or on presence. Two empty fields pass, and so do two filled
            // fields.
            if ((changeReason == null && changeDate != null) || (changeReason != null && changeDate == null)) {
                addErrorMessage(extendedDataEntity, ResManager.loadKDString("人员变动记录的“变动原因、变动日期”需同时设置，请检查。",
                        "HSASEmpCoordVerifBillSaveValidator_0", "swc-hpdi-opplugin", new Object[0]));
            }
        }
    }
}
