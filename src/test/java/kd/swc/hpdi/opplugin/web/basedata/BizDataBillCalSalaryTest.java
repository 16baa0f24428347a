package kd.swc.hpdi.opplugin.web.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.OperationEngine;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mq.MessageQueueService;
import kd.bos.orm.MemoryStore;
import kd.bos.runner.Runner;
import kd.bos.service.ServiceFactory;
import kd.swc.hsbp.common.cache.SWCAppCache;

public class BizDataBillCalSalaryTest {

    @BeforeEach
    void load() throws IOException {
        Runner.load("src/test/resources/bill-push.json");
    }

    public static OperationResult run(String operation, Long... billIds) {
        List<Long> ids = Arrays.asList(billIds);
        DynamicObject[] bills = MemoryStore.rows("hpdi_bizdatabill").stream()
                .filter(bill -> ids.contains(bill.getLong("id"))).toArray(DynamicObject[]::new);
        return OperationEngine.execute("hpdi_bizdatabill", operation, bills, OperateOption.create());
    }

    public static String field(String entity, long id, String property) {
        return MemoryStore.rows(entity).stream().filter(row -> row.getLong("id") == id)
                .findFirst().orElseThrow().getString(property);
    }

    public static String lockOf(long billId) {
        return SWCAppCache.get("hpdi_bizdatabill_mutex").get(String.valueOf(billId), String.class);
    }

    @Test
    void calSalaryPushesVerticalAndHorizontalBillsAndKeepsThemLocked() {
        OperationResult result = run("calsalary", 101L, 102L);

        assertTrue(result.isSuccess(), result.getMessage());
        assertEquals(List.of("30", "30"), List.of(field("hpdi_bizdatabill", 101, "transsalarystatus"),
                field("hpdi_bizdatabill", 102, "transsalarystatus")));
        assertEquals(List.of("2", "2", "3", "2", "2", "2", "2"), List.of(1011L, 1012L, 1013L, 1211L, 1212L, 1221L, 1222L)
                .stream().map(id -> field("hpdi_bizdata", id, "bizdatastatus")).collect(Collectors.toList()));
        assertEquals("2", field("hpdi_bizdatarecord", 1201, "bizdatastatus"));
        assertEquals("2", field("hpdi_bizdatarecord", 1202, "bizdatastatus"));
        assertEquals(List.of(Map.of("applyno", "BD-V", "bizdataids", List.of(1011L, 1012L)),
                Map.of("applyno", "BD-H", "bizdataids", List.of(1211L, 1212L, 1221L, 1222L))),
                ServiceFactory.getService(MessageQueueService.class).getMessages().stream()
                        .map(message -> message.get("message")).collect(Collectors.toList()));
        assertEquals(2, SWCAppCache.get("hpdi").get("BD-V_bizdata_total_count", Integer.class));
        assertEquals(4, SWCAppCache.get("hpdi").get("BD-H_bizdata_total_count", Integer.class));
        assertEquals("calsalary", lockOf(101));
        assertEquals("calsalary", lockOf(102));

        OperationResult again = run("calsalary", 101L);
        assertFalse(again.isSuccess());
        assertEquals("提报单（BD-V）当前推送状态为“推送算薪中”，请稍后再试。", again.getAllErrorInfo().get(0).getMessage());
        assertEquals(2, ServiceFactory.getService(MessageQueueService.class).getMessages().size());
    }

    @Test
    void calSalaryRefusesUnapprovedOutOfRangeAndEmptyBills() {
        OperationResult result = run("calsalary", 105L, 103L, 107L);

        assertFalse(result.isSuccess());
        assertEquals(List.of("提报单（BD-R）业务数据推送状态不在允许推送的范围内（全部待推送算薪、全部推送算薪失败、全部撤回、部分待推送算薪、部分推送算薪失败、部分算薪驳回、部分撤回、部分已废弃、部分算薪废弃）。",
                "提报单（BD-D）仅支持“审批状态”为“审批通过”的数据进行处理。",
                "提报单（BD-N）：不存在业务数据状态为（待推送算薪、推送算薪失败、已撤回）的业务数据。"),
                result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.toList()));
        assertEquals("1", field("hpdi_bizdata", 1511, "bizdatastatus"));
        assertEquals(null, lockOf(105));
    }
}
