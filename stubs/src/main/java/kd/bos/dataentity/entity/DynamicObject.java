/*
 * Stand-in for the host platform's data object: an entity name plus an ordered map of values.
 * It is schemaless (the properties are the keys it holds); values are plain Java values, nested
 * DynamicObjects (references) and DynamicObjectCollections (entry lines).
 */
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

public class DynamicObject {

    private final EntityType type;

    private final Map<String, Object> values = new LinkedHashMap<>();

    public DynamicObject(String entityName) {
        this.type = new EntityType(entityName, values);
    }

    public EntityType getDataEntityType() {
        return type;
    }

    public boolean containsProperty(String name) {
        return values.containsKey(name);
    }

    public void set(String name, Object value) {
        values.put(name, value);
    }

    /** A key held literally wins; else {@code a.b.c} follows nested objects and {@code x_id} is {@code x.id}. */
    public Object get(String name) {
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            String rest = name.substring(dot + 1);
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(rest);
            }
            return head instanceof Number && "id".equals(rest) ? head : null;
        }
        if (name.endsWith("_id")) {
            return get(name.substring(0, name.length() - 3) + ".id");
        }
        return null;
    }

    public Object getPkValue() {
        return get("id");
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public long getLong(String name) {
        return toNumber(get(name)).longValue();
    }

    public int getInt(String name) {
        return toNumber(get(name)).intValue();
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || "".equals(value)) {
            return null;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString().trim()));
    }

    public Date getDate(String name) {
        Object value = get(name);
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        try {
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (ParseException e) {
            throw new IllegalArgumentException("not a date: " + name + "=" + text, e);
        }
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    /** An entry property that is not held yet is created empty, so that lines added to it stay. */
    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object value = get(name);
        if (value == null && name.indexOf('.') < 0) {
            DynamicObjectCollection lines = new DynamicObjectCollection();
            values.put(name, lines);
            return lines;
        }
        return (DynamicObjectCollection) value;
    }

    /** A deep copy: nested objects, entry lines and dates are copied too. */
    public DynamicObject copy() {
        DynamicObject copy = new DynamicObject(type.getName());
        values.forEach((key, value) -> copy.values.put(key, copyValue(value)));
        return copy;
    }

    static Object copyValue(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).copy();
        }
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection lines = new DynamicObjectCollection();
            ((DynamicObjectCollection) value).forEach(line -> lines.add(line.copy()));
            return lines;
        }
        return value instanceof Date ? new Date(((Date) value).getTime()) : value;
    }

    private static Number toNumber(Object value) {
        if (value instanceof Number) {
            return (Number) value;
        }
        if (value instanceof DynamicObject) {
            return toNumber(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? 1 : 0;
        }
        if (value == null || value.toString().trim().isEmpty()) {
            return 0L;
        }
        return new BigDecimal(value.toString().trim());
    }
}
