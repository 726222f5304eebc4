// Stand-in for the platform's operation validator base: validate() checks the bills and records errors per bill.
package kd.bos.entity.validate;

import kd.bos.entity.ExtendedDataEntity;

public abstract class AbstractValidator {

    protected ExtendedDataEntity[] dataEntities = new ExtendedDataEntity[0];
    private String operateKey;
    private final ValidateResult validateResult = new ValidateResult();

    public abstract void validate();

    public void initialize(String operateKey, ExtendedDataEntity[] dataEntities) {
        this.operateKey = operateKey;
        this.dataEntities = dataEntities;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public ValidateResult getValidateResult() {
        return validateResult;
    }

    protected void addMessage(ExtendedDataEntity dataEntity, String message, ErrorLevel level) {
        validateResult.addErrorInfo(new ValidationErrorInfo(dataEntity.getBillPkId(), dataEntity.getBillNo(), message, level));
    }

    protected void addErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Error);
    }

    protected void addFatalErrorMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.FatalError);
    }

    protected void addWarningMessage(ExtendedDataEntity dataEntity, String message) {
        addMessage(dataEntity, message, ErrorLevel.Warning);
    }
}
