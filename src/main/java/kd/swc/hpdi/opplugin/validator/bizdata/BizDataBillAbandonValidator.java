/*
 * Guards the abandon of submission bills: a bill may be abandoned only while it is a draft, to
 * resubmit or not approved (billstatus A, G or E); any other bill gets an error naming its number.
 */
package kd.swc.hpdi.opplugin.validator.bizdata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;

/**
 * 提报单废弃校验器
 */
public class BizDataBillAbandonValidator extends AbstractValidator {

    @Override
    public void validate() {
        for (ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
            DynamicObject bill = extendedDataEntity.getDataEntity();
            String billStatus = bill.getString("billstatus");
            // 仅暂存、待重新提交、审批不通过的单据可以废弃
            if (!"A".equals(billStatus) && !"G".equals(billStatus) && !"E".equals(billStatus)) {
                this.addErrorMessage(extendedDataEntity, ResManager.loadKDString(
                    "提报单（{0}）的审批状态不是“暂存”、“待重新提交”或“审批不通过”，不能废弃。", "BizDataBillAbandonValidator_0",
                    "swc-hpdi-opplugin", new Object[] {bill.getString("billno")}));
            }
        }
    }
}
