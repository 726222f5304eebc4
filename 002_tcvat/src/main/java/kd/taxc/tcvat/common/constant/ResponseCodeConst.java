/*
 * Gives distinct one-character string codes for success, error and warning results.
 */
package kd.taxc.tcvat.common.constant;

public interface ResponseCodeConst {
    /**
     * 成功
     */
    String SUCCESS = "0";
    /**
     * 错误
     */
    String ERROR = "1";
    /**
     * 警告
     */
    String WARNING = "2";
}
