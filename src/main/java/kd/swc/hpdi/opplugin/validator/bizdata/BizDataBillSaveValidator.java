/*
 * Validates the save of each bill. If its entries are empty, or the bill needs no saving, it moves
 * on to the next bill. Otherwise it checks the raw entries for invalid business
 * items, converts each entry into a bill-entry object, and runs the save_validate operation on
 * those objects. Operation variables pass the handle type and the caller's deleteentryids. For the
 * plain save key they also pass a flag that skips period validation. Item errors are added to the
 * bill entity as ordinary errors.
 */
package kd.swc.hpdi.opplugin.validator.bizdata;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.swc.hpdi.business.helper.BizDataBillEntryHelper;
import kd.swc.hpdi.business.helper.BizDataBillHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 业务数据单据:保存操作
 */
public final class BizDataBillSaveValidator extends AbstractValidator {

	private static Log logger = LogFactory.getLog(BizDataBillSaveValidator.class);

	private static final String QUERY_FIELDS = "bizdatabillid,empposorgrel,bizdate,"
			+ "currency,calfrequency,effectivedateent,expirydateent,updateexpirydate,"
			+ "updateddesc,remark,dataapprovestatus,approvedesc,bizdatastatus,"
			+ "errormsg,submiterror,bizdatacode,originalbizdatacode"
			+ ",entryentity.bizitem,entryentity.value,entryentity.effectivedate,entryentity.expirydate";

	/**
	 * Each bill is validated on its own.
	 */
	@Override
	public void validate() {
		long currTime = System.currentTimeMillis();
		logger.info("BizDataBillSaveValidator...begin...{}", currTime);
		ExtendedDataEntity[] dataEntities = this.getDataEntities();
		for (ExtendedDataEntity extendedDataEntity : dataEntities) {
			DynamicObject dataEntity = extendedDataEntity.getDataEntity();
			DynamicObjectCollection entryEntities;
			// Any exception while reading entryentity is caught and treated as a missing collection.
			// That sends control to the branch that only writes log lines.
			try{
				entryEntities = dataEntity.getDynamicObjectCollection("entryentity");
			} catch (Exception exception){
				entryEntities = null;
			}
			if(entryEntities != null){
				if(entryEntities.isEmpty()){
					//分录为空，无需校验
					continue;
				}
				// The null first argument is passed as is. If the helper reports that the bill needs
				// no save, every later step is skipped.
				boolean billIsNeedSave = BizDataBillHelper.checkBillIsNeedSave(null, extendedDataEntity.getBillPkId());
				// 无需保存业务数据时跳过校验
				if (!billIsNeedSave) {
					continue;
				}
				//数据转换前校验
				boolean pass = validateBeforeConvertData(extendedDataEntity);
				if(!pass){
					continue;
				}
				long billId = dataEntity.getLong("id");
				logger.info("BizDataBillSaveValidator getDataEntities from bill, billNo is {0}", dataEntity.getString("billno"));
				List<DynamicObject> bizDataEntryEntities = entryEntities.stream().collect(Collectors.toList());
				// Conversion needs the bill id and the item group, and yields one target entry per
				// source entry.
				List<DynamicObject> toEntryEntities = convertData(bizDataEntryEntities, billId,
						dataEntity.getDynamicObject("bizitemgroup"));
				String operateKey = this.getOperateKey();
				OperateOption opOption = OperateOption.create();
				// Only the plain save key sets notValidatePeriod to 1. Other operation keys leave it
				// unset.
				if (SWCStringUtils.equals("save", operateKey)) {
					opOption.setVariableValue("notValidatePeriod", "1");
				}
				opOption.setVariableValue("handletype", dataEntity.getString("handletype"));
				// The deleteentryids variable of the current operation is forwarded, or null when it
				// is absent.
				opOption.setVariableValue("deleteentryids", getOption().getVariableValue("deleteentryids", null));
				logger.info("BizDataBillSaveValidator...begin...{}...invokeOperation", currTime);
				BizDataBillEntryHelper.invokeOperation("save_validate", opOption, toEntryEntities.toArray(new DynamicObject[0]));
				logger.info("BizDataBillSaveValidator...end.....{}...invokeOperation", currTime);
			} else {
				logger.info("BizDataBillSaveValidator...begin...{}...validateOfList", currTime);
				logger.info("BizDataBillSaveValidator...end.....{}...validateOfList", currTime);
			}
		}
		logger.info("BizDataBillSaveValidator...end.....{}", currTime);
	}

	/**
	 * 数据转换
	 */
	private List<DynamicObject> convertData(List<DynamicObject> bizDataEntryEntities, long billId,
			DynamicObject bizItemGroup) {
		// Creates one empty bill-entry object per source entry and keeps the order. dealEntry
		// fills it from the bill id, the group id and the source, and the object it returns is the
		// one kept. dealDetail then completes that object from the same source and group.
		List<DynamicObject> toEntryEntities = new ArrayList<>(bizDataEntryEntities.size());
		for (DynamicObject fromEntry : bizDataEntryEntities) {
			DynamicObject toEntry = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.generateEmptyDynamicObject();
			// bizItemGroup must be non-null, because its id is read for every entry.
			toEntry = BizDataBillEntryHelper.dealEntry(billId, bizItemGroup.getLong("id"), fromEntry, toEntry);
			BizDataBillEntryHelper.dealDetail(fromEntry, toEntry, bizItemGroup);
			toEntryEntities.add(toEntry);
		}
		return toEntryEntities;
	}

	/**
	 * 验证转换之前的数据
	 * 1、校验业务项是否失效：失效会弹出提示到界面，需要删除
	 *
	 * @return true 校验通过， false  校验不通过
	 */
	private boolean validateBeforeConvertData(ExtendedDataEntity extendedDataEntity) {
		boolean isPass = true;
		DynamicObject bizDataBill = extendedDataEntity.getDataEntity();
		//单据类型为2，直接返回
		if (SWCStringUtils.equals(bizDataBill.getString("billtype"), "2")) {
			// A bill whose billtype is 2 passes without any item check.
			return isPass;
		}
		// Horizontal mode means modeltype 2 on the item group. It changes how errors are reported
		// below.
		boolean isHorizontal = "2".equals(bizDataBill.getString("bizitemgroup.modeltype"));
		// bizItemKeys is an optional JSON string that is read as a set. When it is absent or
		// empty, an empty set is used instead.
		String bizItemKeyStr = this.getOption().getVariables().get("bizItemKeys");
		Set<String> currentBizItemKeys = new HashSet<>(16);
		if (SWCStringUtils.isNotEmpty(bizItemKeyStr)) {
			currentBizItemKeys = SerializationUtils.fromJsonString(bizItemKeyStr, Set.class);
		}
		Map<String, DynamicObject> bizItemMap = BizDataBillEntryHelper.getHorizontalBizItemMap(bizDataBill.getDynamicObject("bizitemgroup"));
		// The keys of the helper's item map are the effective item keys that each entry is checked
		// against.
		Set<String> effectiveBizItemKeys = bizItemMap.keySet();
		DynamicObjectCollection entryEntities = bizDataBill.getDynamicObjectCollection("entryentity");
		List<String> errorMsgList = new ArrayList<>(entryEntities.size());
		for (int i = 0; i < entryEntities.size(); i++) {
			DynamicObject entryEntity = entryEntities.get(i);
			// The row number shown to the user comes from the helper, which gets the bill id, the
			// entry id and the 1-based position i + 1.
			int rowNum = BizDataBillEntryHelper.getRealRowIndex(bizDataBill.getLong("id"), entryEntity.getLong("id"),
					i + 1);
			String msg = BizDataBillEntryHelper.checkBizItemInvalid(entryEntity, rowNum, isHorizontal,
					effectiveBizItemKeys, currentBizItemKeys);
			if (SWCStringUtils.isNotEmpty(msg)) {
				// In horizontal mode the first invalid entry ends the check and its message is
				// reported alone. Otherwise every message is collected: invalid rows 2 and 5, for
				// example, give two lines.
				if (isHorizontal) {
					addErrorMessage(extendedDataEntity, msg);
					return false;
				}
				errorMsgList.add(msg);
				isPass = false;
			}
		}
		if (!isPass) {
			// The collected messages become one error, joined by the system line separator.
			addErrorMessage(extendedDataEntity, errorMsgList.stream().collect(Collectors.joining(System.lineSeparator())));
		}
		return isPass;
	}
}
