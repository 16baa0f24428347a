/*
 * Stand-in for the host platform's background tasks: dispatch(taskName, params) keeps each
 * dispatched task with its parameters, in order, for the runner to print. Nothing runs them here.
 */
package kd.bos.schedule;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BackgroundTaskService {

    private final List<Map<String, Object>> tasks = new ArrayList<>();

    public synchronized void dispatch(String taskName, Map<String, Object> params) {
        Map<String, Object> dispatched = new LinkedHashMap<>();
        dispatched.put("task", taskName);
        dispatched.put("params", params);
        tasks.add(dispatched);
    }

    /** The dispatched tasks, oldest first. */
    public synchronized List<Map<String, Object>> getTasks() {
        return new ArrayList<>(tasks);
    }

    public synchronized void clear() {
        tasks.clear();
    }
}
