// Stand-in for the host platform: an entity's values by property name.
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObject {

    private final String entityName;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public Map<String, Object> getValues() {
        return values;
    }

    /**
     * Unknown properties read as null here; the platform's DynamicObject throws for a property its
     * type lacks.
     */
    public Object get(String property) {
        return values.get(property);
    }

    public void set(String property, Object value) {
        values.put(property, value);
    }

    public long getLong(String property) {
        Object value = values.get(property);
        return value == null ? 0L : ((Number) value).longValue();
    }

    public int getInt(String property) {
        Object value = values.get(property);
        return value == null ? 0 : ((Number) value).intValue();
    }

    public Date getDate(String property) {
        return (Date) values.get(property);
    }
}
