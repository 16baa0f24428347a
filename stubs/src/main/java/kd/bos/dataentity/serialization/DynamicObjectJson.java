/*
 * Not a host type: the JSON form of rows, which the runner and the compressed app-cache rows use
 * with SerializationUtils. JSON values (maps, lists, numbers, strings) become DynamicObjects and
 * back: a nested object becomes a reference named after its property, a list of objects (an empty
 * list too) an entry collection; whole numbers become Long, decimals are BigDecimal already.
 * Dates print as yyyy-MM-dd, with the time where there is one.
 */
package kd.bos.dataentity.serialization;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class DynamicObjectJson {

    private DynamicObjectJson() {
    }

    public static DynamicObject toDynamicObject(String entity, Map<?, ?> values) {
        DynamicObject object = new DynamicObject(entity);
        values.forEach((key, value) -> object.set(key.toString(), toValue(key.toString(), value)));
        return object;
    }

    public static Object toValue(String name, Object value) {
        if (value instanceof Map) {
            return toDynamicObject(name, (Map<?, ?>) value);
        }
        if (value instanceof Collection) {
            Collection<?> items = (Collection<?>) value;
            if (items.stream().allMatch(item -> item instanceof Map)) {
                DynamicObjectCollection lines = new DynamicObjectCollection();
                items.forEach(item -> lines.add(toDynamicObject(name, (Map<?, ?>) item)));
                return lines;
            }
            List<Object> list = new ArrayList<>();
            items.forEach(item -> list.add(toValue(name, item)));
            return list;
        }
        return value instanceof Integer || value instanceof Long ? ((Number) value).longValue() : value;
    }

    public static Object toPlain(Object value) {
        if (value instanceof DynamicObject) {
            Map<String, Object> plain = new LinkedHashMap<>();
            ((DynamicObject) value).getDataEntityType().getProperties().forEach((key, item) -> plain.put(key, toPlain(item)));
            return plain;
        }
        if (value instanceof Collection) {
            List<Object> plain = new ArrayList<>();
            ((Collection<?>) value).forEach(item -> plain.add(toPlain(item)));
            return plain;
        }
        if (value instanceof Map) {
            Map<String, Object> plain = new LinkedHashMap<>();
            ((Map<?, ?>) value).forEach((key, item) -> plain.put(String.valueOf(key), toPlain(item)));
            return plain;
        }
        if (value instanceof Date) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime((Date) value);
            boolean midnight = calendar.get(Calendar.HOUR_OF_DAY) + calendar.get(Calendar.MINUTE) + calendar.get(Calendar.SECOND) == 0;
            return new SimpleDateFormat(midnight ? "yyyy-MM-dd" : "yyyy-MM-dd HH:mm:ss").format((Date) value);
        }
        return value;
    }

    public static String toJson(Object value) {
        return SerializationUtils.toJsonString(toPlain(value));
    }

    public static Object fromJson(String json) {
        return SerializationUtils.fromJsonString(json, Object.class);
    }
}
