/*
 * Save-time validation plugin for business data detail rows. It requests the fields the checks
 * need and registers exactly one validator chosen by the OPERATE_SRC option: the import validator
 * when the option is "import", the standard one otherwise.
 */
package kd.swc.hpdi.opplugin.bizdata;

import java.util.List;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.swc.hpdi.opplugin.validator.bizdata.BizDataEntrySaveImportValidator;
import kd.swc.hpdi.opplugin.validator.bizdata.BizDataEntrySaveValidator;

/**
 * 业务数据明细保存校验插件
 *
 */
public final class BizDataEntrySaveValidateOp extends AbstractOperationServicePlugIn {

    @Override
    public void onAddValidators(AddValidatorsEventArgs eventArgs) {
        // The default passed is null, so an absent option falls to the standard branch, as does
        // any value other than "import".
        String opSrc = getOption().getVariableValue("OPERATE_SRC", null);
        if ("import".equals(opSrc)) {
            // 导入校验
            eventArgs.addValidator(new BizDataEntrySaveImportValidator());
        } else {
            // 正常校验
            eventArgs.addValidator(new BizDataEntrySaveValidator());
        }
    }

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs eventArgs) {
        List<String> fieldKeys = eventArgs.getFieldKeys();
        addFieldKeys(fieldKeys);
    }

    /**
     * 获取校验时需要的字段
     */
    private void addFieldKeys(List<String> fieldKeys) {
        // Keys are appended to the framework's list. Entry-level fields such as effectivedateent
        // and expirydateent sit beside head-level ones such as effectivedate and expirydate.
        fieldKeys.add("bizdatabillid");
        fieldKeys.add("empposorgrel");
        fieldKeys.add("bizdate");
        fieldKeys.add("currency");
        fieldKeys.add("calfrequency");
        fieldKeys.add("effectivedateent");
        fieldKeys.add("expirydateent");
        fieldKeys.add("remark");
        fieldKeys.add("dataapprovestatus");
        fieldKeys.add("approvedesc");
        fieldKeys.add("bizdatastatus");
        fieldKeys.add("errormsg");
        fieldKeys.add("submiterror");
        fieldKeys.add("bizdatacode");
        fieldKeys.add("bizitem");
        fieldKeys.add("value");
        fieldKeys.add("effectivedate");
        fieldKeys.add("expirydate");
    }

}
