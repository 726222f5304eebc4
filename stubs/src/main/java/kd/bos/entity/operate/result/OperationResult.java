// Stand-in for the platform's operation result: success, the bills that went through, their numbers and the errors.
package kd.bos.entity.operate.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.operate.interaction.InteractionContext;

public class OperationResult {

    private boolean success = true;
    private String message;
    private int billCount;
    private final List<Object> successPkIds = new ArrayList<>();
    private final Map<Object, String> billNos = new LinkedHashMap<>();
    private final List<IOperateInfo> allErrorInfo = new ArrayList<>();
    private final InteractionContext interactionContext = new InteractionContext();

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

    public int getBillCount() {
        return billCount;
    }

    public void setBillCount(int billCount) {
        this.billCount = billCount;
    }

    public List<Object> getSuccessPkIds() {
        return successPkIds;
    }

    public Map<Object, String> getBillNos() {
        return billNos;
    }

    public List<IOperateInfo> getAllErrorOrValidateInfo() {
        return allErrorInfo;
    }

    public void addErrorInfo(IOperateInfo info) {
        allErrorInfo.add(info);
    }

    public InteractionContext getInteractionContext() {
        return interactionContext;
    }

    @Override
    public String toString() {
        return "OperationResult{success=" + success + ", message=" + message + ", successPkIds=" + successPkIds
                + ", errors=" + allErrorInfo + "}";
    }
}
