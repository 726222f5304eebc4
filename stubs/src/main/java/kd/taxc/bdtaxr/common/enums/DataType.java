// Stand-in for the tax base module's rule data types (how a rule turns an amount into tax).
package kd.taxc.bdtaxr.common.enums;

public enum DataType {
    ZJQS("1"),
    HSJHSSE("2"),
    BHSJHSSE("3");

    private final String code;

    DataType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
