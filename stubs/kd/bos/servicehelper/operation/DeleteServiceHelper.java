// Stand-in for the host platform: deletes an entity's rows.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static int delete(String entityName, QFilter[] filters) {
        List<Object> params = new ArrayList<>();
        String where = QFilter.toSql(filters, params);
        return DB.execute(new DBRoute("cal"), "delete from " + entityName + where, params.toArray());
    }
}
