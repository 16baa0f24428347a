/*
 * Stand-in for the host platform's service registry: the host services by their type.
 */
package kd.bos.service;

import java.time.ZoneId;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.inte.api.IInteService;
import kd.bos.mq.MessageQueueService;
import kd.bos.permission.api.IPermissionService;
import kd.bos.schedule.BackgroundTaskService;

public final class ServiceFactory {

    private static final Map<Class<?>, Object> SERVICES = new HashMap<>();

    static {
        // The system time zone here is the JVM default zone, with only its id set as number, not
        // the zone configured on the platform.
        SERVICES.put(IInteService.class, (IInteService) () -> {
            DynamicObject zone = new DynamicObject("inte_timezone");
            zone.set("number", ZoneId.systemDefault().getId());
            return zone;
        });
        SERVICES.put(MessageQueueService.class, new MessageQueueService());
        SERVICES.put(BackgroundTaskService.class, new BackgroundTaskService());
        SERVICES.put(PayrollService.class, new PayrollService());
        SERVICES.put(IPermissionService.class, (IPermissionService) (entityNumber, dataIds) -> new HashSet<>(dataIds));
    }

    private ServiceFactory() {
    }

    public static <T> T getService(Class<T> type) {
        return type.cast(SERVICES.get(type));
    }
}
