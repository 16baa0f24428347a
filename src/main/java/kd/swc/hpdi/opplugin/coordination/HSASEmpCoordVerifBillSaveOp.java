/*
 * Save-operation plugin that widens the loaded field set and then attaches
 * HSASEmpCoordVerifBillSaveValidator. The validator runs against entities that carry the two extra
 * fields added here.
 */
package kd.swc.hpdi.opplugin.coordination;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hpdi.opplugin.validator.coordination.HSASEmpCoordVerifBillSaveValidator;

/**
 * Description: 员工调薪审核单保存校验插件
 * 
 */
public final class HSASEmpCoordVerifBillSaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs event) {
        super.onPreparePropertys(event);
        // Keys appended to this list are loaded onto each data entity before the validators run,
        // so they must match the entity's property names exactly.
        final List<String> fieldKeys = event.getFieldKeys();
        fieldKeys.add("changereason_r12");
        fieldKeys.add("changedate_r12");
    }

    @Override
    public void onAddValidators(final AddValidatorsEventArgs args) {
        super.onAddValidators(args);
        args.addValidator(new HSASEmpCoordVerifBillSaveValidator());
    }

}
