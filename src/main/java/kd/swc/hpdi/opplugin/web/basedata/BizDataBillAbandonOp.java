/*
 * Abandons business data bills inside the operation transaction. It loads the billstatus field and
 * registers the bill abandon validator. It then reloads the bills by id and sets each billstatus
 * to "F" in a single update.
 */
package kd.swc.hpdi.opplugin.web.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hpdi.opplugin.validator.bizdata.BizDataBillAbandonValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 业务资料账单作废
 */
public final class BizDataBillAbandonOp extends AbstractOperationServicePlugIn {

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs args) {
		List<String> fieldKeys = args.getFieldKeys();
		fieldKeys.add("billstatus");
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs args) {
		super.onAddValidators(args);
		// 添加作废校验器
		args.addValidator(new BizDataBillAbandonValidator());
	}

	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs transactionArgs) {
		DynamicObject[] dataEntities = transactionArgs.getDataEntities();
		if (ObjectUtils.isEmpty(dataEntities)) {
			return;
		}

		// Every id is collected as it is, with no filter on zero.
		List<Long> pkIdList = new ArrayList<>(dataEntities.length);
		for (DynamicObject dataEntity : dataEntities) {
			pkIdList.add(dataEntity.getLong("id"));
		}

		SWCDataServiceHelper bizDataBillHelper = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER;
		QFilter filter = new QFilter("id", "in", pkIdList);

		// Only bills found by this query are changed. Ids with no stored row are skipped without
		// any error.
		DynamicObject[] bizDataBillArr = bizDataBillHelper.query("id,billstatus",
				new QFilter[] { filter });
		for (DynamicObject bizDataBillDy : bizDataBillArr) {
			bizDataBillDy.set("billstatus", "F");
		}

		bizDataBillHelper.update(bizDataBillArr);
	}
}
