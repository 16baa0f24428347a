/*
 * Tests save_validate, save and delete on hpdi_bizdatabillent, using entries stored in
 * bill-entries.json or built in memory by entry(). A built entry has exactly one detail line in
 * entryentity unless extra replaces that line. Messages are compared per pk through
 * StoredRows.errors, and getSuccessPkIds shows which entries passed. Setting OPERATE_SRC to import
 * switches to the import checks, whose messages carry no row prefix. Bills 500, 502 and 503 differ
 * in fixture setup that the expectations depend on.
 */
package kd.swc.hpdi.opplugin.bizdata;

import static kd.swc.hpdi.opplugin.StoredRows.errors;
import static kd.swc.hpdi.opplugin.StoredRows.row;
import static kd.swc.hpdi.opplugin.StoredRows.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DynamicObjectJson;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.MemoryStore;
import kd.bos.runner.Runner;

/** Bill entries (hpdi_bizdatabillent save_validate, save, delete) on the data of bill-entries.json. */
class BillEntriesTest {

    static final String FILE = "src/test/resources/bill-entries.json";

    /**
     * Payroll group set on every built entry unless without("payrollgrp") drops it; dropping it
     * triggers the required-group message on bill 500 but not on bill 503.
     */
    static final Map<String, Object> PAYROLL_GROUP = Map.of("id", 70);

    /**
     * Currency reference passed through extra; in these tests it is accepted only where some
     * detail line holds item 11.
     */
    static final Map<String, Object> CURRENCY = Map.of("id", 1, "amtprecision", 2);

    @BeforeEach
    void load() throws IOException {
        Runner.load(FILE);
    }

    /**
     * Status is always C, so only enable varies between items. An enable of 0 makes item 14 fail
     * as not valid.
     */
    static Map<String, Object> item(long id, String name, long dataType, String enable) {
        return Map.of("id", id, "name", name, "datatype", Map.of("id", dataType), "enable", enable, "status", "C");
    }

    /**
     * In the rules below, item 11 (datatype 1020) is the one that needs a currency, and item 12
     * (datatype 1030) is the one that must not have one.
     */
    static final Map<String, Object> I11 = item(11, "基本工资", 1020, "1");
    static final Map<String, Object> I12 = item(12, "加班天数", 1030, "1");

    /** An entry of a bill with one detail line; extra holds further entry fields (null drops one). */
    static DynamicObject entry(long id, long billId, long person, Map<String, Object> item, String value, String effectiveDate,
            Map<String, Object> extra) {
        // bizdatacode is N plus the entry id, and the person's name is P plus the person id. That
        // is where names such as P902 in the input-count messages come from.
        Map<String, Object> values = new HashMap<>(Map.of("id", id, "bizdatabillid", billId, "bizdatacode", "N" + id,
                "payrollgrp", PAYROLL_GROUP, "empposorgrel", Map.of("id", person, "employee", Map.of("name", "P" + person)),
                "entryentity", List.of(Map.of("bizitem", item, "value", value, "effectivedate", effectiveDate))));
        // extra overrides the defaults first. Any key then left with a null value is removed,
        // which is how without() drops a field altogether.
        values.putAll(extra);
        values.values().removeIf(v -> v == null);
        return DynamicObjectJson.toDynamicObject("hpdi_bizdatabillent", values);
    }

    static Map<String, Object> without(String key) {
        Map<String, Object> extra = new HashMap<>();
        extra.put(key, null);
        return extra;
    }

    @Test
    void saveValidateGivesTheRealRowNumberAndPassesGoodRows() {
        // Entry 601 is passed first, yet its message says row 2. The row number therefore does not
        // come from its position in this call.
        OperationResult result = run("hpdi_bizdatabillent", "save_validate", Map.of(),
                row("hpdi_bizdatabillent", 601), row("hpdi_bizdatabillent", 600));

        assertTrue(result.isSuccess());
        assertEquals(List.of(600L), result.getSuccessPkIds());
        assertEquals(Map.of(601L, "“业务数据”第2行，值为必录，请按要求填写。"), errors(result));
    }

    @Test
    void saveValidateOfABillWithoutPeriodGivesEachRowItsMessages() {
        // Both entries belong to bill 502. Only 801, whose value is empty, fails; 802 with value 3
        // passes.
        OperationResult result = run("hpdi_bizdatabillent", "save_validate", Map.of(),
                entry(801, 502, 904, I12, "", "2026-06-05", Map.of()), entry(802, 502, 905, I12, "3", "2026-06-05", Map.of()));

        assertEquals(Map.of(801L, "“业务数据”第1行，值为必录，请按要求填写。"), errors(result));
        assertEquals(List.of(802L), result.getSuccessPkIds());
    }

    @Test
    void importValidateRefusesTheSamePersonAndItemTwice() {
        // 801 and 802 share person 904 and item 12, so both get the duplicate message. 803 belongs
        // to person 905 and passes.
        OperationResult result = run("hpdi_bizdatabillent", "save_validate", Map.of("OPERATE_SRC", "import"),
                entry(801, 500, 904, I12, "1", "2026-06-05", Map.of()), entry(802, 500, 904, I12, "2", "2026-06-05", Map.of()),
                entry(803, 500, 905, I12, "1", "2026-06-05", Map.of()));

        String repeated = "同一人员的业务项目“加班天数”在导入数据中重复。";
        assertEquals(Map.of(801L, repeated, 802L, repeated), errors(result));
        assertEquals(List.of(803L), result.getSuccessPkIds());
    }

    @Test
    void entrySaveAndDeleteKeepTheBillCount() {
        // Id 0 stands for a new entry; after it is saved, bill 500 counts 3 entries.
        assertTrue(run("hpdi_bizdatabillent", "save", Map.of(), entry(0, 500, 905, I12, "4", "2026-06-05", Map.of())).isSuccess());
        assertEquals(3, row("hpdi_bizdatabill", 500).getInt("bizdatacount"));

        // Entry 600 belongs to bill 500 and entry 610 to bill 501. Each bill's count follows its
        // own entries: 500 drops to 2 and 501 to 0.
        OperationResult deleted = run("hpdi_bizdatabillent", "delete", Map.of(),
                row("hpdi_bizdatabillent", 600), row("hpdi_bizdatabillent", 610));
        assertTrue(deleted.isSuccess());
        assertEquals(2, row("hpdi_bizdatabill", 500).getInt("bizdatacount"));
        assertEquals(0, row("hpdi_bizdatabill", 501).getInt("bizdatacount"));
        // The entries actually stored for bill 500 match its count of 2.
        assertEquals(2, MemoryStore.rows("hpdi_bizdatabillent").stream().filter(row -> row.getLong("bizdatabillid") == 500).count());
    }

    @Test
    void saveValidateAppliesItemCurrencyValueDateAndInputCountRules() {
        Map<String, Object> currency = Map.of("currency", CURRENCY);
        // Entries built in memory are numbered by their position in the call, so 801 is row 1 and
        // 812 is row 12. Each entry breaks one rule, except 813: an amount item with a currency
        // and value 100.5, which passes.
        OperationResult result = run("hpdi_bizdatabillent", "save_validate", Map.of(),
                entry(801, 500, 910, item(14, "旧津贴", 1030, "0"), "1", "2026-06-05", Map.of()),
                entry(802, 500, 911, item(15, "外部项目", 1030, "1"), "1", "2026-06-05", Map.of()),
                entry(803, 500, 912, I11, "100", "2026-06-05", Map.of()),
                entry(804, 500, 913, I12, "1", "2026-06-05", currency),
                entry(805, 500, 914, I12, "25", "2026-06-05", Map.of()),
                entry(806, 500, 915, I12, "2.5", "2026-06-05", Map.of()),
                entry(807, 500, 916, I12, "1", "2026-07-01", Map.of()),
                entry(808, 500, 917, I12, "1", "2026-06-05", without("payrollgrp")),
                entry(809, 500, 902, I12, "1", "2026-06-05", Map.of()),
                entry(810, 500, 903, I12, "1", "2026-06-05", Map.of()),
                entry(811, 500, 918, item(16, "入职日期", 1040, "1"), "2026-05-01", "2026-06-05", Map.of()),
                entry(812, 500, 919, item(17, "说明", 1050, "1"), "abcdef", "2026-06-05", Map.of()),
                entry(813, 500, 920, I11, "100.5", "2026-06-05", currency));

        Map<Object, String> errors = errors(result);
        assertEquals("“业务数据”第1行，业务项目“旧津贴”不是有效状态。", errors.get(801L));
        assertEquals("“业务数据”第2行，业务项目“外部项目”在提报申请单的算发薪管理组织下不可使用或不在您权限范围内。", errors.get(802L));
        assertEquals("“业务数据”第3行，业务项目“基本工资”为“金额”类型，请填写币种。", errors.get(803L));
        assertEquals("“业务数据”第4行，非金额类型项目，不能填写币种。", errors.get(804L));
        assertEquals("“业务数据”第5行，业务项目“加班天数”的值需在[0~20]范围内。", errors.get(805L));
        assertEquals("“业务数据”第6行，业务项目“加班天数”的值小数位数需控制在0位内。", errors.get(806L));
        assertEquals("“业务数据”第7行，生效日期需在薪资期间开始/结束日期[2026-06-01~2026-06-30]范围内。", errors.get(807L));
        assertEquals("“业务数据”第8行，薪资核算组为必录，请按要求填写。", errors.get(808L));
        // The input-count message differs from the others. It has no row prefix and a newline
        // after its first sentence, and its remaining text must contain the listed codes.
        assertTrue(errors.get(809L).startsWith("当前人员“P902”在业务项目“加班天数”的输入次数“2”超过业务项目的最大输入次数“1”。\n")
                && errors.get(809L).contains("D700") && errors.get(809L).contains("B000"), errors.get(809L));
        assertTrue(errors.get(810L).startsWith("当前人员“P903”在业务项目“加班天数”的输入次数“2”")
                && errors.get(810L).contains("C610") && errors.get(810L).contains("B002"), errors.get(810L));
        assertEquals("“业务数据”第11行，业务项目“入职日期”的值需在[2026-06-01~2026-12-31]日期范围内。", errors.get(811L));
        assertEquals("“业务数据”第12行，业务项目“说明”的值长度不能超过4。", errors.get(812L));
        // Twelve errors for twelve failing entries means each of them reports one message.
        assertEquals(12, errors.size());
        assertEquals(List.of(813L), result.getSuccessPkIds());
    }

    @Test
    void horizontalRowWithCurrencyNeedsAnAmountItem() {
        // amountAndDays gets a second detail line, of item 12, taken from a throwaway entry. Its
        // currency is allowed because one line is item 11. Entry 801 has only item 12, so it is
        // refused.
        DynamicObject amountAndDays = entry(802, 503, 921, I11, "100", "2026-06-05", Map.of("currency", CURRENCY));
        amountAndDays.getDynamicObjectCollection("entryentity").add(entry(0, 503, 921, I12, "3", "2026-06-05", Map.of())
                .getDynamicObjectCollection("entryentity").get(0));
        OperationResult result = run("hpdi_bizdatabillent", "save_validate", Map.of(),
                entry(801, 503, 920, I12, "3", "2026-06-05", Map.of("currency", CURRENCY)), amountAndDays);

        assertEquals(Map.of(801L, "“业务数据”第1行，未填写任何金额项目，不能填写币种。"), errors(result));
        assertEquals(List.of(802L), result.getSuccessPkIds());
    }

    @Test
    void importValidateChecksItemPayrollGroupAndDates() {
        // Import run: items, payroll group, expiry against effective date, and the period window
        // are checked without row prefixes.
        OperationResult result = run("hpdi_bizdatabillent", "save_validate", Map.of("OPERATE_SRC", "import"),
                entry(801, 500, 910, item(14, "旧津贴", 1030, "0"), "1", "2026-06-05", Map.of()),
                entry(802, 500, 911, I12, "1", "2026-06-05", without("payrollgrp")),
                entry(803, 500, 912, I12, "1", "2026-06-05", Map.of("entryentity",
                        List.of(Map.of("bizitem", I12, "value", "1", "effectivedate", "2026-06-05", "expirydate", "2026-06-04")))),
                entry(804, 500, 913, I12, "1", "2026-07-02", Map.of()),
                entry(805, 500, 914, I12, "1", "2026-06-05", Map.of()),
                // bill 503's template requires no payroll group; an empty detail list has nothing to check
                entry(806, 503, 915, I12, "1", "2026-06-05", without("payrollgrp")),
                entry(807, 500, 916, I12, "1", "2026-06-05", Map.of("entryentity", List.of())));

        // Entry 803 expires on 2026-06-04, one day before it takes effect, and 804's date of
        // 2026-07-02 lies outside the June period.
        assertEquals(Map.of(801L, "业务项目“旧津贴”不在业务数据模板中或不是有效状态。", 802L, "薪资核算组为必录，请按要求填写。",
                803L, "失效日期不能早于生效日期。", 804L, "生效日期需在薪资期间开始/结束日期[2026-06-01~2026-06-30]范围内。"), errors(result));
        // Entry 806 passes because bill 503 needs no payroll group, and 807 passes because an
        // empty detail list has nothing to check.
        assertEquals(List.of(805L, 806L, 807L), result.getSuccessPkIds());
    }
}
