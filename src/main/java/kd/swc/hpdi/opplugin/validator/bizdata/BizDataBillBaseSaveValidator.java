/*
 * Save check for submission bills: any bill whose billtype is not "2" must have a calperiod, and a
 * missing one adds a plain (non-fatal) error message to that bill.
 */
package kd.swc.hpdi.opplugin.validator.bizdata;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;

/**
 * 业务数据提报单保存校验器
 *
 * 校验逻辑：
 * 1. 如果单据类型billtype=2 则不校验（calperiod 薪资期间）
 * 2. 如果单据类型billtype！=2 校验（calperiod 薪资期间）必填
 *
 */
public class BizDataBillBaseSaveValidator extends AbstractValidator {
    @Override
    public void validate() {
        final ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (SWCArrayUtils.isEmpty(dataEntities)) {
            return;
        }

        for (int i = 0; i < dataEntities.length; i++) {
            final ExtendedDataEntity dataEntity = dataEntities[i];
            final DynamicObject bizDataDy = dataEntity.getDataEntity();
            final String billType = bizDataDy.getString("billtype");
            // A null or blank billtype is also not "2", so calperiod is required then too.
            // addErrorMessage is used here, while the other validators in this package use
            // addFatalErrorMessage.
            if (!"2".equals(billType) && SWCObjectUtils.isEmpty(bizDataDy.getDynamicObject("calperiod"))) {
                this.addErrorMessage(dataEntity, ResManager.loadKDString("请填写“薪资期间”。", "BizDataBillBaseSaveValidator_0", "swc-hpdi-opplugin", new Object[0]));
            }
        }
    }


}
