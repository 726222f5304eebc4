/*
 * Maps a rule type to a save validator, returning a new instance of the matching prototype, or of
 * the default one when nothing matches, with its result reset.
 */
package kd.taxc.tcvat.common.enums;

import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.tcvat.business.service.rule.validator.IncomeRuleSaveValidator;
import kd.taxc.tcvat.business.service.rule.validator.RuleSaveValidator;

public enum  RuleSaveValidatorEnum {
    DEFAULT(RuleTypeEnum.ALL,new RuleSaveValidator()),
    INCOME(RuleTypeEnum.INCOME,new IncomeRuleSaveValidator())
    ;
    private RuleTypeEnum ruleTypeEnum;
    private RuleSaveValidator ruleSaveValidator;
    RuleSaveValidatorEnum(RuleTypeEnum ruleTypeEnum, RuleSaveValidator ruleSaveValidator){
        this.ruleTypeEnum = ruleTypeEnum;
        this.ruleSaveValidator = ruleSaveValidator;
    }
    /**
     * Scans every constant without stopping, so the last one whose type equals the argument wins;
     * a null or unmatched type falls back to DEFAULT.
     */
    public static RuleSaveValidator getValitorByType(RuleTypeEnum ruleTypeEnum){
        RuleSaveValidator ruleSaveValidator = null;
        for (RuleSaveValidatorEnum value : values()) {
            if (value.getRuleTypeEnum().equals(ruleTypeEnum)) {
                ruleSaveValidator = value.getRuleSaveValidator();
            }
        }
        if (ruleSaveValidator == null) {
            ruleSaveValidator = DEFAULT.getRuleSaveValidator();
        }
        // Builds a new object of the prototype's runtime class, so callers never share the
        // constant's instance.
        ruleSaveValidator = newInstanceOf(ruleSaveValidator);
        ruleSaveValidator.setNewResult();
        return ruleSaveValidator;
    }

    /**
     * Needs a no-argument constructor; any reflective failure is rethrown unchecked as
     * IllegalStateException.
     */
    private static RuleSaveValidator newInstanceOf(RuleSaveValidator prototype) {
        try {
            return prototype.getClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public RuleTypeEnum getRuleTypeEnum() {
        return ruleTypeEnum;
    }

    public RuleSaveValidator getRuleSaveValidator() {
        return ruleSaveValidator;
    }
}
