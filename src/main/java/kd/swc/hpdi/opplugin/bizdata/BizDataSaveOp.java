/*
 * Attaches three validators to the business data save: general save checks, a check that field
 * values are filled in, and a duplicate check on dependency details. Any of them can stop a record
 * from being saved.
 */
package kd.swc.hpdi.opplugin.bizdata;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.swc.hpdi.opplugin.validator.bizdata.BizDataSaveItemRepeatValidator;
import kd.swc.hpdi.opplugin.validator.bizdata.BizDataSaveValidator;
import kd.swc.hpdi.opplugin.validator.bizdata.BizDataSaveValueValidator;

public final class BizDataSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {
		args.addValidator(new BizDataSaveValidator());

		// 校验字段值是否得到维护
		args.addValidator(new BizDataSaveValueValidator());
		// 依赖明细重复性校验
		args.addValidator(new BizDataSaveItemRepeatValidator());
	}

}
