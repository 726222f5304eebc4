/*
 * Validates the save of an apportionment rule that holds three sales tables: total sales,
 * simple-method project sales and tax-exempt project sales. A table is checked only when its
 * isfromdraft flag is false. In that case the table must have rows, and each row whose data type
 * is not zjqs must carry a rate other than zero. An empty table gets an ordinary error, while a
 * zero rate gets a fatal message naming the row's seq, so one record can collect several messages.
 */
package kd.taxc.tcvat.opplugin.rule;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;

public class ApportionTzRuleSaveOp extends AbstractOperationServicePlugIn {

	@Override
	public void onAddValidators(AddValidatorsEventArgs e) {
		// Registered as an anonymous validator; this plugin has no other hooks.
		e.addValidator(new AbstractValidator() {

			@Override
			public void validate() {
				for (ExtendedDataEntity dataEntity : this.dataEntities) {
					Boolean isfromdraft1 = (Boolean) dataEntity.getValue("isfromdraft1");
					// When the flag is true the first table is skipped entirely.
					if (!isfromdraft1) {
						DynamicObjectCollection entryentity1 = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity1");
						if(entryentity1 == null || entryentity1.isEmpty()) {
							addErrorMessage(dataEntity, ResManager.loadKDString("请填写“当期全部销售额”。", "ApportionTzRuleSaveOp_0",
									"taxc-tcvat"));
						}
						// zjqs rows are exempt from the rate check. For any other row a rate of
						// exactly zero fails; for example, row seq 3 with rate 0 yields a message
						// saying row 3.
						for (DynamicObject entryentity : entryentity1) {
							String datatype = entryentity.getString("datatype1");
							if("zjqs".equals(datatype)) {
								continue;
							}
							BigDecimal vatRate = entryentity.getBigDecimal("entryentity1confjson");
							if (BigDecimal.ZERO.compareTo(vatRate) == 0) {
								addFatalErrorMessage(dataEntity,
										String.format(ResManager.loadKDString("【当期全部销售额】的第%1$s行【增值税税率/预征率】需大于0。",
												"ApportionTzRuleSaveOp_3", "taxc-tcvat"),
												entryentity.getString("seq")));
							}
						}
					}
					
					
					// Same pattern as the first table, with fields suffixed 11 and message keys _1
					// and _4.
					Boolean isfromdraft11 = (Boolean) dataEntity.getValue("isfromdraft11");
					if(!isfromdraft11) {
						DynamicObjectCollection entryentity11 = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity11");
						if(entryentity11 == null || entryentity11.isEmpty()) {
							addErrorMessage(dataEntity,
									ResManager.loadKDString("请填写“当期简易计税方法计税项目销售额”。", "ApportionTzRuleSaveOp_1", "taxc-tcvat"));
						}
						for (DynamicObject entryentity : entryentity11) {
							String datatype = entryentity.getString("datatype11");
							if ("zjqs".equals(datatype)) {
								continue;
							}
							BigDecimal vatRate = entryentity.getBigDecimal("entryentity11confjson");
							if (BigDecimal.ZERO.compareTo(vatRate) == 0) {
								addFatalErrorMessage(dataEntity,
										String.format(ResManager.loadKDString("【当期简易计税方法计税项目销售额】的第%1$s行【增值税税率/预征率】需大于0。",
												"ApportionTzRuleSaveOp_4", "taxc-tcvat"),
												entryentity.getString("seq")));
							}
						}
					}
					
					// Same pattern again for the third table, with suffix 12 and keys _2 and _5.
					Boolean isfromdraft12 = (Boolean) dataEntity.getValue("isfromdraft12");
					if(!isfromdraft12) {
						DynamicObjectCollection entryentity12 = dataEntity.getDataEntity().getDynamicObjectCollection("entryentity12");
						if(entryentity12 == null || entryentity12.isEmpty()) {
							addErrorMessage(dataEntity,
									ResManager.loadKDString("请填写“当期免税项目销售额”。", "ApportionTzRuleSaveOp_2", "taxc-tcvat"));
						}
						for(DynamicObject entryentity : entryentity12) {
							String datatype = entryentity.getString("datatype12");
							if ("zjqs".equals(datatype)) {
								continue;
							}
							BigDecimal vatRate = entryentity.getBigDecimal("entryentity12confjson");
							if (BigDecimal.ZERO.compareTo(vatRate) == 0) {
								addFatalErrorMessage(dataEntity,
										String.format(ResManager.loadKDString("【当期免税项目销售额】的第%1$s行【增值税税率/预征率】需大于0。",
												"ApportionTzRuleSaveOp_5", "taxc-tcvat"),
												entryentity.getString("seq")));
							}
						}
					}
				}
			}
		});
	}
}
