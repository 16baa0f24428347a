/*
 * Stand-in for the host platform's error of an operation: pk, code, level and message.
 */
package kd.bos.entity.operate.result;

public class OperateErrorInfo {

    private Object pkValue;

    private String errorCode;

    private String errorLevel;

    private String message;

    public Object getPkValue() {
        return pkValue;
    }

    public void setPkValue(Object pkValue) {
        this.pkValue = pkValue;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorLevel() {
        return errorLevel;
    }

    public void setErrorLevel(String errorLevel) {
        this.errorLevel = errorLevel;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
