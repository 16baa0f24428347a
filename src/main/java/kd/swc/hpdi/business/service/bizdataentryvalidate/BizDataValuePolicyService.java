/*
 * Checks the detail values of one data type on a bill entry against the limits of the item and of
 * the business data template (number, decimals, min/max, date and range, text length).
 */
package kd.swc.hpdi.business.service.bizdataentryvalidate;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import com.google.common.collect.Ordering;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.swc.hpdi.business.helper.BizDataHelper;
import kd.swc.hpdi.opplugin.HPDIResMgrOpPlugin;
import kd.swc.hsbp.business.datagrade.enums.DataGradeValueTypeEnum;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 业务数据值校验策略
 */
public final class BizDataValuePolicyService {

    private BizDataValuePolicyService() {
    }

    /**
     * The first failure as a row message (row = rowIndex + 1), else null.
     */
    public static String validate(long dataTypeId, Map<Long, DynamicObject> bizItemGroupEntMap, DynamicObject entry,
            int rowIndex) {
        // Messages count rows from 1, so rowIndex 0 reports "第1行".
        int row = rowIndex + 1;
        // Returns at the first failing detail, so later details of the entry are not checked.
        for (DynamicObject detail : entry.getDynamicObjectCollection("entryentity")) {
            String value = detail.getString("value");
            DynamicObject groupLine = bizItemGroupEntMap.get(detail.getLong("bizitem.id"));
            // Skips details of other data types, empty values, and items that have no line in the
            // template map.
            if (detail.getLong("bizitem.datatype.id") != dataTypeId || SWCStringUtils.isEmpty(value) || groupLine == null) {
                continue;
            }
            String msg = validateValue(groupLine, entry, value, row);
            if (msg != null) {
                return msg;
            }
        }
        return null;
    }

    /**
     * 按业务项目的数据类型（datatype.number）及业务项目、模板分录的限制校验一个值。
     */
    private static String validateValue(DynamicObject groupLine, DynamicObject entry, String value, int row) {
        // Limits come from the template line's item, not from the detail's own item reference.
        DynamicObject bizItem = groupLine.getDynamicObject("bizitem");
        String name = bizItem.getString("name");
        String dataType = bizItem.getString("datatype.number");
        boolean isAmount = DataGradeValueTypeEnum.AMOUNT.getCode().equals(dataType);
        boolean isInteger = DataGradeValueTypeEnum.INTEGER.getCode().equals(dataType);
        if (isAmount || isInteger || DataGradeValueTypeEnum.DECIMAL.getCode().equals(dataType)) {
            BigDecimal number;
            try {
                // The value is trimmed first, so " 12.50 " parses but "12,5" fails with the
                // invalid-number message.
                number = new BigDecimal(value.trim());
            } catch (NumberFormatException e) {
                return ResManager.loadKDString("“业务数据”第{0}行，业务项目“{1}”的值“{2}”不是有效的数字。",
                    "BizDataValuePolicyService_0", "swc-hpdi-opplugin", row, name, value);
            }
            // 小数位数：整数为0，小数按业务项目的小数位数（默认10），金额按币种的金额精度
            Integer scale = isInteger ? 0 : SWCStringUtils.isEmpty(bizItem.getString("scalelimit")) ? 10 : bizItem.getInt("scalelimit");
            // For amounts, the currency precision replaces the scale; with no currency the scale
            // becomes null and the decimal check is skipped.
            if (isAmount) {
                scale = entry.getDynamicObject("currency") == null ? null : entry.getInt("currency.amtprecision");
            }
            // stripTrailingZeros ignores padding: "1.2300" has scale 2 and passes a limit of 2,
            // and "100" has scale -2, which passes an integer's 0.
            if (scale != null && number.stripTrailingZeros().scale() > scale) {
                return ResManager.loadKDString("“业务数据”第{0}行，业务项目“{1}”的值小数位数需控制在{2}位内。",
                    "BizDataValuePolicyService_1", "swc-hpdi-opplugin", row, name, scale);
            }
            // Amounts have no min/max check; they stop after the decimal check.
            if (isAmount) {
                return null;
            }
            // 业务项目与模板分录两个限制中较严的一个：下限取较大者，上限取较小者
            BigDecimal min = Ordering.natural().nullsFirst().max(bizItem.getBoolean("isminvalnull") ? null
                : bizItem.getBigDecimal("minvalue"), groupLine.getBigDecimal("submitminvalue"));
            // nullsFirst for min and nullsLast for max make a null bound lose to a set one: item
            // min 0 and template min 5 give 5, item max ignored (ismaxvalnull) and template max
            // 100 give 100, and two nulls give null.
            BigDecimal max = Ordering.natural().nullsLast().min(bizItem.getBoolean("ismaxvalnull") ? null
                : bizItem.getBigDecimal("maxvalue"), groupLine.getBigDecimal("submitmaxvalue"));
            // && binds before ||, so a null bound is not checked; the message shows the unlimited
            // text on the open side.
            if (min != null && number.compareTo(min) < 0 || max != null && number.compareTo(max) > 0) {
                String unlimited = HPDIResMgrOpPlugin.getMsgOfUnlimited();
                return ResManager.loadKDString("“业务数据”第{0}行，业务项目“{1}”的值需在[{2}~{3}]范围内。",
                    "BizDataValuePolicyService_2", "swc-hpdi-opplugin", row, name, min == null ? unlimited : min.toPlainString(),
                    max == null ? unlimited : max.toPlainString());
            }
        } else if (DataGradeValueTypeEnum.DATE.getCode().equals(dataType)) {
            Date date;
            try {
                // Only an IllegalArgumentException from the parse is turned into the invalid-date
                // message.
                date = SWCDateTimeUtils.parseDate(value.trim(), "yyyy-MM-dd");
            } catch (IllegalArgumentException e) {
                return ResManager.loadKDString("“业务数据”第{0}行，业务项目“{1}”的值“{2}”不是有效的日期。",
                    "BizDataValuePolicyService_3", "swc-hpdi-opplugin", row, name, value);
            }
            // The item's and the template line's bounds are combined through BizDataHelper; either
            // result may be null.
            Date earliest = BizDataHelper.getMaxDate(bizItem.getDate("earliestdate"), groupLine.getDate("submitstartdate"));
            Date latest = BizDataHelper.getMinDate(bizItem.getDate("lastdate"), groupLine.getDate("submitenddate"));
            // A null bound is not checked, and before/after are strict, so a date equal to a bound
            // passes.
            if (earliest != null && date.before(earliest) || latest != null && date.after(latest)) {
                String unlimited = HPDIResMgrOpPlugin.getMsgOfUnlimited();
                return ResManager.loadKDString("“业务数据”第{0}行，业务项目“{1}”的值需在[{2}~{3}]日期范围内。",
                    "BizDataValuePolicyService_4", "swc-hpdi-opplugin", row, name,
                    earliest == null ? unlimited : SWCDateTimeUtils.formatDate(earliest),
                    latest == null ? unlimited : SWCDateTimeUtils.formatDate(latest));
            }
        } else if (DataGradeValueTypeEnum.TEXT.getCode().equals(dataType)) {
            // A length of 0 or less means no limit; String.length counts UTF-16 chars.
            int dataLength = bizItem.getInt("datalength");
            if (dataLength > 0 && value.length() > dataLength) {
                return ResManager.loadKDString("“业务数据”第{0}行，业务项目“{1}”的值长度不能超过{2}。",
                    "BizDataValuePolicyService_5", "swc-hpdi-opplugin", row, name, dataLength);
            }
        }
        // Data types other than number, date and text pass without checks.
        return null;
    }
}
