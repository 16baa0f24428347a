/*
 * Stand-in for the host platform's user permission service: which of the given data (here business
 * items) the current user is granted. The stand-in registered in ServiceFactory grants the current
 * user every item it is asked about.
 */
package kd.bos.permission.api;

import java.util.Set;

public interface IPermissionService {

    Set<Long> getPermittedDataIds(String entityNumber, Set<Long> dataIds);
}
