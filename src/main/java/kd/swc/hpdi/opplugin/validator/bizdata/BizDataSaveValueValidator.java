/*
 * Checks the value, currency and business item of each business data row before save, and reports
 * at most one error per row. validateBizItem loads every referenced business item with one query
 * and every referenced item group with one call. It then takes each row through a fixed chain: the
 * currency-versus-type check, group membership, enable and status, allowed currency, and a check
 * chosen by data type. The checks share a per-row responseMap whose "key_result_error_msg" entry
 * holds a "code" and an optional "content", and each later check returns early once that map is
 * non-empty. The decimal, amount and date checks also write the row's value back in normalized
 * form, and addErrorMsg turns the stored code into the reported message.
 */
package kd.swc.hpdi.opplugin.validator.bizdata;

import com.google.common.collect.ImmutableMap;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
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
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hpdi.business.util.HPDIServiceUtils;
import kd.swc.hsbp.business.datagrade.enums.DataGradeValueTypeEnum;
import kd.swc.hsbp.common.enums.BizDataFailStatusEnum;
import kd.swc.hsbp.common.util.SWCArrayUtils;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCObjectUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

import org.apache.commons.collections.MapUtils;

/* 保存校验器——值
 */
public class BizDataSaveValueValidator extends AbstractValidator {

    private static final Log logger = LogFactory.getLog(BizDataSaveValueValidator.class);

    /**
     * Override of the validator hook; all checking is delegated to validateBizItem, bracketed by
     * begin and end log lines.
     */
    @Override
    public void validate() {
        long currTime = System.currentTimeMillis();
        logger.info("BizDataSaveValueValidator...begin...{}", currTime);
        this.validateBizItem();
        logger.info("BizDataSaveValueValidator...end.....{}", currTime);
    }

    /**
     * Bulk-loads lookup data first, so items and groups are fetched once no matter how many rows
     * are validated. Each failing check records one error and moves on with continue, so every
     * later check can rely on the earlier ones having passed for that row.
     */
    private void validateBizItem() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        if (SWCArrayUtils.isEmpty(dataEntities)) {
            return;
        }

        // 获取业务项目id和业务项目
        Map<Long, Map<Long, DynamicObject>> bizItemObjFromItemGroupMap = getBizItemFormBizItemGroup(dataEntities);

        // Items come from the business item entity, while the group map built just above holds
        // group entry rows keyed by group id and then item id; those rows carry the group-specific
        // submit limits and the joined bizitem.enable, bizitem.status, bizitem.name and
        // bizitem.datalength fields.
        DynamicObject[] bizItemObjArrayFromDB = this.getBizItemObj(dataEntities);
        // Indexes the queried items by id; on a duplicate id the first object is kept.
        Map<Long, DynamicObject> bizItemObjMap = Arrays.asList(bizItemObjArrayFromDB)
            .stream()
            .collect(Collectors.toMap(bu -> bu.getLong("id"), bu -> bu, (k1, k2) -> k1));
        Map<String, String> msg = null;
        // 验证值
        for(int i = 0; i < dataEntities.length; i++){
            ExtendedDataEntity dataEntity = dataEntities[i];
            DynamicObject bizDataDy = dataEntity.getDataEntity();
            Long itemGroupId = bizDataDy.getLong("bizitemgroup.id");
            // 结果的错误码
            Map<String, Map<String, String>> responseMap = new HashMap<>(4);

            // The currency is read once and feeds three checks: the currency-versus-type check,
            // the allowed-currency check and the amount precision in validateAccuracy.
            DynamicObject currencyDy = bizDataDy.getDynamicObject("currency");

            // 校验填写了币种的业务项目是否为金额类型
            validateIsExistsAmountItemForCurrency(currencyDy, bizDataDy, bizItemObjMap, responseMap);

            // A currency filled in for a non-amount item yields code 1088 here and ends this row's
            // checks.
            msg = responseMap.get("key_result_error_msg");
            if (!CollectionUtils.isEmpty(msg)) {
                this.addErrorMsg(dataEntity, msg);
                continue;
            }

            Long bizItemId = bizDataDy.getLong("bizitem.id");

            // A row whose item id is not returned by the bulk query is skipped without any error
            // from this validator.
            DynamicObject bizItemObjFromDB = bizItemObjMap.get(bizItemId);
            if (null == bizItemObjFromDB) {
                continue;
            }
            // MapUtils.getObject returns null when the inner map for the group is absent, which
            // happens when the group failed to load or has no entry rows, so such rows end in the
            // 4203 branch.
            DynamicObject bizItemObjFromItemGroup = (DynamicObject)MapUtils.getObject(bizItemObjFromItemGroupMap.get(itemGroupId),bizItemId);
            if(SWCObjectUtils.isEmpty(bizItemObjFromItemGroup)){
                logger.info("bizItemObjFromItemGroup item_not_exits");
                this.addErrorMsg(dataEntity, BizDataFailStatusEnum.FAILSTATUS_4203.getCode());
                continue;
            }
            // 校验业务项目的启用状态和数据状态
            if(!"1".equals(bizItemObjFromItemGroup.getString("bizitem.enable")) ||
                !"C".equals(bizItemObjFromItemGroup.getString("bizitem.status"))){
                // Only enable "1" together with status "C" passes; any other combination,
                // including missing values, gives 4204.
                this.addErrorMsg(dataEntity, BizDataFailStatusEnum.FAILSTATUS_4204.getCode());
                continue;
            }
            // 验证币种
            this.validateCurrency(currencyDy, responseMap, bizItemObjFromDB);
            // validateCurrency writes an error only for amount items, so for other data types msg
            // stays null and the value check follows.
            msg = responseMap.get("key_result_error_msg");
            if (msg != null) {
                this.addErrorMsg(dataEntity, msg);
                continue;
            }
            // 验证值
            this.validateValue(bizItemObjFromItemGroup,bizDataDy, responseMap, bizItemObjFromDB, currencyDy);
            msg = responseMap.get("key_result_error_msg");
            if (msg != null) {
                this.addErrorMsg(dataEntity, msg);
            }
        }
    }

    /**
     * 根据项目类型区分类型校验值
     *
     * @param bizItemObjFromItemGroup
     * @param bizDataDy
     * @param responseMap
     * @param bizItemObjFromDB 业务项目
     */
    private void validateValue(DynamicObject bizItemObjFromItemGroup, DynamicObject bizDataDy,
                               Map<String, Map<String, String>> responseMap, DynamicObject bizItemObjFromDB, DynamicObject currencyObj) {
        // Returns when an earlier check already stored an error, when the value is empty, or when
        // the group row is missing; an empty value therefore passes every type check.
        if (!responseMap.isEmpty() || SWCStringUtils.isEmpty(bizDataDy.getString("value")) || SWCObjectUtils.isEmpty(bizItemObjFromItemGroup)) {
            return;
        }

        List<String> numberTypesList = Arrays.asList(DataGradeValueTypeEnum.AMOUNT.getCode(),
                DataGradeValueTypeEnum.DECIMAL.getCode(), DataGradeValueTypeEnum.INTEGER.getCode());
        List<String> notMoneyTypeList = Arrays.asList(DataGradeValueTypeEnum.DECIMAL.getCode(),
                DataGradeValueTypeEnum.INTEGER.getCode());
        // Without a data type number no rule applies, and the value is accepted as entered.
        if (bizItemObjFromDB == null || bizItemObjFromDB.getString("datatype.number") == null) {
            return;
        }
        String dataType = bizItemObjFromDB.getString("datatype.number");
        // AMOUNT, DECIMAL and INTEGER share numeric parsing; only DECIMAL and INTEGER are
        // range-checked, and AMOUNT goes straight to the precision check.
        if (numberTypesList.contains(dataType)) {

            // A non-numeric string such as "12a" stores code 1091 and stops here.
            BigDecimal value = this.parseValueToDecimal(bizDataDy, responseMap);
            if (value == null) {
                return;
            }
            // 若不是 金额类型需要校验 minValue  maxValue
            if ((notMoneyTypeList.contains(dataType))) {
                // true means a range error was stored, so the value is neither precision-checked
                // nor reformatted.
                if (this.validateMaxMin(bizItemObjFromItemGroup,responseMap, bizItemObjFromDB, value)) {
                    return;
                }
            }
            // 验证 精度  保留3位小数  变为保留2位小数 则改为保留两位小数保存    保留小数-整数
            this.validateAccuracy(bizDataDy, bizItemObjFromDB,  responseMap, currencyObj);
        } else if(DataGradeValueTypeEnum.DATE.getCode().equals(dataType)) {
            // 若业务项目都是日期类型
            validateValueOfDate(bizItemObjFromItemGroup,bizDataDy, responseMap, bizItemObjFromDB);
        } else if(DataGradeValueTypeEnum.TEXT.getCode().equals(dataType)) {
            // 若业务项目都是文本类型
            String value = bizDataDy.getString("value");
            // The length is String.length in char units, compared with bizitem.datalength from the
            // group row; with a limit of 2, "abc" has length 3 and gets 1090 with the item name
            // and 2 in the message.
            int size = value.length();
            logger.info(MessageFormat.format("size is {0}", size));
            Integer dataLength = bizItemObjFromItemGroup.getInt("bizitem.datalength");
            logger.info(MessageFormat.format("dataLength is {0}", dataLength));
            if (dataLength != null && size > dataLength) {
                responseMap.put("key_result_error_msg", ImmutableMap.of("code", BizDataFailStatusEnum.FAILSTATUS_1090.getCode(), "content",
                        ResManager.loadKDString("“{0}”项目值长度不符合业务项目数据长度（{1}）要求。",
                                "BizDataSaveValueValidator_0", "swc-hpdi-opplugin", new Object[]{bizItemObjFromItemGroup.getString("bizitem.name"),dataLength})
                ));
                return;
            }
        }
    }

    /**
     * 解析值为Decimal
     *
     * @param bizDataBillEntry
     * @param responseMap
     */
    private BigDecimal parseValueToDecimal(DynamicObject bizDataBillEntry, Map<String, Map<String, String>> responseMap) {
        // new BigDecimal accepts forms such as "1.5" or "1e3" but throws on blanks, commas and
        // letters; any exception becomes code 1091, and the null return tells the caller to stop.
        try {
            return new BigDecimal(bizDataBillEntry.getString("value"));
        } catch (Exception exception) {
            responseMap.put("key_result_error_msg", ImmutableMap.of("code", BizDataFailStatusEnum.FAILSTATUS_1091.getCode()));
            return null;
        }
    }

    /**
     * 验证最大最小值
     *
     * @param responseMap
     * @param bizItemObjFromDB
     * @param value
     */
    private boolean validateMaxMin(DynamicObject bizItemObjFromItemGroup,Map<String, Map<String, String>> responseMap, DynamicObject bizItemObjFromDB, BigDecimal value) {
        // Bounds start from the registered item: a flag set to true makes that side unbounded,
        // otherwise minvalue or maxvalue is used.
        Boolean isMinValNull = bizItemObjFromDB.getBoolean("isminvalnull");
        Boolean isMaxValNull = bizItemObjFromDB.getBoolean("ismaxvalnull");
        BigDecimal minVal = isMinValNull ? null : bizItemObjFromDB.getBigDecimal("minvalue");
        BigDecimal maxVal = isMaxValNull ? null : bizItemObjFromDB.getBigDecimal("maxvalue");

        // 获取 业务数据项目组的 业务项目适用的最大值和最小值
        if (!SWCObjectUtils.isEmpty(bizItemObjFromItemGroup)) {
            BigDecimal submitMaxValue = bizItemObjFromItemGroup.getBigDecimal("submitmaxvalue");
            BigDecimal submitMinValue = bizItemObjFromItemGroup.getBigDecimal("submitminvalue");
            // The group's submit limits can only narrow the range. With item min 0 and max 100 and
            // group submit min 10 and max 200, min becomes max(10, 0) = 10 and max becomes
            // min(200, 100) = 100; when the item side is unbounded the group value is used
            // directly.
            if (null != submitMinValue) {
                minVal = isMinValNull ? submitMinValue : submitMinValue.max(minVal);
            }
            if (null != submitMaxValue) {
                maxVal = isMaxValNull ? submitMaxValue : submitMaxValue.min(maxVal);
            }
        }

        // scalelimit is used here only to format the bounds in the message; 10 with scale 2 prints
        // as "10.00".
        int scale = bizItemObjFromDB.getInt("scalelimit");
        // 值 需要在注册的最大值与最小值之间
        if (minVal != null && maxVal != null && (value.compareTo(minVal) < 0 || value.compareTo(maxVal) > 0)) {
            responseMap.put("key_result_error_msg", ImmutableMap.of("code", BizDataFailStatusEnum.FAILSTATUS_1092.getCode(), "content",
                    ResManager.loadKDString("“{0}”项目值不符合最小（{1}）、最大（{2}）输入值的要求。",
                            "BizDataSaveValueValidator_1", "swc-hpdi-opplugin", new Object[]{
                                    bizItemObjFromDB.getString("name"),
                                    minVal.setScale(scale, BigDecimal.ROUND_HALF_UP).toPlainString(),
                                    maxVal.setScale(scale, BigDecimal.ROUND_HALF_UP).toPlainString()
                            })
            ));
            return true;
        } else if (minVal != null && value.compareTo(minVal) < 0) {
            responseMap.put("key_result_error_msg", ImmutableMap.of("code", BizDataFailStatusEnum.FAILSTATUS_1092.getCode(), "content",
                    ResManager.loadKDString("“{0}”项目值不符合最小（{1}）输入值的要求。",
                            "BizDataSaveValueValidator_2", "swc-hpdi-opplugin", new Object[]{
                                    bizItemObjFromDB.getString("name"),
                                    minVal.setScale(scale, BigDecimal.ROUND_HALF_UP).toPlainString()
                            })));
            return true;
        } else if (maxVal != null && value.compareTo(maxVal) > 0) {
            responseMap.put("key_result_error_msg", ImmutableMap.of("code", BizDataFailStatusEnum.FAILSTATUS_1092.getCode(), "content",
                    ResManager.loadKDString("“{0}”项目值不符合最大（{1}）输入值的要求。",
                            "BizDataSaveValueValidator_3", "swc-hpdi-opplugin", new Object[]{
                                    bizItemObjFromDB.getString("name"),
                                    maxVal.setScale(scale, BigDecimal.ROUND_HALF_UP).toPlainString()
                            })));
            return true;
        }
        // Reached when no bound is set or the value lies within the bounds, which are inclusive.
        return false;
    }

    /**
     * 校验精度
     * @param bizDataBillEntry
     * @param bizItemObjFromDB
     * @param responseMap
     */
    private void validateAccuracy(DynamicObject bizDataBillEntry, DynamicObject bizItemObjFromDB, Map<String, Map<String, String>> responseMap, DynamicObject currencyObj) {
        // parseValueToDecimal has already parsed this string successfully, so this second parse
        // does not throw.
        BigDecimal value = new BigDecimal(bizDataBillEntry.getString("value"));
        // stripTrailingZeros gives the real number of decimals: "12.3400" has scale 2, and "100"
        // becomes 1E+2 with scale -2, so integral values never exceed a limit.
        int excelScale = value.stripTrailingZeros().scale();

        String dataType = bizItemObjFromDB.getString("datatype.number");
        // Only DECIMAL and AMOUNT are handled; INTEGER values match neither branch and are left as
        // entered.
        if(DataGradeValueTypeEnum.DECIMAL.getCode().equals(dataType)){
            int scale = getScale(bizItemObjFromDB);
            // With a limit of 2, "12.345" has 3 decimals and gets 1096, while "12.3" passes and is
            // stored as "12.30".
            if (excelScale > scale) {
                // 小数位数超出精度范围，返回错误
                responseMap.put("key_result_error_msg", ImmutableMap.of("code", BizDataFailStatusEnum.FAILSTATUS_1096.getCode(), "content",
                        ResManager.loadKDString("“{0}”项目值小数位数需控制在{1}内。",
                                "BizDataSaveValueValidator_4", "swc-hpdi-opplugin", new Object[]{
                                        bizItemObjFromDB.getString("name"),
                                        scale
                                })));
            } else {
                // 按指定精度格式化值
                String newValue = value.setScale(scale, RoundingMode.HALF_UP).toPlainString();
                bizDataBillEntry.set("value", newValue);
            }
        } else if (DataGradeValueTypeEnum.AMOUNT.getCode().equals(dataType)) {
            // For amount items the currency's amtprecision is the limit, and validateCurrency has
            // already required a currency for amount items. With precision 2, "8.125" fails with
            // 1097, while "8.1" is stored as "8.10".
            int scale = currencyObj.getInt("amtprecision");
            if (scale < excelScale) {
                // 小数位数超出币种精度范围，返回错误
                responseMap.put("key_result_error_msg", ImmutableMap.of("code", BizDataFailStatusEnum.FAILSTATUS_1097.getCode(), "content",
                        ResManager.loadKDString("“{0}”项目值需控制在对应币种的币种精度范围内（{1}）。",
                                "BizDataSaveValueValidator_5", "swc-hpdi-opplugin", new Object[]{
                                        bizItemObjFromDB.getString("name"),
                                        scale
                                })));
            } else {
                // 按币种精度格式化值
                String newValue = value.setScale(scale, RoundingMode.HALF_UP).toPlainString();
                bizDataBillEntry.set("value", newValue);
            }
        }

    }

    /**
     * 获取配置的小数精度  默认保留10位
     * @param bizItem
     * @return
     */
    private int getScale(DynamicObject bizItem) {
        // scalelimit is read as a string here; when it is empty the default is 10 decimals,
        // otherwise it must parse as an integer.
        String scalelimit = bizItem.getString("scalelimit");
        int scale = 10;
        if (!SWCObjectUtils.isEmpty(scalelimit)) {
            scale = Integer.parseInt(scalelimit);
        }
        return scale;
    }

    /**
     * 验证日期类型
     *
     * @param bizItemObjFromItemGroup
     * @param bizDataBillEntry
     * @param responseMap
     * @param bizItemObjFromDB
     */
    private void validateValueOfDate(DynamicObject bizItemObjFromItemGroup, DynamicObject bizDataBillEntry, Map<String, Map<String, String>> responseMap, DynamicObject bizItemObjFromDB) {
        // The value is tried first as yyyy-MM-dd and then as yyyy/MM/dd; a value that fits neither
        // pattern gets code 1091.
        String value = bizDataBillEntry.getString("value");
        Date valueDate;
        // 不管是"/" 或者“-”都转换为"-"
        try {
            valueDate = SWCDateTimeUtils.parseDate(value, "yyyy-MM-dd");
        } catch (Exception e) {
            try {
                valueDate = SWCDateTimeUtils.parseDate(value, "yyyy/MM/dd");
            } catch (Exception e2) {
                logger.info("parse_date_is_error");
                responseMap.put("key_result_error_msg", ImmutableMap.of("code", BizDataFailStatusEnum.FAILSTATUS_1091.getCode()));
                return;
            }
        }
        // A null parse result leaves the value unchanged and records no error.
        if (valueDate == null) {
            return;
        }
        // Writing the value back means a slash-separated input is stored in the dash form.
        String valueStr = SWCDateTimeUtils.format(valueDate, "yyyy-MM-dd");

        // date格式 需格式化为"yyyy-MM-dd"
        bizDataBillEntry.set("value", valueStr);

        // The item's earliest and latest dates are combined with the group's submit start and end
        // dates through BizDataHelper before comparing; a side that is still empty afterwards is
        // not enforced.
        Date itemMinDate = bizItemObjFromDB.getDate("earliestdate");
        Date itemMaxDate = bizItemObjFromDB.getDate("lastdate");
        if (!SWCObjectUtils.isEmpty(bizItemObjFromItemGroup)) {
            Date submitStartDate = bizItemObjFromItemGroup.getDate("submitstartdate");
            Date submitEndDate = bizItemObjFromItemGroup.getDate("submitenddate");
            itemMinDate = BizDataHelper.getMaxDate(itemMinDate, submitStartDate);
            itemMaxDate = BizDataHelper.getMinDate(itemMaxDate, submitEndDate);
        }

        // before and after are strict, so a value equal to a bound passes; every range error uses
        // code 1093.
        if (!SWCObjectUtils.isEmpty(itemMinDate) && !SWCObjectUtils.isEmpty(itemMaxDate)) {
            if (valueDate.before(itemMinDate) || valueDate.after(itemMaxDate)) {
                responseMap.put("key_result_error_msg", ImmutableMap.of("code", BizDataFailStatusEnum.FAILSTATUS_1093.getCode(), "content",
                        ResManager.loadKDString("“{0}”项目值不符合最早（{1}）、最晚（{2}）日期要求。",
                                "BizDataSaveValueValidator_6", "swc-hpdi-opplugin", new Object[]{
                                        bizItemObjFromDB.getString("name"),
                                        SWCDateTimeUtils.formatDate(itemMinDate),
                                        SWCDateTimeUtils.formatDate(itemMaxDate)
                                })));
                return;
            }
        } else if (!SWCObjectUtils.isEmpty(itemMinDate)) {
            if (valueDate.before(itemMinDate)) {
                responseMap.put("key_result_error_msg", ImmutableMap.of("code", BizDataFailStatusEnum.FAILSTATUS_1093.getCode(), "content",
                        ResManager.loadKDString("“{0}”项目值不符合最早（{1}）日期要求。",
                                "BizDataSaveValueValidator_7", "swc-hpdi-opplugin", new Object[]{
                                        bizItemObjFromDB.getString("name"),
                                        SWCDateTimeUtils.formatDate(itemMinDate)

                                })));
                return;
            }
        } else if (!SWCObjectUtils.isEmpty(itemMaxDate)) {
            if (valueDate.after(itemMaxDate)) {
                responseMap.put("key_result_error_msg", ImmutableMap.of("code", BizDataFailStatusEnum.FAILSTATUS_1093.getCode(), "content",
                        ResManager.loadKDString("“{0}”项目值不符合最晚（{1}）日期要求。",
                                "BizDataSaveValueValidator_8", "swc-hpdi-opplugin", new Object[]{
                                        bizItemObjFromDB.getString("name"),
                                        SWCDateTimeUtils.formatDate(itemMaxDate)

                                })));
                return;
            }
        }

    }

    /**
     * 验证币种
     *
     * @param currencyDy
     * @param responseMap
     * @param bizItemObjFromDB 业务项目
     */
    private void validateCurrency(DynamicObject currencyDy, Map<String, Map<String, String>> responseMap, DynamicObject bizItemObjFromDB) {
        // Acts only on amount items with no prior error; for other types it returns without
        // touching responseMap.
        if (!responseMap.isEmpty() || SWCObjectUtils.isEmpty(bizItemObjFromDB)) {
            return;
        }
        boolean isAmount = DataGradeValueTypeEnum.AMOUNT.getCode().equals(bizItemObjFromDB.getString("datatype.number"));
        if (!isAmount) {
            return;
        }
        // The allowed currencies are the item's multi-select "currency" entries, whose ids are
        // read from fbasedataid_id.
        DynamicObjectCollection currencyObjs = bizItemObjFromDB.getDynamicObjectCollection("currency");
        if (!CollectionUtils.isEmpty(currencyObjs)) {
            List<Long> currencyList = new ArrayList<>();
            currencyObjs.stream().forEach(currencyObj -> {
                    currencyList.add((Long) currencyObj.get("fbasedataid_id"));
            });

            if (!SWCObjectUtils.isEmpty(currencyDy)) {
                Long currencyId = currencyDy.getLong("id");
                // The error lists the allowed currency names joined as "[A, B]" so the user sees
                // the valid choices.
                if (!currencyList.contains(currencyId)) {
                    String msg = currencyObjs.stream().map(item -> item.getString("fbasedataid.name"))
                            .collect(Collectors.joining(", ", "[", "]"));
                    responseMap.put("key_result_error_msg", ImmutableMap.of("code", BizDataFailStatusEnum.FAILSTATUS_1095.getCode(), "content",
                            ResManager.loadKDString("金额类型的项目“{0}”币种需要在业务项目规定的币种范围内{1}。",
                                    "BizDataSaveValueValidator_10", "swc-hpdi-opplugin", new Object[]{
                                            bizItemObjFromDB.getString("name"),
                                            msg
                                    })));
                    return;
                }
            } else {
                responseMap.put("key_result_error_msg", ImmutableMap.of("code", BizDataFailStatusEnum.FAILSTATUS_1094.getCode(), "content",
                        ResManager.loadKDString("业务项目“{0}”为“金额”类型，请填写币种。",
                                "BizDataSaveValueValidator_9", "swc-hpdi-opplugin", new Object[]{
                                        bizItemObjFromDB.getString("name")
                                })));
                return;
            }

        } else {
            // 业务项目未设置币种时，仍需填写币种
            if (!SWCObjectUtils.isEmpty(currencyDy)) {
                // When the item lists no currencies, any filled-in currency is accepted, but an
                // empty one still gets 1094.
                return;
            } else {
                responseMap.put("key_result_error_msg", ImmutableMap.of("code", BizDataFailStatusEnum.FAILSTATUS_1094.getCode(), "content",
                        ResManager.loadKDString("业务项目“{0}”为“金额”类型，请填写币种。",
                                "BizDataSaveValueValidator_9", "swc-hpdi-opplugin", new Object[]{
                                        bizItemObjFromDB.getString("name")
                                })));
                return;
            }
        }



    }

    /**
     * 校验填写了币种的业务项目是否为金额类型
     *
     * @param currencyDyExcel
     * @param bizDataDy
     * @param responseMap
     */
    private void validateIsExistsAmountItemForCurrency(DynamicObject currencyDyExcel, DynamicObject bizDataDy, Map<Long, DynamicObject> bizItemObjMap, Map<String, Map<String, String>> responseMap) {
        // A row without a currency passes, and a row whose item is not found is left for the later
        // skip in validateBizItem.
        if (SWCObjectUtils.isEmpty(currencyDyExcel)) {
            return;
        }

        long bizItemIdFromBillEntry = bizDataDy.getLong("bizitem.id");

        DynamicObject bizItemObjFromDB = bizItemObjMap.get(bizItemIdFromBillEntry);
        if (bizItemObjFromDB == null) {
            return;
        }

        boolean isAmount = DataGradeValueTypeEnum.AMOUNT.getCode().equals(bizItemObjFromDB.getString("datatype.number"));
        if (!isAmount) {
            responseMap.put("key_result_error_msg", ImmutableMap.of("code", BizDataFailStatusEnum.FAILSTATUS_1088.getCode()));
            return;
        }
    }

    private DynamicObject[] getBizItemObj(ExtendedDataEntity[] dataEntities) {
        // Collects the distinct item ids of all rows so a single "in" query loads every item, with
        // name, data type, currencies, numeric limits and dates selected.
        Set<Long> bizItemIds = Arrays.stream(dataEntities)
                .map(dataEntity -> dataEntity.getDataEntity().getLong("bizitem.id"))
                .collect(Collectors.toSet());
        return HPDIDataServiceHelper.HSBS_BIZITEM_HELPER.query("id,name,currency,datatype,scalelimit,isminvalnull,ismaxvalnull,minvalue,maxvalue,earliestdate,lastdate,cycle", new QFilter[]{new QFilter("id", "in", bizItemIds)});
    }

    /**
     * 获取业务项目id和业务项目
     * @return
     */
    private Map<Long, Map<Long,DynamicObject>> getBizItemFormBizItemGroup(ExtendedDataEntity[] entities) {

        Map<Long, Map<Long,DynamicObject>> result = new HashMap<>(16);
        // Distinct group ids let one service call load every group the rows refer to.
        List<Long>  bizItemGrpIdList = Arrays.stream(entities)
            .map(item->item.getDataEntity().getLong("bizitemgroup.id"))
            .distinct()
            .collect(Collectors.toList());
        DynamicObject[] itemGroupList = null;
        // A failed load is only logged; the empty result then makes every row fail with 4203.
        try {
            itemGroupList = HPDIServiceUtils.getBizItemGroupById(bizItemGrpIdList);
        }catch (Exception exception) {
            logger.error("BizDataHelper-getBizItemFormBizItemGroup getBizItemGroupById Exception:", exception);
        }
        if(null == itemGroupList || itemGroupList.length == 0){
            return result;
        }
        for(DynamicObject itemGroup : itemGroupList){
            DynamicObjectCollection bizItems = itemGroup.getDynamicObjectCollection("entryentity");
            // A group without entry rows gets no inner map, so its rows also end in 4203.
            if(CollectionUtils.isEmpty(bizItems)){
                continue;
            }
            // When one group lists the same item twice, the first entry row is kept.
            Map<Long, DynamicObject> bizItemMap = bizItems.stream()
                .collect(Collectors.toMap(bu -> bu.getLong("bizitem.id"), bu -> bu, (k1, k2) -> k1));
            result.put(itemGroup.getLong("id"),bizItemMap);

        }
        return result;
    }

    /**
     * Single-group form of the loader: it returns the entry rows of the first loaded group keyed
     * by item id, or an empty map when loading fails or the group has no entries.
     */
    private Map<Long, DynamicObject> getBizItemFormBizItemGroup(Long bizItemGrpId) {

        Map<Long, DynamicObject> result = new HashMap<>(16);
        List<Long>  bizItemGrpIdList = new ArrayList<>(1);
        bizItemGrpIdList.add(bizItemGrpId);
        DynamicObject[] itemGroupList = null;
        try {
            itemGroupList = HPDIServiceUtils.getBizItemGroupById(bizItemGrpIdList);
        }catch (Exception exception) {
            logger.error("BizDataHelper-getBizItemFormBizItemGroup getBizItemGroupById Exception:", exception);
        }
        if(null == itemGroupList || itemGroupList.length == 0){
            return result;
        }

        DynamicObject queryBizItemGroup = itemGroupList[0];
        DynamicObjectCollection bizItems = queryBizItemGroup.getDynamicObjectCollection("entryentity");
        if(CollectionUtils.isEmpty(bizItems)){
            return result;
        }
        return bizItems.stream()
            .collect(Collectors.toMap(bu -> bu.getLong("bizitem.id"), bu -> bu, (k1, k2) -> k1));
    }

    /**
     * Wraps a bare failure code so that both error forms share the same reporting rules.
     */
    private void addErrorMsg(ExtendedDataEntity dataEntity, String code) {
        this.addErrorMsg(dataEntity, ImmutableMap.of("code", code));
    }

    /**
     * When the option "return_error_code" equals "true" the raw code is reported. Otherwise the
     * content text is used when present, then the description from BizDataFailStatusEnum.getDesc,
     * and the code itself only when no description exists; a bare 4203 is thus reported by its
     * description.
     */
    private void addErrorMsg(ExtendedDataEntity dataEntity, Map<String, String> msg) {
        String code = MapUtils.getString(msg, "code");
        String content = MapUtils.getString(msg, "content");
        String returnErrorCode = getOption().getVariableValue("return_error_code", "false");
        if (!"true".equals(returnErrorCode)) {
            if (SWCStringUtils.isEmpty(content)) {
                String desc = BizDataFailStatusEnum.getDesc(code);
                super.addErrorMessage(dataEntity, SWCStringUtils.isEmpty(desc) ? code : desc);
            } else {
                super.addErrorMessage(dataEntity, content);
            }
        } else {
            super.addErrorMessage(dataEntity, code);
        }
    }
}
