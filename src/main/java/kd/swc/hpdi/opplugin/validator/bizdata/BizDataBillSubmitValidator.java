/*
 * Runs three checks over every bill being submitted: bill status for the submit and
 * submitandeffect keys, presence of business data, and whether now lies inside the configured pay
 * node window. The checks run one after another over all entities, and none stops the others, so
 * one bill can collect several messages. Status failures are ordinary errors. Missing data and an
 * out-of-window time are fatal.
 */
package kd.swc.hpdi.opplugin.validator.bizdata;

import com.google.common.collect.Maps;

import java.text.MessageFormat;
import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.inte.api.IInteService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.ServiceFactory;
import kd.swc.hpdi.business.util.HPDIServiceUtils;
import kd.swc.hpdi.opplugin.HPDIResMgrOpPlugin;
import kd.swc.hsbp.common.util.SWCInteDateTimeUtil;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 业务单据，提交操作
 *
 * @see kd.swc.hpdi.opplugin.validator.bizdata.BizDataBillWFCommValidator
 */
public class BizDataBillSubmitValidator extends AbstractValidator {

	private final static Log logger = LogFactory.getLog(BizDataBillSubmitValidator.class);

	/**
	 * 提交前业务校验规则
	 * 1、校验单据状态，暂存或重新提交状态的单据才允许提交
	 * 2、验证是否存在分录
	 * 3、提交时校验发薪节点时间
	 */
	@Override
	public void validate() {
		long currTime = System.currentTimeMillis();
		logger.info("BizDataBillSubmitValidator...begin...{}", currTime);
		// The order is fixed, but each check adds its own messages independently.
		validateBillStatus();
		isExistEntry();
		validatePayNodeTime();
		logger.info("BizDataBillSubmitValidator...end.....{}", currTime);
	}



	/**
	 * 校验单据状态，暂存或重新提交状态的单据才允许提交
	 */
	private void validateBillStatus(){
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		String operateKey = this.getOperateKey();
		// Any other operation key skips the status check entirely.
		if(SWCStringUtils.equals(operateKey, "submitandeffect") || SWCStringUtils.equals(operateKey, "submit")){
			for (ExtendedDataEntity extendedDataEntity : dataEntities) {
				DynamicObject entity = extendedDataEntity.getDataEntity();
				String billStatus = entity.getString("billstatus");
				// For both keys only statuses A and G pass. The two branches differ only in their
				// message text.
				if(SWCStringUtils.equals(operateKey, "submit") && !"A".equals(billStatus) && !"G".equals(billStatus)){
					addErrorMessage(extendedDataEntity, HPDIResMgrOpPlugin.getMsgOfCanBeSubmittedForStorage());
				}else if(SWCStringUtils.equals(operateKey, "submitandeffect") && !"A".equals(billStatus) && !"G".equals(billStatus)){
					addErrorMessage(extendedDataEntity, HPDIResMgrOpPlugin.getMsgOfCanBeSubmittedAndEffertForStorage());
				}
			}
		}
	}


	/**
	 * 验证是否存在分录
	 */
	private void isExistEntry() {
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		for (int i = 0; i < dataEntities.length; i++) {
			ExtendedDataEntity dataEntity = dataEntities[i];
			DynamicObject entity = dataEntity.getDataEntity();
			// Only a count of exactly 0 is rejected, and it is rejected as fatal.
			int bizDataCount = entity.getInt("bizdatacount");
			if (bizDataCount == 0) {
				//请添加业务数据
				String msg = HPDIResMgrOpPlugin.getMsgOfPleaseAddBizData();
				addFatalErrorMessage(dataEntity, msg);
			}
		}
	}

	/**
	 * 提交时校验发薪节点时间
	 * 1、获取业务项组
	 * 2、获取核算期间
	 * 3、获取业务项组创建组织
	 */
	private void validatePayNodeTime() {
		// The current time is taken once, before the loop, so every bill is compared with the same
		// instant.
		Date currentDate = new Date();
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		for (int i = 0; i < dataEntities.length; i++) {
			ExtendedDataEntity dataEntity = dataEntities[i];
			DynamicObject entity = dataEntity.getDataEntity();
			DynamicObject bizItemGroup = entity.getDynamicObject("bizitemgroup");
			DynamicObject calPeriod = entity.getDynamicObject("calperiod");
			String handleType = entity.getString("handletype");

			// A bill with no item group or calculation period, or with a handletype other than A,
			// is not time-checked.
			if (SWCObjectUtils.isEmpty(bizItemGroup) || SWCObjectUtils.isEmpty(calPeriod)
					|| SWCObjectUtils.isEmpty(handleType) || !"A".equals(handleType)) {
				continue;
			}
			// The lookup uses the group id, the period number, the period type id and the id of
			// the group's creating org.
			Map<String, Object> parameterMap = Maps.newHashMapWithExpectedSize(3);
			parameterMap.put("bizitemgroupid", bizItemGroup.getLong("id"));
			parameterMap.put("periodnumber", calPeriod.getString("number"));
			parameterMap.put("calperiodtype", calPeriod.getLong("periodtypeid"));
			parameterMap.put("org", entity.getLong("bizitemgroup.createorg.id"));
			Map<String, Object> payNodeTime = HPDIServiceUtils.queryPayNodeTime(parameterMap);
			Object endTimeObj = payNodeTime.get("endtime");
			Object startTimeObj = payNodeTime.get("starttime");
			// 未配置节点时间的单据不限制，继续校验其余单据
			if (endTimeObj == null && startTimeObj == null) {
				continue;
			}
			// Each bound is tested only when present, so a missing bound never fails. With only an
			// end time, for example, any moment after it fails.
			boolean isCurrentDateAfterNodeEndTime = endTimeObj != null && currentDate.after((Date)endTimeObj);
			boolean isCurrentDateBeforeNodeStartTime = startTimeObj != null && currentDate.before((Date)startTimeObj);
			if (isCurrentDateAfterNodeEndTime || isCurrentDateBeforeNodeStartTime) {
				String msgNoLimit = HPDIResMgrOpPlugin.getMsgOfUnlimited();
				// A missing bound is shown as the "unlimited" text in the message.
				String startTimeStr = startTimeObj == null ? msgNoLimit : SWCInteDateTimeUtil.formatTimeWithSystemZone((Date)startTimeObj);
				String endTimeStr = endTimeObj == null ? msgNoLimit : SWCInteDateTimeUtil.formatTimeWithSystemZone((Date)endTimeObj);
				IInteService service = ServiceFactory.getService(IInteService.class);
				// The system time zone number fills the third placeholder, next to the formatted
				// start and end times.
				DynamicObject timeZone = service.getSysTimezone();
				String msg = MessageFormat.format(HPDIResMgrOpPlugin.getMsgOfNotInPayNodeTime(),
						startTimeStr, endTimeStr, timeZone.getString("number"));
				this.addFatalErrorMessage(dataEntity, msg);
			}
		}
	}
}
