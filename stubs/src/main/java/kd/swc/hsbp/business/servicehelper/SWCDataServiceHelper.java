/*
 * Stand-in for the maker's data service helper of one entity, over the in-memory store
 * (kd.bos.orm.MemoryStore). query and load hand out whole rows (the select list only matters to
 * queryOriginalCollection, which gives flat rows keyed by the selected paths).
 */
package kd.swc.hsbp.business.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.MemoryStore;
import kd.bos.orm.query.QFilter;

public class SWCDataServiceHelper {

    private final String entityName;

    public SWCDataServiceHelper(String entityName) {
        this.entityName = entityName;
    }

    public DynamicObject generateEmptyDynamicObject() {
        return new DynamicObject(entityName);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters) {
        return query(selectFields, filters, null);
    }

    public DynamicObject[] query(String selectFields, QFilter[] filters, String orderBy) {
        return load(selectFields, filters, orderBy, -1);
    }

    /** Rows matching all filters, sorted by {@code "prop [asc|desc]"}, at most {@code top} rows when top > 0. */
    public DynamicObject[] load(String selectFields, QFilter[] filters, String orderBy, int top) {
        List<DynamicObject> rows = MemoryStore.rows(entityName).stream()
                .filter(row -> QFilter.testAll(filters, row)).collect(Collectors.toList());
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            // Only the first sort field counts in this stub: "name asc, number desc" splits into
            // name, "asc,", number, desc, so rows sort by name ascending and number is ignored,
            // where the platform orders by every listed field.
            String[] parts = orderBy.trim().split("\\s+");
            Comparator<DynamicObject> order = Comparator.comparing(row -> sortKey(row, parts[0]),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
            rows.sort(parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? order.reversed() : order);
        }
        return rows.stream().limit(top > 0 ? top : Long.MAX_VALUE).toArray(DynamicObject[]::new);
    }

    public DynamicObject loadOne(String selectFields, QFilter[] filters) {
        DynamicObject[] rows = load(selectFields, filters, null, 1);
        return rows.length == 0 ? null : rows[0];
    }

    public DynamicObject[] loadDynamicObjectArray(Object[] ids) {
        List<Long> wanted = Arrays.stream(ids).map(id -> Long.valueOf(id.toString())).collect(Collectors.toList());
        return load("id", new QFilter[] {new QFilter("id", "in", wanted)}, null, -1);
    }

    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters) {
        return queryOriginalCollection(selectFields, filters, null);
    }

    /** Flat rows keyed by the selected paths; one row per entry line when a path goes through an entry collection. */
    public DynamicObjectCollection queryOriginalCollection(String selectFields, QFilter[] filters, String orderBy) {
        String[] paths = Arrays.stream(selectFields.split(",")).map(String::trim).toArray(String[]::new);
        DynamicObjectCollection flatRows = new DynamicObjectCollection();
        for (DynamicObject row : query(selectFields, filters, orderBy)) {
            String entry = Arrays.stream(paths).filter(path -> path.indexOf('.') > 0)
                    .map(path -> path.substring(0, path.indexOf('.')))
                    .filter(head -> row.get(head) instanceof DynamicObjectCollection).findFirst().orElse(null);
            List<DynamicObject> lines = entry == null ? new ArrayList<>() : row.getDynamicObjectCollection(entry);
            if (entry == null) {
                lines.add(null);
            }
            for (DynamicObject line : lines) {
                DynamicObject flat = new DynamicObject(entityName);
                for (String path : paths) {
                    boolean inEntry = entry != null && path.startsWith(entry + ".");
                    flat.set(path, inEntry ? line.get(path.substring(entry.length() + 1)) : row.get(path));
                }
                flatRows.add(flat);
            }
        }
        return flatRows;
    }

    public void save(DynamicObject[] rows) {
        MemoryStore.save(entityName, rows);
    }

    public void update(DynamicObject[] rows) {
        MemoryStore.update(entityName, rows);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Comparable sortKey(DynamicObject row, String path) {
        Object value = row.get(path);
        if (value instanceof Number) {
            return new java.math.BigDecimal(value.toString());
        }
        return value instanceof Comparable ? (Comparable) value : value == null ? null : value.toString();
    }
}
