package kd.fi.calx.algox.diff.helper;

import java.util.Date;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.fi.calx.algox.helper.PeriodHelper;

public class DiffAllocDeleteHelper {

    /**
     * Deletes the allocation results of the given materials and dim keys in a period, from startDate
     * when it is a date.
     */
    public static void deleteStdBill(Long costAccountId, Long periodId, Set<Long> materials, Set<String> keys,
            String equationSetDims, String diffAllocDims, Object startDate) {
        Date[] period = PeriodHelper.getPeriodStartAndEndTime(periodId);
        QFilter filter = DiffAllocHelper.allocResultFilter(costAccountId,
                startDate instanceof Date ? (Date) startDate : period[0], period[1], materials);
        filter.and("dimkey", "in", keys);
        DeleteServiceHelper.delete("cal_stdcostdiffbill", filter.toArray());
    }
}
