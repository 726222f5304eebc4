// Stand-in for the platform's operation error: a message about one bill of an operation.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public class OperateErrorInfo implements IOperateInfo {

    private final Object pkValue;
    private final String title;
    private final String message;
    private final ErrorLevel level;

    public OperateErrorInfo(Object pkValue, String title, String message, ErrorLevel level) {
        this.pkValue = pkValue;
        this.title = title;
        this.message = message;
        this.level = level;
    }

    @Override
    public Object getPkValue() {
        return pkValue;
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getMessage() {
        return message;
    }

    @Override
    public ErrorLevel getLevel() {
        return level;
    }

    @Override
    public String toString() {
        return (title == null || title.isEmpty() ? "" : title + ": ") + message;
    }
}
