/*
 * Finds period rows in bd_period, either through a cost account's current period or by period id.
 */
package kd.fi.calx.algox.helper;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class PeriodHelper {

    /**
     * The current period of a cost account (id, periodyear, periodnumber, begindate, enddate), or null.
     */
    public static DynamicObject getCurrentPeriod(Long costAccountId) {
        // Makes two lookups: first the account's current period id from cal_sysctrlentity, then
        // that period's row. An account without a control row gives null.
        DynamicObject sysCtrl = QueryServiceHelper.queryOne("cal_sysctrlentity", "entry.currentperiod period",
                new QFilter("entry.costaccount.id", "=", costAccountId).toArray());
        return sysCtrl == null ? null : QueryServiceHelper.queryOne("bd_period",
                "id,periodyear,periodnumber,begindate,enddate", new QFilter("id", "=", sysCtrl.get("period")).toArray());
    }

    /**
     * {begindate, enddate} of a period, or null.
     */
    public static Date[] getPeriodStartAndEndTime(Long periodId) {
        // Element 0 of the result is the begin date and element 1 is the end date.
        DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate,enddate",
                new QFilter("id", "=", periodId).toArray());
        return period == null ? null : new Date[] { period.getDate("begindate"), period.getDate("enddate") };
    }
}
