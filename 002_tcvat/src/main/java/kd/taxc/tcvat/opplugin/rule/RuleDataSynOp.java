/*
 * Keeps the combined rule config entity tcvat_all_rule_config in step with rule records after the
 * operation's transaction ends. Enable and disable copy the status onto config rows loaded by the
 * rules' ids. Save copies each rule into a new config object, fills issystem and group, then
 * updates or inserts it.
 */
package kd.taxc.tcvat.opplugin.rule;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.bean.BeanCopyUtils;
import kd.taxc.tcvat.common.enums.RuleTypeStrategyEnum;

public class RuleDataSynOp extends AbstractOperationServicePlugIn {
	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		String operationKey = e.getOperationKey();
		if ("disable".equals(operationKey)||"enable".equals(operationKey)) {
			DynamicObject[] dataEntities = e.getDataEntities();
			List<Long> ruleIds = Stream.of(dataEntities)
					.map(dataEntity -> dataEntity.getLong("id")).collect(Collectors.toList());
			// Config rows are loaded with the same ids as the operated rules, so they share
			// primary keys with them.
			DynamicObject[] sbxRuleArray = BusinessDataServiceHelper.load(ruleIds.toArray(), EntityMetadataCache.getDataEntityType("tcvat_all_rule_config"));
			List<DynamicObject> updateList = new ArrayList<>(10);
			for(DynamicObject rule : sbxRuleArray) {
				// The enable value is read from the first operated entity and written to every
				// loaded config. For example, disabling rules 1 and 2 sets both configs to rule
				// 1's value.
				rule.set("enable", e.getDataEntities()[0].getString("enable"));
				updateList.add(rule);
			}
			SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
		}
		if("save".equals(operationKey)) {
			for (DynamicObject dataEntity : e.getDataEntities()) {
				Object pkValue = dataEntity.getPkValue();
				DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tcvat_all_rule_config");
				BeanCopyUtils.copyDynamicObjectWithoutEntity(dataEntity, dynamicObject);
				// issystem defaults to "0" only when the copy left it null.
				if (null == dynamicObject.getString("issystem")) {
					dynamicObject.set("issystem", "0");
				}
				String formId = dataEntity.getDataEntityType().getName();
				// The group comes from the source form's entity name, so each rule form maps to
				// its own config group.
				Long groupId = RuleTypeStrategyEnum.getGroupIdByFormId(formId);
				dynamicObject.set("group",groupId);
				// Existence is checked with the source rule's primary key. A config row that
				// already exists is updated, and otherwise a new one is saved.
				if(QueryServiceHelper.exists("tcvat_all_rule_config", pkValue)){
					SaveServiceHelper.update(new DynamicObject[]{dynamicObject});
					continue;
				}
				SaveServiceHelper.save(new DynamicObject[]{dynamicObject});
			}
		}
	}
}
