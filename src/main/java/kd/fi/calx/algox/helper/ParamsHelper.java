/*
 * Returns an org's cal_appparam value for one number, or null when the org has no such row.
 */
package kd.fi.calx.algox.helper;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Reads the app params of an org.
 */
public class ParamsHelper {

    public static Object getAppParam(Long orgId, String key) {
        QFilter filter = new QFilter("org", "=", orgId);
        filter.and("number", "=", key);
        DynamicObject appParam = QueryServiceHelper.queryOne("cal_appparam", "paramvalue", filter.toArray());
        // The stored value is returned as read, with no conversion.
        return appParam == null ? null : appParam.get("paramvalue");
    }
}
