package kd.swc.hpdi.opplugin;

import java.util.Arrays;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.OperationEngine;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.MemoryStore;

/** Runs a registered operation on stored rows, and reads stored rows back. */
public final class StoredRows {

    private StoredRows() {
    }

    public static OperationResult run(String entity, String operation, long... ids) {
        DynamicObject[] rows = Arrays.stream(ids).mapToObj(id -> row(entity, id)).toArray(DynamicObject[]::new);
        return OperationEngine.execute(entity, operation, rows, OperateOption.create());
    }

    public static DynamicObject row(String entity, long id) {
        return MemoryStore.rows(entity).stream().filter(row -> row.getLong("id") == id).findFirst().orElseThrow();
    }

    public static String status(String entity, long id) {
        return row(entity, id).getString("bizdatastatus");
    }
}
