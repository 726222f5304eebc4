/*
 * Limits which deduction types a rule may use, depending on the rule purpose. For purpose sjjt, a
 * type is valid only if its number starts with VAT_JXDK_BQDK and is not listed in
 * DeductionService.DOWN_DEDUCTION; any other purpose has no limit. One method checks a single
 * chosen type, and the other returns the matching list filters, which are empty for other
 * purposes.
 */
package kd.taxc.tcvat.business.service.rule;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.taxc.tcvat.business.service.account.DeductionService;

/**
 * 进项抵扣规则：规则用途与抵扣类型
 */
public class DeductRuleService {

    private static final String SJJT = "sjjt";
    private static final String BQDK_PREFIX = "VAT_JXDK_BQDK";

    /**
     * 计提规则只能选本期抵扣类型（不含数量扣减行），计税规则不限
     */
    public AtomicBoolean validDeductTypeByRulePurpose(String rulePurpose, DynamicObject deductType) {
        // A null deduction type is reported as valid, as is any type under a purpose other than
        // sjjt.
        if (deductType == null || !SJJT.equals(rulePurpose)) {
            return new AtomicBoolean(true);
        }
        String number = deductType.getString("number");
        return new AtomicBoolean(number != null && number.startsWith(BQDK_PREFIX) && !DeductionService.DOWN_DEDUCTION.contains(number));
    }

    public List<QFilter> getListFilterParameterByRulePurpose(String rulePurpose) {
        List<QFilter> filters = new ArrayList<>(2);
        if (SJJT.equals(rulePurpose)) {
            filters.add(new QFilter("number", "like", BQDK_PREFIX + "%"));
            filters.add(new QFilter("number", "not in", DeductionService.DOWN_DEDUCTION));
        }
        return filters;
    }
}
