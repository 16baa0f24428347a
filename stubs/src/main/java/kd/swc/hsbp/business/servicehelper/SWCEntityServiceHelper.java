/*
 * Stand-in for the maker's entity metadata helper: the stand-in store is schemaless, so the
 * properties of an entity are the keys its stored rows hold.
 */
package kd.swc.hsbp.business.servicehelper;

import java.util.LinkedHashSet;
import java.util.Set;

import kd.bos.orm.MemoryStore;

public final class SWCEntityServiceHelper {

    private SWCEntityServiceHelper() {
    }

    public static String getSelectProperties(String entityName) {
        Set<String> properties = new LinkedHashSet<>();
        MemoryStore.rows(entityName).forEach(row -> properties.addAll(row.getDataEntityType().getProperties().keySet()));
        return String.join(",", properties);
    }
}
