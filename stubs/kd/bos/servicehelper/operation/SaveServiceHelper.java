// Stand-in for the host platform: saves entity objects, insert or update by id; an object without id gets a new one.
package kd.bos.servicehelper.operation;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.orm.query.QFilter;

public class SaveServiceHelper {

    private static final AtomicLong IDS = new AtomicLong(1_000_000L);

    public static DynamicObject[] save(DynamicObject[] objects) {
        for (DynamicObject object : objects) {
            if (object.get("id") == null) {
                // New ids here count up from 1,000,001, unlike the platform, whose save takes ids
                // from its own generator.
                object.set("id", IDS.incrementAndGet());
            }
            Map<String, Object> values = object.getValues();
            DB.execute(new DBRoute("cal"), "merge into " + object.getEntityName() + " ("
                    + values.keySet().stream().map(QFilter::column).collect(Collectors.joining(",")) + ") key (\"id\") values ("
                    + String.join(",", Collections.nCopies(values.size(), "?")) + ")", values.values().toArray());
        }
        return objects;
    }
}
