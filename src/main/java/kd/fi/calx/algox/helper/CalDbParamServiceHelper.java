/*
 * Looks up a cal_dbparam value by number, preferring the given org's row over the row with no org,
 * and converts the text to the type the caller asks for.
 */
package kd.fi.calx.algox.helper;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;

/**
 * Reads the db params of cal_dbparam: the org's row first, else the row without org.
 */
public class CalDbParamServiceHelper {

    public static String getString(String key, String orgId) {
        SqlBuilder sql = new SqlBuilder();
        // With a null orgId the test org = ? is never true, so only the row without an org can
        // match.
        sql.append("select paramvalue from cal_dbparam where number = ? and (org = ? or org is null) order by org nulls last",
                key, orgId);
        try (DataSet rows = DB.queryDataSet(CalDbParamServiceHelper.class.getName(), new DBRoute("cal"), sql)) {
            for (Row row : rows) {
                // Only the first row counts, and because nulls sort last, that is the org's own
                // row when it has one.
                return (String) row.get("paramvalue");
            }
        }
        return null;
    }

    public static boolean getBoolean(String key) {
        return getBoolean(key, null);
    }

    public static boolean getBoolean(String key, String orgId) {
        // Only the exact text true gives true; a missing row or any other value gives false.
        return "true".equals(getString(key, orgId));
    }

    public static Long getLong(String key) {
        // A missing row passes null to valueOf, which throws NumberFormatException; the same holds
        // for getInteger.
        return Long.valueOf(getString(key, null));
    }

    public static Integer getInteger(String key) {
        return Integer.valueOf(getString(key, null));
    }
}
