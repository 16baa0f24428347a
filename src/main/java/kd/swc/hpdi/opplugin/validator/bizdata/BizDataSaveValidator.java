/*
 * Checks business data records before they are saved. validate runs three passes over the same
 * batch in a fixed order: the effective date must not fall after the expiry date, each business
 * data code must be unique, and the effective date must lie inside the linked salary period. Every
 * pass reports through the addErrorMsg overloads, so one record can collect several errors. The
 * errors come out as raw failure codes or as readable text, depending on an operation variable.
 */
package kd.swc.hpdi.opplugin.validator.bizdata;

import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.BizDataFailStatusEnum;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCInteDateTimeUtil;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;

/**
 * @Description 业务资料保存操作校验器
 */
public class BizDataSaveValidator extends AbstractValidator {

	private static final Log logger = LogFactory.getLog(BizDataSaveValidator.class);

	@Override
	public void validate() {

		long currTime = System.currentTimeMillis();
		logger.info("BizDataBillSaveValidator...begin...{}", currTime);

		// step1:生效日期不能晚于失效日期
		validateEffectiveDate();

		// step2:校验业务资料编号唯一
		validateBizDataCode();

		// 步骤3 验证生效日期在薪资期间的开始/结束日期范围内
		validateBizDataCalPeriod();

		logger.info("BizDataBillSaveValidator...end.....{}", currTime);
	}

	/**
	 * Records without an effective date are skipped here. A record that has an effective date but
	 * no period start or end gets the 4202 code without any extra text.
	 */
	private void validateBizDataCalPeriod() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();

		if (SWCArrayUtils.isEmpty(dataEntities)) {
			return;
		}

		for (int i = 0; i < dataEntities.length; i++) {
			ExtendedDataEntity dataEntity = dataEntities[i];
			DynamicObject bizDataDy = dataEntity.getDataEntity();

			Date startDate = bizDataDy.getDate("calperiod.startdate");
			Date endDate = bizDataDy.getDate("calperiod.enddate");

			Date effectiveDate = bizDataDy.getDate("effectivedate");

			if (effectiveDate == null) {
				continue;
			} else if (startDate == null || endDate == null) {
				this.addErrorMsg(dataEntity, BizDataFailStatusEnum.FAILSTATUS_4202.getCode());
				continue;
			}
			// before and after are strict comparisons, so the range is inclusive. An effective
			// date equal to the period's start or end date passes.
			if (effectiveDate.before(startDate) || effectiveDate.after(endDate)) {
				this.addErrorMsg(dataEntity, BizDataFailStatusEnum.FAILSTATUS_4202.getCode(), ResManager.loadKDString(
						"生效日期需在薪资期间开始/结束日期[{0}~{1}]范围内。", "BizDataSaveValidator_0", "swc-hpdi-opplugin", new Object[] {
								SWCInteDateTimeUtil.formatDate("hsbs_calperiod", "startdate", startDate),
								SWCInteDateTimeUtil.formatDate("hsbs_calperiod", "enddate", endDate) }));
			}
		}
	}

	private void validateBizDataCode() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		if (SWCArrayUtils.isEmpty(dataEntities)) {
			return;
		}

		// Codes are collected into a set, so one database query covers the whole batch. A record
		// whose code is null adds null to the set.
		Set<String> bizDataCodes =
				Arrays.stream(dataEntities).map(entity -> entity.getDataEntity().getString("bizdatacode"))
						.collect(Collectors.toSet());

		// 数据库记录校验
		SWCDataServiceHelper bizDataHelper = new SWCDataServiceHelper("hpdi_bizdata");
		QFilter filter = new QFilter("bizdatacode", "in", bizDataCodes);
		List<Long> idList = Arrays.stream(dataEntities).map(item -> {
			return item.getDataEntity().getLong("id");
		}).collect(Collectors.toList());
		// Rows that have the same ids as the records being saved are excluded from the query. A
		// record that already exists therefore does not clash with its own stored code.
		QFilter idFilter = new QFilter("id", "not in", idList);
		DynamicObject[] bizDatas = bizDataHelper.query("bizdatacode", new QFilter[] { filter, idFilter });
		Set<String> bizDataCodesDB = Arrays.stream(bizDatas)
				.map(entity -> entity.getString("bizdatacode"))
				.collect(Collectors.toSet());

		SWCDataServiceHelper bizBillDataHelper = new SWCDataServiceHelper("hpdi_bizdatabillent");
		QFilter billFilter = new QFilter("bizdatacode", "in", bizDataCodes);
		// Codes found in the bill entity are checked with no id exclusion.
		DynamicObject[] bizDatasBill = bizBillDataHelper.query("bizdatacode", new QFilter[] { billFilter });
		Set<String> bizDatasBillDB = Arrays.stream(bizDatasBill).map(
				entity -> entity.getString("bizdatacode")).collect(Collectors.toSet());

		Set<String> existsSet = new HashSet<>(16);
		// 来源为页面更新时不校验编号唯一
		Map<String, String> variables = getOption().getVariables();
		String src = MapUtils.getString(variables, "OPERATE_SRC");

		for (int i = 0; i < dataEntities.length; i++) {
			ExtendedDataEntity dataEntity = dataEntities[i];
			DynamicObject bizDataDy = dataEntity.getDataEntity();

			String bizDataCode = bizDataDy.getString("bizdatacode");
			// When OPERATE_SRC is page_update, for any letter case, no uniqueness error is raised
			// at all.
			if (!"page_update".equalsIgnoreCase(src)) {
				// The first record with a given code passes the in-batch check and is then checked
				// against the stored data. Later records with the same code are flagged at once.
				// For a batch with codes A, A, B where B is already stored, the second A and the B
				// are flagged.
				if (existsSet.contains(bizDataCode)) {

					this.addErrorMsg(dataEntity, BizDataFailStatusEnum.FAILSTATUS_1010.getCode());
				} else {
					existsSet.add(bizDataCode);
					if (bizDataCodesDB.contains(bizDataCode)) {
						this.addErrorMsg(dataEntity, BizDataFailStatusEnum.FAILSTATUS_1010.getCode());
					} else {
						if (bizDatasBillDB.contains(bizDataCode)) {
							this.addErrorMsg(dataEntity, BizDataFailStatusEnum.FAILSTATUS_1010.getCode());
						}
					}
				}
			}
		}
	}

	private void validateEffectiveDate() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();

		if (SWCArrayUtils.isEmpty(dataEntities)) {
			return;
		}

		for (int i = 0; i < dataEntities.length; i++) {
			ExtendedDataEntity dataEntity = dataEntities[i];
			DynamicObject bizDataDy = dataEntity.getDataEntity();

			Date effectiveDate = bizDataDy.getDate("effectivedate");
			Date expiryDate = bizDataDy.getDate("expirydate");
			// Both dates must be present for a comparison. Equal dates pass, because after is
			// strict.
			if (!SWCObjectUtils.isEmpty(expiryDate)) {
				if (!SWCObjectUtils.isEmpty(effectiveDate) && effectiveDate.after(expiryDate)) {
					this.addErrorMsg(dataEntity, BizDataFailStatusEnum.FAILSTATUS_4201.getCode());
				}
			}
		}
	}

	private void addErrorMsg(ExtendedDataEntity dataEntity, String code) {
		// If the return_error_code option is "true", the caller gets the bare failure code.
		// Otherwise it gets the enum description, or the code itself when no description exists.
		String returnErrorCode = getOption().getVariableValue("return_error_code", "false");
		if (!"true".equals(returnErrorCode)) {
			String desc = BizDataFailStatusEnum.getDesc(code);
			if (desc == null) {
				desc = code;
			}
			super.addErrorMessage(dataEntity, desc);
		} else {
			super.addErrorMessage(dataEntity, code);
		}

	}

	private void addErrorMsg(ExtendedDataEntity dataEntity, String code, String content) {
		String returnErrorCode = getOption().getVariableValue("return_error_code", "false");
		if (!"true".equals(returnErrorCode)) {
			// The supplied content replaces the code only when it is not empty.
			super.addErrorMessage(dataEntity, SWCStringUtils.isEmpty(content) ? code : content);
		} else {
			super.addErrorMessage(dataEntity, code);
		}

	}
}
