/*
 * Voids the still-abandonable bizdata rows of each selected submission bill, setting them to the
 * disabled status and logging each change. beginOperationTransaction checks and takes the
 * "abandonbizdata" bill mutex and releases it in a finally block. For each bill it calls
 * processSingleBill, which pages the rows in id order and hands each page to processBatch, and
 * then refreshes the bill header's push-to-payroll status. Horizontal rows are recognised by a
 * non-zero bizdatarecord id and are pulled in whole by their record, so every row and the record
 * itself are disabled together.
 */
package kd.swc.hpdi.opplugin.bizdata;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.swc.hpdi.business.helper.BizDataBillEntryHelper;
import kd.swc.hpdi.business.helper.BizDataBillMutexHelper;
import kd.swc.hpdi.business.helper.BizDataRollBackHelper;
import kd.swc.hpdi.business.helper.BizDataTransSalaryStatusHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hpdi.opplugin.HPDIResMgrOpPlugin;
import kd.swc.hpdi.opplugin.validator.bizdata.BizDataBillAbandonBizDataValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCEntityServiceHelper;
import kd.swc.hsbp.common.enums.BizDataOperateEnum;
import kd.swc.hsbp.common.enums.BizDataStatusEnum;
import kd.swc.hsbp.common.util.SWCArrayUtils;

/**
 * 提报单-作废数据操作插件
 * <p>
 * 将提报单下可作废状态的业务数据置为已失效，水平提报数据按其主记录整体处理
 */
public final class BizDataBillAbandonBizDataOp extends AbstractOperationServicePlugIn {

	private static final int BATCH_SIZE = 10000;

	@Override
	public void onAddValidators(AddValidatorsEventArgs eventArgs) {
		eventArgs.addValidator(new BizDataBillAbandonBizDataValidator());
	}

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs args) {
		List<String> fieldKeys = args.getFieldKeys();
		fieldKeys.add("id");
		fieldKeys.add("billno");
		fieldKeys.add("transsalarystatus");
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs args) {
		DynamicObject[] billArr = args.getDataEntities();
		if (SWCArrayUtils.isEmpty(billArr)) {
			return;
		}
		// Both lists are built from the same array in the same order, so index i in each refers to
		// the same bill in the loop below.
		List<Long> billIds = Arrays.stream(billArr).map(dy -> dy.getLong("id")).collect(Collectors.toList());
		List<String> billNos = Arrays.stream(billArr).map(dy -> dy.getString("billno")).collect(Collectors.toList());
		// 1. 互斥检查 - 检查是否有业务锁定
		List<String> conflictMsgs = BizDataBillMutexHelper.checkBillMutex(billIds);
		// A conflict that already exists aborts the operation before any lock is requested, with
		// each conflict message on its own line.
		if (!conflictMsgs.isEmpty()) {
			throw new KDBizException(new ErrorCode("", String.join("\n", conflictMsgs)));
		}
		// 2. 加锁
		if (!BizDataBillMutexHelper.requireBillMutex(billIds, "abandonbizdata")) {
			// 3. 加锁失败时重新获取冲突信息
			List<String> msgs = BizDataBillMutexHelper.checkBillMutex(billIds);
			// The lock can be lost to a race after the check has passed. If the recheck then finds
			// no conflict, the generic fallback message is used instead of an empty one.
			String errMsg = msgs.isEmpty()
					? HPDIResMgrOpPlugin.getMsgOfBillMutexFallback()
					: String.join("\n", msgs);
			throw new KDBizException(new ErrorCode("", errMsg));
		}
		// 4. 查询状态为 1、4、7 的数据
		String allCols = SWCEntityServiceHelper.getSelectProperties("hpdi_bizdata");
		// Rows already moved to the disabled code fall out of this filter, which is what lets the
		// paging loop in processSingleBill end.
		List<String> abandonableStatuses = Arrays.asList(BizDataStatusEnum.TO_BE_PUSH.getCode(),
				BizDataStatusEnum.PUSH_FAIL.getCode(), BizDataStatusEnum.ROLLBACK.getCode());
		try {
			// 5. 逐单处理
			for (int i = 0; i < billNos.size(); i++) {
				String billNo = billNos.get(i);
				Long billId = billIds.get(i);
				// Each bill is processed and its header refreshed before the next bill starts. An
				// exception midway leaves the earlier bills done, and the finally block still
				// releases the lock.
				processSingleBill(allCols, billNo, abandonableStatuses);
				// 6. 刷新单据头的推送算薪状态
				BizDataTransSalaryStatusHelper.refreshBizDataBillTransStatus(Collections.singletonList(billId));
			}
		} finally {
			// 7. 释放锁
			BizDataBillMutexHelper.releaseBillMutex(billIds, "abandonbizdata");
		}
	}

	private void processSingleBill(String allCols, String billNo,
								   List<String> abandonableStatuses) {
		// No paging offset is used. Every pass reloads the first BATCH_SIZE matching rows, so the
		// loop ends only because processBatch writes the disabled status back before the next
		// load.
		QFilter[] baseFilters = new QFilter[]{
				new QFilter("applyno", "=", billNo),
				new QFilter("bizdatastatus", "in", abandonableStatuses)
		};
		// 按申请单号指定分片
		try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_hpdi_bizdata",
				new HintCondition[]{
						new HintCondition("fapplyno", FilterType.eq, billNo)
				})) {
			while (true) {
				// 每批最多加载 1w 条
				DynamicObject[] batchArr = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.load(allCols, baseFilters, "id ASC", BATCH_SIZE);
				if (SWCArrayUtils.isEmpty(batchArr)) {
					break;
				}
				// 存在的垂直提报数据
				List<DynamicObject> verticalList = new ArrayList<>();
				// 一批数据中存在的一个或多个水平提报主记录
				Set<Long> batchRecordIds = new HashSet<>();
				for (DynamicObject bizData : batchArr) {
					// 【时时记录数据】id 为 0，说明是垂直提报业务数据
					long recordId = bizData.getLong("bizdatarecord.id");
					if (recordId == 0) {
						verticalList.add(bizData);
					} else {
						batchRecordIds.add(recordId);
					}
				}
				// 存在的水平提报数据
				List<DynamicObject> horizontalList = new ArrayList<>();
				if (!batchRecordIds.isEmpty()) {
					// 加载这些主记录下的全部水平提报数据
					QFilter[] filters = new QFilter[]{
							new QFilter("bizdatarecord.id", "in", batchRecordIds)
					};
					// Loads every row under those records with no applyno or status filter and no
					// row limit. A record whose rows span several pages is therefore disabled
					// whole the first time it is seen, including rows in other statuses.
					DynamicObject[] allHorizontal = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.load(allCols, filters, "id ASC", Integer.MAX_VALUE);
					if (!SWCArrayUtils.isEmpty(allHorizontal)) {
						Collections.addAll(horizontalList, allHorizontal);
					}
				}
				// 处理一批数据
				processBatch(verticalList, horizontalList, billNo);
			}
		}
	}

	private void processBatch(List<DynamicObject> verticalList,
							  List<DynamicObject> horizontalList, String billNo) {
		List<DynamicObject> waitSaveOperateLogs = new ArrayList<>(verticalList.size() + horizontalList.size());
		// 准备用于更新提报单里的数据项的数据
		Table<String, String, DynamicObject> statusTable = HashBasedTable.create();
		// 缓存处理过的记录 id
		Set<Long> processedRecordIds = new HashSet<>(16);
		// 处理垂直提报数据
		for (DynamicObject bizData : verticalList) {
			// 插入业务数据操作日志
			waitSaveOperateLogs.add(BizDataRollBackHelper.assembleOperateLogForStatus(
					bizData, false,
					BizDataStatusEnum.getDesc(bizData.getString("bizdatastatus")),
					BizDataStatusEnum.DISABLED.getDesc(), BizDataOperateEnum.OPERATE_ABANDON.getCode()));
			// 将业务数据状态设置为已失效
			bizData.set("bizdatastatus", BizDataStatusEnum.DISABLED.getCode());
			if ("1".equals(bizData.getString("submission"))) {
				statusTable.put(bizData.getString("bizdatacode"), billNo, bizData);
			}
		}
		// 处理水平提报数据
		for (DynamicObject bizData : horizontalList) {
			Long recordId = bizData.getLong("bizdatarecord.id");
			// Set.add returns true only the first time a record id is seen, so one log with the
			// horizontal flag is written per record, not per row.
			if (processedRecordIds.add(recordId)) {
				// 插入业务数据操作日志
				waitSaveOperateLogs.add(BizDataRollBackHelper.assembleOperateLogForStatus(
						bizData, true,
						BizDataStatusEnum.getDesc(bizData.getString("bizdatastatus")),
						BizDataStatusEnum.DISABLED.getDesc(), BizDataOperateEnum.OPERATE_ABANDON.getCode()));
			}

			// 将业务数据状态设置为已失效
			bizData.set("bizdatastatus", BizDataStatusEnum.DISABLED.getCode());
			if ("1".equals(bizData.getString("submission"))) {
				statusTable.put(bizData.getString("bizdatacode"), billNo, bizData);
			}
		}
		// 处理垂直数据 - 将作废对应的【垂直提报业务数据】更新到库
		if (!verticalList.isEmpty()) {
			// These writes move the rows out of the abandonable statuses, which removes them from
			// the next page query.
			HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.update(verticalList.toArray(new DynamicObject[0]));
		}
		// 处理水平数据 - 将作废对应的【水平提报业务数据】更新到库
		if (!horizontalList.isEmpty()) {
			HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.update(horizontalList.toArray(new DynamicObject[0]));
		}
		// 处理水平数据 - 将处理过的【时时记录数据】更新到库
		if (!processedRecordIds.isEmpty()) {
			SWCDataServiceHelper bizDataRecordHelper = HPDIDataServiceHelper.HPDI_BIZDATARECORD_HELPER;
			QFilter qFilter = new QFilter("id", "in", processedRecordIds);
			// The records are queried afresh with only id and status, independent of the row
			// objects updated above.
			DynamicObject[] bizDataRecordArray = bizDataRecordHelper.query("id, bizdatastatus", qFilter.toArray());
			for (DynamicObject bizDataRecord : bizDataRecordArray) {
				// 将 【时时记录数据】状态设置为已失效
				bizDataRecord.set("bizdatastatus", BizDataStatusEnum.DISABLED.getCode());
			}
			bizDataRecordHelper.update(bizDataRecordArray);
		}
		// 插入业务数据操作日志
		if (!waitSaveOperateLogs.isEmpty()) {
			HPDIDataServiceHelper.HPDI_BIZDATAOPERATELOG_HELPER.save(waitSaveOperateLogs.toArray(new DynamicObject[0]));
		}
		// 回写提报单内数据项的推送算薪状态
		BizDataBillEntryHelper.updateTransSalaryStatus(statusTable);
	}

}
