/*
 * Stand-in for the host platform's validator base: it gets the data entities, the operation key
 * and option from the operation engine and collects the errors that validate() adds.
 */
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;

public abstract class AbstractValidator {

    private ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];

    private String operateKey;

    private OperateOption option;

    private final List<Object[]> errors = new ArrayList<>();

    public void initialize(ExtendedDataEntity[] dataEntities, String operateKey, OperateOption option) {
        this.dataEntities = dataEntities;
        this.operateKey = operateKey;
        this.option = option;
    }

    public abstract void validate();

    public ExtendedDataEntity[] getDataEntities() {
        return dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public OperateOption getOption() {
        return option;
    }

    public void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.add(new Object[] {dataEntity, ErrorLevel.Error, message});
    }

    public void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        errors.add(new Object[] {dataEntity, ErrorLevel.FatalError, message});
    }

    /** The entities that got an error, each error as an OperateErrorInfo in {@code out}. */
    public List<ExtendedDataEntity> collectErrors(List<OperateErrorInfo> out) {
        List<ExtendedDataEntity> failed = new ArrayList<>();
        for (Object[] error : errors) {
            ExtendedDataEntity entity = (ExtendedDataEntity) error[0];
            OperateErrorInfo info = new OperateErrorInfo();
            info.setPkValue(entity.getBillPkId());
            info.setErrorLevel(String.valueOf(error[1]));
            info.setMessage((String) error[2]);
            out.add(info);
            failed.add(entity);
        }
        return failed;
    }
}
