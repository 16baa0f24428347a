/*
 * Helpers that run a registered operation through OperationEngine and read the in-memory store.
 * The id-based run looks each row up with row() before it runs, so every id must already be
 * stored; an unknown id puts a null into the row array.
 */
package kd.swc.hpdi.opplugin;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.OperationEngine;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.MemoryStore;

/** Runs a registered operation on stored or given rows, and reads stored rows and errors back. */
public final class StoredRows {

    private StoredRows() {
    }

    public static OperationResult run(String entity, String operation, long... ids) {
        return run(entity, operation, Map.of(), ids);
    }

    public static OperationResult run(String entity, String operation, Map<String, String> variables, long... ids) {
        return run(entity, operation, variables, Arrays.stream(ids).mapToObj(id -> row(entity, id)).toArray(DynamicObject[]::new));
    }

    public static OperationResult run(String entity, String operation, Map<String, String> variables, DynamicObject... rows) {
        OperateOption option = OperateOption.create();
        // Each entry becomes an operate-option variable. This is how tests pass flags such as
        // OPERATE_SRC or return_error_code.
        variables.forEach(option::setVariableValue);
        return OperationEngine.execute(entity, operation, rows, option);
    }

    /** The stored row, or null. */
    public static DynamicObject row(String entity, long id) {
        // A linear scan of the stored rows, where the first row with that id wins.
        return MemoryStore.rows(entity).stream().filter(row -> row.getLong("id") == id).findFirst().orElse(null);
    }

    public static String status(String entity, long id) {
        // If the id is not stored, row returns null and this call throws NullPointerException.
        return row(entity, id).getString("bizdatastatus");
    }

    /** The error messages by pk. */
    public static Map<Object, String> errors(OperationResult result) {
        Map<Object, String> errors = new LinkedHashMap<>();
        for (OperateErrorInfo error : result.getAllErrorInfo()) {
            // Several errors for one pk are joined with " | " in the order they arrive. The
            // LinkedHashMap keeps pks in order of their first error, so a single map equality
            // checks every message at once.
            errors.merge(error.getPkValue(), error.getMessage(), (a, b) -> a + " | " + b);
        }
        return errors;
    }
}
