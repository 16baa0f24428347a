/*
 * Stand-in for the host platform's event before the operation result is returned.
 */
package kd.bos.entity.plugin.args;

import kd.bos.entity.operate.result.OperationResult;

public class ReturnOperationArgs {

    private final OperationResult operationResult;

    public ReturnOperationArgs(OperationResult operationResult) {
        this.operationResult = operationResult;
    }

    public OperationResult getOperationResult() {
        return operationResult;
    }
}
