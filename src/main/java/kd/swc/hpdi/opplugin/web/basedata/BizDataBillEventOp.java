/*
 * Sets the bill status of approval bills as workflow and submit operations run, and after an audit
 * pass runs the submission step for each bill. Inside the operation transaction it loads the
 * affected bills again by id, picks a status code from the operation key, sets it on those loaded
 * copies and saves them through the bill helper. After the transaction, only for wfauditpass, each
 * operation entity is passed to BizDataHelper.submissionDo, and errors are logged one bill at a
 * time.
 */
package kd.swc.hpdi.opplugin.web.basedata;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * @Description 数据业务审批单事件处理
 */
public final class BizDataBillEventOp extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(BizDataBillEventOp.class);

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs args) {
        List<String> fieldKeys = args.getFieldKeys();
        // Adds the helper's fields to the framework's load list in place, so they are loaded with
        // the operation's entities.
        BizDataHelper.addFieldKeys(fieldKeys);
    }

    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs args) {
        super.beginOperationTransaction(args);
        DynamicObject[] regBillObjs = args.getDataEntities();
        // Collects the ids of every entity in the operation; the 10 is only the starting capacity.
        List<Long> billIdList = new ArrayList<>(10);
        for (DynamicObject dynamicObject : regBillObjs) {
            billIdList.add(dynamicObject.getLong("id"));
        }
        SWCDataServiceHelper helper = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER;
        // 查询需要更新状态的审批单
        QFilter filter = new QFilter("id", "in", billIdList);
        // The status changes go onto these freshly queried objects, not onto the operation's
        // entities, and are saved through helper.update below.
        DynamicObject[] needUpdateBillDy = helper.query("id,billstatus,auditdate,datastatus,entryentity.bizdatastatus,entryentity.errormsg",
            new QFilter[] {filter});
        // An unknown operation key falls to default and changes nothing, but the unchanged bills
        // are still passed to update.
        switch (args.getOperationKey()) {
            case "wfreject":
                rejectDo(needUpdateBillDy);
                break;
            case "wfrejecttosubmit":
                rejectToSubmitDo(needUpdateBillDy);
                break;
            case "wfauditing":
                audittingDo(needUpdateBillDy);
                break;
            case "dosubmit":
                doSubmitDo(needUpdateBillDy);
                break;
            case "wfauditpass":
                auditPassDo(needUpdateBillDy);
                break;
            case "wfauditnotpass":
                auditNotPassDo(needUpdateBillDy);
                break;
            default:
                break;
        }
        // Runs for every operation key, including keys that set nothing.
        helper.update(needUpdateBillDy);
    }

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs args) {
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs args) {
        switch (args.getOperationKey()) {
            case "wfauditpass":
                DynamicObject[] dataEntities = args.getDataEntities();
                for (DynamicObject bill : dataEntities) {
                    logger.info("submissionDo_start");
                    try {
                        // An exception from one bill is logged and the loop moves on, so one
                        // failing submission does not stop the rest.
                        BizDataHelper.submissionDo(bill);
                    } catch (Exception ex) {
                        logger.error(ex);
                    }
                    logger.info("submissionDo_end");
                }
                break;
            default:
                break;
        }

    }

    /***
     * 驳回
     */
    private void rejectDo(DynamicObject[] regBillObjs) {
        setApproveBillStatus(regBillObjs, "D");
    }

    /***
     * 驳回到提交
     */
    private void rejectToSubmitDo(DynamicObject[] regBillObjs) {
        setApproveBillStatus(regBillObjs, "G");
    }

    /***
     * 审批中
     */
    private void audittingDo(DynamicObject[] regBillObjs) {
        // wfauditing writes the same code "D" as wfreject and dosubmit.
        setApproveBillStatus(regBillObjs, "D");
    }

    /***
     * 提交
     */
    private void doSubmitDo(DynamicObject[] regBillObjs) {
        setApproveBillStatus(regBillObjs, "D");
    }

    /***
     * 审批通过
     */
    private void auditPassDo(DynamicObject[] regBillObjs) {
        // Only the audit-pass path also stamps auditdate, with the current server time.
        setApproveBillStatus(regBillObjs, "C");
        for (DynamicObject dynamicObject : regBillObjs) {
            dynamicObject.set("auditdate", new Date());
        }
    }

    /***
     * 审批不通过
     */
    private void auditNotPassDo(DynamicObject[] regBillObjs) {
        setApproveBillStatus(regBillObjs, "E");
    }

    /**
     * Overwrites billstatus on every object given; an empty array changes nothing.
     */
    private void setApproveBillStatus(DynamicObject[] regBillObjs, String billStatus) {
        for (DynamicObject dynamicObject : regBillObjs) {
            dynamicObject.set("billstatus", billStatus);
        }
    }
}
