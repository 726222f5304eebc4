/*
 * Selects the draft-calculation strategy for a taxpayer type key. Each constant holds one
 * TcvatStrategy instance, created when the enum loads and shared by every caller, and
 * getByTaxPayerType finds the constant for a key.
 */
package kd.taxc.tcvat.common.enums;

import kd.taxc.tcvat.business.service.draft.strategy.TcvatStrategy;
import kd.taxc.tcvat.business.service.draft.strategy.impl.XgmnsrStrategyImpl;
import kd.taxc.tcvat.business.service.draft.strategy.impl.YbhzStrategyImpl;
import kd.taxc.tcvat.business.service.draft.strategy.impl.YbhzZjgStrategyImpl;
import kd.taxc.tcvat.business.service.draft.strategy.impl.Ybhzyz3StrategyImpl;
import kd.taxc.tcvat.business.service.draft.strategy.impl.YbhzyzStrategyImpl;
import kd.taxc.tcvat.business.service.draft.strategy.impl.YbnsrStrategyImpl;

/**
 * @Description 策略枚举类
 */
public enum StrategyEnum {

    ZZSYBNSR("zzsybnsr",new YbnsrStrategyImpl()),
    ZZSXGMNSR("zzsxgmnsr",new XgmnsrStrategyImpl()),
    ZZSYBNSR_YBHZ("zzsybnsr_ybhz",new YbhzStrategyImpl()),
    /**
     * The head-office and branch constants each hold their own YbhzZjgStrategyImpl instance.
     */
    ZZSYBNSR_HZ_ZJG("zzsybnsr_hz_zjg",new YbhzZjgStrategyImpl()),
    ZZSYBNSR_HZ_FZJG("zzsybnsr_hz_fzjg",new YbhzZjgStrategyImpl()),
    ZZSYBNSR_YZ_ZJG("zzsybnsr_yz_zjg",new YbhzyzStrategyImpl()),
    /**
     * Shares its key with ZZSYBNSR_YZ_ZJG. Because getByTaxPayerType returns the first match in
     * declaration order, this constant is reached only by its name.
     */
    ZZSYBNSR_YZ_ZJG3("zzsybnsr_yz_zjg",new Ybhzyz3StrategyImpl())
    ;
    private String taxPayerType;
    private TcvatStrategy strategy;

    StrategyEnum(String taxPayerType, TcvatStrategy strategy) {
        this.taxPayerType = taxPayerType;
        this.strategy = strategy;
    }

    public String getTaxPayerType() {
        return taxPayerType;
    }

    public void setTaxPayerType(String taxPayerType) {
        this.taxPayerType = taxPayerType;
    }

    public TcvatStrategy getStrategy() {
        return strategy;
    }

    /**
     * Replacing the strategy changes it for every caller of this constant.
     */
    public void setStrategy(TcvatStrategy strategy) {
        this.strategy = strategy;
    }

    /**
     * A null or unmatched key falls back to ZZSYBNSR, so the result is never null.
     */
    public static StrategyEnum getByTaxPayerType(String taxPayerType) {
        for (StrategyEnum value : StrategyEnum.values()) {
            if (value.taxPayerType.equals(taxPayerType)) {
                return value;
            }
        }
        return ZZSYBNSR;
    }

}
