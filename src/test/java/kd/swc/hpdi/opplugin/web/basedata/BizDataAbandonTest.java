/*
 * Runs the abandon operation on business data rows (hpdi_bizdata) and records (hpdi_bizdatarecord)
 * from the bizdata-ops.json fixture, then reads back their status; 5 is the abandoned status these
 * tests expect. Abandoning spreads: a data row takes its bill entry with it, and a record takes
 * its data rows. Items are judged one by one, so a refused item does not stop the others in the
 * same call.
 */
package kd.swc.hpdi.opplugin.web.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.swc.hpdi.opplugin.StoredRows.run;
import static kd.swc.hpdi.opplugin.StoredRows.status;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.MemoryStore;
import kd.bos.runner.Runner;
import kd.swc.hsbp.common.cache.SWCAppCache;

class BizDataAbandonTest {

    @BeforeEach
    void load() throws Exception {
        Runner.load("src/test/resources/bizdata-ops.json");
    }

    @Test
    void abandonDisablesDataAndRecordsWithTheirRowsLogsAndEntries() {
        OperationResult result = run("hpdi_bizdata", "abandon", 7101);
        assertTrue(result.isSuccess());
        assertEquals("5", status("hpdi_bizdata", 7101));
        // Entry 7001 is not named in the call; it follows data row 7101.
        assertEquals("5", status("hpdi_bizdatabillent", 7001));

        assertTrue(run("hpdi_bizdatarecord", "abandon", 7201).isSuccess());
        assertEquals(List.of("5", "5", "5"), List.of(status("hpdi_bizdatarecord", 7201),
                status("hpdi_bizdata", 7211), status("hpdi_bizdata", 7212)));
        List<DynamicObject> logs = MemoryStore.rows("hpdi_bizdataoperatelog");
        // There are two logs for the two calls, each with its status before and after; the rows
        // abandoned along with 7101 and 7201 get no log of their own.
        assertEquals(List.of("A-1:待推送算薪>已废弃", "R-1:推送算薪失败>已废弃"), logs.stream().map(log -> log.getString("bizdatacode")
                + ":" + log.getString("beforestatus") + ">" + log.getString("afterstatus")).toList());
        assertEquals(List.of("703"), List.copyOf(SWCAppCache.all().get("hpdi_bizdatabill_mutex").keySet()));
    }

    @Test
    void abandonRefusesOtherStatusesAndLockedBills() {
        OperationResult result = run("hpdi_bizdata", "abandon", 7101, 7102);
        // With 7101 and 7102 in one call, 7101 is abandoned, while 7102, whose status 3 is outside
        // the two allowed ones, is refused and left unchanged.
        assertEquals(List.of(7101L), result.getSuccessPkIds());
        assertEquals("A-2:废弃失败：只有“待推送算薪”和“推送算薪失败”的数据才能被废弃。", result.getAllErrorInfo().get(0).getMessage());
        assertEquals("3", status("hpdi_bizdata", 7102));

        result = run("hpdi_bizdata", "abandon", 7103);
        assertFalse(result.isSuccess());
        // Data row 7103 is refused because its bill P-L is in a push to salary calculation (推送算薪).
        // With no other item in the call, the result fails and 7103 keeps status 1.
        assertEquals("提报单（P-L）正在执行“推送算薪”操作，请稍后再试。", result.getAllErrorInfo().get(0).getMessage());
        assertEquals("1", status("hpdi_bizdata", 7103));
    }
}
