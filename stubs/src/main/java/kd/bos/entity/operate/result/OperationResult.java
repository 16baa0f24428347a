/*
 * Stand-in for the host platform's result of an operation.
 */
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.List;

public class OperationResult {

    private boolean success;

    private String message;

    private List<Object> successPkIds;

    private final List<OperateErrorInfo> allErrorInfo = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public void setSuccessPkIds(List<Object> successPkIds) {
        this.successPkIds = successPkIds;
    }

    public List<OperateErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }
}
