// Stand-in for the tax base module's tax kinds of declarations, with the tax category id (VAT is category 1).
package kd.taxc.bdtaxr.common.mq;

public enum DeclareTaxType {
    ZZS(1L), FJSF(6L), YHS(19L), QYSDS(20L);

    private final Long baseTaxId;

    DeclareTaxType(Long baseTaxId) {
        this.baseTaxId = baseTaxId;
    }

    public Long getBaseTaxId() {
        return baseTaxId;
    }
}
