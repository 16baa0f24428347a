/*
 * Supplies the localized user messages of the bizdata operation plugins. Each message is read
 * through ResManager.loadKDString by a resource key and module name, with the Chinese text as the
 * default. Methods without parameters run the loaded text through String.format with no arguments.
 * The row-level messages fill their {0} and {1} slots with MessageFormat.
 */
package kd.swc.hpdi.opplugin;

import java.text.MessageFormat;

import kd.bos.dataentity.resource.ResManager;

public class HPDIResMgrOpPlugin {

    public static String getMsgOfPleaseAddBizData() {
        return String.format(ResManager.loadKDString("请先添加业务数据再提交。", "BizDataBillSaveValidator_0", "swc-hpdi-opplugin", new Object[0]));
    }

    public static String getMsgOfCanBeSubmittedForStorage() {
        return String.format(ResManager.loadKDString("只可提交审批状态为“暂存”或“待重新提交”的单据。", "BizDataBillSubmitValidator_0", "swc-hpdi-opplugin", new Object[0]));
    }

    public static String getMsgOfCanBeSubmittedAndEffertForStorage() {
        return String.format(ResManager.loadKDString("只可提交并生效审批状态为“暂存”、“待重新提交”的单据。", "BizDataBillSaveValidator_1", "swc-hpdi-opplugin", new Object[0]));
    }

    public static String getMsgOfUnlimited() {
        return String.format(ResManager.loadKDString("不限制", "BizDataEntrySaveValidator_01", "swc-hpdi-opplugin", new Object[0]));
    }

    public static String getMsgOfNotInPayNodeTime() {
        // String.format leaves the {0}~{1}（{2}） placeholders untouched, so the caller must fill in
        // the window start, the window end and the third value itself.
        return String.format(ResManager.loadKDString("当前时间不在时间窗口范围内 {0}~{1}（{2}），请调整提报类型为“例外提报”。", "BizDataEntrySaveValidator_00", "swc-hpdi-opplugin", new Object[0]));
    }

    public static String getMsgOfTransSalaryProcess() {
        return String.format(ResManager.loadKDString("推送算薪已完成，请点击“刷新”查看业务数据处理状态。", "BizDataCalSalaryOp_0", "swc-hpdi-formplugin", new Object[0]));
    }

    public static String getMsgOfBizItemNotValid(Integer rowIndex, String itemName) {
        // MessageFormat renders the Integer row with locale number grouping, so row 1234 appears
        // as "1,234" in many locales.
        return MessageFormat.format(ResManager.loadKDString("“业务数据”第{0}行，业务项目“{1}”不是有效状态。", "BizDataEntrySaveValidator_34", "swc-hpdi-opplugin", new Object[0]), rowIndex,itemName);
    }

    public static String getMsgOfBizItemNoPerm(Integer rowIndex, String itemName) {
        return MessageFormat.format(ResManager.loadKDString("“业务数据”第{0}行，业务项目“{1}”在提报申请单的算发薪管理组织下不可使用或不在您权限范围内。", "BizDataEntrySaveValidator_42", "swc-hpdi-opplugin", new Object[0]), rowIndex,itemName);
    }

    public static String getMsgOfBillMutexFallback() {
        // Loaded without String.format. The mutex-taking operations show this text when locking
        // fails and a fresh conflict check then has nothing to report.
        return ResManager.loadKDString("提报单正在被其他操作处理，请稍后再试。", "BizDataBillMutexHelper_5", "swc-hpdi-opplugin", new Object[0]);
    }
}
