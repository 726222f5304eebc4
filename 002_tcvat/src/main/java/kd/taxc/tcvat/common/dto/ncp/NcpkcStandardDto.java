/*
 * Holds five Long values (taxoffice, unit, cpmc, hyncpmc, pkValue) and the string ncphdkcff on a
 * BaseDto typed with Long and Date. Each getter returns exactly what its setter last stored.
 */
package kd.taxc.tcvat.common.dto.ncp;

import java.util.Date;

import kd.taxc.tcvat.common.dto.base.BaseDto;

/**
 * 农产品核定扣除标准
 */
public class NcpkcStandardDto extends BaseDto<Long, Date> {

    private Long taxoffice;

    private Long unit;

    private Long cpmc;

    private String ncphdkcff;

    private Long hyncpmc;

    private Long pkValue;

    public Long getTaxoffice() {
        return taxoffice;
    }

    public void setTaxoffice(Long taxoffice) {
        this.taxoffice = taxoffice;
    }

    public Long getUnit() {
        return unit;
    }

    public void setUnit(Long unit) {
        this.unit = unit;
    }

    public Long getCpmc() {
        return cpmc;
    }

    public void setCpmc(Long cpmc) {
        this.cpmc = cpmc;
    }

    public String getNcphdkcff() {
        return ncphdkcff;
    }

    public void setNcphdkcff(String ncphdkcff) {
        this.ncphdkcff = ncphdkcff;
    }

    public Long getHyncpmc() {
        return hyncpmc;
    }

    public void setHyncpmc(Long hyncpmc) {
        this.hyncpmc = hyncpmc;
    }

    public Long getPkValue() {
        return pkValue;
    }

    /**
     * pkValue is a boxed Long, like the other Long fields, so an unset value is null rather than
     * 0. Unboxing it into a long before it is set throws NullPointerException.
     */
    public void setPkValue(Long pkValue) {
        this.pkValue = pkValue;
    }
}
