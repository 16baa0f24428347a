/*
 * Checks bills selected for rollback against their push status, bill status and template cycle
 * type as read from the database, then runs one batched COD check over the bills that passed.
 * Queried rows are matched back to entities by id. Each bill gets at most one message from the
 * three rules, because the first failing rule ends its checks. Passing bills are keyed by bill
 * number, so COD results map back to entities through that number. All failures are fatal errors
 * on the matching entity.
 */
package kd.swc.hpdi.opplugin.validator.bizdata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.guava.ImmutableSetUtil;
import kd.swc.hpdi.business.helper.BizDataCODCheckHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hpdi.common.constants.BizDataTransSalaryStatusEnum;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.BizDataStatusEnum;

/**
 * 业务数据提报单 - 撤回 Operation 校验器
 */
public class BizDataBillRollbackValidator extends AbstractValidator {

	/**
	 * 允许撤回的推送状态（这些状态下可以执行撤回）
	 * <p>全部已推送算薪:ALL_PUSHED</p>
	 * <p>部分待推送算薪:SUB_TO_BE_PUSH</p>
	 * <p>部分推送算薪失败:SUB_PUSHED_FAIL</p>
	 * <p>部分算薪驳回:SUB_HSAS_REJECT</p>
	 * <p>部分撤回:SUB_ROLLBACK</p>
	 * <p>部分已废弃:SUB_ABANDON</p>
	 * <p>部分算薪废弃:SUB_HSAS_ABANDON</p>
	 */
	private static final Set<String> ALLOWED_TRANS_STATUS = ImmutableSetUtil.of
			(BizDataTransSalaryStatusEnum.ALL_PUSHED.getCode(),
					BizDataTransSalaryStatusEnum.SUB_TO_BE_PUSH.getCode(),
					BizDataTransSalaryStatusEnum.SUB_PUSHED_FAIL.getCode(),
					BizDataTransSalaryStatusEnum.SUB_HSAS_REJECT.getCode(),
					BizDataTransSalaryStatusEnum.SUB_ROLLBACK.getCode(),
					BizDataTransSalaryStatusEnum.SUB_ABANDON.getCode(),
					BizDataTransSalaryStatusEnum.SUB_HSAS_ABANDON.getCode());

	/**
	 * 推送中间状态（这些状态下不允许撤回）
	 * <p>推送中:PUSHING_SALARY</p>
	 * <p>撤回中:ROLLING_BACK</p>
	 * <p>废弃中:ABANDONING</p>
	 */
	private static final Set<String> INTERMEDIATE_TRANS_STATUS = ImmutableSetUtil.of(
			BizDataTransSalaryStatusEnum.PUSHING_SALARY.getCode(),
			BizDataTransSalaryStatusEnum.ROLLING_BACK.getCode(),
			BizDataTransSalaryStatusEnum.ABANDONING.getCode());

	/**
	 * The rules run on the stored values from the query below, not on the in-memory entities, so
	 * they judge each bill as it is currently saved.
	 */
	@Override
	public void validate() {
		// 获取所有待校验的业务单据
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		// An empty or missing array returns before any query is made.
		if (dataEntities == null || dataEntities.length == 0) {
			return;
		}

		// 提取所有单据ID，一次性查询数据
		List<Long> billIds = Arrays.stream(dataEntities)
				.map(e -> e.getDataEntity().getLong("id"))
				.collect(Collectors.toList());

		SWCDataServiceHelper billHelper = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER;
		// All bills are fetched in one query, and the dotted field reads cycletype from the linked
		// item group. An entity whose id matches no stored row gets no row here and so receives no
		// message.
		DynamicObject[] bizDataBills = billHelper.query("id, billno, billstatus, transsalarystatus, bizitemgroup.cycletype",
				new QFilter[]{new QFilter("id", "in", billIds)});

		// 创建 id -> ExtendedDataEntity 的映射
		Map<Long, ExtendedDataEntity> idToEntity = new HashMap<>(16);
		// If two entities share an id, the later one takes the map slot and only it can receive
		// messages.
		for (ExtendedDataEntity e : dataEntities) {
			long id = e.getDataEntity().getLong("id");
			idToEntity.put(id, e);
		}
		// 收集通过前置校验的单据
		Map<String, ExtendedDataEntity> passedBillMap = new LinkedHashMap<>();

		for(DynamicObject bill : bizDataBills){
			String billStatus = bill.getString("billstatus");
			String transSalaryStatus = bill.getString("transsalarystatus");
			String billNo = bill.getString("billno");
			String cycleType = bill.getString("bizitemgroup.cycletype");
			long billId = bill.getLong("id");
			ExtendedDataEntity entity = idToEntity.get(billId);
			// Rows whose id is not among the entities under validation are skipped.
			if (entity == null){
				continue;
			}
			//规则1：检查是否处于推送中间状态
			if(INTERMEDIATE_TRANS_STATUS.contains(transSalaryStatus)){
				// This rule comes first so that a bill busy pushing, rolling back or abandoning
				// gets a "try again later" message instead of a status mismatch.
				String statusDesc = BizDataTransSalaryStatusEnum.getDesc(transSalaryStatus);
				String errorMsg = ResManager.loadKDString("提报单（{0}）当前推送状态为“{1}”，请稍后再试。", "BizDataBillRollbackValidator_3", "swc-hpdi-opplugin", billNo, statusDesc);
				addFatalErrorMessage(entity, errorMsg);
				continue;
			}
			// 规则2：检查单据状态是否为审批通过 且周期类型为0：非循环
			if(!"C".equals(billStatus) || !"0".equals(cycleType)){
				// Both conditions must hold: billstatus must equal C, which the message calls
				// approved, and cycletype must equal 0. Any other value, including null, fails.
				String errorMsg = ResManager.loadKDString("提报单（{0}）：仅支持“审批状态”为“审批通过”且“模板类型”为“非循环”的数据进行处理。", "BizDataBillRollbackValidator_0", "swc-hpdi-opplugin", billNo);
				addFatalErrorMessage(entity, errorMsg);
				continue;
			}
			// 规则3：检查推送状态是否在允许的范围内
			if(!ALLOWED_TRANS_STATUS.contains(transSalaryStatus)){
				// Any status outside the allowed set, including null, ends here. The message lists
				// the allowed states without a bill number.
				String errorMsg = ResManager.loadKDString("仅支持“审批状态”为“审批通过”、模板类型为“非循环”，且业务数据推送状态在（全部已推送算薪、部分待推送算薪、部分推送算薪失败、部分算薪驳回、部分撤回、部分已废弃、部分算薪废弃）中的数据。", "BizDataBillRollbackValidator_1", "swc-hpdi-opplugin");
				addFatalErrorMessage(entity, errorMsg);
				continue;
			}
			// 通过前置校验，加入待 COD 校验的列表
			passedBillMap.put(billNo, entity);
		}
		// 批量 COD 校验：一次调用检查所有单据
		if (!passedBillMap.isEmpty()){
			// The COD helper receives the passing bill numbers together with the single status 3.
			Set<String> codStatuses = ImmutableSetUtil.of(BizDataStatusEnum.PUSHED.getCode());
			// The result maps a bill number to its error text. Bills missing from the result pass
			// the check.
			Map<String, String> codErrors = BizDataCODCheckHelper.checkCODForBills(
					new ArrayList<>(passedBillMap.keySet()),
					codStatuses
			);

			// 错误反写到对应实体
			for (Map.Entry<String, String> entry : codErrors.entrySet()) {
				ExtendedDataEntity entity = passedBillMap.get(entry.getKey());
				// A key that is not among the passing bill numbers is ignored.
				if (entity != null){
					// The helper's text becomes the second placeholder, after the bill number.
					String errorMsg = ResManager.loadKDString("提报单（{0}）：{1}。", "BizDataBillRollbackValidator_2", "swc-hpdi-opplugin", entry.getKey(), entry.getValue());
					addFatalErrorMessage(entity, errorMsg);
				}
			}
		}
	}
}
