// Stand-in for the platform's upgrade result: success, log, error info and error level of an upgrade step.
package kd.bos.service.upgrade;

public class UpgradeResult {

    private boolean success = true;
    private String log;
    private String errorInfo;
    private String el;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getLog() {
        return log;
    }

    public void setLog(String log) {
        this.log = log;
    }

    public String getErrorInfo() {
        return errorInfo;
    }

    public void setErrorInfo(String errorInfo) {
        this.errorInfo = errorInfo;
    }

    public String getEl() {
        return el;
    }

    public void setEl(String el) {
        this.el = el;
    }

    @Override
    public String toString() {
        return "UpgradeResult{success=" + success + ", log=" + log + ", errorInfo=" + errorInfo + ", el=" + el + "}";
    }
}
