/*
 * Checks rows of per-person business data before they are saved. It groups the rows by their
 * owning batch and runs a chain of checks on each group, adding fatal errors to the offending
 * rows. validate loads every batch once and builds a query map from it, holding the bill type, the
 * model type and the optional handletype option. It hands that map and the batch's rows to
 * validateSave, which runs checks only for bill type "1". The add path checks required fields,
 * item state and permission, currency rules, value policies, effective-date ranges and per-person
 * maximum input counts. The maximum-count check shares two Guava tables between its helpers, which
 * fill them in a fixed order: current rows, then submitted data, then unsubmitted batches.
 */
package kd.swc.hpdi.opplugin.validator.bizdata;

import com.google.common.collect.HashBasedTable;
import com.google.common.collect.Table;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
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
import kd.swc.hpdi.business.helper.BizDataBillEntryHelper;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hpdi.business.service.bizdataentryvalidate.BizDataValuePolicyService;
import kd.swc.hpdi.opplugin.HPDIResMgrOpPlugin;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCPermissionServiceHelper;
import kd.swc.hsbp.common.enums.BizDataStatusEnum;
import kd.swc.hsbp.common.util.SWCInteDateTimeUtil;
import kd.swc.hsbp.common.util.SWCListUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections4.MapUtils;

/**
 * 业务数据人员录入保存校验
 */
public class BizDataEntrySaveValidator extends AbstractValidator {

    private static Log logger = LogFactory.getLog(BizDataEntrySaveValidator.class);

    /**
     * Entry point. The rows are split into one list per batch id, because every later check
     * depends on batch-level settings such as bill type, period, organization and template.
     */
    public void validate() {
        ExtendedDataEntity[] dataEntities = getDataEntities();
        // 按业务数据批次进行分组
        List<Long> billIds = new ArrayList(16);
        // convertExtendedDataEntityToMap also fills billIds, so the single batch query that
        // follows covers exactly the batches present in this save.
        Map<Long, List<ExtendedDataEntity>> dataEntitiesMap =
            BizDataBillEntryHelper.convertExtendedDataEntityToMap(dataEntities, billIds);

        // 数据库查询所有业务批次
        Map<Long, DynamicObject> bizDataBillMap = BizDataBillEntryHelper.getBizDataBillInfoByBillIds(billIds);

        // The handletype option is read once. When it is present, the same value is copied into
        // every batch's query map so the downstream helpers all see it.
        boolean containHandleType = getOption().containsVariable("handletype");

        Iterator<Map.Entry<Long, List<ExtendedDataEntity>>> dataEntitiesIterator = dataEntitiesMap.entrySet().iterator();
        while (dataEntitiesIterator.hasNext()) {
            Map.Entry<Long, List<ExtendedDataEntity>> nextDataEntities = dataEntitiesIterator.next();
            Long bizDataBillId = nextDataEntities.getKey();
            List<ExtendedDataEntity> entities = nextDataEntities.getValue();

            // 批次信息查询
            DynamicObject bizDataBill = bizDataBillMap.get(bizDataBillId);
            // The query map is rebuilt per batch from the loaded batch record. modeltype is added
            // from the batch's item group because validateSaveForAdd uses it to choose between
            // horizontal and vertical currency rules.
            Map<String, Object> queryMap = BizDataBillEntryHelper.getQueryMap(bizDataBill);
            queryMap.put("modeltype", bizDataBill.getString("bizitemgroup.modeltype"));

            if (containHandleType) {
                queryMap.put("handletype", getOption().getVariableValue("handletype"));
            }

            // 保存校验
            validateSave(queryMap, entities);
        }
    }

    /**
     * 根据单据类型执行业务数据批次保存校验
     *
     * @param queryMap
     * @param dataEntities
     */
    private void validateSave(Map<String, Object> queryMap, List<ExtendedDataEntity> dataEntities) {
        // An empty map or a missing bill type checks nothing. Only bill type "1" (add) runs the
        // save checks; every other type passes without errors.
        if (MapUtils.isEmpty(queryMap) || queryMap.get("billtype") == null) {
            return;
        }
        String billType = (String)queryMap.get("billtype");
        switch (billType) {
            case "1":
                // 新增
                validateSaveForAdd(queryMap, dataEntities);
                break;
            default:
                return;
        }
    }

    /**
     * Runs the add checks in a fixed order. Each check adds its own fatal errors and none stops
     * the later ones, except the empty-item check in horizontal mode. Example: in a horizontal
     * batch where row 3 has no details, only row 3's "at least one business item" error is raised
     * and nothing else in that batch is checked.
     */
    private void validateSaveForAdd(Map<String, Object> queryMap, List<ExtendedDataEntity> dataEntities) {

        // A modeltype of "2" is treated as horizontal, where one row may carry several item
        // details. Any other value, including a missing one, uses the vertical rules.
        boolean isHorizontal = "2".equals(String.valueOf(queryMap.get("modeltype")));
        // 判断是否存在一行不填写业务项目
        if (isHorizontal && validateEntryNoBizItem(dataEntities)) {
            // 如果存在空业务项目，就直接返回不在校验
            return;
        }

        // 业务归属期间，业务数据人员必填
        validateEntryFieldMustInput(queryMap, dataEntities);
        // 校验业务项目是否已启用且状态有效
        validateBizItemEffective(dataEntities);
        // 业务数据的业务项目要校验是否分配了权限
        validateBizItemPerm(queryMap, dataEntities);
        // 业务项目数据类型为金额的时候必填币种
        validateCurrencyMustInput(dataEntities);
        // 人员录入业务数据值校验-依据业务项目策略进行校验
        validateEntryValue(queryMap, dataEntities);
        // 生效/失效日期必须在选定的周期内，且失效日期必须大于等于生效日期
        validateEntryEffectiveDate(queryMap, dataEntities);
        // 最大输入校验，包含已提交的业务数据与未提交的业务数据
        checkBizItemMaxInputTime(queryMap, dataEntities);

        // 币种校验
        if (isHorizontal) {
            // Horizontal rows may mix items, so a currency is rejected only when none of the row's
            // details is of the amount type.
            checkCurrencyNoAmount(dataEntities);
        } else {
            // Vertical rows are judged by their first detail alone.
            checkCurrencyNotAmountItem(dataEntities);
        }

    }

    /* 业务项目为金额时，必录币种 */
    private void validateCurrencyMustInput(List<ExtendedDataEntity> dataEntities) {
        // Only rows without a currency are scanned. The first detail whose item has data type id
        // 1020, which the message names as the amount type, raises the error, and the break keeps
        // it to one error per row. Details without an item are skipped.
        for (int index = 0; index < dataEntities.size(); index++) {
            ExtendedDataEntity extendedDataEntity = dataEntities.get(index);
            final DynamicObject entry = extendedDataEntity.getDataEntity();
            DynamicObject currency = entry.getDynamicObject("currency");
            if (SWCObjectUtils.isEmpty(currency)) {
                // getRealRowIndex turns the 1-based position inside this batch group into the row
                // number shown to the user. Here it is computed only for rows that may fail.
                int rowIndex = BizDataBillEntryHelper.getRealRowIndex(entry.getLong("bizdatabillid"),
                    entry.getLong("id"), index + 1);
                DynamicObjectCollection details = entry.getDynamicObjectCollection("entryentity");
                for (DynamicObject detail : details) {
                    DynamicObject bizItemObj = detail.getDynamicObject("bizitem");
                    if (bizItemObj == null) {
                        continue;
                    }
                    long dataTypeId = bizItemObj.getLong("datatype.id");
                    if (1020L == dataTypeId) {
                        addFatalErrorMessage(extendedDataEntity,
                            MessageFormat.format(ResManager.loadKDString("“业务数据”第{0}行，业务项目“{1}”为“金额”类型，请填写币种。",
                                "BizDataEntrySaveValidator_45", "swc-hpdi-opplugin"),
                                rowIndex, bizItemObj.getString("name")));
                        break;
                    }
                }
            }
        }

    }

    /**
     * 校验人员录入的必填字段
     *
     * @param queryMap
     * @param dataEntities
     */
    private void validateEntryFieldMustInput(Map<String, Object> queryMap, List<ExtendedDataEntity> dataEntities) {

        // 获取模板设置的必填字段
        Set<String> mustInputPropSet = (Set<String>)queryMap.getOrDefault("mustInputPropSet", new HashSet(0));

        // mustInputPropSet comes from the template settings in the query map. When that entry is
        // missing, an empty set means the payroll group, frequency and remark fields are never
        // required.
        for (int index = 0; index < dataEntities.size(); index++) {
            ExtendedDataEntity extendedDataEntity = dataEntities.get(index);
            final DynamicObject entry = extendedDataEntity.getDataEntity();
            DynamicObjectCollection details = entry.getDynamicObjectCollection("entryentity");

            // 当前行的实际值
            int rowIndex = BizDataBillEntryHelper.getRealRowIndex(entry.getLong("bizdatabillid"), entry.getLong("id"),
                index + 1);
            // 校验业务归属期间的必填项
            if (MapUtils.getBoolean(queryMap, "bizDateMustInput") && entry.containsProperty("bizdate")) {
                // The business date is checked only when the batch marks it as required and the
                // row actually has a bizdate property.
                final Date bizDate = entry.getDate("bizdate");
                if (null == bizDate) {
                    addFatalErrorMessage(extendedDataEntity,
                        MessageFormat.format(
                            ResManager.loadKDString("“业务数据”第{0}行，业务归属日期为必录，请按要求填写。",
                                "BizDataEntrySaveValidator_06", "swc-hpdi-opplugin"),
                            rowIndex));
                }
            }
            // 一行校验失败后不再校验该行的其余明细
            boolean entryValidateFail = false;
            // For each detail, the item, value and effective date are checked, then the row-level
            // payroll group, frequency and remark fields, which are read from the row and not the
            // detail. Every failing check of that detail is reported, then the loop stops, so
            // row-level errors are not repeated once per detail. Example: if the first of two
            // details lacks both value and effective date, two errors are raised and the second
            // detail is not examined.
            for (DynamicObject detail : details) {
                // 业务项目必填
                DynamicObject bizItemObj = detail.getDynamicObject("bizitem");
                if (SWCObjectUtils.isEmpty(bizItemObj)) {
                    addFatalErrorMessage(extendedDataEntity,
                        MessageFormat.format(
                            ResManager.loadKDString("“业务数据”第{0}行，业务项目为必录，请按要求填写。",
                                "BizDataEntrySaveValidator_03", "swc-hpdi-opplugin"),
                            rowIndex));
                    entryValidateFail = true;
                }

                // 值必填
                String value = detail.getString("value");
                if (SWCStringUtils.isEmpty(value)) {
                    addFatalErrorMessage(extendedDataEntity,
                        MessageFormat
                            .format(
                                ResManager.loadKDString("“业务数据”第{0}行，值为必录，请按要求填写。",
                                    "BizDataEntrySaveValidator_04", "swc-hpdi-opplugin"),
                                rowIndex));
                    entryValidateFail = true;
                }

                // 生效日期必填
                Date effectiveDate = detail.getDate("effectivedate");
                if (effectiveDate == null) {
                    addFatalErrorMessage(extendedDataEntity,
                        MessageFormat
                            .format(
                                ResManager.loadKDString("“业务数据”第{0}行，生效日期为必录，请按要求填写。",
                                    "BizDataEntrySaveValidator_05", "swc-hpdi-opplugin"),
                                rowIndex));
                    entryValidateFail = true;
                }

                // 薪资核算组
                if (mustInputPropSet.contains("payrollgrp")
                    && SWCObjectUtils.isEmpty(entry.getDynamicObject("payrollgrp"))) {
                    addFatalErrorMessage(extendedDataEntity,
                        MessageFormat
                            .format(
                                ResManager.loadKDString("“业务数据”第{0}行，薪资核算组为必录，请按要求填写。",
                                    "BizDataEntrySaveValidator_07", "swc-hpdi-opplugin"),
                                rowIndex));
                    entryValidateFail = true;
                }

                // 频度
                if (mustInputPropSet.contains("calfrequency")
                    && SWCObjectUtils.isEmpty(entry.getDynamicObject("calfrequency"))) {
                    addFatalErrorMessage(extendedDataEntity,
                        MessageFormat
                            .format(
                                ResManager.loadKDString("“业务数据”第{0}行，频度为必录，请按要求填写。",
                                    "BizDataEntrySaveValidator_08", "swc-hpdi-opplugin"),
                                rowIndex));
                    entryValidateFail = true;
                }

                // 备注
                if (mustInputPropSet.contains("remark") && SWCObjectUtils.isEmpty(entry.getString("remark"))) {
                    addFatalErrorMessage(extendedDataEntity,
                        MessageFormat
                            .format(
                                ResManager.loadKDString("“业务数据”第{0}行，备注为必录，请按要求填写。",
                                    "BizDataEntrySaveValidator_09", "swc-hpdi-opplugin"),
                                rowIndex));
                    entryValidateFail = true;
                }

                // 跳出当前业务数据内循环
                if (entryValidateFail) {
                    break;
                }
            }
        }
    }

    /**
     * 人员录入值校验，依据业务项目的策略进行校验
     *
     * @param queryMap
     * @param dataEntities
     */
    private void validateEntryValue(Map<String, Object> queryMap, List<ExtendedDataEntity> dataEntities) {
        // Rows are checked against the value policy of each data type. The item lookup from the
        // item group is built once for the whole batch and shared with every policy call.
        if (CollectionUtils.isEmpty(dataEntities)) {
            return;
        }
        // List集合
        List<DynamicObject> bizDataBillEntries =
            dataEntities.stream().map(entity -> entity.getDataEntity()).collect(Collectors.toList());

        // 业务项目组中的业务项目
        Map<Long, DynamicObject> bizItemGroupEntMap = BizDataHelper.getBizItemFormBizItemGroup(queryMap,bizDataBillEntries);

        // Holds the data types already validated for the current row. The policy service receives
        // the whole row, so one call per data type per row is enough. Details without an item or
        // with an empty value never reach the service.
        Set<Long> dataTypeIds = new HashSet<>(16);
        for (int index = 0; index < dataEntities.size(); index++) {
            ExtendedDataEntity extendedDataEntity = dataEntities.get(index);
            DynamicObject entry = extendedDataEntity.getDataEntity();
            // 当前行的实际值
            int rowIndex = BizDataBillEntryHelper.getRealRowIndex(entry.getLong("bizdatabillid"), entry.getLong("id"),
                index + 1);

            DynamicObjectCollection details = entry.getDynamicObjectCollection("entryentity");
            for (DynamicObject detail : details) {
                String value = detail.getString("value");
                DynamicObject bizItemObj = detail.getDynamicObject("bizitem");
                if (SWCObjectUtils.isEmpty(bizItemObj)) {
                    continue;
                }

                // 值为空则不校验
                if (SWCStringUtils.isEmpty(value)) {
                    continue;
                }

                // 校验业务项目的类型
                long dataTypeId = bizItemObj.getLong("datatype.id");

                // 该类型已校验，跳过
                if (dataTypeIds.contains(dataTypeId)) {
                    continue;
                }

                // 类型未校验，缓存类型编号
                dataTypeIds.add(dataTypeId);

                // 依据业务项目的策略类型进行类型校验
                String msg = BizDataValuePolicyService.validate(dataTypeId, bizItemGroupEntMap, entry, rowIndex - 1);

                // An empty message means the policy accepted the row's values of that type. The
                // service is given rowIndex - 1, a zero-based row number, while the other messages
                // use rowIndex.
                if (SWCStringUtils.isEmpty(msg)) {
                    continue;
                }

                // 记录类型校验错误
                addFatalErrorMessage(extendedDataEntity, msg);
            }

            // Clearing the set makes each row validate its data types afresh. Without it, only the
            // first row containing a given type would be checked.
            dataTypeIds.clear();
        }
    }

    /**
     * 人员录入生效/失效日期校验
     *
     * @param queryMap
     * @param dataEntities
     */
    private void validateEntryEffectiveDate(Map<String, Object> queryMap, List<ExtendedDataEntity> dataEntities) {
        // Without a period in the query map no date check is made.
        if (MapUtils.isEmpty(queryMap) || SWCObjectUtils.isEmpty(queryMap.get("calperiod"))) {
            return;
        }
        DynamicObject calPeriod = (DynamicObject)queryMap.get("calperiod");
        long calPeriodId = calPeriod.getLong("id");
        // A period with id 0 counts as an unfilled required field. The error is attached to the
        // first row only and no date checks run.
        if (calPeriodId == 0) {
            // 必填字段未填写
            addFatalErrorMessage(dataEntities.get(0),
                ResManager.loadKDString("必填项未填写，请驳回补充后再提交审批。", "BizDataEntrySaveValidator_21", "swc-hpdi-opplugin"));
            return;
        }

        Date startDate = calPeriod.getDate("startdate");
        Date endDate = calPeriod.getDate("enddate");
        for (int i = 0; i < dataEntities.size(); i++) {
            ExtendedDataEntity extendedDataEntity = dataEntities.get(i);
            DynamicObject entry = extendedDataEntity.getDataEntity();
            // 只取第一条明细
            DynamicObjectCollection details = entry.getDynamicObjectCollection("entryentity");

            // Only the first detail's dates are checked, and a row without an effective date on
            // that detail is skipped here, since validateEntryFieldMustInput already reports it.
            DynamicObject detail = details.get(0);
            // 生效日期
            Date effectiveDate = detail.getDate("effectivedate");
            if (effectiveDate != null) {
                // The cycle flag decides which bounds apply. Example with a period from 1 to 31
                // March: a non-cycle item effective on 28 February fails the lower bound. A cycle
                // item with the same date passes, because only the upper bound applies to it.
                // Either kind effective on 1 April fails.
                boolean cycle = detail.getBoolean("bizitem.cycle");
                // 当前行的实际值
                int rowIndex = BizDataBillEntryHelper.getRealRowIndex(entry.getLong("bizdatabillid"),
                    entry.getLong("id"), i + 1);

                // 非周期性业务项目：生效日期必须在计薪周期的开始/结束日期范围内
                // 周期性业务项目：生效日期≤计薪周期的结束日期
                if ((!cycle && startDate.compareTo(effectiveDate) > 0) || effectiveDate.compareTo(endDate) > 0) {
                    // The default template shows both period dates. The cycle template uses only
                    // placeholder {2}, the end date, even though both formatted dates are still
                    // passed to format.
                    String errorMsg = ResManager.loadKDString(
                        "“业务数据”第{0}行，生效日期需在薪资期间开始/结束日期[{1}~{2}]范围内。",
                        "BizDataEntrySaveValidator_35", "swc-hpdi-opplugin");
                    if (cycle) {
                        errorMsg = ResManager.loadKDString("“业务数据”第{0}行，生效日期需≤薪资期间结束日期{2}。",
                            "BizDataEntrySaveValidator_38", "swc-hpdi-opplugin");
                    }

                    // 生效时间，应该在对应的计薪周期之间
                    addFatalErrorMessage(extendedDataEntity,
                        MessageFormat.format(errorMsg, rowIndex,
                            SWCInteDateTimeUtil.formatDate("hsbs_calperiod", "startdate", startDate),
                            SWCInteDateTimeUtil.formatDate("hsbs_calperiod", "enddate", endDate)));
                    // The method returns after the first failing row, so later rows of the batch
                    // get no date errors from this call.
                    return;
                }

                // 失效日期比生效日期早
                Date expiryDate = detail.getDate("expirydate");
                // An expiry date equal to the effective date is accepted; only a strictly earlier
                // date fails. Example: effective 10 March with expiry 9 March raises the error.
                if (expiryDate != null && expiryDate.compareTo(effectiveDate) < 0) {
                    addFatalErrorMessage(extendedDataEntity,
                        MessageFormat
                            .format(
                                ResManager.loadKDString("“业务数据”第{0}行，失效日期不能早于生效日期。",
                                    "BizDataEntrySaveValidator_36", "swc-hpdi-opplugin"),
                                rowIndex));
                    return;
                }
            }
        }
    }

    /**
     * 获取周期性业务项目数据
     *
     * @param dataEntities 当前录入的业务数据
     * @return 业务数据批次映射与未提交的业务数据映射
     */
    private Map<String, Object> getCycleItemData(List<ExtendedDataEntity> dataEntities) {
        // 筛选周期性的业务数据
        List<ExtendedDataEntity> cycleEntities = dataEntities.stream().filter(entity -> {
            DynamicObject entry = entity.getDataEntity().getDynamicObjectCollection("entryentity")
                .get(0);
            return entry.getBoolean("bizitem.cycle");
        }).collect(Collectors.toList());

        if (SWCListUtils.isEmpty(cycleEntities)) {
            return new HashMap<>(1);
        }

        // 人员岗位组织
        Set<Long> empposorgRelIds = cycleEntities.stream()
            .map(entity -> entity.getDataEntity().getLong("empposorgrel.id")).collect(Collectors.toSet());

        // 业务项目
        Set<Long> itemIds = cycleEntities.stream().map(entity -> entity.getDataEntity().getDynamicObjectCollection(
            "entryentity").get(0).getLong("bizitem.id")).collect(Collectors.toSet());

        // 业务数据识别号
        Set<String> bizDataCodes = cycleEntities.stream()
            .map(entity -> entity.getDataEntity().getString("bizdatacode")).collect(Collectors.toSet());

        // 查询其他批次的周期性业务数据
        SWCDataServiceHelper entHelper = HPDIDataServiceHelper.HPDI_BIZDATABILLENT_HELPER;
        QFilter eFilter = new QFilter("empposorgrel", "in", empposorgRelIds);
        eFilter.and("entryentity.bizitem", "in", itemIds);
        eFilter.and("entryentity.bizitem.cycle", "=", "1");
        eFilter.and("bizdatabillid", "!=", dataEntities.get(0).getDataEntity().getLong("bizdatabillid"));
        DynamicObjectCollection unSubmitedBizDataList = entHelper.queryOriginalCollection(
            "bizdatabillid, empposorgrel.id, bizdatacode, entryentity.bizitem.id, entryentity.effectivedate",
            eFilter.toArray(), "entryentity.effectivedate desc");
        // 剔除当前正在操作的业务数据
        List<DynamicObject> unSubmitedBizDataCol = unSubmitedBizDataList.stream()
            .filter(dy -> !bizDataCodes.contains(dy.getString("bizdatacode"))).collect(Collectors.toList());

        // 批次编号
        Set<Long> billIds = unSubmitedBizDataCol.stream().map(entity -> entity.getLong("bizdatabillid"))
            .collect(Collectors.toSet());

        // 查询单据状态不为C、E、F的业务数据批次
        SWCDataServiceHelper billHelper = HPDIDataServiceHelper.HPDI_BIZDATABILL_HELPER;
        QFilter qfilter = new QFilter("billstatus", "not in", new String[] {"C", "E", "F"});
        qfilter.and("id", "in", billIds);
        DynamicObjectCollection bizDataBills = billHelper.queryOriginalCollection("billno, id", new QFilter[] {qfilter});

        // 组装批次信息
        Map<Long, DynamicObject> bizDataBillMap = bizDataBills.stream()
            .collect(Collectors.toMap(bill -> bill.getLong("id"), bill -> bill, (v1, v2) -> v1));

        // 人员岗位组织+业务项目-业务数据映射
        Map<String, DynamicObject> unSubmitBizDataMap = new HashMap<>(16);
        for (DynamicObject bizData : unSubmitedBizDataCol) {
            Long bizDataBillId = bizData.getLong("bizdatabillid");
            String bizKey = bizData.getString("empposorgrel.id") + bizData.getString("entryentity.bizitem.id");
            // 排除没有批次或不符合要求的批次的业务数据
            if (!bizDataBillMap.containsKey(bizDataBillId)) {
                continue;
            }
            unSubmitBizDataMap.putIfAbsent(bizKey, bizData);
        }

        Map<String, Object> resultMap = new HashMap<>(2);
        resultMap.put("bizDataBillMap", bizDataBillMap);
        resultMap.put("unSubmitBizDataMap", unSubmitBizDataMap);

        return resultMap;
    }

    /**
     * 获取已提交的周期性业务数据
     *
     * @param dataEntities 当前录入的业务数据
     * @return 人员岗位组织+业务项目-业务数据映射
     */
    private Map<String, DynamicObject> getSubmitBizDataMap(List<ExtendedDataEntity> dataEntities) {
        // 创建结果映射
        Map<String, DynamicObject> submitBizDataMap = new HashMap<>(16);
        // 初始化HashSet
        Set<Long> empPosOrgRelIds = new HashSet<>(16);
        Set<Long> bizItemIds = new HashSet<>(16);
        Set<String> bizDataCodes = new HashSet<>(16);

        // 遍历dataEntities
        dataEntities.forEach(bizDataEntry -> {
            DynamicObject dataEntity = bizDataEntry.getDataEntity();
            DynamicObjectCollection details = dataEntity.getDynamicObjectCollection("entryentity");
            DynamicObject detail = details.get(0);
            boolean isCycle = detail.getBoolean("bizitem.cycle");

            // 如果是周期性业务项目，则添加到相应的HashSet中
            if (isCycle) {
                bizDataCodes.add(dataEntity.getString("bizdatacode"));
                empPosOrgRelIds.add(dataEntity.getLong("empposorgrel.id"));
                bizItemIds.add(detail.getLong("bizitem.id"));
            }
        });
        if (empPosOrgRelIds.size() == 0) {
            return submitBizDataMap;
        }
        // 查询业务数据状态不为5、6、8的业务数据
        QFilter qFilter = new QFilter("bizdatastatus", "not in", new String[] {BizDataStatusEnum.DISABLED.getCode(),
            BizDataStatusEnum.HSAS_REJECT.getCode(), BizDataStatusEnum.HSAS_ABANDON.getCode()});
        qFilter.and("empposorgrel", "in", empPosOrgRelIds);
        qFilter.and("bizitem", "in", bizItemIds);
        DynamicObjectCollection bizDataColl = BizDataHelper.getBizData(qFilter);

        if (bizDataColl.size() == 0) {
            return submitBizDataMap;
        }
        // 剔除当前正在操作的业务数据
        List<DynamicObject> bizDataList = bizDataColl.stream()
            .filter(dy -> !bizDataCodes.contains(dy.getString("bizdatacode"))).collect(Collectors.toList());

        // 业务数据-人员映射
        for (DynamicObject bizData : bizDataList) {
            String empPosOrgRelId = bizData.getString("empposorgrel.id");
            String bizItemId = bizData.getString("bizitem.id");
            submitBizDataMap.putIfAbsent(empPosOrgRelId + bizItemId, bizData);
        }

        return submitBizDataMap;
    }

    private Object getErrorMsgObj(Map<String, Map<String, Object>> responses, ExtendedDataEntity extendedDataEntity){
        DynamicObject dataEntity = extendedDataEntity.getDataEntity();
        String originBizDataCode = dataEntity.getString("bizdatacode");
        Map<String, Object> responseMap = responses.get(originBizDataCode);
        if (MapUtils.isEmpty(responseMap)) {
            return null;
        }
        Object errorMsgObj = responseMap.get("key_result_error_msg");
        if (SWCObjectUtils.isEmpty(errorMsgObj) || (((String)errorMsgObj).length()) < 1) {
            return null;
        }
        return errorMsgObj;
    }

    /**
     * Only rows with a currency are scanned, and such a row fails only if no detail has an item of
     * data type 1020. Details without an item are ignored. Example: a row holding one 1020 item
     * and one item of another type passes, while a row with only other types fails.
     */
    private void checkCurrencyNoAmount(List<ExtendedDataEntity> dataEntities) {
        // The message template is loaded once and formatted per failing row.
        String errorMsg = ResManager.loadKDString("“业务数据”第{0}行，未填写任何金额项目，不能填写币种。", "BizDataEntrySaveValidator_46",
            "swc-hpdi-opplugin");
        for (int i = 0; i < dataEntities.size(); i++) {
            ExtendedDataEntity extendedDataEntity = dataEntities.get(i);
            DynamicObject entry = extendedDataEntity.getDataEntity();
            DynamicObject currency = entry.getDynamicObject("currency");
            if (!SWCObjectUtils.isEmpty(currency)) {
                int rowIndex = BizDataBillEntryHelper.getRealRowIndex(entry.getLong("bizdatabillid"),
                    entry.getLong("id"), i + 1);
                DynamicObjectCollection details = entry.getDynamicObjectCollection("entryentity");
                boolean notContainAmount = true;
                for (DynamicObject detail : details) {
                    DynamicObject bizItem = detail.getDynamicObject("bizitem");
                    if (bizItem == null) {
                        continue;
                    }
                    long dataTypeId = bizItem.getLong("datatype.id");
                    if (1020L == dataTypeId) {
                        notContainAmount = false;
                        break;
                    }
                }
                if (notContainAmount && !SWCObjectUtils.isEmpty(currency)) {
                    addFatalErrorMessage(extendedDataEntity, MessageFormat.format(errorMsg, rowIndex));
                }
            }
        }
    }

    /**
     * 校验录入的业务数据项目的最大输入次数，包含已存在的业务数据
     *
     * @param queryMap
     * @param dataEntities
     */
    private void checkBizItemMaxInputTime(Map<String, Object> queryMap, List<ExtendedDataEntity> dataEntities) {
        // Counts non-cycle records per person and item across this batch, submitted data and other
        // unsubmitted batches in the same period, then compares each count with the item's maximum
        // input count from the template.
        DynamicObject bizItemGroup = (DynamicObject)queryMap.get("bizitemgroup");
        String currentBillNo = (String)queryMap.get("billno");

        // 参数判断
        if (SWCObjectUtils.isEmpty(bizItemGroup)) {
            return;
        }

        // 获取当前业务数据项目组的数据项目
        Map<Long, Integer> bizDataMaxInputTimeMap = getBizItemMaxInputMap(bizItemGroup, dataEntities);
        // An empty map ends the check. This happens when the group has no non-cycle items, or when
        // the template result was empty, in which case getBizItemMaxInputMap has already raised
        // errors.
        if (CollectionUtils.isEmpty(bizDataMaxInputTimeMap)) {
            return;
        }

        // 缓存当前角色单据获取人员-业务项目映射
        Map<Long, Set<DynamicObject>> empAndItemMap = new HashMap<>(16);
        // codeTable gathers the data codes and bill numbers per person and item, used only in the
        // error text. empAndItemTable holds the records counted against the limit.
        // getCurrentDataEntityItemMap seeds both tables, and the submitted and unsubmitted helpers
        // then append to the same lists.
        Table<Long, Long, Map<String, Set<String>>> codeTable = HashBasedTable.create();
        Table<Long, Long, List<DynamicObject>> empAndItemTable =
            getCurrentDataEntityItemMap(dataEntities, currentBillNo, empAndItemMap, codeTable);

        // 当前操作人员没有录入非周期性数据，那么不需要校验
        if (empAndItemTable.isEmpty()) {
            return;
        }
        // 当前角色单据业务数据项目
        Set<DynamicObject> bizItems = new HashSet<>(16);
        // The items of all persons are merged into one id list, used to narrow both the submitted
        // and the unsubmitted queries.
        empAndItemMap.forEach((empId, items) -> bizItems.addAll(items));
        List<Long> filterItemList = bizItems.stream().map(item -> item.getLong("id")).collect(Collectors.toList());

        // 已录入的业务数据记录
        Set<Long> empPosorgRelIds = empAndItemTable.rowKeySet();
        DynamicObject calPeriod = (DynamicObject)queryMap.get("calperiod");
        addSubmittedDataTable(empAndItemTable, codeTable, filterItemList, calPeriod, empPosorgRelIds);

        // The data codes of the rows being saved are passed, together with the items, period and
        // persons, to the unsubmitted-data query.
        Set<String> bizDataCodes = new HashSet<>(dataEntities.size());
        // 当前角色单据映射
        final Map<Long, ExtendedDataEntity> empEntMap = new HashMap<>(empPosorgRelIds.size());
        for (ExtendedDataEntity dataEntity : dataEntities) {
            final DynamicObject ent = dataEntity.getDataEntity();
            bizDataCodes.add(ent.getString("bizdatacode"));
            // When a person appears on several rows, the map keeps the last one, so every limit
            // error for that person is attached to that row.
            empEntMap.put(ent.getLong("empposorgrel.id"), dataEntity);
        }

        // 未提交的业务数据记录
        addUnSubmittedDataTable(empAndItemTable, codeTable, filterItemList, calPeriod, empPosorgRelIds, bizDataCodes);

        // 开始校验获取到的所有人员业务数据项目
        String notFoundItemMsg = ResManager.loadKDString("未发现业务项目“{0}”，请检查业务数据模板。",
            "BizDataEntrySaveValidator_33", "swc-hpdi-opplugin");
        String exceedMsg = ResManager.loadKDString(
            "当前人员“{0}”在业务项目“{1}”的输入次数“{2}”超过业务项目的最大输入次数“{3}”。", "BizDataEntrySaveValidator_28",
            "swc-hpdi-opplugin");
        String bizDataCodeMsg = ResManager.loadKDString("业务数据识别号：{0}", "BizDataEntrySaveValidator_30",
            "swc-hpdi-opplugin");
        String billNoMsg = ResManager.loadKDString("申请单号：“{0}”。", "BizDataEntrySaveValidator_31", "swc-hpdi-opplugin");
        // For each person, every recorded item is checked in turn. An item missing from the
        // template map gets a not-found error. A count above the limit gets one combined message
        // with the count, the limit, and the related codes and bill numbers. Example: with a limit
        // of 2, one detail here, one submitted record and one record in another unsubmitted batch
        // give a count of 3, which is over 2 and raises the error.
        for (Long empPosOrgRelId : empPosorgRelIds) {
            for (DynamicObject bizItem : empAndItemMap.get(empPosOrgRelId)) {
                Long bizItemId = bizItem.getLong("id");
                if (null == bizDataMaxInputTimeMap.get(bizItemId)) {
                    // 业务项目为空，校验不通过
                    addFatalErrorMessage(empEntMap.get(empPosOrgRelId),
                        MessageFormat.format(notFoundItemMsg, bizItem.getString("name")));
                    continue;
                }

                int maxInputTime = bizDataMaxInputTimeMap.get(bizItemId);
                List<DynamicObject> bizDataList = empAndItemTable.get(empPosOrgRelId, bizItemId);
                // An item can be recorded for a person without having any counted records; such an
                // item is skipped.
                if (bizDataList.size() == 0) {
                    continue;
                }
                if (bizDataList.size() > maxInputTime) {
                    Map<String, Set<String>> codeMap = codeTable.get(empPosOrgRelId, bizItemId);
                    // BizDataEntrySaveValidator_28=当前人员“{0}”在业务项目“{1}”的输入次数“{2}”超过业务项目的最大输入次数“{3}”。
                    String exceedLine =
                        MessageFormat.format(exceedMsg,
                            empEntMap.get(empPosOrgRelId).getDataEntity().getString("empposorgrel.employee.name"),
                            bizItem.getString("name"), bizDataList.size(), maxInputTime);
                    // BizDataEntrySaveValidator_30=业务数据识别号：{0}
                    String bizDataCodeLine = MessageFormat.format(bizDataCodeMsg,
                        codeMap.getOrDefault("bizDataCodes", new HashSet<>()).toString());
                    // BizDataEntrySaveValidator_31=申请单号：“{0}”。
                    String billNoLine = MessageFormat.format(billNoMsg,
                        codeMap.getOrDefault("billNos", new HashSet<>()).toString());
                    // The three message parts are joined with line breaks into one fatal error.
                    StringBuilder builder = new StringBuilder();
                    builder.append(exceedLine);
                    builder.append('\n');
                    builder.append(bizDataCodeLine);
                    builder.append('\n');
                    builder.append(billNoLine);
                    addFatalErrorMessage(empEntMap.get(empPosOrgRelId), builder.toString());
                }
            }
        }

    }

    /**
     * 获取当前角色单据录入的非周期性业务数据项目-人员映射
     *
     * @param dataEntities
     * @param billNo
     * @param empAndItemMap
     * @param codeTable
     * @return
     */
    private Table<Long, Long, List<DynamicObject>> getCurrentDataEntityItemMap(List<ExtendedDataEntity> dataEntities,
        String billNo, Map<Long, Set<DynamicObject>> empAndItemMap, Table<Long, Long, Map<String, Set<String>>> codeTable) {
        // 非周期性数据映射：人员岗位组织->业务项目-> 业务数据列表
        List<DynamicObject> bizItemList = null;
        // Builds person -> item -> detail list for the non-cycle details of the current rows, and
        // fills empAndItemMap with each person's item objects for the final loop.
        Table<Long, Long, List<DynamicObject>> table = HashBasedTable.create();
        for (ExtendedDataEntity extEnt : dataEntities) {
            DynamicObject entry = extEnt.getDataEntity();
            Long empPosorgRelId = entry.getLong("empposorgrel_id");
            Set<DynamicObject> bizItems = empAndItemMap.getOrDefault(empPosorgRelId, new HashSet<>(16));
            for (DynamicObject detail : entry.getDynamicObjectCollection("entryentity")) {
                Long bizItemId = detail.getLong("bizitem.id");
                Boolean isCycle = detail.getBoolean("bizitem.cycle");
                // Details without an item, including an id of 0, are left out. Cycle items are
                // also left out, because only non-cycle items carry a maximum input count.
                if (SWCObjectUtils.isEmpty(bizItemId) || bizItemId == 0 || isCycle) {
                    continue;
                }

                // Get-or-create: a new list must be put into the table, and putting an existing
                // list back again is harmless.
                bizItemList = table.get(empPosorgRelId, bizItemId);
                if (bizItemList == null) {
                    bizItemList = new ArrayList<>();
                }
                bizItemList.add(detail);
                table.put(empPosorgRelId, bizItemId, bizItemList);

                // 记录当前人员的业务项目
                bizItems.add(detail.getDynamicObject("bizitem"));

                // The codes recorded for the current rows use the current batch's bill number and
                // the row's own data code.
                recordRelationCodes(codeTable, empPosorgRelId, bizItemId, billNo, entry.getString("bizdatacode"));
            }
            // The set is stored even when the row added nothing, so every person appearing in the
            // rows has an entry, possibly an empty set.
            empAndItemMap.put(empPosorgRelId, bizItems);
        }
        return table;
    }

    /**
     * 获取待删除业务数据分录id
     *
     * @return
     */
    private List<Long> getWaitDeleteEntryIds() {
        List<Long> waitDeleteEntryIds = new ArrayList<>(10);
        String deleteentryidsCache = getOption().getVariableValue("deleteentryids", null);
        if (deleteentryidsCache != null) {
            String[] deleteentryidsCacheArr = deleteentryidsCache.split(",");
            for (String id : deleteentryidsCacheArr) {
                waitDeleteEntryIds.add(Long.parseLong(id));
            }
        }
        return waitDeleteEntryIds;
    }

    /**
     * 判断录入的业务数据中是否存在一行没有填写任何业务项目
     *
     * @param dataEntities
     * @return
     */
    private boolean validateEntryNoBizItem(List<ExtendedDataEntity> dataEntities) {
        // Every row without any detail is reported, not only the first, and the method returns
        // true if at least one such row exists.
        boolean containEntryNoItem = false;
        String errorMsg = ResManager.loadKDString("“业务数据”第{0}行，至少填写一个业务项目，请按要求填写。",
            "BizDataEntrySaveValidator_29", "swc-hpdi-opplugin");
        for (int i = 0; i < dataEntities.size(); i++) {
            ExtendedDataEntity extendedDataEntity = dataEntities.get(i);
            final DynamicObject entry = extendedDataEntity.getDataEntity();
            // 当前行的实际值
            int rowIndex = BizDataBillEntryHelper.getRealRowIndex(entry.getLong("bizdatabillid"), entry.getLong("id"),
                i + 1);

            DynamicObjectCollection details = extendedDataEntity.getDataEntity()
                .getDynamicObjectCollection("entryentity");
            if (CollectionUtils.isEmpty(details)) {
                containEntryNoItem = true;
                addFatalErrorMessage(extendedDataEntity, MessageFormat.format(errorMsg, rowIndex));
            }
        }
        return containEntryNoItem;
    }

    /**
     * 获取业务项目组中非周期性业务项目的最大录入次数
     *
     * @param bizItemGroup
     * @param dataEntities
     * @return
     */
    private Map<Long, Integer> getBizItemMaxInputMap(DynamicObject bizItemGroup,
        List<ExtendedDataEntity> dataEntities) {

        // 最大录入次数映射
        Map<Long, Integer> bizDataMaxInputTimeMap = new HashMap<>(16);

        // 获取业务项目组信息
        Map<String, Object> bizItemGroupMap = BizDataHelper.getBizItemGroupMapById(bizItemGroup);
        // Only a result flagged as success is read. A non-empty result list maps each non-cycle
        // item id to its maxinputtime. A successful but empty result raises the
        // template-not-audited error on every row. A failed or null result returns an empty map
        // without errors.
        if (bizItemGroupMap != null && org.apache.commons.collections.MapUtils.getBoolean(bizItemGroupMap, "success")) {
            List<Map<String, Object>> resultList = (List<Map<String, Object>>)bizItemGroupMap.get("result");
            if (!CollectionUtils.isEmpty(resultList)) {
                resultList.forEach(bizItemMap -> {
                    List<Map<String, Object>> itemList = (List<Map<String, Object>>)bizItemMap.get("bizitem");
                    // 只记录非周期性业务项目的最大录入次数
                    itemList.stream().filter(item -> !MapUtils.getBoolean(item, "cycle")).forEach(item -> {
                        Long bizItemId = org.apache.commons.collections.MapUtils.getLong(item, "bizitemid");
                        // If an item id appears in more than one group entry, the later entry's
                        // limit overwrites the earlier one.
                        bizDataMaxInputTimeMap.put(bizItemId,
                            org.apache.commons.collections.MapUtils.getInteger(item, "maxinputtime"));
                    });
                });
            } else {
                // 向前端返回当前的业务数据模板不可用,强控制
                String errorMsg = ResManager.loadKDString("业务数据模板不是已审核状态，请审核后再处理。",
                    "BizDataEntrySaveValidator_32", "swc-hpdi-opplugin");
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    addFatalErrorMessage(dataEntity, errorMsg);
                }
            }
        }
        return bizDataMaxInputTimeMap;
    }

    /**
     * 添加已提交的非周期性数据
     *
     * @param empAndItemTable
     * @param codeTable
     * @param filterItemList
     * @param calPeriod
     * @param empPosorgRelIds
     */
    private void addSubmittedDataTable(Table<Long, Long, List<DynamicObject>> empAndItemTable,
        Table<Long, Long, Map<String, Set<String>>> codeTable, List<Long> filterItemList, DynamicObject calPeriod,
        Set<Long> empPosorgRelIds) {
        // 查询所有本期已录入的业务数据
        DynamicObjectCollection bizDataColl = BizDataHelper.getBizData(filterItemList, calPeriod, empPosorgRelIds);
        // Submitted records of cycle items are skipped. Every other record is appended to its
        // person and item list, so it counts toward the same limit as this batch's details.
        for (DynamicObject bizDataObj : bizDataColl) {
            Boolean cycle = bizDataObj.getBoolean("bizitem.cycle");
            if (cycle) {
                continue;
            }
            Long empPosorgRelId = bizDataObj.getLong("empposorgrel.id");
            Long bizItemId = bizDataObj.getLong("bizitem.id");
            // 人员已经录入的当前业务数据项目的业务数据
            List<DynamicObject> bizDataList = empAndItemTable.get(empPosorgRelId, bizItemId);
            if (bizDataList == null) {
                bizDataList = new ArrayList<>(10);
            }
            bizDataList.add(bizDataObj);
            // The list is put back so that newly created lists reach the table. For submitted
            // data, applyno serves as the bill number shown in the error text.
            empAndItemTable.put(empPosorgRelId, bizItemId, bizDataList);
            // 记录关联编码
            recordRelationCodes(codeTable, empPosorgRelId, bizItemId, bizDataObj.getString("applyno"),
                bizDataObj.getString("bizdatacode"));
        }
    }

    /**
     * 添加未提交的非周期性数据
     *
     * @param empAndItemTable
     * @param codeTable
     * @param filterItemList
     * @param calPeriod
     * @param empPosorgRelIds
     * @param bizDataCodes
     */
    private void addUnSubmittedDataTable(Table<Long, Long, List<DynamicObject>> empAndItemTable,
        Table<Long, Long, Map<String, Set<String>>> codeTable, List<Long> filterItemList, DynamicObject calPeriod,
        Set<Long> empPosorgRelIds, Set<String> bizDataCodes) {
        // 查询未提交的业务数据
        Map<String, Object> resultMap =
            BizDataHelper.getUnSubmitBizData(filterItemList, calPeriod, empPosorgRelIds, bizDataCodes);
        // The helper returns a map holding the records under "bizDataColl" and a batch-id -> batch
        // lookup under "billNoMap".
        List<DynamicObject> bizDataColl = (List<DynamicObject>)resultMap.get("bizDataColl");
        if (CollectionUtils.isEmpty(bizDataColl)) {
            return;
        }

        for (DynamicObject bizData : bizDataColl) {
            // These records are batch entries with nested details, so item fields are read through
            // the entryentity prefix, unlike the submitted records above.
            Boolean cycle = bizData.getBoolean("entryentity.bizitem.cycle");
            if (cycle) {
                continue;
            }

            Long empPosOrgRelId = bizData.getLong("empposorgrel.id");
            Long bizItemId = bizData.getLong("entryentity.bizitem.id");
            // 人员已经录入的当前业务数据项目的业务数据
            List<DynamicObject> bizDataList = empAndItemTable.get(empPosOrgRelId, bizItemId);
            if (null == bizDataList) {
                bizDataList = new ArrayList<>(10);
            }
            bizDataList.add(bizData);
            empAndItemTable.put(empPosOrgRelId, bizItemId, bizDataList);

            // 记录关联业务数据和业务批次编号
            Map<Long, DynamicObject> billNoMap = (Map<Long, DynamicObject>)resultMap.get("billNoMap");
            // Without a batch lookup, the record is still counted toward the limit but adds no
            // codes to the message.
            if (null == billNoMap) {
                continue;
            }
            DynamicObject billDy = billNoMap.get(bizData.getLong("bizdatabillid"));
            // Codes are recorded only when the record's batch is found in the lookup.
            if (null != billDy) {
                recordRelationCodes(codeTable, empPosOrgRelId, bizItemId, billDy.getString("billno"),
                    bizData.getString("bizdatacode"));
            }
        }
    }

    /**
     * Get-or-create for the nested map and both sets, then a put back into the table. The sets
     * collapse duplicates. Example: the same bill number recorded for two details of one person
     * and item is shown once.
     */
    private void recordRelationCodes(Table<Long, Long, Map<String, Set<String>>> codeTable, Long empPosorgRelId,
        Long bizItemId, String billNo, String bizDataCode) {
        // 批次编号和业务数据编号当前只是为了错误提示信息中显示，因此，此处不必分组展示
        Map<String, Set<String>> codeMap = codeTable.get(empPosorgRelId, bizItemId);
        if (null == codeMap) {
            codeMap = new HashMap<>(16);
        }
        Set<String> bizDataCodes = codeMap.getOrDefault("bizDataCodes", new HashSet<>(16));
        bizDataCodes.add(bizDataCode);
        codeMap.put("bizDataCodes", bizDataCodes);
        Set<String> billNos = codeMap.getOrDefault("billNos", new HashSet<>(16));
        billNos.add(billNo);
        codeMap.put("billNos", billNos);
        codeTable.put(empPosorgRelId, bizItemId, codeMap);
    }

    /**
     * 校验业务数据的业务项目是否内置且启用
     *
     * @param dataEntities
     */
    private void validateBizItemEffective(List<ExtendedDataEntity> dataEntities) {
        // An item passes only when enable is "1" and status is "C". The first failing item in a
        // row is reported and the break stops further errors for that row. Details without an item
        // are skipped.
        for (int index = 0; index < dataEntities.size(); index++) {
            ExtendedDataEntity extendedDataEntity = dataEntities.get(index);
            DynamicObject entry = extendedDataEntity.getDataEntity();
            // 当前行的实际值
            int rowIndex = BizDataBillEntryHelper.getRealRowIndex(entry.getLong("bizdatabillid"), entry.getLong("id"),
                index + 1);

            DynamicObjectCollection details = entry.getDynamicObjectCollection("entryentity");
            for (DynamicObject detail : details) {
                DynamicObject bizItemObj = detail.getDynamicObject("bizitem");
                if (bizItemObj == null) {
                    continue;
                }
                if (!"1".equals(bizItemObj.getString("enable")) || !"C".equals(bizItemObj.getString("status"))) {
                    // BizDataEntrySaveValidator_40=“业务数据”第{0}行，业务项目“{1}”已作废或未启用，请按要求填写。
                    addFatalErrorMessage(extendedDataEntity,
                        HPDIResMgrOpPlugin.getMsgOfBizItemNotValid(rowIndex, bizItemObj.getString("name")));
                    break;
                }
            }
        }

    }

    /**
     * 业务项目在批量录入为非金额时，不允许填币种
     *
     * @param dataEntities
     */
    private void checkCurrencyNotAmountItem(List<ExtendedDataEntity> dataEntities) {
        // Only rows with a currency are checked, and only the first detail's item is read. A row
        // fails when that item exists and its data type id is not 1020; a first detail without an
        // item raises no error.
        String errorMsg = ResManager.loadKDString("“业务数据”第{0}行，非金额类型项目，不能填写币种。",
            "BizDataEntrySaveValidator_47", "swc-hpdi-opplugin");
        for (int index = 0; index < dataEntities.size(); index++) {
            ExtendedDataEntity extendedDataEntity = dataEntities.get(index);
            final DynamicObject entry = extendedDataEntity.getDataEntity();
            DynamicObject currency = entry.getDynamicObject("currency");
            if (!SWCObjectUtils.isEmpty(currency)) {
                int rowIndex = BizDataBillEntryHelper.getRealRowIndex(entry.getLong("bizdatabillid"),
                    entry.getLong("id"), index + 1);
                DynamicObjectCollection details = entry.getDynamicObjectCollection("entryentity");
                // 故意这么写，只是取entryentity的第一个值
                DynamicObject bizItem = details.get(0).getDynamicObject("bizitem");
                if (!SWCObjectUtils.isEmpty(bizItem)) {
                    long dataTypeId = bizItem.getLong("datatype.id");
                    if (1020L != dataTypeId) {
                        addFatalErrorMessage(extendedDataEntity, MessageFormat.format(errorMsg, rowIndex));
                    }
                }
            }
        }

    }

    /**
     * 业务项目权限校验
     *
     */
    private void validateBizItemPerm(Map<String, Object> queryMap, List<ExtendedDataEntity> dataEntities) {
        // The permitted item ids are fetched once for the batch organization over all items of the
        // item group. Each detail whose item is outside that set is reported, and unlike the
        // enablement check, every failing item in a row gets its own error.
        if (CollectionUtils.isEmpty(dataEntities)) {
            return;
        }

        // 组织
        Long orgId = (Long)queryMap.get("org");
        // List集合
        List<DynamicObject> bizDataBillEntries =
            dataEntities.stream().map(entity -> entity.getDataEntity()).collect(Collectors.toList());

        // 业务项目组中的业务项目集合
        Map<Long, DynamicObject> bizItemObjFromItemGroupMap = BizDataHelper.getBizItemFormBizItemGroup(queryMap, bizDataBillEntries);

        // 有权限的业务项目
        Set<Long> hasPermBizItemIds =
            BizDataHelper.getBizItemIdsHasPerm(orgId, bizItemObjFromItemGroupMap.keySet());
        for (int index = 0; index < dataEntities.size(); index++) {
            ExtendedDataEntity extendedDataEntity = dataEntities.get(index);
            final DynamicObject entry = extendedDataEntity.getDataEntity();
            // 当前行的实际值
            int rowIndex = BizDataBillEntryHelper.getRealRowIndex(entry.getLong("bizdatabillid"), entry.getLong("id"),
                index + 1);

            DynamicObjectCollection details = entry.getDynamicObjectCollection("entryentity");
            for (DynamicObject detail : details) {
                DynamicObject bizItemObj = detail.getDynamicObject("bizitem");
                if (bizItemObj == null) {
                    continue;
                }
                if (!hasPermBizItemIds.contains(bizItemObj.getLong("id"))) {
                    // BizDataEntrySaveValidator_43=“业务数据”第{0}行，业务项目“{1}”没有权限，请按要求处理。
                    addFatalErrorMessage(extendedDataEntity,
                        HPDIResMgrOpPlugin.getMsgOfBizItemNoPerm(rowIndex, bizItemObj.getString("name")));
                }
            }
        }
    }

    private String getCheckRightAppId() {
        return SWCPermissionServiceHelper.getCheckRightAppId(this, "0NXW1VOPH+QV");
    }
}
