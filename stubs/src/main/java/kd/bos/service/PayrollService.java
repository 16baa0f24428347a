/*
 * Stand-in for the payroll (salary calculation) app, the other program business data is pushed to.
 * It holds the rows it accepted, by id; it refuses a row missing its person, item, period or value
 * and says why; it withdraws the rows of a business data code it holds and refuses a code it does
 * not hold.
 */
package kd.bos.service;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

public final class PayrollService {

    private static final Map<String, String> REQUIRED = new LinkedHashMap<>();

    static {
        REQUIRED.put("empposorgrel", "人员");
        REQUIRED.put("bizitem", "业务项目");
        REQUIRED.put("calperiod", "薪资期间");
        REQUIRED.put("value", "项目值");
    }

    private final Map<Long, DynamicObject> held = new LinkedHashMap<>();

    /** Takes a pushed row: null when it is held, else the reason it is refused. */
    public synchronized String push(DynamicObject row) {
        List<String> missing = REQUIRED.entrySet().stream().filter(required -> isEmpty(row.get(required.getKey())))
                .map(Map.Entry::getValue).collect(Collectors.toList());
        if (!missing.isEmpty()) {
            return "算薪不接收：缺少" + String.join("、", missing) + "。";
        }
        held.put(row.getLong("id"), row.copy());
        return null;
    }

    /** Withdraws the held rows of a business data code: null when withdrawn, else the reason. */
    public synchronized String withdraw(String bizDataCode) {
        if (!held.values().removeIf(row -> bizDataCode.equals(row.getString("bizdatacode")))) {
            return "算薪中没有该业务数据，不能撤回。";
        }
        return null;
    }

    /** The rows held, in the order they were taken. */
    public synchronized List<DynamicObject> held() {
        List<DynamicObject> rows = new ArrayList<>();
        held.values().forEach(row -> rows.add(row.copy()));
        return rows;
    }

    public synchronized void clear() {
        held.clear();
    }

    private static boolean isEmpty(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getLong("id") == 0L;
        }
        return value == null || value.toString().trim().isEmpty();
    }
}
