/*
 * Runs after a disable operation on income rules commits its transaction. It finds the enabled
 * tcvat_rule_wkpsr rules whose rulename references any disabled id and runs the same disable
 * operation on them. Other operation keys are ignored.
 */
package kd.taxc.tcvat.opplugin.rule;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class IncomeRuleDisableOp extends AbstractOperationServicePlugIn {
    private static final String WKPSR_RULE_ENTITY = "tcvat_rule_wkpsr";

    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        String operationKey = e.getOperationKey();
        if ("disable".equals(operationKey)) {
            DynamicObject[] dataEntities = e.getDataEntities();
            List<Long> incomeRuleIds = Stream.of(dataEntities)
                    .map(incomeRule -> incomeRule.getLong("id")).collect(Collectors.toList());
            // rulename holds an income rule id, so the in filter matches those ids; only rules
            // with enable equal to 1 are fetched.
            DynamicObjectCollection wkpsrRules = QueryServiceHelper.query(WKPSR_RULE_ENTITY, "id,rulename",
                    new QFilter[]{new QFilter("rulename", "in", incomeRuleIds),
                            new QFilter("enable", "=", "1")});

            if (CollectionUtils.isEmpty(wkpsrRules)) {
                return;
            }
            // Keyed by income rule id; Collectors.toMap throws if two enabled rules reference the
            // same income rule.
            Map<Long, Long> wkpsrRuleIdMap = wkpsrRules.stream()
                    .collect(Collectors.toMap(o -> o.getLong("rulename"), o -> o.getLong("id")));

            List<Long> updateList = new ArrayList<>();
            for (DynamicObject dataEntity : dataEntities) {
                long ruleId = dataEntity.getLong("id");
                Long wkpsrRuleId = wkpsrRuleIdMap.get(ruleId);
                if (wkpsrRuleId != null) {
                    updateList.add(wkpsrRuleId);
                }
            }
            // Passes the same operation key, so the linked rules go through their own disable
            // operation. For example, disabling income rules 11 and 12, where only 11 is linked to
            // enabled rule 90, disables rule 90.
            OperationServiceHelper.executeOperate(operationKey, WKPSR_RULE_ENTITY,
                    updateList.toArray(new Long[0]), OperateOption.create());
        }
    }
}
