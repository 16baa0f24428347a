/*
 * Runs the save operation of hsas_empcoordverifbill and hcdm_empcoordverifbill on bills built in
 * memory from maps, then reads MemoryStore to see which bills were stored. For the hsas bill, a
 * change reason without a change date is refused with its own error. The other bills of the same
 * save are still stored, and the result fails only when no bill passes. The hcdm bill stores a
 * reason without a date.
 */
package kd.swc.hpdi.opplugin.coordination;

import static kd.swc.hpdi.opplugin.StoredRows.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DynamicObjectJson;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.MemoryStore;

class EmpCoordVerifBillSaveTest {

    /**
     * DynamicObjectJson turns this map into a nested reference object named changereason_r12, with
     * its id as a Long.
     */
    private static final Map<String, Object> REASON = Map.of("id", 7, "name", "调岗");

    @BeforeEach
    void clearStore() {
        // Clearing the store keeps rows saved by one test out of the row lists that another test
        // compares.
        MemoryStore.clear();
    }

    private static DynamicObject bill(String entity, Map<String, Object> values) {
        return DynamicObjectJson.toDynamicObject(entity, values);
    }

    @Test
    void hsasSaveRefusesReasonWithoutDateAndKeepsPairsOrNone() {
        DynamicObject both = bill("hsas_empcoordverifbill", Map.of("billno", "B1", "changereason_r12", REASON, "changedate_r12", "2026-12-01"));
        DynamicObject neither = bill("hsas_empcoordverifbill", Map.of("billno", "B2"));
        DynamicObject reasonOnly = bill("hsas_empcoordverifbill", Map.of("billno", "B3", "changereason_r12", REASON));

        // B3 carries a reason and no date, so two of the three bills are stored, in the order
        // given, and the single error belongs to B3. The result still counts as success because
        // some bills passed.
        OperationResult result = run("hsas_empcoordverifbill", "save", Map.of(), both, neither, reasonOnly);

        assertTrue(result.isSuccess());
        assertEquals(1, result.getAllErrorInfo().size());
        assertEquals("人员变动记录的“变动原因、变动日期”需同时设置，请检查。", result.getAllErrorInfo().get(0).getMessage());
        assertEquals(List.of("B1", "B2"), MemoryStore.rows("hsas_empcoordverifbill").stream().map(row -> row.getString("billno")).toList());
    }

    @Test
    void hsasSaveFailsWhenNoBillPasses() {
        // This bill has a date but neither a reason nor a bill number; it is the only bill in the
        // call, so nothing passes.
        OperationResult result = run("hsas_empcoordverifbill", "save", Map.of(),
                bill("hsas_empcoordverifbill", Map.of("changedate_r12", "2026-12-01")));

        assertFalse(result.isSuccess());
        assertTrue(MemoryStore.rows("hsas_empcoordverifbill").isEmpty());
    }

    @Test
    void hcdmSaveStoresTheBill() {
        OperationResult result = run("hcdm_empcoordverifbill", "save", Map.of(),
                bill("hcdm_empcoordverifbill", Map.of("billno", "C1", "changereason_r12", REASON)));

        assertTrue(result.isSuccess());
        // The bill map had no id, so the primary key compared here is the one the save gave the
        // stored row.
        assertEquals(result.getSuccessPkIds(), List.of(MemoryStore.rows("hcdm_empcoordverifbill").get(0).getPkValue()));
    }
}
