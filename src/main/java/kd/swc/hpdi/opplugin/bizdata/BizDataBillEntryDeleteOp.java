/*
 * After bizdata list rows are deleted, recounts the bizdata of each submission bill those rows
 * belonged to. Only the bizdatabillid field is loaded for this.
 */
package kd.swc.hpdi.opplugin.bizdata;

import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.swc.hpdi.business.helper.BizDataHelper;

/**
 * 业务数据实体列表-删除操作插件
 */
public final class BizDataBillEntryDeleteOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs eventArgs) {
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs eventArgs) {
        List<String> fieldKeys = eventArgs.getFieldKeys();
        addFieldKeys(fieldKeys);
    }

    private void addFieldKeys(List<String> fieldKeys) {
        fieldKeys.add("bizdatabillid");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        // Collecting into a set means a bill that lost many rows is recounted once, at the end of
        // the operation transaction after the deletes.
        Set<Long> bizDataBillIds = Arrays.stream(args.getDataEntities())
                .map(dy -> dy.getLong("bizdatabillid"))
                .collect(Collectors.toSet());
        for (Long bizDataBillId : bizDataBillIds) {
            // 刷新提报单的业务数据数
            BizDataHelper.refreshBillDataCount(bizDataBillId);
        }
    }
}
