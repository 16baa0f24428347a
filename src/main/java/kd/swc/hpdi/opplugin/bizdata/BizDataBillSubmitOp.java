/*
 * Operation plugin for batch bill submission. It adds the shared field keys and a submit
 * validator. Inside the operation transaction it re-reads the selected bills and keeps those whose
 * stored status is "G". For those bills, it clears the approval status and description on their
 * detail rows whose dataapprovestatus is "1", then saves the rows.
 */
package kd.swc.hpdi.opplugin.bizdata;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hpdi.common.constants.BizDataBillConstants;
import kd.swc.hpdi.opplugin.validator.bizdata.BizDataBillSubmitValidator;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * 业务数据批提交插件
 *
 */
public final class BizDataBillSubmitOp extends AbstractOperationServicePlugIn implements BizDataBillConstants {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs eventArgs) {
        List<String> fieldKeys = eventArgs.getFieldKeys();
        // BizDataHelper appends to the framework's key list in place; no returned value is used.
        BizDataHelper.addFieldKeys(fieldKeys);
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs eventArgs) {
        eventArgs.addValidator(new BizDataBillSubmitValidator());
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        DynamicObject[] dataEntities = args.getDataEntities();
        if (null == dataEntities || 0 == dataEntities.length) {
            return;
        }

        List<Long> billIds = Arrays.stream(dataEntities).map(dy -> dy.getLong("id")).collect(Collectors.toList());
        SWCDataServiceHelper billHelper = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER;
        // The status is read from the database rather than from the passed entities, so the filter
        // below sees the stored billstatus.
        DynamicObject[] billsFromDB = billHelper
            .query("id,billstatus", new QFilter[] {new QFilter("id", "in", billIds), });
        if (null == billsFromDB || 0 == billsFromDB.length) {
            return;
        }

        // Only bills whose stored status is "G" go on; for example, ids 1, 2, 3 with statuses G,
        // A, G leave ids 1 and 3.
        List<Long> toSubmitBillIds = Arrays.stream(billsFromDB)
            .filter(dy -> "G".equals(dy.getString("billstatus")))
            .map(dy -> dy.getLong("id")).collect(Collectors.toList());
        if (toSubmitBillIds.isEmpty()) {
            return;
        }

        // 把提交单据里未通过的明细校验状态改为' '
        QFilter billIdFilter = new QFilter("bizdatabillid", "in", toSubmitBillIds);
        QFilter notPassFilter = new QFilter("dataapprovestatus", "=", "1");
        SWCDataServiceHelper entHelper = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER;
        // A detail row is picked only when both filters hold: it belongs to one of those bills and
        // its status is "1".
        DynamicObject[] entArr =
            entHelper.query("id,dataapprovestatus,approvedesc", new QFilter[] {billIdFilter, notPassFilter});
        if (null == entArr || 0 == entArr.length) {
            return;
        }

        for (DynamicObject ent : entArr) {
            ent.set("dataapprovestatus", " ");
            ent.set("approvedesc", " ");
        }

        // All modified rows are written back in one update call.
        entHelper.update(entArr);
    }

}
