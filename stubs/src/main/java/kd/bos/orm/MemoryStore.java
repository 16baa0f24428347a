/*
 * Stand-in for the host platform's database: one in-memory table per entity name, process-wide,
 * rows kept by id. New rows (id 0 or absent) take the next id of one sequence shared by all
 * entities, so ids are unique across tables. Reads hand out deep copies; only save and update write.
 */
package kd.bos.orm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public final class MemoryStore {

    private static Map<String, Map<Long, DynamicObject>> tables = new TreeMap<>();

    private static long sequence;

    private MemoryStore() {
    }

    public static synchronized List<DynamicObject> rows(String entity) {
        List<DynamicObject> rows = new ArrayList<>();
        tables.getOrDefault(entity, Map.of()).values().forEach(row -> rows.add(row.copy()));
        return rows;
    }

    public static synchronized List<String> entities() {
        return new ArrayList<>(tables.keySet());
    }

    /** Inserts or replaces each row; new rows and new entry lines get ids, written back to the given objects. */
    public static synchronized void save(String entity, DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            assignIds(row);
            table(entity).put(row.getLong("id"), row.copy());
        }
    }

    /** Writes the properties the given objects hold into the stored rows of the same id. */
    public static synchronized void update(String entity, DynamicObject[] rows) {
        for (DynamicObject row : rows) {
            DynamicObject stored = table(entity).get(row.getLong("id"));
            if (stored != null) {
                assignIds(row);
                DynamicObject copy = row.copy();
                copy.getDataEntityType().getProperties().forEach(stored::set);
            }
        }
    }

    public static synchronized void delete(String entity, List<Long> ids) {
        ids.forEach(table(entity)::remove);
    }

    public static synchronized Object snapshot() {
        Map<String, Map<Long, DynamicObject>> copy = new TreeMap<>();
        tables.forEach((entity, rows) -> {
            Map<Long, DynamicObject> table = new LinkedHashMap<>();
            rows.forEach((id, row) -> table.put(id, row.copy()));
            copy.put(entity, table);
        });
        return copy;
    }

    @SuppressWarnings("unchecked")
    public static synchronized void restore(Object snapshot) {
        tables = (Map<String, Map<Long, DynamicObject>>) snapshot;
    }

    public static synchronized void clear() {
        tables = new TreeMap<>();
    }

    private static Map<Long, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(entity, key -> new LinkedHashMap<>());
    }

    private static void assignIds(DynamicObject row) {
        long id = row.getLong("id");
        if (id == 0L) {
            id = ++sequence;
        }
        row.set("id", id);
        sequence = Math.max(sequence, id);
        for (Object value : row.getDataEntityType().getProperties().values()) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).forEach(MemoryStore::assignIds);
            }
        }
    }
}
