/*
 * Runs each IDiffAlloc job against fixed data: account 12, with balances for materials 5, 6 and 7
 * and one out bill for each. Each test checks the lines left in cal_stdcostdiffbill, the
 * scheduler's task states, or the returned status map. Every test starts from the rows setUp
 * writes. Helpers insert lines with a given create type, date and dim key, and read lines back as
 * material/bill/amount text.
 */
package kd.fi.calx.mservice;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.fi.calx.algox.util.CommonUtils;
import kd.fi.calx.mservice.api.IDiffAlloc;

class DiffAllocServiceImplTest {

    private static final DBRoute ROUTE = new DBRoute("cal");
    private final IDiffAlloc service = new DiffAllocServiceImpl();

    /** Account 12 of org 100, current period 5 (December 2026); dims calorg, costaccount, material. */
    @BeforeEach
    void setUp() {
        // Every table a job reads or writes is emptied first, sch_task included, so task states
        // reflect only the current test.
        for (String table : new String[] { "cal_appparam", "bd_period", "cal_bd_costaccount", "cal_bd_calpolicy",
                "cal_sysctrlentity", "cal_purpricediff", "cal_outbill", "cal_stdcostdiffbill", "cal_closeaccountlog",
                "cal_taskparam", "calx_diffallocrc", "sch_task", "t_bal_async_info", "t_cal_bal_tp" }) {
            DB.execute(ROUTE, "delete from " + table);
        }
        // Rows 1 to 3 of cal_dbparam are kept, and rows that tests add, with ids 10 and up, are
        // removed. Row 2 is reset to 1000 because one test lowers it to 1.
        DB.execute(ROUTE, "delete from cal_dbparam where id > 3");
        DB.execute(ROUTE, "update cal_dbparam set paramvalue = '1000' where id = 2");
        // Balances: material 5 has qty 30 and diff 100, material 6 has 20 and -40, and material 7
        // has 8 and 10. Out bills 1, 2 and 3 carry qty 10, 5 and 4 of materials 5, 6 and 7.
        DB.execute(ROUTE, "insert into cal_bd_calpolicy values (7, 2);"
                + "insert into cal_bd_costaccount values (12, 'Main', 100, 7);"
                + "insert into cal_appparam values (100, 'diffalloccols', 'material');"
                + "insert into bd_period values (5, 2026, 12, '2026-12-01 00:00:00', '2026-12-31 23:59:59');"
                + "insert into cal_sysctrlentity values (12, 5, '2026-12-01 00:00:00', '2026-12-31 23:59:59');"
                + "insert into cal_purpricediff(period, endperiod, costaccount, costsubelement, calorg, material, qty, diffamount)"
                + " values (202612, 202612, 12, 773175233367685120, 100, 5, 30, 100),"
                + " (202612, 202612, 12, 773175233367685120, 100, 6, 20, -40), (202612, 202612, 12, 773175233367685120, 100, 7, 8, 10);"
                + "insert into cal_outbill(id, costaccount, bookdate, material, qty) values (1, 12, '2026-12-05 00:00:00', 5, 10),"
                + " (2, 12, '2026-12-06 00:00:00', 6, 5), (3, 12, '2026-12-07 00:00:00', 7, 4)");
    }

    @Test
    void diffAllocSpreadsTheListedMaterialsDifferenceOverOutBills() {
        // Only material 5 is listed, so only out bill 1 gets a line: 100 * 10 / 30 = 33.33.
        service.diffAlloc(new HashMap<>(), List.of(range(5L)));
        assertEquals(List.of("5/1/33.33"), diffBills());
    }

    @Test
    void diffAllocRunsOneTaskPerBatchInParallel() {
        // With row 2 at 1, the two materials go into separate tasks, and two runs of two tasks
        // each give the four COMPLETED rows asserted below.
        DB.execute(ROUTE, "update cal_dbparam set paramvalue = '1' where id = 2");
        service.diffAlloc(parallel(), List.of(range(5L, 6L)));
        // Material 6 gives -40 * 5 / 20 = -10.00.
        assertEquals(List.of("5/1/33.33", "6/2/-10.00"), diffBills());
        DB.execute(ROUTE, "delete from cal_stdcostdiffbill");
        // With diff_alloc_dims_ismat true for org 100, each batch is read as material ids instead
        // of dim keys, and the lines must come out the same as before.
        DB.execute(ROUTE, "insert into cal_dbparam values (10, 'diff_alloc_dims_ismat', 100, 'true')");
        service.diffAlloc(parallel(), List.of(range(5L, 6L)));
        assertEquals(List.of("5/1/33.33", "6/2/-10.00"), diffBills());
        assertEquals(List.of("COMPLETED", "COMPLETED", "COMPLETED", "COMPLETED"), column("select status from sch_task"));
    }

    @Test
    void diffAllocRefusesWhileTheAccountIsLocked() {
        // Holding the account's lock makes the job find a run in progress. The lock is closed in
        // finally so that later tests are not blocked, and no line may be written.
        DLock lock = DLock.create("calx_diffalloc#12");
        assertTrue(lock.tryLock());
        try {
            KDBizException error = assertThrows(KDBizException.class, () -> service.diffAlloc(parallel(), List.of(range(5L))));
            assertTrue(error.getMessage().contains("存在正在运行中的差异分摊任务"));
        } finally {
            lock.close();
        }
        assertEquals(List.of(), diffBills());
    }

    @Test
    void diffAllocRunsSingleCircleGroupsAsReworkAndLargerOnesAsCircles() {
        Map<String, Object> range = new HashMap<>(range());
        // Group [6] runs as rework and group [5, 7] as a circle. Material 7 gives 10 * 4 / 8 =
        // 5.00, and the two groups leave two status A records, rework first.
        range.put("circlemats", List.of(List.of(dims(6L)), List.of(dims(5L), dims(7L))));
        service.diffAlloc(new HashMap<>(), List.of(range));
        assertEquals(List.of("5/1/33.33", "6/2/-10.00", "7/3/5.00"), diffBills());
        List<String> records = column("select param_tag from calx_diffallocrc where status = 'A' order by id");
        assertEquals(2, records.size());
        assertTrue(records.get(0).contains("\"rework\":true") && records.get(1).contains("\"circle\":true"));
    }

    @Test
    void parallelCircleAllocWaitsForItsTasksAndFailsWithThem() {
        Map<String, Object> range = new HashMap<>(range());
        range.put("circlemats", List.of(List.of(dims(5L), dims(7L))));
        service.diffAlloc(parallel(), List.of(range));
        // The call returns only after its tasks are done, so the lines can be checked straight
        // away.
        assertEquals(List.of("5/1/33.33", "7/3/5.00"), diffBills());
        // A null diffamount makes alloc throw on material 7, so the parallel call must throw too.
        DB.execute(ROUTE, "update cal_purpricediff set diffamount = null where material = 7");
        assertThrows(KDBizException.class, () -> service.diffAlloc(parallel(), List.of(range)));
    }

    @Test
    void diffAllocForCalAllocatesTheMaterialsNotListed() {
        // A row without an org switches on allocation for every org. With 5 and 7 listed, only
        // material 6 is allocated.
        DB.execute(ROUTE, "insert into cal_dbparam values (10, 'isdo_nomfmat_diffalloc', null, 'true')");
        service.diffAllocForCal(new HashMap<>(), List.of(range(5L, 7L)));
        assertEquals(List.of("6/2/-10.00"), diffBills());
    }

    @Test
    void switchedOffAllocationWritesNothing() {
        // This first call runs before either param row exists and must write nothing. After that,
        // isdo_diffalloc_by_outbill set to false must stop both jobs, even with
        // isdo_nomfmat_diffalloc true.
        service.diffAllocForCal(new HashMap<>(), List.of(range(5L)));
        DB.execute(ROUTE, "insert into cal_dbparam values (10, 'isdo_diffalloc_by_outbill', null, 'false')");
        DB.execute(ROUTE, "insert into cal_dbparam values (11, 'isdo_nomfmat_diffalloc', null, 'true')");
        service.diffAlloc(new HashMap<>(), List.of(range(5L)));
        service.diffAllocForCal(new HashMap<>(), List.of(range(5L)));
        assertEquals(List.of(), diffBills());
    }

    @Test
    void deleteDiffBillDeletesTheMaterialsAllocationInTheCurrentPeriod() {
        // Only bill 1 is create type G, material 5 and booked in December. Bill 2 is in November,
        // bill 3 has another material, and bill 4 has type Z.
        diffBill(1, "G", 5, "2026-12-05", "k");
        diffBill(2, "G", 5, "2026-11-05", "k");
        diffBill(3, "G", 6, "2026-12-05", "k");
        diffBill(4, "Z", 5, "2026-12-05", "k");
        service.deleteDiffBill(Map.of("costaccount", 12L, "materials", Set.of(5L)));
        assertEquals(List.of("5/2/0.00", "5/4/0.00", "6/3/0.00"), diffBills());
    }

    @Test
    void getBalIsUpdatingCountsCurrentDiffBillsWaitingForTheBalance() {
        // Ids 1 and 3 are in t_bal_async_info and ids 2 and 4 are in t_cal_bal_tp; bill 3 is dated
        // November.
        diffBill(1, "G", 5, "2026-12-05", "k");
        diffBill(2, "Y", 5, "2026-12-05", "k");
        diffBill(3, "G", 5, "2026-11-05", "k");
        diffBill(4, "X", 5, "2026-12-05", "k");
        DB.execute(ROUTE, "insert into t_bal_async_info values (1), (3); insert into t_cal_bal_tp values (2), (4)");
        assertEquals(2, service.getBalIsUpdating(Map.of("costaccount", 12L)));
    }

    @Test
    void getBalIsUpdatingIsZeroWithoutWaitingBillsOrSysCtrl() {
        diffBill(1, "G", 5, "2026-12-05", "k");
        // A G bill that sits in no waiting table counts 0. After it is listed as waiting, account
        // 99 still counts 0 because it has no control row.
        assertEquals(0, service.getBalIsUpdating(Map.of("costaccount", 12L)));
        DB.execute(ROUTE, "insert into t_bal_async_info values (1)");
        assertEquals(0, service.getBalIsUpdating(Map.of("costaccount", 99L)));
    }

    @Test
    void diffReCalculateCheckPassesWithoutLaterCloseDiffBillsOrRunningTasks() {
        // The close log, dated 12-01, comes before the check date of 12-02, and the task param has
        // status B, so nothing blocks the check.
        DB.execute(ROUTE, "insert into cal_closeaccountlog values (100, 'B', '2026-12-01 00:00:00');"
                + "insert into cal_taskparam values ('1', 'B')");
        diffBill(1, "G", 5, "2026-12-05", "k");
        assertEquals(Map.of("status", "200", "msg", "校验通过。"), check());
    }

    @Test
    void diffReCalculateCheckGivesTheFirstReasonToStop() {
        // Causes are added one at a time and the newest one's message is returned each time. So
        // the check looks at the close log first, then create type X lines, then task params with
        // status A.
        DB.execute(ROUTE, "insert into cal_taskparam values ('1', 'A')");
        assertEquals(Map.of("status", "500", "msg", "当前差异分摊任务还未全部执行成功，不支持继续计算。"), check());
        diffBill(1, "X", 5, "2026-12-05", "k");
        assertEquals(Map.of("status", "500", "msg", "当前账簿在上次计算失败后有差异单生成，不支持继续计算。"), check());
        // This close log, dated 12-03, falls after the check date of 12-02.
        DB.execute(ROUTE, "insert into cal_closeaccountlog values (100, 'B', '2026-12-03 00:00:00')");
        assertEquals(Map.of("status", "500", "msg", "当前账簿在上次计算失败后进行了反关账，不支持继续计算。"), check());
    }

    @Test
    void diffReCalculateDelBillDeletesTheLinesOfTheGivenDims() {
        // Bill 3 has material 5 but the key of material 6, so it is kept: a line is deleted only
        // when both its material and its key match.
        diffBill(1, "G", 5, "2026-12-05", key(5));
        diffBill(2, "G", 6, "2026-12-05", key(6));
        diffBill(3, "G", 5, "2026-12-05", key(6));
        Map<String, String> result = service.diffReCalculateDelBill(Map.of("costAccount", 12L, "periodId", 5L,
                "materials", List.of(dims(5L))));
        assertEquals(Map.of("status", "200", "msg", "删除成功。"), result);
        assertEquals(List.of("5/3/0.00", "6/2/0.00"), diffBills());
    }

    @Test
    void diffReCalculateDelBillKeepsLinesBeforeStartDateAndWithoutMaterials() {
        diffBill(1, "G", 5, "2026-12-05", key(5));
        // A startDate of 12-10 moves the range past bill 1's bookdate of 12-05, so bill 1 stays.
        service.diffReCalculateDelBill(Map.of("costAccount", 12L, "periodId", 5L, "materials", List.of(dims(5L)),
                "startDate", Timestamp.valueOf("2026-12-10 00:00:00")));
        // An empty materials list deletes nothing but still reports success.
        assertEquals(Map.of("status", "200", "msg", "删除成功。"),
                service.diffReCalculateDelBill(Map.of("costAccount", 12L, "periodId", 5L, "materials", List.of())));
        assertEquals(List.of("5/1/0.00"), diffBills());
    }

    private Map<String, String> check() {
        // The check runs as of 12-02 for org 100, account 12 and period 5.
        return service.diffReCalculateCheck(Map.of("org", 100L, "costAccount", 12L, "periodId", 5L,
                "checkDate", Timestamp.valueOf("2026-12-02 00:00:00"), "reportId", 1L));
    }

    private static Map<String, Object> parallel() {
        // Returns a new mutable map on each call, with only isParallel set.
        return new HashMap<>(Map.of("isParallel", true));
    }

    /**
     * Builds a range for account 12 whose materials are dims maps holding only material; calling
     * it with no arguments gives an empty list.
     */
    private static Map<String, Object> range(Long... materials) {
        List<Map<String, Object>> dims = new ArrayList<>();
        for (Long material : materials) {
            dims.add(dims(material));
        }
        return Map.of("costaccount", 12L, "materials", dims);
    }

    private static Map<String, Object> dims(Long material) {
        return Map.of("material", material);
    }

    private static String key(long material) {
        // This matches the key alloc builds from the sorted dims calorg, costaccount and material:
        // org 100, account 12 and material 5 hash the text "100125".
        return CommonUtils.getSHA256Base64Str("10012" + material);
    }

    private static void diffBill(long id, String createType, long material, String bookDate, String dimKey) {
        // srcbillid equals the id and amount is 0, so diffBills shows such a line as, for example,
        // 5/2/0.00.
        DB.execute(ROUTE, "insert into cal_stdcostdiffbill(id, calorg, costaccount, bookdate, createtime, createtype,"
                + " material, dimkey, srcbillid, amount) values (?, 100, 12, ?, '2026-12-05 00:00:00', ?, ?, ?, ?, 0)",
                id, Timestamp.valueOf(bookDate + " 00:00:00"), createType, material, dimKey, id);
    }

    private static List<String> diffBills() {
        // Each line reads material/srcbillid/amount, with the amount cast to two decimals and the
        // lines sorted by material and bill.
        return column("select material || '/' || srcbillid || '/' || cast(amount as decimal(23, 2)) from cal_stdcostdiffbill"
                + " order by material, srcbillid");
    }

    private static List<String> column(String sql) {
        List<String> values = new ArrayList<>();
        DataSet dataSet = DB.queryDataSet("test", ROUTE, new SqlBuilder().append(sql));
        for (Row row : dataSet) {
            // The first column is read by its name, whatever name the query gives it.
            values.add(String.valueOf(row.get(dataSet.getRowMeta().getFieldNames()[0])));
        }
        return values;
    }
}
