/*
 * Save-operation plugin that adds no field keys of its own and registers one validator,
 * HCDMEmpCoordVerifBillSaveValidator, which holds all of the save checks.
 */
package kd.swc.hpdi.opplugin.coordination;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hpdi.opplugin.validator.coordination.HCDMEmpCoordVerifBillSaveValidator;

/**
 * Description: 员工调薪审核单保存校验插件
 * 
 */
public final class HCDMEmpCoordVerifBillSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs event) {
        // Only the base behaviour runs here, so the validator sees just the default field set.
        super.onPreparePropertys(event);
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        // The validator instance is new on every call and is attached to this save operation.
        args.addValidator(new HCDMEmpCoordVerifBillSaveValidator());
    }

}
