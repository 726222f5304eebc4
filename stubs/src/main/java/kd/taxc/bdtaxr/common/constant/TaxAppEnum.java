// Stand-in for the tax base module's tax apps: app id, tax category code and name.
package kd.taxc.bdtaxr.common.constant;

public enum TaxAppEnum {
    TCVAT("tcvat", "zzs", "增值税"),
    FJSF("fjsf", "fjsf", "附加税费");

    private final String appid;
    private final String categoryCode;
    private final String name;

    TaxAppEnum(String appid, String categoryCode, String name) {
        this.appid = appid;
        this.categoryCode = categoryCode;
        this.name = name;
    }

    public String getAppid() {
        return appid;
    }

    public String getCategoryCode() {
        return categoryCode;
    }

    public String getName() {
        return name;
    }

    public static TaxAppEnum getEnumInstanceByAppid(String appid) {
        for (TaxAppEnum value : values()) {
            if (value.appid.equals(appid)) {
                return value;
            }
        }
        return null;
    }
}
