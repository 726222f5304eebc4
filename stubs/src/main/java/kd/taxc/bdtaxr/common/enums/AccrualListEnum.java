// Stand-in for the tax base module's accrual list categories.
package kd.taxc.bdtaxr.common.enums;

public enum AccrualListEnum {
    ZZS("zzs", 1L);

    private final String category;
    private final Long baseTaxId;

    AccrualListEnum(String category, Long baseTaxId) {
        this.category = category;
        this.baseTaxId = baseTaxId;
    }

    public String getCategory() {
        return category;
    }

    public Long getBaseTaxId() {
        return baseTaxId;
    }
}
