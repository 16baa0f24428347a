/*
 * Runs save, calsalary and nocirclerollback on hpdi_bizdata and hpdi_bizdatarecord with data from
 * bizdata-ops.json. It checks error messages, stored statuses, operation logs, the bill mutex
 * cache and the rows that PayrollService holds. Pushes add rows to that held list, and rollbacks
 * take them out again. The fixture also carries save operations, and saveRows turns their rows
 * into objects.
 */
package kd.swc.hpdi.opplugin.bizdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.swc.hpdi.opplugin.StoredRows.run;
import static kd.swc.hpdi.opplugin.StoredRows.row;
import static kd.swc.hpdi.opplugin.StoredRows.status;
import static kd.swc.hpdi.opplugin.web.basedata.BizDataBillCalSalaryTest.lockOf;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DynamicObjectJson;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.MemoryStore;
import kd.bos.runner.Runner;
import kd.bos.service.PayrollService;
import kd.bos.service.ServiceFactory;
import kd.swc.hsbp.common.cache.SWCAppCache;

class BizDataOperationsTest {

    private static final PayrollService PAYROLL = ServiceFactory.getService(PayrollService.class);

    /**
     * The operations list of the fixture, read again before each test.
     */
    private List<?> operations;

    @BeforeEach
    void load() throws Exception {
        operations = (List<?>) Runner.load("src/test/resources/bizdata-ops.json").get("operations");
    }

    /** The rows of the fixture's save operation at that index, as the runner gives them. */
    private List<DynamicObject> saveRows(int index) {
        // The index selects the save operation: 0 gives the rows with message text, 1 the rows run
        // with return_error_code.
        List<?> rows = (List<?>) ((Map<?, ?>) operations.get(index)).get("rows");
        return rows.stream().map(row -> DynamicObjectJson.toDynamicObject("hpdi_bizdata", (Map<?, ?>) row)).collect(Collectors.toList());
    }

    private static OperationResult save(List<DynamicObject> rows, Map<String, String> variables) {
        return run("hpdi_bizdata", "save", variables, rows.toArray(new DynamicObject[0]));
    }

    private static List<String> messages(OperationResult result) {
        // Messages in the order the errors were reported, so list equality also checks that order.
        return result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).toList();
    }

    private static List<Long> held() {
        // Ids of the rows PayrollService currently holds, in the order it holds them.
        return PAYROLL.held().stream().map(row -> row.getLong("id")).toList();
    }

    @Test
    void saveStoresGoodRowsAndRefusesEachBrokenRuleWithItsMessage() {
        // Exactly one row of the first operation passes, and its value reads back as 12.50. Each
        // other row breaks one rule, and its message appears in the list below.
        OperationResult result = save(saveRows(0), Map.of());

        assertEquals(1, result.getSuccessPkIds().size());
        assertEquals("12.50", row("hpdi_bizdata", (Long) result.getSuccessPkIds().get(0)).getString("value"));
        assertEquals(List.of("生效日期不能晚于失效日期。", "业务数据识别号已存在。",
                "生效日期需在薪资期间开始/结束日期[2026-03-01~2026-03-31]范围内。", "“天数”项目值不符合最小（0）、最大（30）输入值的要求。",
                "“系数”项目值小数位数需控制在1内。", "“日期”项目值不符合最早（2026-03-01）、最晚（2026-03-31）日期要求。",
                "“备注”项目值长度不符合业务项目数据长度（4）要求。", "金额类型的项目“奖金”币种需要在业务项目规定的币种范围内[人民币]。",
                "在业务数据生效日期所在薪资期间内，该人员同一任职同一项目的业务数据已存在且不支持多次提报，识别号S-0。"), messages(result));

        // return_error_code true makes the errors come back as codes instead of text.
        result = save(saveRows(1), Map.of("return_error_code", "true"));
        assertEquals(List.of("1010", "1091", "out_input_time"), messages(result));
    }

    @Test
    void oneTimeItemCountsOtherLiveDataOfThePeriodButNotItsOwnCodeOrDisabledData() {
        // S-1 of person 82 (whose S-00 is disabled), S-0 itself saved again, then each person once more
        DynamicObject good = saveRows(0).get(0);
        // Person 81 is taken from stored row 7601, which is S-0.
        Object person81 = row("hpdi_bizdata", 7601).get("empposorgrel");
        List<DynamicObject> rows = List.of(good, good.copy(), good.copy(), good.copy());
        // Row 1 saves S-0 again under its own id, 7601. Row 2 (S-12) is a second entry for person
        // 81, and row 3 (S-13) a second for the good row's person.
        rows.get(1).set("id", 7601L);
        rows.get(1).set("bizdatacode", "S-0");
        rows.get(1).set("empposorgrel", person81);
        rows.get(2).set("bizdatacode", "S-12");
        rows.get(2).set("empposorgrel", person81);
        rows.get(3).set("bizdatacode", "S-13");

        OperationResult result = save(rows, Map.of());

        // S-1 passes even though person 82 has S-00, because that row is disabled. S-0 passes
        // because its own code is not counted. S-12 and S-13 both collide, for two errors.
        assertEquals(List.of("在业务数据生效日期所在薪资期间内，该人员同一任职同一项目的业务数据已存在且不支持多次提报。",
                "在业务数据生效日期所在薪资期间内，该人员同一任职同一项目的业务数据已存在且不支持多次提报。"), messages(result));
        assertEquals(2, result.getSuccessPkIds().size());
        // The second success is 7601 itself, whose value is overwritten with 12.50.
        assertEquals(7601L, result.getSuccessPkIds().get(1));
        assertEquals("12.50", row("hpdi_bizdata", 7601).getString("value"));
    }

    /** Stores the rows again with another bill type. */
    private static void setBillType(String billType, long... ids) {
        for (long id : ids) {
            DynamicObject bizData = row("hpdi_bizdata", id);
            bizData.set("billtype", billType);
            MemoryStore.save("hpdi_bizdata", new DynamicObject[] {bizData});
        }
    }

    @Test
    void calSalaryPushesRowsOfEveryBillTypeButTwoAndRecordsAndReleasesTheLock() {
        // Row 7305 gets a null bill type but is still pushed. 7411 and 7412 become type 3 for the
        // record push below.
        setBillType(null, 7305);
        setBillType("3", 7411, 7412);
        // Rows 7301 and 7305 are held, and 7302 is refused by payroll with status 4 and an error
        // message. 7303 stays 1 and 7304 stays 5.
        OperationResult result = run("hpdi_bizdata", "calsalary", 7301, 7302, 7303, 7304, 7305);
        assertEquals("推送算薪已完成，请点击“刷新”查看业务数据处理状态。", result.getMessage());
        assertEquals(List.of(7301L, 7305L), held());
        assertEquals("3", status("hpdi_bizdata", 7301));
        assertNotNull(row("hpdi_bizdata", 7301).getDate("submitdate"));
        assertEquals("4", status("hpdi_bizdata", 7302));
        assertEquals("算薪不接收：缺少项目值。", row("hpdi_bizdata", 7302).getString("errormsg"));
        assertEquals(List.of("1", "5"), List.of(status("hpdi_bizdata", 7303), status("hpdi_bizdata", 7304)));
        // Bill entries follow their rows: 7002 reads 3, and 7003 reads 4 with the same error text.
        assertEquals(List.of("3", "4"), List.of(status("hpdi_bizdatabillent", 7002), status("hpdi_bizdatabillent", 7003)));
        assertEquals("算薪不接收：缺少项目值。", row("hpdi_bizdatabillent", 7003).getString("errormsg"));
        assertEquals(3, MemoryStore.rows("hpdi_bizdataoperatelog").size());
        // After the push, the mutex cache holds only key 703.
        assertEquals(List.of("703"), List.copyOf(SWCAppCache.all().get("hpdi_bizdatabill_mutex").keySet()));

        // A record push moves the record and both of its rows to 3 and adds 7411 and 7412 to the
        // held list.
        assertTrue(run("hpdi_bizdatarecord", "calsalary", 7401).isSuccess());
        assertEquals(List.of("3", "3", "3"), List.of(status("hpdi_bizdatarecord", 7401),
                status("hpdi_bizdata", 7411), status("hpdi_bizdata", 7412)));
        assertEquals(List.of(7301L, 7305L, 7411L, 7412L), held());
    }

    @Test
    void recordPushFailsWhenAnyOfItsRowsIsRefusedAndIsNotRolledBackThen() {
        DynamicObject first = row("hpdi_bizdata", 7411);
        // With calperiod cleared, payroll refuses 7411. One refused row is enough to fail the
        // whole record and its entry 7004, while 7412 is still held at 3.
        first.set("calperiod", null);
        MemoryStore.save("hpdi_bizdata", new DynamicObject[] {first});

        run("hpdi_bizdatarecord", "calsalary", 7401);

        assertEquals(List.of("4", "4", "3", "4"), List.of(status("hpdi_bizdatarecord", 7401),
                status("hpdi_bizdata", 7411), status("hpdi_bizdata", 7412), status("hpdi_bizdatabillent", 7004)));
        assertEquals("算薪不接收：缺少薪资期间。", row("hpdi_bizdata", 7411).getString("errormsg"));
        assertEquals("算薪不接收：缺少薪资期间。", row("hpdi_bizdatabillent", 7004).getString("errormsg"));

        int logs = MemoryStore.rows("hpdi_bizdataoperatelog").size();
        // The record is 4, not pushed, so its rollback is refused as a whole. 7412 stays held, and
        // no log is added.
        OperationResult result = run("hpdi_bizdatarecord", "nocirclerollback", 7401);
        assertEquals(List.of(), result.getSuccessPkIds());
        assertEquals(List.of("RC-1：撤回失败：只有“已推送算薪”的数据才能撤回。"), messages(result));
        assertEquals(List.of("4", "4", "3", "4"), List.of(status("hpdi_bizdatarecord", 7401),
                status("hpdi_bizdata", 7411), status("hpdi_bizdata", 7412), status("hpdi_bizdatabillent", 7004)));
        assertEquals(List.of(7412L), held());
        assertEquals(logs, MemoryStore.rows("hpdi_bizdataoperatelog").size());
    }

    @Test
    void rollbackWithdrawsPushedRowsAndReportsTheOthersByCode() {
        // Rows 7301 and 7305 and record 7401 are pushed first, so that there is something to roll
        // back.
        run("hpdi_bizdata", "calsalary", 7301, 7305);
        run("hpdi_bizdatarecord", "calsalary", 7401);

        // 7301 rolls back to 7. 7501 is at 3 but not held by payroll, and 7502 is still 1; each
        // error is prefixed by its row's code.
        OperationResult result = run("hpdi_bizdata", "nocirclerollback", 7301, 7501, 7502);
        assertTrue(result.isSuccess());
        assertEquals(List.of(7301L), result.getSuccessPkIds());
        assertEquals(List.of("N-1：算薪中没有该业务数据，不能撤回。", "N-2：撤回失败：只有“已推送算薪”的数据才能撤回。"),
                result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).toList());
        assertEquals(List.of("7", "3", "1"), List.of(status("hpdi_bizdata", 7301), status("hpdi_bizdata", 7501),
                status("hpdi_bizdata", 7502)));
        assertEquals("7", status("hpdi_bizdatabillent", 7002));
        // Index 4 is the fifth log. It records C-1 going from 已推送算薪 to 已撤回.
        DynamicObject log = MemoryStore.rows("hpdi_bizdataoperatelog").get(4);
        assertEquals(List.of("C-1", "已推送算薪", "已撤回"), List.of(log.getString("bizdatacode"),
                log.getString("beforestatus"), log.getString("afterstatus")));

        // Rolling back the record moves it and both rows to 7, and they leave the held list. Only
        // 7305 remains held, and bill 701's lock is gone.
        assertTrue(run("hpdi_bizdatarecord", "nocirclerollback", 7401).isSuccess());
        assertEquals(List.of("7", "7", "7"), List.of(status("hpdi_bizdatarecord", 7401),
                status("hpdi_bizdata", 7411), status("hpdi_bizdata", 7412)));
        assertEquals(List.of(7305L), held());
        assertNull(lockOf(701));
    }
}
