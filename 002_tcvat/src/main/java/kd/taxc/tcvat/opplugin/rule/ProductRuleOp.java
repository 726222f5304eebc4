/*
 * Validates a product rule save by requiring at least one row across its three entry tables:
 * entryentity, entryentity1 and entryentity2. A rule with all three empty gets an ordinary error.
 */
package kd.taxc.tcvat.opplugin.rule;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.util.CollectionUtils;

/***
 *                      规则保存校验：至少录入一条取数规则
 */
public class ProductRuleOp extends AbstractOperationServicePlugIn {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		e.addValidator(new AbstractValidator() {

			@Override
			public void validate() {
				// Reads the records from the outer event and reports on dataEntities at the same
				// index, so both arrays are walked in the same order.
				DynamicObject[] entities = e.getDataEntities();
				for (int i = 0; i < entities.length; i++) {
					DynamicObject entity = entities[i];
					DynamicObjectCollection entryentity = entity.getDynamicObjectCollection("entryentity");
					DynamicObjectCollection entryentity1 = entity.getDynamicObjectCollection("entryentity1");
					DynamicObjectCollection entryentity2 = entity.getDynamicObjectCollection("entryentity2");
					boolean isEmpty = CollectionUtils.isEmpty(entryentity);
					boolean isEmpty1 = CollectionUtils.isEmpty(entryentity1);
					boolean isEmpty2 = CollectionUtils.isEmpty(entryentity2);
					// One row in any single table is enough to pass.
					if(isEmpty && isEmpty1 && isEmpty2) {
						addErrorMessage(dataEntities[i], ResManager.loadKDString("请至少录入一条取数规则。", "ProductRuleOp_0", "taxc-tcvat"));
					}
				}
			}
		});
	}

}
