/*
 * Runs the checks of one validator in a fixed sequence and returns its shared result. Every check
 * appends to the same message list. setRuleSaveValidator must be called first with a validator
 * whose rule is already set.
 */
package kd.taxc.tcvat.business.service.rule.validator;

import java.util.List;

import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 规则配置保存校验导向器
 */
public class RuleSaveValidateDirector {

    private RuleSaveValidator ruleSaveValidator;

    public void setRuleSaveValidator(RuleSaveValidator ruleSaveValidator) {
        this.ruleSaveValidator = ruleSaveValidator;
    }

    public BaseResult<List<String>> getValidateResult() {
        // Every check runs even after an earlier one fails, so the messages accumulate in this
        // order.
        ruleSaveValidator.checkOrg();
        ruleSaveValidator.checkVatrate();
        ruleSaveValidator.checkInOneRule();
        ruleSaveValidator.checkInOneOrg();
        ruleSaveValidator.checkCustom();
        BaseResult<List<String>> result = ruleSaveValidator.getResult();
        // Any collected message forces FAIL, whatever code the individual checks left.
        if(ObjectUtils.isNotEmpty(result.getData())){
            result.setCode(BaseResult.FAIL);
        }

        return result;
    }

}
