// The start: does the host's part (the user and the data of example/data.sql) and calls each job of the
// diff allocation service through IDiffAlloc.
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.fi.calx.mservice.DiffAllocServiceImpl;
import kd.fi.calx.mservice.api.IDiffAlloc;

public class DiffAllocExample {

    public static void main(String[] args) throws Exception {
        // Every job below runs as user 1, set on the request context before the data is loaded or
        // the service is built.
        RequestContext.get().setCurrUserId(1L);
        // Loads the rows the jobs read and write. Each printout after a job shows the diff bill
        // table as all earlier jobs left it, since nothing here resets it in between.
        DB.execute(new DBRoute("cal"), "RUNSCRIPT FROM 'example/data.sql'");
        IDiffAlloc service = new DiffAllocServiceImpl();

        // Material 5 is listed with lot L1. circlemats is a list of groups of dims maps, and as
        // the tests expect, a group of one material runs as rework and a larger group runs as a
        // circle.
        service.diffAlloc(new HashMap<>(), List.of(Map.of("costaccount", 12L, "materials", List.of(dims(5L, "L1")),
                "circlemats", List.of(List.of(dims(6L, " ")), List.of(dims(8L, " "), dims(9L, " "))))));
        printDiffBills("diffAlloc of material 5, rework of 6, circle of 8 and 9");
        // All four materials are listed. The tests show that diffAllocForCal allocates only
        // materials not listed, and only when isdo_nomfmat_diffalloc is true.
        service.diffAllocForCal(new HashMap<>(), List.of(Map.of("costaccount", 12L,
                "materials", List.of(dims(5L, "L1"), dims(6L, " "), dims(8L, " "), dims(9L, " ")))));
        printDiffBills("diffAllocForCal of the materials not listed");
        // Removes material 5's create type G lines of the current period; lines of other materials
        // stay.
        service.deleteDiffBill(Map.of("costaccount", 12L, "materials", Set.of(5L)));
        printDiffBills("deleteDiffBill of material 5");
        System.out.println("getBalIsUpdating: " + service.getBalIsUpdating(Map.of("costaccount", 12L)));
        // This call and the next spell the key costAccount, while the earlier calls use
        // costaccount, so each map must use its own call's spelling.
        System.out.println("diffReCalculateCheck: " + service.diffReCalculateCheck(Map.of("org", 100L, "costAccount", 12L,
                "periodId", 5L, "checkDate", new SimpleDateFormat("yyyy-MM-dd").parse("2026-12-01"), "reportId", 1L)));
        // Lines are matched by the dim key built from each dims map together with org and account,
        // not by material alone.
        System.out.println("diffReCalculateDelBill: " + service.diffReCalculateDelBill(Map.of("costAccount", 12L,
                "periodId", 5L, "materials", List.of(Map.of("material", 6L)))));
        printDiffBills("diffReCalculateDelBill of material 6");
    }

    /**
     * Map.of rejects null values, so both material and lot must be given.
     */
    private static Map<String, Object> dims(Long material, String lot) {
        return Map.of("material", material, "lot", lot);
    }

    /**
     * Prints every line sorted by material and source bill. stripTrailingZeros and then
     * toPlainString turn 10.00 into 10 rather than 1E+1, and 33.3300 into 33.33.
     */
    private static void printDiffBills(String title) {
        System.out.println(title + ":");
        SqlBuilder sql = new SqlBuilder();
        sql.append("select createtype, material, srcbillid, qty, amount from cal_stdcostdiffbill order by material, srcbillid");
        for (Row row : DB.queryDataSet("DiffAllocExample", new DBRoute("cal"), sql)) {
            System.out.printf("  %s material %s bill %s qty %s amount %s%n", row.get("createtype"), row.get("material"),
                    row.get("srcbillid"), ((BigDecimal) row.get("qty")).stripTrailingZeros().toPlainString(),
                    ((BigDecimal) row.get("amount")).stripTrailingZeros().toPlainString());
        }
    }
}
