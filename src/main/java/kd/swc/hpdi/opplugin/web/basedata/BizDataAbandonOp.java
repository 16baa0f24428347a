/*
 * Abandons business data records inside the operation transaction. It loads the status and code
 * fields and registers the abandon validator. It then locks any bills linked to the records. The
 * records are reloaded, marked disabled and updated. A status-change log is saved for each record,
 * and records with submission "1" pass their code and apply number to the transfer-status update.
 * The lock is always released afterwards, even if the abandon step fails.
 */
package kd.swc.hpdi.opplugin.web.basedata;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.helper.BizDataBillEntryHelper;
import kd.swc.hpdi.business.helper.BizDataBillMutexHelper;
import kd.swc.hpdi.business.helper.BizDataRollBackHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hpdi.opplugin.HPDIResMgrOpPlugin;
import kd.swc.hpdi.opplugin.validator.bizdata.BizDataAbandonValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.enums.BizDataOperateEnum;
import kd.swc.hsbp.common.enums.BizDataStatusEnum;

/**
 * 作废
 */
public final class BizDataAbandonOp extends AbstractOperationServicePlugIn {
	
	/**
	 * 已加互斥锁的账单ID列表
	 */
	private List<Long> lockedBillIds = Collections.emptyList();

	/**
	 * These fields are added so that the validator and later steps can read them on the loaded
	 * entities.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs args) {
		List<String> fieldKeys = args.getFieldKeys();
		fieldKeys.add("bizdatastatus");
		fieldKeys.add("bizdatacode");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {
		super.onAddValidators(args);
		// 添加作废校验器
		args.addValidator(new BizDataAbandonValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs transactionArgs) {
		DynamicObject[] dataEntities = transactionArgs.getDataEntities();
		if (ObjectUtils.isEmpty(dataEntities)) {
			return;
		}

		// 既有ID的记录进行账单互斥校验
		List<Long> bizDataIds = Arrays.stream(dataEntities)
			.map(dy -> dy.getLong("id"))
			.filter(id -> id != 0)
			.collect(Collectors.toList());
		List<Long> billIds = BizDataBillMutexHelper.getBillIdsByDataIds(HPDIDataServiceHelper.HPDI_BIZDATA_HELPER, bizDataIds);
		if (!CollectionUtils.isEmpty(billIds)) {
			// 已被锁定：抛出冲突信息
			List<String> conflictMsgs = BizDataBillMutexHelper.checkBillMutex(billIds);
			// If another operation already holds a lock on these bills, the operation stops before
			// taking any lock of its own.
			if (!conflictMsgs.isEmpty()) {
				throw new KDBizException(new ErrorCode("", String.join("\n", conflictMsgs)));
			}
			// 未被锁定：尝试加锁
			if (!BizDataBillMutexHelper.requireBillMutex(billIds, "abandonbizdata")) {
				List<String> msgs = BizDataBillMutexHelper.checkBillMutex(billIds);
				String errMsg = msgs.isEmpty() ? HPDIResMgrOpPlugin.getMsgOfBillMutexFallback() : String.join("\n", msgs);
				throw new KDBizException(new ErrorCode("",errMsg));
			}
			// The ids are stored only after the lock has been taken, so the finally block releases
			// only locks that this operation owns.
			lockedBillIds = billIds;
		}

		// 执行作废，结束后释放已加的锁
		try {
			doAbandonInTransaction(dataEntities);
		} finally {
			if (!CollectionUtils.isEmpty(lockedBillIds)) {
				BizDataBillMutexHelper.releaseBillMutex(lockedBillIds, "abandonbizdata");
				// The field is reset so that a later call on this plugin instance does not release
				// bills it never locked.
				lockedBillIds = Collections.emptyList();
			}
		}
	}

	private void doAbandonInTransaction(DynamicObject[] dataEntities) {
		List<Long> pkIdList = new ArrayList<>(dataEntities.length);
		for (DynamicObject dataEntity : dataEntities) {
			pkIdList.add(dataEntity.getLong("id"));
		}

		SWCDataServiceHelper bizDataHelper = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER;
		QFilter bizDataFilter = new QFilter("id", "in", pkIdList);
		// The records are reloaded from storage with the fields that the log and the status update
		// need, instead of using the passed-in entities.
		DynamicObject[] bizDataArr = bizDataHelper.query(
			"id,bizdatastatus,bizdatacode,applyno,submission,empposorgrel,empposorgrel.adminorg,bizitemgroup,bizitem,payrollgrp.id, errormsg",
			new QFilter[] { bizDataFilter });

		List<DynamicObject> waitSaveOperateLogs = new ArrayList<>(bizDataArr.length);
		Table<String, String, DynamicObject> statusTable = HashBasedTable.create();
		for (DynamicObject bizDataDy : bizDataArr) {
			// The log is built before the status is overwritten, so it still holds the old status
			// description as its "from" value.
			waitSaveOperateLogs.add(BizDataRollBackHelper.assembleOperateLogForStatus(bizDataDy, false,
				BizDataStatusEnum.getDesc(bizDataDy.getString("bizdatastatus")),
				BizDataStatusEnum.DISABLED.getDesc(), BizDataOperateEnum.OPERATE_ABANDON.getCode()));
			bizDataDy.set("bizdatastatus", BizDataStatusEnum.DISABLED.getCode());
			if ("1".equals(bizDataDy.getString("submission"))){
				// The table is keyed by code and apply number. A second record with the same pair
				// replaces the first one.
				statusTable.put(bizDataDy.getString("bizdatacode"),bizDataDy.getString("applyno"),bizDataDy);
			}
		}
		bizDataHelper.update(bizDataArr);

		HPDIDataServiceHelper.HPDI_BIZDATAOPERATELOG_HELPER.save(waitSaveOperateLogs.toArray(new DynamicObject[] {}));
		BizDataBillEntryHelper.updateTransSalaryStatus(statusTable);
	}
}
