/*
 * Checks, on save, that a batch of business-data records does not report the same business item
 * for the same employment relation (empposorgrel) more often than the item allows within one pay
 * period (calperiod). The item settings come from the business-item group of the first record, and
 * the check stops early when that item is cyclic. Existing data comes from two sources: detail
 * rows whose bills are not yet submitted, and submitted data from BizDataRelationHelper. Both are
 * grouped under a relation-plus-item key. For each record, the distinct identification codes
 * (bizdatacode) already in its period are counted together with the record's position in the
 * batch, and any error is reported through addErrorMsg.
 */
package kd.swc.hpdi.opplugin.validator.bizdata;

import com.google.common.collect.ImmutableMap;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.xdb.hint.HintCondition;
import kd.bos.xdb.hint.ShardingHintContext;
import kd.bos.xdb.sharding.sql.FilterType;
import kd.swc.hpdi.business.bizdata.enums.PresentErrorEnum;
import kd.swc.hpdi.business.helper.BizDataRelationHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hpdi.business.util.HPDIServiceUtils;
import kd.swc.hsbp.common.enums.BizDataFailStatusEnum;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;

/**
 * 业务数据保存同一任职同一代发项目判重
 *
 */
public class BizDataSaveItemRepeatValidator extends AbstractValidator {

    private static final Log logger = LogFactory.getLog(BizDataSaveItemRepeatValidator.class);

    /**
     * Bill statuses whose bills are not counted as pending data when unsubmitted bills are
     * gathered.
     */
    private static final String[] EXCLUDE_BILL_STATUS_ARR = {"C", "E", "F"};

    /**
     * Both log lines carry the same start timestamp, so the begin and end entries of one run can
     * be matched.
     */
    @Override
    public void validate() {
        long currTime = System.currentTimeMillis();
        logger.info("BizDataSaveItemRepeatValidator...begin...{}", currTime);
        validateBizItemRepeat();
        logger.info("BizDataSaveItemRepeatValidator...end.....{}", currTime);
    }

    /**
     * Runs the whole check: it loads the item settings, works out the query bounds, loads existing
     * data once for the batch, and then judges each record and attaches at most one error to it.
     */
    @SuppressWarnings("unchecked")
    private void validateBizItemRepeat() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if(SWCArrayUtils.isEmpty(dataEntities)){
            return;
        }

        // The whole batch is read against the first record's business-item group. An empty map
        // means the group lookup failed or found no items, and then no record is checked.
        Map<Long, DynamicObject> bizItemObjFromItemGroupMap = getBizItemFormBizItemGroup(dataEntities[0].getDataEntity().getLong("bizitemgroup.id"));
        if (bizItemObjFromItemGroupMap.isEmpty()) {
            return;
        }

        // true循环，false一次性
        boolean isCycle = false;
        DynamicObject bizItemObjFromItemGroupTemp = null;
        // The cyclic flag is read from the first record's item only. A cyclic item returns here,
        // so isCycle is false for everything below.
        DynamicObject bizDataOne = dataEntities[0].getDataEntity();
        if(bizDataOne != null){
            bizItemObjFromItemGroupTemp = bizItemObjFromItemGroupMap.get(bizDataOne.getLong("bizitem.id"));
            if(bizItemObjFromItemGroupTemp != null) {
                isCycle = bizItemObjFromItemGroupTemp.getBoolean("bizitem.cycle");
            }
        }
        if(isCycle){
            return;
        }

        // 获取薪资期间最早开始日期和最晚结束日期 作为通用条件
        Date periodStartDate = null;
        Date periodEndDate = null;
        // Takes the widest date span of all record periods. For example, periods Jan 1–31 and Feb
        // 1–28 give a start of Jan 1 and an end of Feb 28. Records without a period or without
        // dates add nothing to the span.
        for (int i = 0; i < dataEntities.length; i++) {
            DynamicObject entityData = dataEntities[i].getDataEntity();
            if (entityData == null){
                continue;
            }
            DynamicObject calperiodTemp = entityData.getDynamicObject("calperiod");
            if (calperiodTemp == null){
                continue;
            }

            Date periodStartDateTemp = calperiodTemp.getDate("startdate");
            Date periodEndDateTemp = calperiodTemp.getDate("enddate");
            if (periodStartDateTemp != null) {
                if (periodStartDate == null || periodStartDateTemp.compareTo(periodStartDate) < 0) {
                    periodStartDate = periodStartDateTemp;
                }
            }

            if (periodEndDateTemp != null) {
                if (periodEndDate == null || periodEndDateTemp.compareTo(periodEndDate) > 0) {
                    periodEndDate = periodEndDateTemp;
                }
            }
        }

        // 获取任职ids，业务数据明细代发项目进行条件查询
        Set<Long> empRelIds = Arrays.stream(dataEntities).map(dy -> dy.getDataEntity().getLong("empposorgrel.id")).collect(Collectors.toSet());
        Set<Long> itemIds = Arrays.stream(dataEntities).map(dy -> dy.getDataEntity().getLong("bizitem.id")).collect(Collectors.toSet());
        Set<Long> calperiodIds = Arrays.stream(dataEntities).map(dy -> dy.getDataEntity().getLong("calperiod.id")).collect(Collectors.toSet());
        Set<String> bizDataCodes = Arrays.stream(dataEntities).map(dy -> dy.getDataEntity().getString("bizdatacode")).collect(Collectors.toSet());

        // 所有未提交的单据明细数据
        Map<String, Object> unSubmitBizDataResult = getUnSubmitBizData(empRelIds, itemIds, isCycle, periodStartDate, periodEndDate);
        Map<String, List<DynamicObject>> unSubmitBizDataMap = (Map<String, List<DynamicObject>>) unSubmitBizDataResult.get("unSubmitBizDataMap");
        Map<Long, DynamicObject> unSubmitBizDataBillMap = (Map<Long, DynamicObject>) unSubmitBizDataResult.get("unSubmitBizDataBillMap");

        // 已提交的业务数据
        Map<String, List<DynamicObject>> submitBizDataMap = BizDataRelationHelper.getSubmitBizData(empRelIds, itemIds, calperiodIds, bizDataCodes, isCycle);

        // Counts occurrences of each relation+item key within this batch so far. The nth record
        // with a key sees itemNum n, which accounts for earlier records in the batch that are not
        // yet stored.
        Map<String, Integer> itemBatchNumMap = new HashMap<>(16);
        for (int i = 0; i < dataEntities.length; i++) {
            ExtendedDataEntity dataEntity = dataEntities[i];
            DynamicObject bizDataDy = dataEntity.getDataEntity();
            Long empPosId = bizDataDy.getLong("empposorgrel.id");
            Long bizitemId = bizDataDy.getLong("bizitem.id");
            if(empPosId == null || bizitemId == null){
                continue;
            }

            // The key is the relation id followed directly by the item id, e.g. 100 and 200 give
            // "100200". getUnSubmitBizData builds its keys the same way, so the lookups below
            // depend on this exact format.
            String key = String.valueOf(empPosId) + bizitemId;
            Integer itemNum = itemBatchNumMap.get(key);
            itemNum = itemNum == null ? 1 : ++itemNum;
            itemBatchNumMap.put(key, itemNum);

            // A record whose item is not in the group is still counted in itemBatchNumMap but gets
            // no check.
            DynamicObject bizItemObjFromItemGroup = bizItemObjFromItemGroupMap.get(bizitemId);
            if(bizItemObjFromItemGroup == null){
                continue;
            }
            // 业务项是否可以多次提报
            boolean isMultiInput = bizItemObjFromItemGroup.getBoolean("bizitem.multipleinput");

            List<DynamicObject> unSubmitItems = unSubmitBizDataMap.get(key);
            List<DynamicObject> submitItems = submitBizDataMap.get(key);

            // Filled by the check methods with an optional "key_result_error_msg" entry, a map
            // holding "code" and "content".
            Map<String, Object> responseMap = new HashMap<>(4);
            // 业务项不可以多次提报
            if(!isCycle && !isMultiInput) {
                validateNotCycleNotMultiInput(responseMap, bizDataDy, unSubmitItems, submitItems, unSubmitBizDataBillMap, itemNum);
            }
            // 业务项可以多次提报
            if(!isCycle && isMultiInput) {
                validateNotCycleMultiInput(responseMap, bizDataDy, unSubmitItems, submitItems, unSubmitBizDataBillMap, bizItemObjFromItemGroup,itemNum);
            }

            if (responseMap.get("key_result_error_msg") != null) {
                Map<String, String> msg = (Map<String, String>) responseMap.get("key_result_error_msg");
                if(msg != null) {
                    addErrorMsg(dataEntity, msg);
                }
            }
        }
    }

    /**
     * Checks an item that may be reported several times. It fails when the distinct codes already
     * stored in the record's period, plus this record's position in the batch, exceed the item's
     * maximum input count.
     */
    private void validateNotCycleMultiInput(Map<String, Object> responseMap, DynamicObject bizDataBill, List<DynamicObject> unSubmitItems, List<DynamicObject> submitItems, Map<Long, DynamicObject> unSubmitBizDataBillMap, DynamicObject bizItemObj, Integer itemNum) {
        String bizDataErrorMsgBatch = ResManager.loadKDString("在业务数据生效日期所在薪资期间内，该人员同一任职同一业务项目的业务数据已达到提报次数上限：{0}。", "BizDataSaveItemRepeatValidator_2", "swc-hpdi-opplugin", new Object[0]);
        String bizDataErrorMsg = ResManager.loadKDString("在业务数据生效日期所在薪资期间内，该人员同一任职同一项目的业务数据提报次数已达上限（{0}），识别号{1}。", "BizDataSaveItemRepeatValidator_3", "swc-hpdi-opplugin", new Object[0]);
        Long billCalperiod = bizDataBill.getLong("calperiod.id");
        int fieldSize = bizItemObj.getInt("bizitem.maxinputtime");
        Set<String> bizDataCodes = new HashSet<>(16);
        findSamePeriodUnSubmitItemData(unSubmitItems, unSubmitBizDataBillMap, billCalperiod, bizDataCodes);
        findSamePeriodSubmitItemData(submitItems, billCalperiod, bizDataCodes);

        int existsNum = bizDataCodes.size();
        // Example: maxinputtime 3, two stored codes, and this is the second batch record for the
        // key, so 2 + 2 = 4 > 3 and the record fails. With three stored codes even the first
        // record fails, since 3 + 1 = 4 > 3.
        if (existsNum + itemNum > fieldSize) {
            // When stored codes exist, the message lists them. When none exist, the limit was
            // exceeded by the batch alone, so only the limit is shown.
            if(existsNum >= 1) {
                responseMap.put("key_result_error_msg", ImmutableMap.of("code", PresentErrorEnum.OUT_INPUT_TIME.getCode(), "content", MessageFormat.format(bizDataErrorMsg, fieldSize, getStrs(bizDataCodes))));
            }else{
                responseMap.put("key_result_error_msg", ImmutableMap.of("code", PresentErrorEnum.OUT_INPUT_TIME.getCode(), "content", MessageFormat.format(bizDataErrorMsgBatch, fieldSize)));
            }
        }
    }

    //---------------------- 一次性 判重

    private void validateNotCycleNotMultiInput(Map<String, Object> responseMap, DynamicObject bizDataBill, List<DynamicObject> unSubmitItems, List<DynamicObject> submitItems, Map<Long, DynamicObject> unSubmitBizDataBillMap, Integer itemNum) {
        // Handles an item that may be reported only once. The second and later batch records with
        // the same key fail at once, without looking at stored data.
        String bizDataErrorMsgOneBatch = ResManager.loadKDString("在业务数据生效日期所在薪资期间内，该人员同一任职同一项目的业务数据已存在且不支持多次提报。", "BizDataSaveItemRepeatValidator_4", "swc-hpdi-opplugin", new Object[0]);
        if(itemNum >= 2){
            responseMap.put("key_result_error_msg", ImmutableMap.of("code", PresentErrorEnum.OUT_INPUT_TIME.getCode(), "content", bizDataErrorMsgOneBatch));
            return;
        }

        String bizDataErrorMsg = ResManager.loadKDString("在业务数据生效日期所在薪资期间内，该人员同一任职同一项目的业务数据已存在且不支持多次提报，识别号{0}。", "BizDataSaveItemRepeatValidator_1", "swc-hpdi-opplugin", new Object[0]);
        // For the first batch record, any stored code in the same period, submitted or not, means
        // the item already exists, and the message lists those codes.
        Long billCalperiod = bizDataBill.getLong("calperiod.id");
        Set<String> bizDataCodes = new HashSet<>(16);
        findSamePeriodUnSubmitItemData(unSubmitItems, unSubmitBizDataBillMap, billCalperiod, bizDataCodes);
        findSamePeriodSubmitItemData(submitItems, billCalperiod, bizDataCodes);

        // 已存在
        if(bizDataCodes.size() >= 1) {
            responseMap.put("key_result_error_msg", ImmutableMap.of("code", PresentErrorEnum.OUT_INPUT_TIME.getCode(), "content", MessageFormat.format(bizDataErrorMsg, getStrs(bizDataCodes))));
        }
    }

    /**
     * Joins the codes with commas and strips the trailing comma, e.g. {A,B} gives "A,B" (order
     * follows the set). Callers pass only non-empty sets, because an empty set makes substring(0,
     * -1) throw.
     */
    public String getStrs(Set<String> strs) {
        StringBuilder sb = new StringBuilder();
        for (String str : strs) {
            sb.append(str).append(',');
        }
        return sb.substring(0, sb.length() - 1);
    }

    //收集已提交数据中与单据相同期间的识别号
    private void findSamePeriodSubmitItemData(List<DynamicObject> submitItems, Long billCalperiod, Set<String> bizDataCodes) {
        if(submitItems == null) {
            return;
        }
        // Submitted rows carry their own period, so each is compared directly with the record's
        // period. Codes go into a shared set, so a code seen in both sources is counted once.
        for (DynamicObject submitItem : submitItems) {
            Long calperiod = submitItem.getLong("calperiod.id");
            if(billCalperiod.compareTo(calperiod) == 0) { //相同期间代发项目的识别号要加入到set中参与判重
                bizDataCodes.add(submitItem.getString("bizdatacode"));
            }
        }
    }

    /**
     * Unsubmitted detail rows are matched by the period of their bill. Rows whose bill is not in
     * unSubmitBizDataBillMap are skipped, so they never count toward the limit.
     */
    private void findSamePeriodUnSubmitItemData(List<DynamicObject> unSubmitItems, Map<Long, DynamicObject> unSubmitBizDataBillMap, Long billCalperiod, Set<String> bizDataCodes) {
        if(unSubmitItems == null) {
            return;
        }
        // 收集未提交单据中与单据相同期间的识别号
        for (DynamicObject unSubmitItem : unSubmitItems) {
            DynamicObject billDy = unSubmitBizDataBillMap.get(unSubmitItem.getLong("bizdatabillid"));
            if(billDy == null){
                continue;
            }
            Long calperiod = billDy.getLong("calperiod.id");
            if(billCalperiod.compareTo(calperiod) == 0) { //相同期间代发项目的识别号要加入到set中参与判重
                bizDataCodes.add(unSubmitItem.getString("bizdatacode"));
            }
        }
    }

    //查询出未提交的单据
    private Map<String, Object> getUnSubmitBizData(Set<Long> empRelIds, Set<Long> itemIds, boolean isCycle, Date periodStartDate, Date periodEndDate) {
        // Loads detail rows for the batch's relations and items within the date span, then keeps
        // only rows whose bill passes the unsubmitted-bill filter. The result is returned with the
        // bill map so that each row's period can be looked up later.
        DynamicObject[] bizDataEnts =  getBizDataEnts(empRelIds, itemIds, isCycle, periodStartDate,periodEndDate);
        DynamicObject[] bizDataBillsFromDB= getUnSubmitBizDataBills(bizDataEnts);
        // If several bills share an id, the first one is kept.
        Map<Long, DynamicObject> unSubmitBizDataBillMap = Arrays.asList(bizDataBillsFromDB).stream().collect(Collectors.toMap(bu -> bu.getLong("id"),bu->bu,(k1, k2) -> k1));

        List<Long> unSubmitBillIds = Arrays.asList(bizDataBillsFromDB).stream().map(field->field.getLong("id")).collect(Collectors.toList());
        Map<String, List<DynamicObject>> unSubmitBizDataMap = new HashMap<>(16);
        for (DynamicObject bizDataEnt : bizDataEnts) {
            // Rows whose bill was filtered out, for example by status or bill type, are dropped
            // here.
            if(unSubmitBillIds.contains(bizDataEnt.getLong("bizdatabillid"))){
                String empPosId = bizDataEnt.getString("empposorgrel.id");
                //遍历每条业务数据的明细各项目
                DynamicObjectCollection bizDataDetails = bizDataEnt.getDynamicObjectCollection("entryentity");
                // A row is added once for each of its detail item lines, so one row may appear
                // under several keys or more than once under a key. This is harmless because codes
                // are later gathered into a set.
                for (DynamicObject bizDataDetail : bizDataDetails) {
                    String bizitemId = bizDataDetail.getString("bizitem.id");
                    String empItemKey = empPosId + bizitemId;
                    putValueToListValueMap(unSubmitBizDataMap, bizDataEnt, empItemKey);
                }
            }
        }

        // The key names here must match those the caller reads with casts.
        Map<String, Object> unSubmitBizDataResult = new HashMap<>(2);
        unSubmitBizDataResult.put("unSubmitBizDataMap", unSubmitBizDataMap);
        unSubmitBizDataResult.put("unSubmitBizDataBillMap", unSubmitBizDataBillMap);
        return unSubmitBizDataResult;

    }

    /**
     * Appends a value to the list stored under mKey, creating the list on first use.
     */
    private void putValueToListValueMap(Map<String, List<DynamicObject>> map, DynamicObject value, String mKey) {
        List<DynamicObject> valueList = map.get(mKey);
        if(valueList == null){
            valueList = new ArrayList<>(10);
            map.put(mKey, valueList);
        }
        valueList.add(value);
    }

    /**
     * Fetches the bills behind the given detail rows, keeping only those of bill type "1" whose
     * status is not in EXCLUDE_BILL_STATUS_ARR. The queried calperiod is what
     * findSamePeriodUnSubmitItemData compares.
     */
    private DynamicObject[] getUnSubmitBizDataBills(DynamicObject[] bizDataEnts) {
        Set<Long> billIds = Arrays.asList(bizDataEnts).stream().map(field->field.getLong("bizdatabillid")).collect(Collectors.toSet());
        List<QFilter> qFilters = new ArrayList<>(3);
        qFilters.add(new QFilter("billstatus", "!=", "F"));
        qFilters.add(new QFilter("billstatus", "not in", EXCLUDE_BILL_STATUS_ARR));
        qFilters.add(new QFilter("billtype", "=", "1"));
        qFilters.add(new QFilter("id", "in",  billIds));
        return HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER.query(
                "billno,calperiod,entryentity.bizitem,entryentity.effectivedate,entryentity.expirydate,entryentity.empposorgrel,entryentity.bizdatacode", qFilters.toArray(new QFilter[qFilters.size()]));
    }

    //查询任职和项目对应的业务数据明细
    private DynamicObject[] getBizDataEnts( Set<Long> empRelIds, Set<Long> itemIds,boolean isCycle, Date periodStartDate, Date periodEndDate){
        // Queries detail rows by relation and by item on their entry lines. The non-cyclic branch
        // also limits the effective date to the batch's period span.
        DynamicObject[] bizDataEnts = null;
        List<QFilter> qFilters = new ArrayList<>(2);
        qFilters.add(new QFilter("empposorgrel", "in", empRelIds));
        qFilters.add(new QFilter("entryentity.bizitem", "in", itemIds));
        if (!isCycle) { // 一次性，根据期间日期范围查询
            qFilters.add(new QFilter("effectivedateent", ">=", periodStartDate));
            qFilters.add(new QFilter("effectivedateent", "<=", periodEndDate));
            // 按生效日期范围指定分表查询明细表
            try (ShardingHintContext ctx = ShardingHintContext.createAndSet("t_hpdi_bizdatabillent",
                new HintCondition("feffectivedateent", FilterType.ge, periodStartDate),
                new HintCondition("feffectivedateent", FilterType.le, periodEndDate))) {
                // A sharding hint on feffectivedateent with the same bounds is set only around
                // this query and is closed by try-with-resources when it ends.
                bizDataEnts = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.query(
                    "bizdatabillid, empposorgrel.id, bizdatacode, entryentity.bizitem, entryentity.bizitem.id, entryentity.effectivedate, entryentity.expirydate", qFilters.toArray(new QFilter[qFilters.size()]));
            }
        } else {
            // The cyclic branch applies no date range and returns rows newest effective date
            // first.
            bizDataEnts = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER.query(
                    "bizdatabillid, empposorgrel.id, bizdatacode, entryentity.bizitem, entryentity.bizitem.id, entryentity.effectivedate, entryentity.expirydate", qFilters.toArray(new QFilter[qFilters.size()]),
                    "entryentity.effectivedate desc");
        }
        return bizDataEnts;
    }

    /**
     * Loads the group with the given id and maps each entry line by its bizitem.id. The lines
     * carry the flags read by the checks: cycle, multipleinput and maxinputtime.
     */
    private Map<Long, DynamicObject> getBizItemFormBizItemGroup(Long bizItemGrpId) {
        Map<Long, DynamicObject> result = new HashMap<>(16);
        List<Long> bizItemGrpIdList = new ArrayList<>(1);
        bizItemGrpIdList.add(bizItemGrpId);
        DynamicObject[] itemGroupList = null;

        // Lookup failures are logged and swallowed, which leaves an empty map, so the caller skips
        // the whole check instead of failing the save.
        try {
            itemGroupList = HPDIServiceUtils.getBizItemGroupById(bizItemGrpIdList);
        } catch (Exception exception) {
            logger.error("BizDataHelper-getBizItemFormBizItemGroup getBizItemGroupById Exception:", exception);
        }

        if (itemGroupList == null || itemGroupList.length == 0) {
            return result;
        }

        // Only the first returned group is used.
        DynamicObject queryBizItemGroup = itemGroupList[0];
        DynamicObjectCollection bizItems = queryBizItemGroup.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isEmpty(bizItems)) {
            return result;
        }

        // If an item appears twice in the group, its first entry line is kept.
        return bizItems.stream().collect(Collectors
                .toMap(bu -> bu.getLong("bizitem.id"), bu -> bu, (k1, k2) -> k1));
    }

    /**
     *
     * @param dataEntity 数据包
     * @param msg        错误信息Map。code: 错误码, content: 错误信息
     */
    private void addErrorMsg(ExtendedDataEntity dataEntity, Map<String, String> msg) {
        // Reports one error on the record. The option return_error_code decides whether the code
        // or the readable text is shown.
        String code = MapUtils.getString(msg, "code");
        String content = MapUtils.getString(msg, "content");
        // return_error_code=true时返回错误码，否则返回错误信息（无错误信息时返回错误码描述）
        String returnErrorCode = getOption().getVariableValue("return_error_code", "false");
        if (!"true".equals(returnErrorCode)) {
            // With no content, the description that BizDataFailStatusEnum gives for the code is
            // used, falling back to the raw code when there is none.
            if (SWCStringUtils.isEmpty(content)) {
                String desc = BizDataFailStatusEnum.getDesc(code);
                super.addErrorMessage(dataEntity, SWCStringUtils.isEmpty(desc) ? code : desc);
            } else {
                this.addErrorMessage(dataEntity, content);
            }
        } else {
            // With return_error_code=true only the code is reported, even when content exists.
            this.addErrorMessage(dataEntity, code);
        }
    }

}
