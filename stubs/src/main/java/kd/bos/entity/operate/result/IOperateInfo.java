// Stand-in for the platform's operation message: one error or validation message of an operation.
package kd.bos.entity.operate.result;

import kd.bos.entity.validate.ErrorLevel;

public interface IOperateInfo {

    Object getPkValue();

    String getTitle();

    String getMessage();

    ErrorLevel getLevel();
}
