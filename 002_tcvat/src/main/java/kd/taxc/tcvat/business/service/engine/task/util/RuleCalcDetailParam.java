/*
 * Holds the parameters for one rule-calculation detail run: the setting table and suffix, the
 * target save entity, the tax rate as a string, the rollout entity and an exchange rate. All
 * values are set once through a constructor and exposed only through getters, so an instance
 * cannot be changed after it is built.
 */
package kd.taxc.tcvat.business.service.engine.task.util;

import java.math.BigDecimal;

public class RuleCalcDetailParam {
    private String settingTable;
    private String settingSuffix;
    private String saveEntity;
    private String taxRate;
    private String rolloutEntity;
    /**
     * The five-argument constructor leaves this at zero. The six-argument one stores whatever it
     * is given, including null.
     */
    private BigDecimal exrate = BigDecimal.ZERO;
    
    public RuleCalcDetailParam(String settingTable, String settingSuffix, String saveEntity, String taxRate, String rolloutEntity) {
        this.settingTable = settingTable;
        this.settingSuffix = settingSuffix;
        this.saveEntity = saveEntity;
        this.taxRate = taxRate;
        this.rolloutEntity = rolloutEntity;
    }
    
    public RuleCalcDetailParam(String settingTable, String settingSuffix, String saveEntity, String taxRate, String rolloutEntity,BigDecimal exrate) {
        this.settingTable = settingTable;
        this.settingSuffix = settingSuffix;
        this.saveEntity = saveEntity;
        this.taxRate = taxRate;
        this.rolloutEntity = rolloutEntity;
        this.exrate = exrate;
    }

    public BigDecimal getExrate() {
        return exrate;
    }
    
    public String getSettingTable() {
        return settingTable;
    }

    public String getSettingSuffix() {
        return settingSuffix;
    }

    public String getSaveEntity() {
        return saveEntity;
    }

    public String getTaxRate() {
        return taxRate;
    }

    public String getRolloutEntity() {
        return rolloutEntity;
    }
    
   
}
