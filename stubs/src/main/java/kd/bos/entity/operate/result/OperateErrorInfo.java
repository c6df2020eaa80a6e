/* Stand-in for the platform (stubs/): one error of an operation, tied to a record and a row. */
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo {
    private final String errorCode;
    private final ErrorLevel level;
    private final Object pkValue;
    private final Object rowKey;
    private String title;
    private String message;
    private String entityKey;

    public OperateErrorInfo(String errorCode, ErrorLevel level, Object pkValue, Object rowKey) {
        this.errorCode = errorCode;
        this.level = level;
        this.pkValue = pkValue;
        this.rowKey = rowKey;
    }

    public Object getPkValue() {
        return pkValue;
    }

    public Object getRowKey() {
        return rowKey;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setEntityKey(String entityKey) {
        this.entityKey = entityKey;
    }
}
