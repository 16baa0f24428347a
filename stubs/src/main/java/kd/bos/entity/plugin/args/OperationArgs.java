/*
 * Stand-in for the host platform's operation event arguments: the operation key and its data
 * entities (the base of the begin, end and after events).
 */
package kd.bos.entity.plugin.args;

import kd.bos.dataentity.entity.DynamicObject;

public class OperationArgs {

    private final String operationKey;

    protected DynamicObject[] dataEntities;

    public OperationArgs(String operationKey, DynamicObject[] dataEntities) {
        this.operationKey = operationKey;
        this.dataEntities = dataEntities;
    }

    public String getOperationKey() {
        return operationKey;
    }

    public DynamicObject[] getDataEntities() {
        return dataEntities;
    }
}
