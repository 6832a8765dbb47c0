package kd.fi.calx.algox.diff.helper;

import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.calx.algox.diff.DiffAllocParamter;
import kd.fi.calx.algox.diff.DiffAllocParamterEntry;

public class DiffAllocHelper {

    /**
     * The dims of both comma lists, in order of first appearance, without blank items.
     */
    public static String mergDiffAllocDims(String dims, String otherDims) {
        Set<String> merged = new LinkedHashSet<>();
        for (String dimList : new String[] { dims, otherDims }) {
            if (dimList != null) {
                for (String dim : dimList.split(",")) {
                    if (!dim.trim().isEmpty()) {
                        merged.add(dim.trim());
                    }
                }
            }
        }
        return String.join(",", merged);
    }

    /**
     * Deletes the allocation results of the entry's materials in the entry's period.
     */
    public static void deleteAllocResultByNewBal(DiffAllocParamter param, DiffAllocParamterEntry entry) {
        DeleteServiceHelper.delete("cal_stdcostdiffbill", allocResultFilter(entry.getCostAccountId(),
                entry.getStartDate(), entry.getEndDate(), entry.getMatIdSet()).toArray());
    }

    /**
     * The allocation results (create type G) of an account's materials booked from startDate to endDate.
     */
    static QFilter allocResultFilter(Long costAccountId, Date startDate, Date endDate, Set<Long> materials) {
        QFilter filter = new QFilter("createtype", "=", "G");
        filter.and("costaccount", "=", costAccountId);
        filter.and("bookdate", ">=", startDate);
        filter.and("bookdate", "<=", endDate);
        filter.and("material", "in", materials);
        return filter;
    }
}
