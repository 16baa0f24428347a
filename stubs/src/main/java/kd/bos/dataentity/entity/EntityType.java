/*
 * Stand-in for the host platform's entity type of a DynamicObject: its name, and as properties
 * the keys the object holds (the stand-in is schemaless).
 */
package kd.bos.dataentity.entity;

import java.util.Collections;
import java.util.Map;

public class EntityType {

    private final String name;

    private final Map<String, Object> properties;

    EntityType(String name, Map<String, Object> values) {
        this.name = name;
        this.properties = Collections.unmodifiableMap(values);
    }

    public String getName() {
        return name;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }
}
