package kd.swc.hpdi.opplugin.bizdata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.ZoneId;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DynamicObjectJson;
import kd.bos.entity.operate.OperationEngine;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.MemoryStore;
import kd.bos.runner.Runner;

class BizDataBillSubmitTest {

    private static final String ZONE = ZoneId.systemDefault().getId();

    @BeforeEach
    void load() throws Exception {
        Runner.load("src/test/resources/approval.json");
    }

    static OperationResult run(String key, OperateOption option, long... ids) {
        DynamicObject[] bills = MemoryStore.rows("hpdi_bizdatabill").stream()
                .filter(row -> Arrays.stream(ids).anyMatch(id -> id == row.getLong("id"))).toArray(DynamicObject[]::new);
        return OperationEngine.execute("hpdi_bizdatabill", key, bills, option);
    }

    static DynamicObject row(String entity, long id) {
        return MemoryStore.rows(entity).stream().filter(row -> row.getLong("id") == id).findFirst().orElseThrow();
    }

    static Map<Object, String> errors(OperationResult result) {
        Map<Object, String> errors = new LinkedHashMap<>();
        result.getAllErrorInfo().forEach(error -> errors.put(error.getPkValue(), error.getErrorLevel() + ":" + error.getMessage()));
        return errors;
    }

    private static void setRow(String entity, Map<String, Object> values) {
        MemoryStore.update(entity, new DynamicObject[] {DynamicObjectJson.toDynamicObject(entity, values)});
    }

    @Test
    void submitPassesDraftOrResubmitBillsWithDataInTheirWindowAndClearsNotPassedEntries() {
        OperationResult result = run("submit", OperateOption.create(), 1001, 1002, 1003, 1004);

        assertEquals(List.of(1002L), result.getSuccessPkIds());
        assertEquals(Map.of(1001L, "FatalError:当前时间不在时间窗口范围内 2020-01-01 00:00:00~2020-01-31 23:59:59（" + ZONE + "），请调整提报类型为“例外提报”。",
                1003L, "Error:只可提交审批状态为“暂存”或“待重新提交”的单据。",
                1004L, "FatalError:请先添加业务数据再提交。"), errors(result));
        assertEquals(" ", row("hpdi_bizdatabillent", 2001).getString("dataapprovestatus"));
        assertEquals(" ", row("hpdi_bizdatabillent", 2001).getString("approvedesc"));

        assertEquals(Map.of(1003L, "Error:只可提交并生效审批状态为“暂存”、“待重新提交”的单据。"),
                errors(run("submitandeffect", OperateOption.create(), 1003)));
    }

    @Test
    void wfsubmitChecksOnlyThePayNodeWindow() {
        OperationResult result = run("wfsubmit", OperateOption.create(), 1001, 1003, 1004);

        assertEquals(List.of(1003L, 1004L), result.getSuccessPkIds());
        assertTrue(errors(result).get(1001L).startsWith("FatalError:当前时间不在时间窗口范围内 2020-01-01 00:00:00~2020-01-31 23:59:59"));
    }

    @Test
    void payNodeWindowMatchesGroupPeriodTypeAndOrgAndShowsAMissingBoundAsUnlimited() {
        setRow("hpdi_paynodetime", Map.of("id", 101, "starttime", "2099-01-01 00:00:00", "endtime", ""));
        assertEquals(Map.of(1001L, "FatalError:当前时间不在时间窗口范围内 2099-01-01 00:00:00~不限制（" + ZONE + "），请调整提报类型为“例外提报”。"),
                errors(run("wfsubmit", OperateOption.create(), 1001)));

        for (Map<String, ?> other : List.of(Map.of("periodnumber", "202602"), Map.of("calperiodtype", Map.of("id", 32)),
                Map.of("org", Map.of("id", 12)), Map.of("bizitemgroup", Map.of("id", 202)))) {
            Map<String, Object> values = new LinkedHashMap<>(other);
            values.put("id", 101);
            setRow("hpdi_paynodetime", values);
            assertTrue(errors(run("wfsubmit", OperateOption.create(), 1001)).isEmpty(), other.toString());
            setRow("hpdi_paynodetime", Map.of("id", 101, "periodnumber", "202601", "calperiodtype", Map.of("id", 31), "org", Map.of("id", 11),
                    "bizitemgroup", Map.of("id", 201)));
        }
    }

    @Test
    void saveAndEffectApprovesTheBillAndGeneratesItsDataUnlessSubmitFailed() {
        OperationResult result = run("saveandeffect", OperateOption.create(), 1008);

        assertEquals(List.of(1008L), result.getSuccessPkIds());
        DynamicObject bill = row("hpdi_bizdatabill", 1008);
        assertEquals("C", bill.getString("billstatus"));
        assertTrue(System.currentTimeMillis() - bill.getDate("auditdate").getTime() < 60_000);
        assertEquals("10", bill.getString("transsalarystatus"));
        List<DynamicObject> bizData = MemoryStore.rows("hpdi_bizdata");
        assertEquals(1, bizData.size());
        assertEquals(List.of("B-S1", "BD-S1", "1", "1", "50", "502", "603"), List.of(bizData.get(0).getString("applyno"), bizData.get(0).getString("bizdatacode"),
                bizData.get(0).getString("bizdatastatus"), bizData.get(0).getString("submission"), bizData.get(0).getString("value"),
                bizData.get(0).getString("bizitem.id"), bizData.get(0).getString("empposorgrel.id")));

        OperateOption failed = OperateOption.create();
        failed.setVariableValue("isSubmitAndEffectSuccess", "false");
        result = run("saveandeffect", failed, 1001);
        assertEquals(List.of(), result.getSuccessPkIds());
        assertEquals("A", row("hpdi_bizdatabill", 1001).getString("billstatus"));
        assertEquals(1, MemoryStore.rows("hpdi_bizdata").size());
    }
}
