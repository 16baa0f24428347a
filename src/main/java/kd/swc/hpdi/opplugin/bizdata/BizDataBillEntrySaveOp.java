/*
 * Keeps each submission bill's bizdata count current after bizdata list rows are saved. It
 * requests only bizdatabillid and recounts each affected bill at the end of the operation
 * transaction.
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
 * 业务数据实体列表-保存操作插件
 */
public final class BizDataBillEntrySaveOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs eventArgs) {
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs eventArgs) {
        List<String> fieldKeys = eventArgs.getFieldKeys();
        addFieldKeys(fieldKeys);
    }

    private void addFieldKeys(List<String> fieldKeys) {
        // endOperationTransaction reads this field, so it must be requested here.
        fieldKeys.add("bizdatabillid");
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
        // Duplicate bill ids collapse in the set, so saving 50 rows of one bill triggers a single
        // recount.
        Set<Long> bizDataBillIds = Arrays.stream(args.getDataEntities())
                .map(dy -> dy.getLong("bizdatabillid"))
                .collect(Collectors.toSet());
        for (Long bizDataBillId : bizDataBillIds) {
            // 刷新提报单的业务数据数
            BizDataHelper.refreshBillDataCount(bizDataBillId);
        }
    }
}
