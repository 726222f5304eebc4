// Stand-in for the platform's validation error: one message a validator raised on one bill.
package kd.bos.entity.validate;

import kd.bos.entity.operate.result.OperateErrorInfo;

public class ValidationErrorInfo extends OperateErrorInfo {

    public ValidationErrorInfo(Object pkValue, String title, String message, ErrorLevel level) {
        super(pkValue, title, message, level);
    }
}
