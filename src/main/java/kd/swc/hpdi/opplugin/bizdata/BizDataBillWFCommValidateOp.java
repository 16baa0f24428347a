/*
 * Operation plugin for batch workflow submission that does no data work of its own. It extends the
 * loaded field keys with BizDataHelper's shared set and registers BizDataBillWFCommValidator, so
 * the validator decides which bills pass.
 */
package kd.swc.hpdi.opplugin.bizdata;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hpdi.common.constants.BizDataBillConstants;
import kd.swc.hpdi.opplugin.validator.bizdata.BizDataBillWFCommValidator;

/**
 * 批量工作流提交
 *
 */
public final class BizDataBillWFCommValidateOp extends AbstractOperationServicePlugIn implements BizDataBillConstants {

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs eventArgs) {
        List<String> fieldKeys = eventArgs.getFieldKeys();
        BizDataHelper.addFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs eventArgs) {
        eventArgs.addValidator(new BizDataBillWFCommValidator());
    }

}
