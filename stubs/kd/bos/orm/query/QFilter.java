// Stand-in for the host platform: conditions on an entity's properties, joined by "and".
package kd.bos.orm.query;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.StringJoiner;

public class QFilter {

    private final List<Object[]> conditions = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        and(property, cp, value);
    }

    public QFilter and(String property, String cp, Object value) {
        conditions.add(new Object[] { property, cp, value });
        return this;
    }

    public QFilter and(QFilter filter) {
        conditions.addAll(filter.conditions);
        return this;
    }

    public QFilter[] toArray() {
        return new QFilter[] { this };
    }

    /** The column of a property: the property with a trailing ".id" left off, quoted. */
    public static String column(String property) {
        // Only a trailing .id is dropped here, so a path such as material.number becomes one
        // quoted column; the platform resolves property paths through entity metadata.
        return '"' + (property.endsWith(".id") ? property.substring(0, property.length() - 3) : property) + '"';
    }

    /** The where clause of the filters; their values are added to params. */
    public static String toSql(QFilter[] filters, List<Object> params) {
        StringJoiner where = new StringJoiner(" and ", " where ", "").setEmptyValue("");
        for (QFilter filter : filters) {
            for (Object[] condition : filter.conditions) {
                String column = column((String) condition[0]);
                String cp = (String) condition[1];
                if (cp.endsWith("in")) {
                    Collection<?> values = condition[2] instanceof Collection ? (Collection<?>) condition[2]
                            : Arrays.asList((Object[]) condition[2]);
                    params.addAll(values);
                    where.add(values.isEmpty() ? ("in".equals(cp) ? "1=0" : "1=1")
                            : column + " " + cp + " (" + String.join(",", Collections.nCopies(values.size(), "?")) + ")");
                } else {
                    params.add(condition[2]);
                    where.add(column + " " + cp + " ?");
                }
            }
        }
        return where.toString();
    }
}
