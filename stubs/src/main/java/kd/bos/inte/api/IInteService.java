/*
 * Stand-in for the host platform's internationalization service.
 */
package kd.bos.inte.api;

import kd.bos.dataentity.entity.DynamicObject;

public interface IInteService {

    DynamicObject getSysTimezone();
}
