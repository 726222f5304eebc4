// Stand-in for the tax base module's engine response: success flag, data, message and code (serialised as JSON).
package kd.taxc.bdtaxr.common.vo;

import java.io.Serializable;

public class EngineResponse implements Serializable {

    private Boolean success = Boolean.FALSE;
    private Object data;
    private String message;
    private String code;

    public EngineResponse() {
    }

    public EngineResponse(Boolean success, Object data, String message, String code) {
        this.success = success;
        this.data = data;
        this.message = message;
        this.code = code;
    }

    public static EngineResponse failByMsgCode(String message, String code) {
        return new EngineResponse(Boolean.FALSE, null, message, code);
    }

    public Boolean getSuccess() {
        return success;
    }

    public void setSuccess(Boolean success) {
        this.success = success;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }
}
