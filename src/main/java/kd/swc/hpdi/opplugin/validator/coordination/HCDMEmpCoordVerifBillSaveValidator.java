/*
 * Declares a validator for the employee coordination bill save that registers and currently
 * performs no checks on the saved records.
 */
package kd.swc.hpdi.opplugin.validator.coordination;

import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 人员协调单保存时校验器
 */
public class HCDMEmpCoordVerifBillSaveValidator extends AbstractValidator {

	private static final Log logger = LogFactory.getLog(HCDMEmpCoordVerifBillSaveValidator.class);

	@Override
	public void validate() {
		// 暂无校验
	}

}
