// Stand-in for the host platform: queries an entity's table. A field is "property [alias]" and is named by its alias, else as written.
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.List;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlBuilder;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DataSet queryDataSet(String algoKey, String entityName, String fields, QFilter[] filters,
            String orderBy) {
        StringJoiner columns = new StringJoiner(", ");
        for (String field : fields.split(",")) {
            String[] parts = field.trim().split("\\s+");
            columns.add(QFilter.column(parts[0]) + " as \"" + parts[parts.length - 1] + '"');
        }
        return select(algoKey, columns.toString(), entityName, filters,
                orderBy == null ? "" : " order by " + QFilter.column(orderBy));
    }

    public static DynamicObjectCollection query(String entityName, String fields, QFilter[] filters) {
        DataSet dataSet = queryDataSet(entityName, entityName, fields, filters, null);
        DynamicObjectCollection result = new DynamicObjectCollection();
        for (Row row : dataSet) {
            DynamicObject object = new DynamicObject(entityName);
            for (String field : dataSet.getRowMeta().getFieldNames()) {
                object.set(field, row.get(field));
            }
            result.add(object);
        }
        return result;
    }

    public static DynamicObject queryOne(String entityName, String fields, QFilter[] filters) {
        DynamicObjectCollection result = query(entityName, fields, filters);
        return result.isEmpty() ? null : result.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !select(entityName, "1", entityName, filters, " limit 1").isEmpty();
    }

    private static DataSet select(String algoKey, String columns, String entityName, QFilter[] filters, String tail) {
        List<Object> params = new ArrayList<>();
        String where = QFilter.toSql(filters, params);
        SqlBuilder sql = new SqlBuilder();
        // Here the entity name is the table and properties are columns; the platform maps both
        // through entity metadata.
        sql.append("select " + columns + " from " + entityName + where + tail, params.toArray());
        return DB.queryDataSet(algoKey, new DBRoute("cal"), sql);
    }
}
