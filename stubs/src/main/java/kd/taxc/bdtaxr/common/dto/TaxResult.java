// Stand-in for the tax base module's service result: success flag, code, message and data.
package kd.taxc.bdtaxr.common.dto;

import java.io.Serializable;

public class TaxResult<T> implements Serializable {

    private boolean success = true;
    private String code;
    private String message;
    private T data;

    public TaxResult() {
    }

    public TaxResult(T data) {
        this.data = data;
    }

    public static <T> TaxResult<T> success(T data) {
        return new TaxResult<>(data);
    }

    public static <T> TaxResult<T> fail(String code, String message) {
        TaxResult<T> result = new TaxResult<>();
        result.success = false;
        result.code = code;
        result.message = message;
        return result;
    }

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
