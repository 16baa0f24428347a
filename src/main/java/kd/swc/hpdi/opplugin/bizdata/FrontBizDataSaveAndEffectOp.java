/*
 * Saves business data bills and makes them effective at once. At transaction start every bill is
 * marked audited with status C and the current date, both on the operation's entities and on the
 * stored bill rows. After the transaction, each bill is passed to BizDataHelper.submissionDo one
 * by one. When the option variable isSubmitAndEffectSuccess is "false", the entity list is emptied
 * so no bill is saved or processed.
 */
package kd.swc.hpdi.opplugin.bizdata;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.common.util.concurrent.NullableConcurrentHashMap;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.common.util.SWCArrayUtils;

public final class FrontBizDataSaveAndEffectOp extends AbstractOperationServicePlugIn{
	private static final Log logger = LogFactory.getLog(FrontBizDataSaveAndEffectOp.class);
	
	private Map<DynamicObject, List<DynamicObject>> objsMap = new NullableConcurrentHashMap<DynamicObject, List<DynamicObject>>(16,true);
	
	@Override
    public void onAddValidators(final AddValidatorsEventArgs eventArgs) {
    }
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs eventArgs) {
		 final List<String> fieldKeys = eventArgs.getFieldKeys();
		 // Loads the same field list as FrontBizDataSaveOp, taken from BizDataHelper.addFieldKeys.
		 BizDataHelper.addFieldKeys(fieldKeys);
	}
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs args) {
		// The default is "true", so the skip happens only when the variable is exactly "false".
		String isSubmitAndEffectSuccess  = this.getOption().getVariableValue("isSubmitAndEffectSuccess","true");
		/** 处理提交校验未通过，台账不会生成数据返回报错信息 */
		if("false".equals(isSubmitAndEffectSuccess)){
			List<DynamicObject> successObjs = new ArrayList<>();
			// Replacing the entities with an empty array leaves the rest of the operation with no
			// bills to save.
			args.setDataEntities(successObjs.toArray(new DynamicObject[successObjs.size()]));
			return;
		}
		
		DynamicObject[] dataEntities = args.getDataEntities();
        if (null == dataEntities) { return; }
        List<Long> pkIdList = new ArrayList(dataEntities.length);
        Date currentDate = new Date();
        for(DynamicObject dataEntity : dataEntities){
            pkIdList.add(dataEntity.getLong("id"));
            // The entities being saved get the same status and date that are written to the stored
            // bill rows below, so both carry one audit time.
            dataEntity.set("billstatus","C");
            dataEntity.set("auditdate",currentDate);
        }
        
        //更新单据的审核状态和审核日期
        SWCDataServiceHelper bizDataBillHelper = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER;
        QFilter filter = new QFilter("id", "in", pkIdList);
        // Only id, billstatus and auditdate are queried, and the loop sets these rows to the same
        // values as the entities.
        DynamicObject[] bizDataBillArr = bizDataBillHelper.query("id,billstatus,auditdate", new QFilter[]{ filter });
        for (DynamicObject bizDataBillDy : bizDataBillArr) {
        	bizDataBillDy.set("billstatus","C");
            bizDataBillDy.set("auditdate",currentDate);
        }
        // An empty result already did nothing in the loop; this check only skips the update call.
        if (SWCArrayUtils.isEmpty(bizDataBillArr)) { return; }
        bizDataBillHelper.update(bizDataBillArr);
	}

	 @Override
	    public void endOperationTransaction(final EndOperationTransactionArgs args) {
	    }
	@Override
    public void afterExecuteOperationTransaction(final AfterOperationArgs args) {
        final DynamicObject[] dataEntities = args.getDataEntities();
        // Each bill is handled on its own. An exception is logged with its stack and swallowed, so
        // one failing bill does not stop the rest or fail the operation. Start and end are logged
        // with the billno.
        for (final DynamicObject dataEntity : dataEntities) {
            logger.info("FrontBizDataSaveAndEffectOp-endOperationTransaction begin... billNo is:{}", dataEntity.getString("billno"));
            try {
                BizDataHelper.submissionDo(dataEntity);
            } catch (Exception ex) {
                logger.error("FrontBizDataSaveAndEffectOp-endOperationTransaction error...", ex);
            }
            logger.info("FrontBizDataSaveAndEffectOp-endOperationTransaction end... billNo is:{}", dataEntity.getString("billno"));
        }

    }
}
