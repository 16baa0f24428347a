/*
 * Stand-in for the host platform's operation service. It runs an operation registered in
 * operations.properties ("<entity>.<operationKey>=<action>,<plug-in class>,...", action save,
 * delete or none) on new plug-in instances: prepare properties, add validators, validate (an
 * entity with an error is taken out), then in one transaction over the in-memory store begin,
 * the built-in action and end, then after-execute and return. A failure in the transaction puts
 * the store back as it was.
 */
package kd.bos.entity.operate;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.MemoryStore;

public final class OperationEngine {

    private static final Properties REGISTRATION = new Properties();

    static {
        // Operations and their plug-ins are registered here in operations.properties on the
        // classpath, while the platform takes them from the entity's form metadata; if the file is
        // missing, the first use of this class fails with ExceptionInInitializerError.
        try (InputStream in = OperationEngine.class.getResourceAsStream("/operations.properties")) {
            REGISTRATION.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException | NullPointerException e) {
            throw new ExceptionInInitializerError("operations.properties not found: " + e);
        }
    }

    private OperationEngine() {
    }

    public static OperationResult execute(String entity, String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        String registration = REGISTRATION.getProperty(entity + "." + operationKey);
        if (registration == null) {
            throw new IllegalArgumentException("operation not registered: " + entity + "." + operationKey);
        }
        String[] parts = registration.split("\\s*,\\s*");
        OperationResult result = new OperationResult();
        List<AbstractOperationServicePlugIn> plugIns = new ArrayList<>();
        for (String className : Arrays.asList(parts).subList(1, parts.length)) {
            AbstractOperationServicePlugIn plugIn = newInstance(className);
            plugIn.initialize(option, result);
            plugIns.add(plugIn);
        }
        try {
            List<DynamicObject> passed = validate(operationKey, dataEntities, option, plugIns, result);
            if (!passed.isEmpty()) {
                DynamicObject[] done = transact(entity, operationKey, parts[0], passed.toArray(new DynamicObject[0]), plugIns);
                AfterOperationArgs afterArgs = new AfterOperationArgs(operationKey, done);
                plugIns.forEach(plugIn -> plugIn.afterExecuteOperationTransaction(afterArgs));
                result.setSuccess(true);
                if (result.getSuccessPkIds() == null) {
                    result.setSuccessPkIds(Arrays.stream(done).map(DynamicObject::getPkValue).collect(Collectors.toList()));
                }
            }
        } catch (RuntimeException e) {
            result.setSuccess(false);
            result.setMessage(e.getMessage() == null ? e.toString() : e.getMessage());
        }
        ReturnOperationArgs returnArgs = new ReturnOperationArgs(result);
        plugIns.forEach(plugIn -> plugIn.onReturnOperation(returnArgs));
        return result;
    }

    private static List<DynamicObject> validate(String operationKey, DynamicObject[] dataEntities, OperateOption option,
            List<AbstractOperationServicePlugIn> plugIns, OperationResult result) {
        PreparePropertysEventArgs prepareArgs = new PreparePropertysEventArgs();
        plugIns.forEach(plugIn -> plugIn.onPreparePropertys(prepareArgs));
        AddValidatorsEventArgs validatorArgs = new AddValidatorsEventArgs(dataEntities);
        plugIns.forEach(plugIn -> plugIn.onAddValidators(validatorArgs));
        List<ExtendedDataEntity> passed = Arrays.stream(dataEntities).map(ExtendedDataEntity::new).collect(Collectors.toList());
        for (AbstractValidator validator : validatorArgs.getValidators()) {
            if (passed.isEmpty()) {
                break;
            }
            validator.initialize(passed.toArray(new ExtendedDataEntity[0]), operationKey, option);
            validator.validate();
            passed.removeAll(validator.collectErrors(result.getAllErrorInfo()));
        }
        return passed.stream().map(ExtendedDataEntity::getDataEntity).collect(Collectors.toList());
    }

    private static DynamicObject[] transact(String entity, String operationKey, String action, DynamicObject[] dataEntities,
            List<AbstractOperationServicePlugIn> plugIns) {
        Object snapshot = MemoryStore.snapshot();
        try {
            BeginOperationTransactionArgs beginArgs = new BeginOperationTransactionArgs(operationKey, dataEntities);
            plugIns.forEach(plugIn -> plugIn.beginOperationTransaction(beginArgs));
            DynamicObject[] done = beginArgs.getDataEntities();
            if ("save".equals(action)) {
                MemoryStore.save(entity, done);
            } else if ("delete".equals(action)) {
                MemoryStore.delete(entity, Arrays.stream(done).map(row -> row.getLong("id")).collect(Collectors.toList()));
            }
            EndOperationTransactionArgs endArgs = new EndOperationTransactionArgs(operationKey, done);
            plugIns.forEach(plugIn -> plugIn.endOperationTransaction(endArgs));
            return done;
        } catch (RuntimeException e) {
            MemoryStore.restore(snapshot);
            throw e;
        }
    }

    private static AbstractOperationServicePlugIn newInstance(String className) {
        try {
            return (AbstractOperationServicePlugIn) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("plug-in not found: " + className, e);
        }
    }
}
