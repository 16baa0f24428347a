/*
 * Stand-in for the host platform's wrapper of a data entity handed to validators.
 */
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {

    private final DynamicObject dataEntity;

    public ExtendedDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public Object getBillPkId() {
        return dataEntity.getPkValue();
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }
}
