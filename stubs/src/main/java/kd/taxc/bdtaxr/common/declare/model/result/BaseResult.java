// Stand-in for the tax base module's generic result: a code (OK/FAIL), a message and data.
package kd.taxc.bdtaxr.common.declare.model.result;

import java.io.Serializable;

public class BaseResult<T> implements Serializable {

    public static final String OK = "200";
    public static final String FAIL = "500";

    private String code;
    private String message;
    private T data;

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
