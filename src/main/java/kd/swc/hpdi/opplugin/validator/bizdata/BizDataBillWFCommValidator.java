/*
 * Checks that the current time lies inside the pay node window set for each bill's item group,
 * calculation period and creating org during workflow approval. This is the only check. It uses
 * the same window rule as the submit validator and adds one fatal error per bill that falls
 * outside the window.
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

/**
 * 业务单据，审批操作校验
 *
 * @see kd.swc.hpdi.opplugin.validator.bizdata.BizDataBillSubmitValidator
 */
public class BizDataBillWFCommValidator extends AbstractValidator {
	private final static Log logger = LogFactory.getLog(BizDataBillWFCommValidator.class);
	/**
	 * 规则如下:
	 * 1、校验发薪节点时间
	 */
	@Override
	public void validate() {
		long currTime = System.currentTimeMillis();
		logger.info("BizDataBillWFCommValidator...begin...{}", currTime);
		validatePayNodeTime();
		logger.info("BizDataBillWFCommValidator...end.....{}", currTime);
	}


	/**
	 * 校验发薪节点时间
	 * 1、获取业务项组
	 * 2、获取核算期间
	 * 3、获取业务项组创建组织
	 */
	private void validatePayNodeTime() {
		// The current time is taken once, so every bill is judged against the same instant.
		Date currentDate = new Date();
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		for (int i = 0; i < dataEntities.length; i++) {
			ExtendedDataEntity dataEntity = dataEntities[i];
			DynamicObject entity = dataEntity.getDataEntity();
			DynamicObject bizItemGroup = entity.getDynamicObject("bizitemgroup");
			DynamicObject calPeriod = entity.getDynamicObject("calperiod");
			String handleType = entity.getString("handletype");

			// Bills without an item group or period, or whose handletype is not A, are skipped.
			if (SWCObjectUtils.isEmpty(bizItemGroup) || SWCObjectUtils.isEmpty(calPeriod)
					|| SWCObjectUtils.isEmpty(handleType) || !"A".equals(handleType)) {
				continue;
			}
			Map<String, Object> parameterMap = Maps.newHashMapWithExpectedSize(3);
			parameterMap.put("bizitemgroupid", bizItemGroup.getLong("id"));
			parameterMap.put("periodnumber", calPeriod.getString("number"));
			parameterMap.put("calperiodtype", calPeriod.getLong("periodtypeid"));
			parameterMap.put("org", entity.getLong("bizitemgroup.createorg.id"));
			// The window is looked up per bill from the group id, period number, period type id
			// and creating org id.
			Map<String, Object> payNodeTime = HPDIServiceUtils.queryPayNodeTime(parameterMap);
			Object endTimeObj = payNodeTime.get("endtime");
			Object startTimeObj = payNodeTime.get("starttime");
			// 未配置节点时间的单据不限制，继续校验其余单据
			if (endTimeObj == null && startTimeObj == null) {
				continue;
			}
			// A bound counts only when present: a start with no end fails only for times before
			// the start.
			boolean isCurrentDateAfterNodeEndTime = endTimeObj != null && currentDate.after((Date)endTimeObj);
			boolean isCurrentDateBeforeNodeStartTime = startTimeObj != null && currentDate.before((Date)startTimeObj);
			if (isCurrentDateAfterNodeEndTime || isCurrentDateBeforeNodeStartTime) {
				String msgNoLimit = HPDIResMgrOpPlugin.getMsgOfUnlimited();
				// A missing bound is shown as the "unlimited" text, and the time zone number is
				// appended below.
				String startTimeStr = startTimeObj == null ? msgNoLimit : SWCInteDateTimeUtil.formatTimeWithSystemZone((Date)startTimeObj);
				String endTimeStr = endTimeObj == null ? msgNoLimit : SWCInteDateTimeUtil.formatTimeWithSystemZone((Date)endTimeObj);
				IInteService service = ServiceFactory.getService(IInteService.class);
				DynamicObject timeZone = service.getSysTimezone();
				String msg = MessageFormat.format(HPDIResMgrOpPlugin.getMsgOfNotInPayNodeTime(),
						startTimeStr, endTimeStr, timeZone.getString("number"));
				this.addFatalErrorMessage(dataEntity, msg);
			}
		}
	}
}
