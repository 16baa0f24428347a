/*
 * Runs submit, submitandeffect, wfsubmit and saveandeffect on bills of approval.json. It checks
 * the errors for each bill, the stored bill fields, and the business data that effecting
 * generates.
 */
package kd.swc.hpdi.opplugin.bizdata;

import static kd.swc.hpdi.opplugin.StoredRows.errors;
import static kd.swc.hpdi.opplugin.StoredRows.row;
import static kd.swc.hpdi.opplugin.StoredRows.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.ZoneId;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DynamicObjectJson;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.MemoryStore;
import kd.bos.runner.Runner;

class BizDataBillSubmitTest {

    /**
     * Window messages print the system zone id, so the expectations build the same id.
     */
    private static final String ZONE = ZoneId.systemDefault().getId();

    @BeforeEach
    void load() throws Exception {
        Runner.load("src/test/resources/approval.json");
    }

    /**
     * Writes the given fields to the stored row with the given id through MemoryStore.update, to
     * change the fixture inside a test.
     */
    private static void setRow(String entity, Map<String, Object> values) {
        MemoryStore.update(entity, new DynamicObject[] {DynamicObjectJson.toDynamicObject(entity, values)});
    }

    @Test
    void submitPassesDraftOrResubmitBillsWithDataInTheirWindowAndClearsNotPassedEntries() {
        // Bill 1002 passes. 1001 is outside its time window, 1003 is not a draft or a bill to
        // resubmit, and 1004 has no business data.
        OperationResult result = run("hpdi_bizdatabill", "submit", 1001, 1002, 1003, 1004);

        assertEquals(List.of(1002L), result.getSuccessPkIds());
        assertEquals(Map.of(1001L, "当前时间不在时间窗口范围内 2020-01-01 00:00:00~2020-01-31 23:59:59（" + ZONE + "），请调整提报类型为“例外提报”。",
                1003L, "只可提交审批状态为“暂存”或“待重新提交”的单据。", 1004L, "请先添加业务数据再提交。"), errors(result));
        // Entry 2001 had not passed before. Its approve status and description are reset to a
        // single space.
        assertEquals(" ", row("hpdi_bizdatabillent", 2001).getString("dataapprovestatus"));
        assertEquals(" ", row("hpdi_bizdatabillent", 2001).getString("approvedesc"));

        // submitandeffect refuses 1003 with a message of its own, separate from the one submit
        // gives.
        assertEquals(Map.of(1003L, "只可提交并生效审批状态为“暂存”、“待重新提交”的单据。"),
                errors(run("hpdi_bizdatabill", "submitandeffect", 1003)));
    }

    @Test
    void wfsubmitChecksOnlyThePayNodeWindow() {
        // 1003 and 1004 pass here although submit refused them, so wfsubmit checks only the pay
        // node window.
        OperationResult result = run("hpdi_bizdatabill", "wfsubmit", 1001, 1003, 1004);

        assertEquals(List.of(1003L, 1004L), result.getSuccessPkIds());
        assertTrue(errors(result).get(1001L).startsWith("当前时间不在时间窗口范围内 2020-01-01 00:00:00~2020-01-31 23:59:59"));
    }

    @Test
    void payNodeWindowOfAnotherPeriodDoesNotApplyAndAMissingBoundShowsAsUnlimited() {
        // The start moves to 2099 and the end is blanked, so the message shows the start and 不限制
        // for the missing end.
        setRow("hpdi_paynodetime", Map.of("id", 101, "starttime", "2099-01-01 00:00:00", "endtime", ""));
        assertEquals(Map.of(1001L, "当前时间不在时间窗口范围内 2099-01-01 00:00:00~不限制（" + ZONE + "），请调整提报类型为“例外提报”。"),
                errors(run("hpdi_bizdatabill", "wfsubmit", 1001)));

        // Once the window belongs to period 202602, it no longer applies to bill 1001, which then
        // passes.
        setRow("hpdi_paynodetime", Map.of("id", 101, "periodnumber", "202602"));
        assertTrue(errors(run("hpdi_bizdatabill", "wfsubmit", 1001)).isEmpty());
    }

    @Test
    void saveAndEffectApprovesTheBillAndGeneratesItsDataUnlessSubmitFailed() {
        // Bill 1008 is approved (C), gets an audit date within the last minute and push status 10,
        // and generates exactly one business data row.
        OperationResult result = run("hpdi_bizdatabill", "saveandeffect", 1008);

        assertEquals(List.of(1008L), result.getSuccessPkIds());
        DynamicObject bill = row("hpdi_bizdatabill", 1008);
        assertEquals("C", bill.getString("billstatus"));
        assertTrue(System.currentTimeMillis() - bill.getDate("auditdate").getTime() < 60_000);
        assertEquals("10", bill.getString("transsalarystatus"));
        List<DynamicObject> bizData = MemoryStore.rows("hpdi_bizdata");
        assertEquals(1, bizData.size());
        // The generated row copies the bill number, the code, the item, the person relation and
        // the value 50, with status 1 and submission 1.
        assertEquals(List.of("B-S1", "BD-S1", "1", "1", "50", "502", "603"), List.of(bizData.get(0).getString("applyno"), bizData.get(0).getString("bizdatacode"),
                bizData.get(0).getString("bizdatastatus"), bizData.get(0).getString("submission"), bizData.get(0).getString("value"),
                bizData.get(0).getString("bizitem.id"), bizData.get(0).getString("empposorgrel.id")));

        // With isSubmitAndEffectSuccess false, bill 1001 stays A and generates no data, so the
        // store still holds only 1008's row.
        result = run("hpdi_bizdatabill", "saveandeffect", Map.of("isSubmitAndEffectSuccess", "false"), 1001);
        assertEquals(List.of(), result.getSuccessPkIds());
        assertEquals("A", row("hpdi_bizdatabill", 1001).getString("billstatus"));
        assertEquals(1, MemoryStore.rows("hpdi_bizdata").size());
    }
}
