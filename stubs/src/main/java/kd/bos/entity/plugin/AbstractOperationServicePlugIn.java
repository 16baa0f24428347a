/*
 * Stand-in for the host platform's operation plug-in base: the lifecycle events the operation
 * engine (kd.bos.entity.operate.OperationEngine) calls, in order, on a new instance per operation.
 */
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.plugin.args.ReturnOperationArgs;

public abstract class AbstractOperationServicePlugIn {

    private OperateOption option;

    private OperationResult operationResult;

    public void initialize(OperateOption option, OperationResult operationResult) {
        this.option = option;
        this.operationResult = operationResult;
    }

    public OperateOption getOption() {
        return option;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }

    public void onReturnOperation(ReturnOperationArgs e) {
    }
}
