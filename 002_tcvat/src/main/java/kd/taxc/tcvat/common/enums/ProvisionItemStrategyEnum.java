/*
 * Maps provision-item numbers to the strategy object that computes each item. Each constant builds
 * its strategy once, when the enum class loads, so every caller shares that one instance.
 * getStrategyByNumber scans the constants in declaration order and returns the strategy of the
 * first constant whose number equals the argument, or null. setStrategy swaps the instance for
 * every caller of that constant.
 */
package kd.taxc.tcvat.common.enums;

import kd.taxc.tcvat.business.service.sjjt.provisionitem.ProvisionItemStrategy;
import kd.taxc.tcvat.business.service.sjjt.provisionitem.ybnsr.ActualDeductionProvisionItemStrategy;
import kd.taxc.tcvat.business.service.sjjt.provisionitem.ybnsr.DeductionProvisionItemStrategy;
import kd.taxc.tcvat.business.service.sjjt.provisionitem.ybnsr.FjsfCswhjssProvisionItemStrategy;
import kd.taxc.tcvat.business.service.sjjt.provisionitem.ybnsr.FjsfDfjyffjProvisionItemStrategy;
import kd.taxc.tcvat.business.service.sjjt.provisionitem.ybnsr.FjsfJyffjProvisionItemStrategy;
import kd.taxc.tcvat.business.service.sjjt.provisionitem.ybnsr.UnpaidVATProvisionItemStrategy;

/**
 * 计提事项编码与计算策略的对应关系
 */

public enum ProvisionItemStrategyEnum {

    /*****************一般纳税人******************/
    ACTUALDEDUCTION("JTSX-0009",new ActualDeductionProvisionItemStrategy()),
    UNPAIDVAT("JTSX-0010",new UnpaidVATProvisionItemStrategy()),
    DEDUCTION("JTSX-0011",new DeductionProvisionItemStrategy()),
    ZZSFJ_CSWHJSS("JTSX-0012",new FjsfCswhjssProvisionItemStrategy()),
    ZZSFJ_JYFFJ("JTSX-0013",new FjsfJyffjProvisionItemStrategy()),
    ZZSFJ_DFJYFFJ("JTSX-0014",new FjsfDfjyffjProvisionItemStrategy());
    /**
     * Compared by exact, case-sensitive equals in getStrategyByNumber, so lookups must pass the
     * number exactly as written here.
     */
    private String provisionItemNumber;
    private ProvisionItemStrategy strategy;

    ProvisionItemStrategyEnum(String provisionItemNumber, ProvisionItemStrategy strategy) {
        this.provisionItemNumber = provisionItemNumber;
        this.strategy = strategy;
    }

    public String getProvisionItemNumber() {
        return provisionItemNumber;
    }

    public ProvisionItemStrategy getStrategy() {
        return strategy;
    }

    /**
     * Enum constants are singletons, so this replaces the strategy for every caller in the
     * process, not just one lookup.
     */
    public void setStrategy(ProvisionItemStrategy strategy) {
        this.strategy = strategy;
    }

    /**
     * Returns null for an unknown or null number, since equals(null) is false for every constant;
     * for example, "JTSX-0011" returns DEDUCTION's strategy and "JTSX-0015" returns null, so
     * callers must check for null.
     */
    public static ProvisionItemStrategy getStrategyByNumber(String provisionItemNumber) {
        for (ProvisionItemStrategyEnum value : values()) {
            if (value.getProvisionItemNumber().equals(provisionItemNumber)) {
                return value.getStrategy();
            }
        }
        return null;
    }
}
