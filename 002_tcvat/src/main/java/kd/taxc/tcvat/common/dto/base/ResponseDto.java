/*
 * Result holder that starts as a success with code "0" and no message or data. build overwrites
 * all four fields and returns the same instance for chaining, so calls can be chained; buildOK
 * resets it to that starting success state.
 */
package kd.taxc.tcvat.common.dto.base;

import java.io.Serializable;

/**
 * 校验/处理结果：code 0 成功，1 错误，2 提示
 */
public class ResponseDto<T> implements Serializable {

    private static final long serialVersionUID = 1L;

    public static final String CODE_OK = "0";
    public static final String CODE_ERROR = "1";
    public static final String CODE_TIP = "2";

    private Boolean success = Boolean.TRUE;
    private String code = CODE_OK;
    private String msg;
    private T data;

    /**
     * success and code are stored exactly as passed, so callers must keep them in step, for
     * example false with CODE_ERROR.
     */
    public ResponseDto<T> build(Boolean success, String code, String msg, T data) {
        this.success = success;
        this.code = code;
        this.msg = msg;
        this.data = data;
        return this;
    }

    public ResponseDto<T> buildOK() {
        return build(Boolean.TRUE, CODE_OK, null, null);
    }

    public Boolean getSuccess() {
        return success;
    }

    public String getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public T getData() {
        return data;
    }
}
