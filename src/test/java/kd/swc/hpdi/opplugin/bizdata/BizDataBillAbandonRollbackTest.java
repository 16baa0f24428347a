/*
 * Runs abandonbizdata, rollbackbizdata and calsalary on bills of bill-push.json. It then checks
 * data rows, records, operation logs, bill entries, bill push status and the bill mutex. lockOf
 * reads which operation holds a bill's lock, and null means none does.
 */
package kd.swc.hpdi.opplugin.bizdata;

import static kd.swc.hpdi.opplugin.StoredRows.row;
import static kd.swc.hpdi.opplugin.StoredRows.run;
import static kd.swc.hpdi.opplugin.StoredRows.status;
import static kd.swc.hpdi.opplugin.web.basedata.BizDataBillCalSalaryTest.lockOf;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mq.MessageQueueService;
import kd.bos.orm.MemoryStore;
import kd.bos.runner.Runner;
import kd.bos.schedule.BackgroundTaskService;
import kd.bos.service.ServiceFactory;

class BizDataBillAbandonRollbackTest {

    @BeforeEach
    void load() throws IOException {
        Runner.load("src/test/resources/bill-push.json");
    }

    @Test
    void abandonDisablesRowsWholeRecordsLogsEntriesAndReleasesTheLock() {
        // Bills 108 and 109 are abandoned in one call.
        OperationResult result = run("hpdi_bizdatabill", "abandonbizdata", 108, 109);

        assertTrue(result.isSuccess(), result.getMessage());
        // Rows 1811, 1812 and 1911 move to 5, while 1912 keeps 3, so some rows of a bill can stay
        // as they were. Record 1801 moves to 5 as a whole.
        assertEquals(List.of("5", "5", "5", "3"), List.of(1811L, 1812L, 1911L, 1912L).stream()
                .map(id -> status("hpdi_bizdata", id)).collect(Collectors.toList()));
        assertEquals("5", status("hpdi_bizdatarecord", 1801));
        List<DynamicObject> logs = MemoryStore.rows("hpdi_bizdataoperatelog");
        // There is one log per abandoned entry, in the order the entries were handled. Each log
        // keeps its entry's code, its horizontal flag and its status before the change.
        assertEquals(List.of("AH-1:true:推送算薪失败", "AV-1:false:待推送算薪"), logs.stream()
                .map(log -> log.getString("bizdatacode") + ":" + log.getBoolean("ishorizontal") + ":" + log.getString("beforestatus"))
                .collect(Collectors.toList()));
        assertEquals("已废弃", logs.get(1).getString("afterstatus"));
        assertEquals(81L, logs.get(1).getLong("org.id"));
        assertEquals(List.of("5", "5", "3"), List.of(1881L, 1981L, 1982L).stream()
                .map(id -> status("hpdi_bizdatabillent", id)).collect(Collectors.toList()));
        // Both bills end at 24, partly abandoned, because each still has a row that is not 5; bill
        // 109's row 1912 stays 3. This matches case {"358","24"} of the push-status rules.
        assertEquals("24", row("hpdi_bizdatabill", 108).getString("transsalarystatus"));
        assertEquals("24", row("hpdi_bizdatabill", 109).getString("transsalarystatus"));
        // The operation releases each bill's lock when it finishes.
        assertNull(lockOf(108));
        assertNull(lockOf(109));
    }

    @Test
    void rollbackMovesPushedRowsDispatchesTheTaskAndRefusesCycleAndUnpushedBills() {
        // Of the four bills, only 103 and 110 pass. The other two are refused, with one message
        // each, in the order asserted below.
        OperationResult result = run("hpdi_bizdatabill", "rollbackbizdata", 103, 104, 107, 110);

        assertTrue(result.isSuccess(), result.getMessage());
        assertEquals(List.of(103L, 110L), result.getSuccessPkIds());
        assertEquals(List.of("提报单（BD-CY）：仅支持“审批状态”为“审批通过”且“模板类型”为“非循环”的数据进行处理。",
                "提报单（BD-N）：不存在业务数据状态为（已推送算薪）的业务数据。"),
                result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.toList()));
        for (long billId : new long[] {103, 110}) {
            // Each passing bill reads 31 (rolling back) and ischange 1. It is still held by
            // rollbackbizdata after the call returns.
            assertEquals("31", row("hpdi_bizdatabill", billId).getString("transsalarystatus"));
            assertEquals("1", row("hpdi_bizdatabill", billId).getString("ischange"));
            assertEquals("rollbackbizdata", lockOf(billId));
        }
        // The rows of the passing bills, 1311, 1312, 2111 and 2112, move to 9, while row 1411
        // stays 3.
        assertEquals(List.of("9", "9", "9", "9", "3"), List.of(1311L, 1312L, 2111L, 2112L, 1411L).stream()
                .map(id -> status("hpdi_bizdata", id)).collect(Collectors.toList()));
        assertEquals("9", status("hpdi_bizdatarecord", 2101));
        // Refused bill 104 keeps 11 and takes no lock. Exactly one background task is queued for
        // both passing bills.
        assertEquals("11", row("hpdi_bizdatabill", 104).getString("transsalarystatus"));
        assertEquals(1, ServiceFactory.getService(BackgroundTaskService.class).getTasks().size());
        assertNull(lockOf(104));
    }

    @Test
    void aLockedBillRefusesEachOperationNamingTheBillAndTheHolder() {
        // Bill 106 is held by abandonbizdata in the fixture. Every operation is refused with the
        // same message, naming the bill and the holder's operation, even abandonbizdata itself.
        for (String operation : new String[] {"calsalary", "abandonbizdata", "rollbackbizdata"}) {
            OperationResult result = run("hpdi_bizdatabill", operation, 106);

            assertFalse(result.isSuccess(), operation);
            assertEquals("提报单（BD-L）正在执行“废弃数据”操作，请稍后再试。", result.getMessage(), operation);
        }
        // Nothing changed: the rows, the bill status and the holder all remain, and neither a
        // message nor a task was queued.
        assertEquals("1", status("hpdi_bizdata", 1611));
        assertEquals("3", status("hpdi_bizdata", 1612));
        assertEquals("20", row("hpdi_bizdatabill", 106).getString("transsalarystatus"));
        assertEquals("abandonbizdata", lockOf(106));
        assertTrue(ServiceFactory.getService(MessageQueueService.class).getMessages().isEmpty());
        assertTrue(ServiceFactory.getService(BackgroundTaskService.class).getTasks().isEmpty());
    }
}
