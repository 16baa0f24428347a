/*
 * Runs the calsalary operation, which pushes approved hpdi_bizdatabill bills to salary
 * calculation, on the bill-push.json fixture. A pushed bill gets push status 30, and its eligible
 * data rows and records get status 2. The push also sends one message queue entry per bill listing
 * the data ids and keeps a total count per bill number in the hpdi app cache. It leaves a
 * calsalary lock in the hpdi_bizdatabill_mutex region, keyed by bill id, which stays after the
 * operation. Bills are refused when they are not approved, outside the allowed push statuses, or
 * without data in a pushable status.
 */
package kd.swc.hpdi.opplugin.web.basedata;

import static kd.swc.hpdi.opplugin.StoredRows.row;
import static kd.swc.hpdi.opplugin.StoredRows.run;
import static kd.swc.hpdi.opplugin.StoredRows.status;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mq.MessageQueueService;
import kd.bos.runner.Runner;
import kd.bos.service.ServiceFactory;
import kd.swc.hsbp.common.cache.SWCAppCache;

public class BizDataBillCalSalaryTest {

    @BeforeEach
    void load() throws IOException {
        Runner.load("src/test/resources/bill-push.json");
    }

    public static String lockOf(long billId) {
        // Reads the lock value stored for a bill id; the last test expects null for a bill that
        // holds no lock.
        return SWCAppCache.get("hpdi_bizdatabill_mutex").get(String.valueOf(billId), String.class);
    }

    @Test
    void calSalaryPushesVerticalAndHorizontalBillsAndKeepsThemLocked() {
        OperationResult result = run("hpdi_bizdatabill", "calsalary", 101, 102);

        assertTrue(result.isSuccess(), result.getMessage());
        assertEquals(List.of("30", "30"), List.of(row("hpdi_bizdatabill", 101).getString("transsalarystatus"),
                row("hpdi_bizdatabill", 102).getString("transsalarystatus")));
        // Data row 1013 keeps status 3 while the other six go to 2, and it is left out of BD-V's
        // message, which lists only 1011 and 1012.
        assertEquals(List.of("2", "2", "3", "2", "2", "2", "2"), List.of(1011L, 1012L, 1013L, 1211L, 1212L, 1221L, 1222L)
                .stream().map(id -> status("hpdi_bizdata", id)).collect(Collectors.toList()));
        assertEquals("2", status("hpdi_bizdatarecord", 1201));
        assertEquals("2", status("hpdi_bizdatarecord", 1202));
        // The messages come one per bill in call order; BD-H lists four data ids.
        assertEquals(List.of(Map.of("applyno", "BD-V", "bizdataids", List.of(1011L, 1012L)),
                Map.of("applyno", "BD-H", "bizdataids", List.of(1211L, 1212L, 1221L, 1222L))),
                ServiceFactory.getService(MessageQueueService.class).getMessages().stream()
                        .map(message -> message.get("message")).collect(Collectors.toList()));
        // The counts equal the number of ids in each message: 2 for BD-V and 4 for BD-H.
        assertEquals(2, SWCAppCache.get("hpdi").get("BD-V_bizdata_total_count", Integer.class));
        assertEquals(4, SWCAppCache.get("hpdi").get("BD-H_bizdata_total_count", Integer.class));
        assertEquals("calsalary", lockOf(101));
        assertEquals("calsalary", lockOf(102));

        // A second push of bill 101 is refused because its push status is now in progress (推送算薪中),
        // and no third message is sent.
        OperationResult again = run("hpdi_bizdatabill", "calsalary", 101);
        assertFalse(again.isSuccess());
        assertEquals("提报单（BD-V）当前推送状态为“推送算薪中”，请稍后再试。", again.getAllErrorInfo().get(0).getMessage());
        assertEquals(2, ServiceFactory.getService(MessageQueueService.class).getMessages().size());
    }

    @Test
    void calSalaryRefusesUnapprovedOutOfRangeAndEmptyBills() {
        // All three bills are refused, each with its own reason. One has a push status out of
        // range, one has an approval status other than approved, and one has no data in the
        // statuses 待推送算薪, 推送算薪失败 or 已撤回.
        OperationResult result = run("hpdi_bizdatabill", "calsalary", 103, 105, 107);

        assertFalse(result.isSuccess());
        assertEquals(List.of("提报单（BD-R）业务数据推送状态不在允许推送的范围内（全部待推送算薪、全部推送算薪失败、全部撤回、部分待推送算薪、部分推送算薪失败、部分算薪驳回、部分撤回、部分已废弃、部分算薪废弃）。",
                "提报单（BD-D）仅支持“审批状态”为“审批通过”的数据进行处理。",
                "提报单（BD-N）：不存在业务数据状态为（待推送算薪、推送算薪失败、已撤回）的业务数据。"),
                result.getAllErrorInfo().stream().map(OperateErrorInfo::getMessage).collect(Collectors.toList()));
        // The refused bills change nothing: data row 1511 keeps status 1, and bill 105 takes no
        // lock.
        assertEquals("1", status("hpdi_bizdata", 1511));
        assertEquals(null, lockOf(105));
    }
}
