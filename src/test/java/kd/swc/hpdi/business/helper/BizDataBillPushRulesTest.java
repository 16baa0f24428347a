/*
 * Checks the bill push-status refresh and the bill mutex helper against rows of bill-push.json,
 * which is loaded again into the in-memory store before each test. The first test builds its own
 * bills and data rows and compares the push status computed for each. The other two use bills,
 * data rows and records that are already in the fixture, and read their statuses back through
 * StoredRows.
 */
package kd.swc.hpdi.business.helper;

import static kd.swc.hpdi.opplugin.StoredRows.row;
import static kd.swc.hpdi.opplugin.StoredRows.status;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.MemoryStore;
import kd.bos.runner.Runner;

class BizDataBillPushRulesTest {

    @BeforeEach
    void load() throws IOException {
        Runner.load("src/test/resources/bill-push.json");
    }

    @Test
    void pushStatusFollowsTheRowsOfEachBill() {
        // row statuses of a bill -> its push status; "" (no rows) keeps the stored one
        String[][] cases = {{"1", "10"}, {"33", "11"}, {"4", "12"}, {"77", "13"}, {"13", "20"}, {"347", "21"},
            {"76", "22"}, {"57", "23"}, {"358", "24"}, {"5", "24"}, {"83", "25"}, {"129", "30"}, {"94", "31"}, {"", "99"}};
        // Case i gets bill id 900+i and bill number RF-i. Its rows point back to the bill only
        // through applyno, and each character of the status string becomes one row.
        List<Long> billIds = new ArrayList<>();
        for (int i = 0; i < cases.length; i++) {
            DynamicObject bill = new DynamicObject("hpdi_bizdatabill");
            bill.set("id", 900L + i);
            bill.set("billno", "RF-" + i);
            // Every bill starts at 99, which is no code of the push-status enum. A bill the
            // refresh leaves alone therefore still reads 99, and the empty case, a bill with no
            // rows, expects exactly that.
            bill.set("transsalarystatus", "99");
            MemoryStore.save("hpdi_bizdatabill", new DynamicObject[] {bill});
            billIds.add(900L + i);
            // One row is saved per character. Case {"33","11"} gives two rows in status 3, which
            // must make the bill 11 (all pushed), while {"358","24"} and {"5","24"} both give 24
            // (partly abandoned).
            for (char status : cases[i][0].toCharArray()) {
                DynamicObject row = new DynamicObject("hpdi_bizdata");
                row.set("applyno", "RF-" + i);
                row.set("bizdatastatus", String.valueOf(status));
                MemoryStore.save("hpdi_bizdata", new DynamicObject[] {row});
            }
        }

        // One call refreshes all fourteen bills together, so each bill's result must come only
        // from the rows that carry its own number.
        BizDataTransSalaryStatusHelper.refreshBizDataBillTransStatus(billIds);

        List<String> expected = new ArrayList<>();
        List<String> actual = new ArrayList<>();
        for (int i = 0; i < cases.length; i++) {
            // Expected and actual values are built as "rows->status" strings in one list. A
            // failure then shows every case side by side instead of stopping at the first
            // mismatch.
            expected.add(cases[i][0] + "->" + cases[i][1]);
            actual.add(cases[i][0] + "->" + row("hpdi_bizdatabill", 900L + i).getString("transsalarystatus"));
        }
        assertEquals(expected, actual);
    }

    @Test
    void lockIsTakenAllOrNoneAndFreedOnlyByItsHolder() {
        // In the fixture, bill 106 is already held, by abandonbizdata. Taking 101 and 106 together
        // is all-or-none, so the call fails, and 101 must stay free for the acquire further down.
        assertFalse(BizDataBillMutexHelper.requireBillMutex(List.of(101L, 106L), "calsalary"));
        // A release under an operation that does not hold the lock leaves it in place, so 106
        // still reports one message.
        BizDataBillMutexHelper.releaseBillMutex(List.of(106L), "calsalary");
        assertEquals(1, BizDataBillMutexHelper.checkBillMutex(List.of(106L)).size());

        // This call succeeds only because the failed call above took nothing, not even 101.
        assertTrue(BizDataBillMutexHelper.requireBillMutex(List.of(101L, 102L), "rollbackbizdata"));
        // Each locked bill gives one message, and each message names the bill's number and the
        // holding operation. Bill 103 is not locked, so it adds no message.
        assertEquals(List.of("提报单（BD-V）正在执行“撤回数据”操作，请稍后再试。", "提报单（BD-H）正在执行“撤回数据”操作，请稍后再试。"),
                BizDataBillMutexHelper.checkBillMutex(List.of(101L, 102L, 103L)));
        BizDataBillMutexHelper.releaseBillMutex(List.of(101L, 102L), "rollbackbizdata");
        // The single-id overload frees 106 because abandonbizdata is its holder; after this, none
        // of the three bills is locked.
        BizDataBillMutexHelper.releaseBillMutex(106L, "abandonbizdata");
        assertTrue(BizDataBillMutexHelper.checkBillMutex(List.of(101L, 102L, 106L)).isEmpty());

        // Records 1201 and 1202 both belong to bill 102, yet 102 appears only once in the result.
        assertEquals(List.of(102L, 108L), BizDataBillMutexHelper.getBillIdsByDataIds(
                HPDIDataServiceHelper.HPDI_BIZDATARECORD_HELPER, List.of(1201L, 1202L, 1801L)));
        // The result lists 101 before 103 even though 1011, the row of bill 101, is passed second.
        assertEquals(List.of(101L, 103L), BizDataBillMutexHelper.getBillIdsByDataIds(
                HPDIDataServiceHelper.HPDI_BIZDATA_HELPER, List.of(1311L, 1011L)));
    }

    @Test
    void batchMovesTakeEveryBatchOfTheBillAndRecordsOnlyWhenHorizontal() {
        // On bill BD-H, rows in status 1, 4 or 7 move to 2 and the call returns 4. The true flag
        // also moves the bill's records, which is why records 1201 and 1202 read 2 at the end.
        assertEquals(4, BizDataBillMutexHelper.batchUpdateBizDataIntermediateStatus("BD-H", Set.of("1", "4", "7"), "2", 3, true));
        assertEquals(2, BizDataBillMutexHelper.batchUpdateBizDataIntermediateStatus("BD-AH", Set.of("4"), "9", 1, false));
        assertEquals(1, BizDataBillMutexHelper.batchUpdateBizDataIntermediateStatus("BD-V", Set.of("1"), "2", 1, false));

        // Trace of the joined result: BD-H's four rows read 2222. BD-AH's rows read 99. Of BD-V's
        // rows, only 1011 went from 1 to 2, giving 243. Row 1611 of another bill stays 1.
        assertEquals("2222|99|243|1", List.of(List.of(1211L, 1212L, 1221L, 1222L), List.of(1811L, 1812L),
                List.of(1011L, 1012L, 1013L), List.of(1611L)).stream().map(ids -> ids.stream()
                        .map(id -> status("hpdi_bizdata", id)).collect(Collectors.joining()))
                .collect(Collectors.joining("|")));
        // Record 1801 of BD-AH keeps 4 because that call passed false, although its rows moved to
        // 9.
        assertEquals(List.of("2", "2", "4"), List.of(1201L, 1202L, 1801L).stream()
                .map(id -> status("hpdi_bizdatarecord", id)).collect(Collectors.toList()));
    }
}
