// Stand-in for the platform's validate result: the errors one validator raised.
package kd.bos.entity.validate;

import java.util.ArrayList;
import java.util.List;

public class ValidateResult {

    private final List<ValidationErrorInfo> allErrorInfo = new ArrayList<>();

    public List<ValidationErrorInfo> getAllErrorInfo() {
        return allErrorInfo;
    }

    public void addErrorInfo(ValidationErrorInfo info) {
        allErrorInfo.add(info);
    }
}
