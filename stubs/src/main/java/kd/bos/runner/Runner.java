/*
 * The start: does the host platform's part for this module. It reads a JSON file
 * {"data": {entity: [rows]}, "cache": {region: {key: value}},
 *  "operations": [{"entity", "operation", "ids" | "rows", "variables"}]},
 * loads the store and the app cache, runs each operation through the operation engine and prints
 * as JSON each result, then the store, the cache, the published messages, the dispatched
 * tasks and the rows payroll holds. A cache value given as an object is stored as the compressed
 * Base64 row of hpdi_bizdatabillent; a list is stored as a HashSet.
 */
package kd.bos.runner;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.DynamicObjectJson;
import kd.bos.entity.operate.OperationEngine;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.mq.MessageQueueService;
import kd.bos.orm.MemoryStore;
import kd.bos.schedule.BackgroundTaskService;
import kd.bos.service.PayrollService;
import kd.bos.service.ServiceFactory;
import kd.swc.hsbp.common.cache.SWCAppCache;
import kd.swc.hsbp.common.util.DynamicObjectCompressUtil;

public final class Runner {

    private Runner() {
    }

    public static void main(String[] args) throws IOException {
        if (args.length != 1) {
            System.err.println("usage: Runner FILE.json");
            System.exit(2);
        }
        Map<?, ?> input = load(args[0]);
        List<Object> results = new ArrayList<>();
        for (Object operation : list(input.get("operations"))) {
            results.add(run((Map<?, ?>) operation));
        }
        Map<String, Object> output = new LinkedHashMap<>();
        output.put("operations", results);
        Map<String, Object> store = new LinkedHashMap<>();
        MemoryStore.entities().forEach(entity -> store.put(entity, MemoryStore.rows(entity)));
        output.put("store", store);
        output.put("cache", SWCAppCache.all());
        output.put("messages", ServiceFactory.getService(MessageQueueService.class).getMessages());
        output.put("tasks", ServiceFactory.getService(BackgroundTaskService.class).getTasks());
        output.put("payroll", ServiceFactory.getService(PayrollService.class).held());
        System.out.println(DynamicObjectJson.toJson(output));
    }

    /** Empties the store, the app cache, the message queue, the background tasks and payroll, then loads the file's data and cache entries; returns the whole file. */
    public static Map<?, ?> load(String file) throws IOException {
        MemoryStore.clear();
        SWCAppCache.clear();
        ServiceFactory.getService(MessageQueueService.class).clear();
        ServiceFactory.getService(BackgroundTaskService.class).clear();
        ServiceFactory.getService(PayrollService.class).clear();
        Map<?, ?> input = (Map<?, ?>) DynamicObjectJson.fromJson(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        map(input.get("data")).forEach((entity, rows) -> ((List<?>) rows).forEach(row ->
                MemoryStore.save((String) entity, new DynamicObject[] {DynamicObjectJson.toDynamicObject((String) entity, (Map<?, ?>) row)})));
        map(input.get("cache")).forEach((region, values) -> ((Map<?, ?>) values).forEach((key, value) ->
                SWCAppCache.get((String) region).put((String) key, toCacheValue(value))));
        return input;
    }

    private static Map<String, Object> run(Map<?, ?> operation) {
        String entity = (String) operation.get("entity");
        List<DynamicObject> dataEntities = new ArrayList<>();
        if (operation.get("ids") != null) {
            for (Object id : (List<?>) operation.get("ids")) {
                MemoryStore.rows(entity).stream().filter(row -> row.getLong("id") == ((Number) id).longValue()).forEach(dataEntities::add);
            }
        } else {
            ((List<?>) operation.get("rows")).forEach(row -> dataEntities.add(DynamicObjectJson.toDynamicObject(entity, (Map<?, ?>) row)));
        }
        OperateOption option = OperateOption.create();
        map(operation.get("variables")).forEach((key, value) -> option.setVariableValue((String) key, String.valueOf(value)));
        OperationResult result = OperationEngine.execute(entity, (String) operation.get("operation"), dataEntities.toArray(new DynamicObject[0]), option);
        Map<String, Object> printed = new LinkedHashMap<>();
        printed.put("entity", entity);
        printed.put("operation", operation.get("operation"));
        printed.put("success", result.isSuccess());
        printed.put("successPkIds", result.getSuccessPkIds());
        printed.put("message", result.getMessage());
        List<Object> errors = new ArrayList<>();
        for (OperateErrorInfo error : result.getAllErrorInfo()) {
            Map<String, Object> printedError = new LinkedHashMap<>();
            printedError.put("pk", error.getPkValue());
            printedError.put("level", error.getErrorLevel());
            printedError.put("message", error.getMessage());
            errors.add(printedError);
        }
        printed.put("errors", errors);
        return printed;
    }

    private static Map<?, ?> map(Object value) {
        return value == null ? Map.of() : (Map<?, ?>) value;
    }

    private static List<?> list(Object value) {
        return value == null ? List.of() : (List<?>) value;
    }

    private static Object toCacheValue(Object value) {
        if (value instanceof Map) {
            return DynamicObjectCompressUtil.compressToBase64(
                    DynamicObjectJson.toDynamicObject("hpdi_bizdatabillent", (Map<?, ?>) value));
        }
        if (value instanceof List) {
            return new HashSet<>((List<?>) DynamicObjectJson.toValue("values", value));
        }
        return DynamicObjectJson.toValue("value", value);
    }
}
