// Stand-in for the tax base module's tax kinds with the declaration template types that belong to each.
package kd.taxc.bdtaxr.common.taxdeclare.constant;

public enum TaxTypeEnum {
    TCVAT("zzsybnsr", "zzsxgmnsr", "zzsybnsr_ybhz", "zzsybnsr_hz_zjg", "zzsybnsr_yz_zjg", "zzsybnsr_ybfz", "zzsyjskb");

    private final String[] templates;

    TaxTypeEnum(String... templates) {
        this.templates = templates;
    }

    public String[] getTemplates() {
        return templates.clone();
    }
}
