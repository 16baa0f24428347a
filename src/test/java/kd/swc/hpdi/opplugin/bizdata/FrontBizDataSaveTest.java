/*
 * Runs the hpdi_bizdatabill save operation against the fixture that BillEntriesTest.FILE loads,
 * then checks the stored rows. Edited entries reach the save through SWCAppCache. Each bill has
 * its own region, named hpdi_bizdatabill_entry_changed_ plus the bill id, and each entry sits
 * there compressed to base64 under its id as a string. Entries to drop reach the save through the
 * deleteentryids option variable. Each test starts with entry 600 stored as 5000 and cached as
 * changed to 6000, so a passing save shows 6000 and a refused one leaves 5000.
 */
package kd.swc.hpdi.opplugin.bizdata;

import static kd.swc.hpdi.opplugin.StoredRows.row;
import static kd.swc.hpdi.opplugin.StoredRows.run;
import static kd.swc.hpdi.opplugin.bizdata.BillEntriesTest.I11;
import static kd.swc.hpdi.opplugin.bizdata.BillEntriesTest.I12;
import static kd.swc.hpdi.opplugin.bizdata.BillEntriesTest.entry;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.runner.Runner;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.DynamicObjectCompressUtil;

/** Front-end bill save (hpdi_bizdatabill save): changed entries from the app cache, deleted entries from the option. */
class FrontBizDataSaveTest {

    /**
     * Reloading before every test matters because the tests rewrite cached entries and stored rows
     * that later tests read back.
     */
    @BeforeEach
    void load() throws IOException {
        Runner.load(BillEntriesTest.FILE);
    }

    /** Replaces the changed entry 600 of bill 500 in the app cache. */
    static void changeEntry600(Map<String, Object> item, String value) {
        // Writing under key 600 replaces the cached change of that entry, so the next save of bill
        // 500 validates and stores this version instead of the one with 6000.
        SWCAppCache.get("hpdi_bizdatabill_entry_changed_500").put("600", DynamicObjectCompressUtil.compressToBase64(
                entry(600, 500, 900, item, value, "2026-06-05", Map.of("currency", BillEntriesTest.CURRENCY))));
    }

    static OperationResult saveBill(long billId, Map<String, String> variables) {
        return run("hpdi_bizdatabill", "save", variables, billId);
    }

    @Test
    void saveStoresTheChangedEntriesAndDeletesTheListedOnes() {
        // Bill 500 holds entries 600 and 601, and bizdatacount is 2 when nothing is deleted, so
        // dropping 601 leaves a count of 1.
        OperationResult result = saveBill(500, Map.of("deleteentryids", "601"));

        assertTrue(result.isSuccess(), result.getMessage());
        assertEquals("6000", row("hpdi_bizdatabillent", 600).getDynamicObjectCollection("entryentity").get(0).getString("value"));
        assertNull(row("hpdi_bizdatabillent", 601));
        assertEquals(1, row("hpdi_bizdatabill", 500).getInt("bizdatacount"));
    }

    @Test
    void aSaveOfTwoBillsValidatesAndStoresTheChangedEntriesOfEach() {
        // Bill 501 is edited only through the cache: the set of changed ids names entry 610, and
        // the loop below puts that entry's row under key 610.
        SWCAppCache.get("hpdi_bizdatabill_entry_changed_501").put("changed_entry_id_collection", new HashSet<>(List.of(610L)));
        // Two rounds: first an empty value, which the required-value check refuses, then 5, which
        // passes.
        for (String value : List.of("", "5")) {
            SWCAppCache.get("hpdi_bizdatabill_entry_changed_501").put("610", DynamicObjectCompressUtil.compressToBase64(
                    entry(610, 501, 903, I12, value, "2026-06-05", Map.of("bizdatacode", "C610"))));
            // One save covers both bills, so a bad entry on bill 501 makes the result report
            // failure even though bill 500's entries are valid.
            OperationResult result = run("hpdi_bizdatabill", "save", Map.of(), 500, 501);
            assertEquals(!value.isEmpty(), result.isSuccess(), result.getMessage());
        }

        assertEquals("6000", row("hpdi_bizdatabillent", 600).getDynamicObjectCollection("entryentity").get(0).getString("value"));
        assertEquals("5", row("hpdi_bizdatabillent", 610).getDynamicObjectCollection("entryentity").get(0).getString("value"));
    }

    @Test
    void onlyTheChangedEntriesAreValidated() {
        // 601 (stored without a value) is not among the changed entries
        assertTrue(saveBill(500, Map.of()).isSuccess());
        // Without deleteentryids both entries stay, hence the count of 2 next to the updated entry
        // 600.
        assertEquals("6000", row("hpdi_bizdatabillent", 600).getDynamicObjectCollection("entryentity").get(0).getString("value"));
        assertEquals(2, row("hpdi_bizdatabill", 500).getInt("bizdatacount"));
    }

    @Test
    void saveFailsWithTheMessageOfAFailingEntry() {
        // Entry 600 now has item I11 and an empty value, which the save refuses as row 1 missing
        // its value.
        changeEntry600(I11, "");
        OperationResult noValue = saveBill(500, Map.of("deleteentryids", "601"));
        assertFalse(noValue.isSuccess());
        assertEquals("“业务数据”第1行，值为必录，请按要求填写。", noValue.getMessage());
        // A refused save writes nothing: entry 600 keeps its stored 5000, and 601 is still there
        // although it was listed for deletion.
        assertEquals("5000", row("hpdi_bizdatabillent", 600).getDynamicObjectCollection("entryentity").get(0).getString("value"));
        assertEquals(601L, row("hpdi_bizdatabillent", 601).getLong("id"));
    }

    @Test
    void aPersonEntryBillNeedsAPeriod() {
        // Bill 502 is refused, and the first error reported asks for the salary period (薪资期间).
        OperationResult result = saveBill(502, Map.of());

        assertFalse(result.isSuccess());
        assertEquals("请填写“薪资期间”。", result.getAllErrorInfo().get(0).getMessage());
    }
}
