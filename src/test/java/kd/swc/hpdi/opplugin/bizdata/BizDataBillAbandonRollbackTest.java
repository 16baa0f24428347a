package kd.swc.hpdi.opplugin.bizdata;

import static kd.swc.hpdi.opplugin.web.basedata.BizDataBillCalSalaryTest.field;
import static kd.swc.hpdi.opplugin.web.basedata.BizDataBillCalSalaryTest.lockOf;
import static kd.swc.hpdi.opplugin.web.basedata.BizDataBillCalSalaryTest.run;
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
        OperationResult result = run("abandonbizdata", 108L, 109L);

        assertTrue(result.isSuccess(), result.getMessage());
        assertEquals(List.of("5", "5", "5", "3"), List.of(1811L, 1812L, 1911L, 1912L).stream()
                .map(id -> field("hpdi_bizdata", id, "bizdatastatus")).collect(Collectors.toList()));
        assertEquals("5", field("hpdi_bizdatarecord", 1801, "bizdatastatus"));
        List<DynamicObject> logs = MemoryStore.rows("hpdi_bizdataoperatelog");
        assertEquals(List.of("AH-1:true:推送算薪失败", "AV-1:false:待推送算薪"), logs.stream()
                .map(log -> log.getString("bizdatacode") + ":" + log.getBoolean("ishorizontal") + ":" + log.getString("beforestatus"))
                .collect(Collectors.toList()));
        assertEquals("已废弃", logs.get(1).getString("afterstatus"));
        assertEquals(81L, logs.get(1).getLong("org.id"));
        assertEquals(List.of("5", "5", "3"), List.of(1881L, 1981L, 1982L).stream()
                .map(id -> field("hpdi_bizdatabillent", id, "bizdatastatus")).collect(Collectors.toList()));
        assertEquals("24", field("hpdi_bizdatabill", 108, "transsalarystatus"));
        assertEquals("24", field("hpdi_bizdatabill", 109, "transsalarystatus"));
        assertNull(lockOf(108));
        assertNull(lockOf(109));
    }

    @Test
    void rollbackMovesPushedRowsDispatchesTheTaskAndRefusesCycleAndUnpushedBills() {
        OperationResult result = run("rollbackbizdata", 103L, 104L, 107L, 110L);

        assertTrue(result.isSuccess(), result.getMessage());
        assertEquals(List.of(103L, 110L), result.getSuccessPkIds());
        assertEquals(List.of("提报单（BD-CY）：仅支持“审批状态”为“审批通过”且“模板类型”为“非循环”的数据进行处理。",
                "提报单（BD-N）：不存在业务数据状态为（已推送算薪）的业务数据。"),
                result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.toList()));
        for (long billId : new long[] {103, 110}) {
            assertEquals("31", field("hpdi_bizdatabill", billId, "transsalarystatus"));
            assertEquals("1", field("hpdi_bizdatabill", billId, "ischange"));
            assertEquals("rollbackbizdata", lockOf(billId));
        }
        assertEquals(List.of("9", "9", "9", "9", "3"), List.of(1311L, 1312L, 2111L, 2112L, 1411L).stream()
                .map(id -> field("hpdi_bizdata", id, "bizdatastatus")).collect(Collectors.toList()));
        assertEquals("9", field("hpdi_bizdatarecord", 2101, "bizdatastatus"));
        assertEquals("11", field("hpdi_bizdatabill", 104, "transsalarystatus"));
        assertEquals(1, ServiceFactory.getService(BackgroundTaskService.class).getTasks().size());
        assertNull(lockOf(104));
    }

    @Test
    void aLockedBillRefusesEachOperationNamingTheBillAndTheHolder() {
        for (String operation : new String[] {"calsalary", "abandonbizdata", "rollbackbizdata"}) {
            OperationResult result = run(operation, 106L);

            assertFalse(result.isSuccess(), operation);
            assertEquals("提报单（BD-L）正在执行“废弃数据”操作，请稍后再试。", result.getMessage(), operation);
        }
        assertEquals("1", field("hpdi_bizdata", 1611, "bizdatastatus"));
        assertEquals("3", field("hpdi_bizdata", 1612, "bizdatastatus"));
        assertEquals("20", field("hpdi_bizdatabill", 106, "transsalarystatus"));
        assertEquals("abandonbizdata", lockOf(106));
        assertTrue(ServiceFactory.getService(MessageQueueService.class).getMessages().isEmpty());
        assertTrue(ServiceFactory.getService(BackgroundTaskService.class).getTasks().isEmpty());
    }
}
