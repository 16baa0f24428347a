/*
 * Drives hpdi_bizdatabill workflow operations on the approval.json fixture, then checks the bill
 * status letters and what an approval produces. The workflow steps before approval only move
 * billstatus. wfauditpass sets status C and the audit date. It also turns bill content into
 * hpdi_bizdata rows, one per data line, plus an hpdi_bizdatarecord for the horizontal bill that
 * its data rows point to. Abandon is accepted only from the draft, resubmit and not-approved
 * states, and it is judged bill by bill.
 */
package kd.swc.hpdi.opplugin.web.basedata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.swc.hpdi.opplugin.StoredRows.row;
import static kd.swc.hpdi.opplugin.StoredRows.run;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.MemoryStore;
import kd.bos.runner.Runner;
import kd.swc.hpdi.common.constants.BizDataTransSalaryStatusEnum;

class BizDataBillApprovalTest {

    @BeforeEach
    void load() throws Exception {
        Runner.load("src/test/resources/approval.json");
    }

    /**
     * Reads one property from each row in store order, so the assertions can compare whole
     * columns.
     */
    private static List<String> values(List<DynamicObject> rows, String property) {
        return rows.stream().map(row -> row.getString(property)).collect(Collectors.toList());
    }

    @Test
    void workflowEventsSetTheBillStatus() {
        // Each step runs one operation on bill 1002 and names the status it must leave. Submit
        // gives D, a rejection to resubmit gives G, not passing gives E, and auditing or a plain
        // reject gives D again.
        for (Map.Entry<String, String> step : List.of(Map.entry("dosubmit", "D"), Map.entry("wfrejecttosubmit", "G"), Map.entry("wfauditing", "D"),
                Map.entry("wfauditnotpass", "E"), Map.entry("wfrejecttosubmit", "G"), Map.entry("wfreject", "D"))) {
            assertEquals(List.of(1002L), run("hpdi_bizdatabill", step.getKey(), 1002).getSuccessPkIds());
            assertEquals(step.getValue(), row("hpdi_bizdatabill", 1002).getString("billstatus"), step.getKey());
        }
        // None of these steps sets the audit date or creates business data; the next test shows
        // wfauditpass doing both.
        assertNull(row("hpdi_bizdatabill", 1002).get("auditdate"));
        assertTrue(MemoryStore.rows("hpdi_bizdata").isEmpty());
    }

    @Test
    void auditPassApprovesAndGeneratesVerticalDataPerLineAndHorizontalRecordsPerEntry() {
        // Both bills pass in one call, in the order given.
        assertEquals(List.of(1005L, 1006L), run("hpdi_bizdatabill", "wfauditpass", 1005, 1006).getSuccessPkIds());

        for (long billId : new long[] {1005, 1006}) {
            DynamicObject bill = row("hpdi_bizdatabill", billId);
            assertEquals("C", bill.getString("billstatus"));
            // The audit date must be the time of the run, within one minute.
            assertTrue(System.currentTimeMillis() - bill.getDate("auditdate").getTime() < 60_000);
            // BizDataTransSalaryStatusEnum turns the stored code into its label, here 全部待推送算薪.
            assertEquals("全部待推送算薪", BizDataTransSalaryStatusEnum.getDesc(bill.getString("transsalarystatus")));
        }
        List<DynamicObject> records = MemoryStore.rows("hpdi_bizdatarecord");
        // Only B-H1 yields a record (BD-H1); the vertical bill B-V1 yields none.
        assertEquals(List.of("BD-H1"), values(records, "bizdatacode"));
        // The record takes the bill number B-H1, status 1, submission 1, empposorgrel 601 and the
        // effective date 2026-01-01.
        assertEquals(List.of("B-H1", "1", "1", "601", "2026-01-01"), List.of(records.get(0).getString("applyno"), records.get(0).getString("bizdatastatus"),
                records.get(0).getString("submission"), records.get(0).getString("empposorgrel.id"),
                new SimpleDateFormat("yyyy-MM-dd").format(records.get(0).getDate("effectivedate"))));

        List<DynamicObject> bizData = MemoryStore.rows("hpdi_bizdata");
        // Three data rows in store order: two from the horizontal bill (items 501 and 502, with
        // values 100 and 200) and one from the vertical bill (item 501, value 300). All three
        // share calperiod 301 and payrollgrp 701.
        assertEquals(List.of("BD-H1", "BD-H1", "BD-V1"), values(bizData, "bizdatacode"));
        assertEquals(List.of("B-H1", "B-H1", "B-V1"), values(bizData, "applyno"));
        assertEquals(List.of("100", "200", "300"), values(bizData, "value"));
        assertEquals(List.of("501", "502", "501"), values(bizData, "bizitem.id"));
        assertEquals(List.of("1", "1", "1"), values(bizData, "bizdatastatus"));
        assertEquals(List.of("1", "1", "1"), values(bizData, "submission"));
        assertEquals(List.of("301", "301", "301"), values(bizData, "calperiod.id"));
        assertEquals(List.of("701", "701", "701"), values(bizData, "payrollgrp.id"));
        // The second horizontal data row points to the record by id, while the vertical row has no
        // record reference at all.
        assertEquals(records.get(0).getLong("id"), bizData.get(1).getLong("bizdatarecord.id"));
        assertNull(bizData.get(2).get("bizdatarecord"));
        // This row's effective date, 2026-01-10, differs from the record's 2026-01-01, so data
        // rows keep dates of their own.
        assertEquals("2026-01-10", new SimpleDateFormat("yyyy-MM-dd").format(bizData.get(1).getDate("effectivedate")));

        // On approval, bill entry 2003 gets data status 1, and entry 2004 is left without one.
        assertEquals("1", row("hpdi_bizdatabillent", 2003).getString("bizdatastatus"));
        assertNull(row("hpdi_bizdatabillent", 2004).get("bizdatastatus"));
    }

    @Test
    void abandonSetsDraftResubmitAndNotApprovedBillsToAbandonedAndRefusesOthers() {
        // Moves bill 1004 to E (not approved) first, so the abandon below meets that state.
        run("hpdi_bizdatabill", "wfauditnotpass", 1004);

        OperationResult result = run("hpdi_bizdatabill", "abandon", 1001, 1002, 1003, 1004, 1005);

        // Bills 1001, 1002 and 1004 are abandoned to F. Bill 1003, approved (C), and bill 1005,
        // still D, are refused with one message each, and the other bills go ahead regardless.
        assertEquals(List.of(1001L, 1002L, 1004L), result.getSuccessPkIds());
        for (long billId : new long[] {1001, 1002, 1004}) {
            assertEquals("F", row("hpdi_bizdatabill", billId).getString("billstatus"));
        }
        assertEquals(List.of("提报单（B-C1）的审批状态不是“暂存”、“待重新提交”或“审批不通过”，不能废弃。", "提报单（B-H1）的审批状态不是“暂存”、“待重新提交”或“审批不通过”，不能废弃。"),
                result.getAllErrorInfo().stream().map(error -> error.getMessage()).collect(Collectors.toList()));
        // Refused bills keep the status they had.
        assertEquals("C", row("hpdi_bizdatabill", 1003).getString("billstatus"));
        assertEquals("D", row("hpdi_bizdatabill", 1005).getString("billstatus"));
    }
}
