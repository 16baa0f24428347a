/*
 * Saves a business data bill edited from a front end, storing only the dependency-detail rows that
 * changed. Before validation, each bill's entryentity is rebuilt from an application cache keyed
 * by the bill's pk. Only rows listed as changed are restored, and rows waiting for deletion are
 * skipped. At the end of the transaction, the changed rows are merged into their stored versions
 * and saved. Rows whose ids arrive in the deleteentryids option are deleted. Both run as batch
 * operations through BizDataBillEntryHelper.
 */
package kd.swc.hpdi.opplugin.bizdata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.swc.hpdi.business.helper.BizDataBillEntryHelper;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hpdi.common.constants.BizDataBillConstants;
import kd.swc.hpdi.opplugin.validator.bizdata.BizDataBillBaseSaveValidator;
import kd.swc.hpdi.opplugin.validator.bizdata.BizDataBillSaveValidator;
import kd.swc.hsbp.common.cache.ISWCAppCache;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.DynamicObjectCompressUtil;

public final class FrontBizDataSaveOp extends AbstractOperationServicePlugIn implements BizDataBillConstants{
    private static Log logger = LogFactory.getLog(FrontBizDataSaveOp.class);

    @Override
    public void onAddValidators(final AddValidatorsEventArgs eventArgs) {
		/* 前端修改数据情况，add值仅包含修改数据 */
    	 configChangedEntryData(eventArgs);
    	 // The validators run after configChangedEntryData, so they see only the changed rows, not
    	 // the full entry list.
    	 eventArgs.addValidator(new BizDataBillBaseSaveValidator());
    	 eventArgs.addValidator(new BizDataBillSaveValidator());
    }

    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs eventArgs) {
        final List<String> fieldKeys = eventArgs.getFieldKeys();
        BizDataHelper.addFieldKeys(fieldKeys);
    }
    
    @Override
    public void beginOperationTransaction(final BeginOperationTransactionArgs args) {
        
    }

    @Override
    public void endOperationTransaction(final EndOperationTransactionArgs args) {
    	long currTime = System.currentTimeMillis();
    	final DynamicObject[] dataEntities = args.getDataEntities();	
    	for (DynamicObject bizDataBill : dataEntities) {
    		logger.info("BizDataBillSaveValidator...begin...{}...dealBizDataBillEntryEntity",currTime);
    		dealBizDataBillEntryEntity(bizDataBill);
    		logger.info("BizDataBillSaveValidator...end.....{}...dealBizDataBillEntryEntity",currTime);
    	}
    }
    
    /**
     * Returns the saved rows followed by the deleted rows, or an empty list when the bill has no
     * entryentity. endOperationTransaction ignores the result.
     */
    private List<DynamicObject> dealBizDataBillEntryEntity(DynamicObject bizDataBill) {
    	// 修改后，界面加载时，无entryentity，推送是无entryentity 
    	if(!bizDataBill.getDataEntityType().getProperties().containsKey("entryentity"))
    		return  new ArrayList<DynamicObject>(10);
    	
    	DynamicObjectCollection entryentitys = bizDataBill.getDynamicObjectCollection("entryentity");
    	if(null == entryentitys)
    		return  new ArrayList<DynamicObject>(10);
    	
		// The ids of rows to delete are appended so that stored rows for both edited and deleted
		// entries come from one load.
		List<Long> entryIds = entryentitys.stream().map((entry) -> entry.getLong("id")).collect(Collectors.toList());
		// mobile 删除依赖明细，需要将数据库中删除数据
		List<Long> waitDeleteEntryIds = getWaitDeleteEntryIds();
		entryIds.addAll(waitDeleteEntryIds);
		DynamicObject[] dbEntrys = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.loadDynamicObjectArray(entryIds.toArray(new Long[] {}));
		// If an id appears twice, the later row is kept.
		Map<Long, DynamicObject> dbEntryMap = Arrays.asList(dbEntrys).stream().collect(Collectors.toMap((entry) -> entry.getLong("id"), (entry) -> entry, (k1, k2) -> k2));
		List<DynamicObject> waitSaveEntrys = new ArrayList<DynamicObject>(10);
		List<DynamicObject> waitDeleteEntrys = new ArrayList<DynamicObject>(10);
		for (DynamicObject entry : entryentitys) {
			Long entryId = entry.getLong("id");
			DynamicObject dbEntry = dbEntryMap.get(entryId);
			// dealEntry gets null when the edited row has no stored match, and what it returns is
			// the row to save. dealDetail then fills that row's details from the edited row and
			// the bill's bizitemgroup.
			dbEntry = BizDataBillEntryHelper.dealEntry(bizDataBill.getLong("id"), bizDataBill.getLong("bizitemgroup.id"), entry, dbEntry);
			BizDataBillEntryHelper.dealDetail(entry, dbEntry, bizDataBill.getDynamicObject("bizitemgroup"));
			waitSaveEntrys.add(dbEntry);
		}
		for (Long entryId : waitDeleteEntryIds) {
			DynamicObject dbEntry = dbEntryMap.get(entryId);
			// Delete ids with no stored row are ignored.
			if(dbEntry != null)
				waitDeleteEntrys.add(dbEntry);
		}
		// 如下是批量操作
		OperateOption opOption = OperateOption.create();
		// The deleteentryids option is also passed on to the entry save operation. The save runs
		// before the delete.
		opOption.setVariableValue("deleteentryids", this.getOption().getVariableValue("deleteentryids", null));
		BizDataBillEntryHelper.invokeOperation("save", opOption, waitSaveEntrys.toArray(new DynamicObject[] {}));
		BizDataBillEntryHelper.invokeOperation("delete", waitDeleteEntrys.toArray(new DynamicObject[] {}));
		waitSaveEntrys.addAll(waitDeleteEntrys);
		return waitSaveEntrys;
    }

    private List<Long> getWaitDeleteEntryIds() {
    	List<Long> waitDeleteEntryIds = new ArrayList<>(10);
		// 获取需要删除的行ID
		String deleteentryidsCache = this.getOption().getVariableValue("deleteentryids", null);
		if(deleteentryidsCache != null) {
			String[] deleteentryidsCacheArr = deleteentryidsCache.split(",");
			for (String id : deleteentryidsCacheArr) {
				waitDeleteEntryIds.add(Long.parseLong(id));
			}
		}
		return waitDeleteEntryIds;
	}

	/**
     * 获取业务主数据和变更的依赖明细数据，如果没有变更行，分录置为空
     * @param eventArgs
     */
	private void configChangedEntryData(final AddValidatorsEventArgs eventArgs) {
		if(null == eventArgs.getDataEntities())
			return;
		
		List<Long> waitDeleteEntryIds = getWaitDeleteEntryIds();
		for (DynamicObject dy : eventArgs.getDataEntities()) {
			// One cache region per bill; pk 5 gives hpdi_bizdatabill_entry_changed_5. The changed
			// ids are stored under changed_entry_id_collection, and each row is stored as a
			// compressed Base64 string under its own id.
			ISWCAppCache appCache = SWCAppCache.get(String.format(Locale.ROOT, "hpdi_bizdatabill_entry_changed_%s", dy.getPkValue()));
			Set<Long> changedEntryIds = appCache.get("changed_entry_id_collection", HashSet.class);
			if (CollectionUtils.isEmpty(changedEntryIds)) {
				// With no changed ids, entryentity is emptied, so validation and
				// endOperationTransaction see no rows to save and only deletions apply.
				dy.set("entryentity", new DynamicObjectCollection());
			} else {
				/** 修改了依赖明细行 */
				DynamicObjectCollection dyCollection = new DynamicObjectCollection();
				for (Long entryId : changedEntryIds) {
					// A row that was changed and then deleted is not restored, so it is not saved
					// again before its delete.
					if(waitDeleteEntryIds.contains(entryId))
						continue;
					DynamicObject row = DynamicObjectCompressUtil.decompressFromBase64(appCache.get(String.valueOf(entryId), String.class));
					dyCollection.add(row);
				}
				dy.set("entryentity", dyCollection);
			}
		}
	}
}
