package kd.swc.hpdi.opplugin.bizdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.OperationEngine;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.MemoryStore;
import kd.bos.runner.Runner;
import kd.bos.service.PayrollService;
import kd.bos.service.ServiceFactory;
import kd.swc.hsbp.common.cache.SWCAppCache;

class BizDataOperationsTest {

    private static final PayrollService PAYROLL = ServiceFactory.getService(PayrollService.class);

    @BeforeEach
    void load() throws Exception {
        Runner.load("src/test/resources/bizdata-ops.json");
    }

    private static OperationResult run(String entity, String operation, long... ids) {
        DynamicObject[] rows = Arrays.stream(ids).mapToObj(id -> row(entity, id)).toArray(DynamicObject[]::new);
        return OperationEngine.execute(entity, operation, rows, OperateOption.create());
    }

    private static DynamicObject row(String entity, long id) {
        return MemoryStore.rows(entity).stream().filter(row -> row.getLong("id") == id).findFirst().orElseThrow();
    }

    private static String status(String entity, long id) {
        return row(entity, id).getString("bizdatastatus");
    }

    private static List<Long> held() {
        return PAYROLL.held().stream().map(row -> row.getLong("id")).toList();
    }

    @Test
    void calSalaryPushesBillTypeOneRowsAndRecordsAndReleasesTheLock() {
        OperationResult result = run("hpdi_bizdata", "calsalary", 7301, 7302, 7303, 7304, 7305);
        assertEquals("推送算薪已完成，请点击“刷新”查看业务数据处理状态。", result.getMessage());
        assertEquals(List.of(7301L, 7305L), held());
        assertEquals("3", status("hpdi_bizdata", 7301));
        assertNotNull(row("hpdi_bizdata", 7301).getDate("submitdate"));
        assertEquals("4", status("hpdi_bizdata", 7302));
        assertEquals("算薪不接收：缺少项目值。", row("hpdi_bizdata", 7302).getString("errormsg"));
        assertEquals(List.of("1", "5"), List.of(status("hpdi_bizdata", 7303), status("hpdi_bizdata", 7304)));
        assertEquals(List.of("3", "4"), List.of(status("hpdi_bizdatabillent", 7002), status("hpdi_bizdatabillent", 7003)));
        assertEquals("算薪不接收：缺少项目值。", row("hpdi_bizdatabillent", 7003).getString("errormsg"));
        assertEquals(3, MemoryStore.rows("hpdi_bizdataoperatelog").size());
        assertEquals(List.of("703"), List.copyOf(SWCAppCache.all().get("hpdi_bizdatabill_mutex").keySet()));

        assertTrue(run("hpdi_bizdatarecord", "calsalary", 7401).isSuccess());
        assertEquals(List.of("3", "3", "3"), List.of(status("hpdi_bizdatarecord", 7401),
                status("hpdi_bizdata", 7411), status("hpdi_bizdata", 7412)));
        assertEquals(List.of(7301L, 7305L, 7411L, 7412L), held());
    }

    @Test
    void recordPushFailsWhenAnyOfItsRowsIsRefused() {
        DynamicObject first = row("hpdi_bizdata", 7411);
        first.set("calperiod", null);
        MemoryStore.save("hpdi_bizdata", new DynamicObject[] {first});

        run("hpdi_bizdatarecord", "calsalary", 7401);

        assertEquals(List.of("4", "4", "3"), List.of(status("hpdi_bizdatarecord", 7401),
                status("hpdi_bizdata", 7411), status("hpdi_bizdata", 7412)));
        assertEquals("算薪不接收：缺少薪资期间。", row("hpdi_bizdata", 7411).getString("errormsg"));
    }

    @Test
    void rollbackWithdrawsPushedRowsAndReportsTheOthersByCode() {
        run("hpdi_bizdata", "calsalary", 7301, 7305);
        run("hpdi_bizdatarecord", "calsalary", 7401);

        OperationResult result = run("hpdi_bizdata", "nocirclerollback", 7301, 7501, 7502);
        assertTrue(result.isSuccess());
        assertEquals(List.of(7301L), result.getSuccessPkIds());
        assertEquals(List.of("N-1：算薪中没有该业务数据，不能撤回。", "N-2：撤回失败：只有“已推送算薪”的数据才能撤回。"),
                result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).toList());
        assertEquals(List.of("7", "3", "1"), List.of(status("hpdi_bizdata", 7301), status("hpdi_bizdata", 7501),
                status("hpdi_bizdata", 7502)));
        assertEquals("7", status("hpdi_bizdatabillent", 7002));
        DynamicObject log = MemoryStore.rows("hpdi_bizdataoperatelog").get(4);
        assertEquals(List.of("C-1", "已推送算薪", "已撤回"), List.of(log.getString("bizdatacode"),
                log.getString("beforestatus"), log.getString("afterstatus")));

        assertTrue(run("hpdi_bizdatarecord", "nocirclerollback", 7401).isSuccess());
        assertEquals(List.of("7", "7", "7"), List.of(status("hpdi_bizdatarecord", 7401),
                status("hpdi_bizdata", 7411), status("hpdi_bizdata", 7412)));
        assertEquals(List.of(7305L), held());
        assertNull(SWCAppCache.all().get("hpdi_bizdatabill_mutex").get("701"));
    }
}
