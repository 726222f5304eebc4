/*
 * Dialog plugin that lists the detail rows behind one account cell and blocks a check when the
 * adjusted total is rejected. queryRightList loads detail rows from the entity named by the
 * "entry" parameter for one account serial number and one type. It then shows them in
 * "entryentity", choosing between the amount-field column and the count column. check asks
 * DeductionService to compare the draft's input tax amount with the adjusted sum held in the model
 * before it falls back to the base check.
 */
package kd.taxc.tcvat.formplugin.account.hzsb;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcvat.business.service.account.DeductionService;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.formplugin.account.AbstractEditPopFormPlugin;

public class HzInputInvoiceSummaryDialogPlugin extends AbstractEditPopFormPlugin {

	/**
	 * A single service instance per plugin, used only by check.
	 */
	private DeductionService deductionService = new DeductionService();

	@Override
	protected void queryRightList(Map<String, Object> customParams) {
		// Detail rows are matched on the account serial number plus the type parameter, which
		// together select the rows of one clicked cell.
		QFilter qFilter = new QFilter("taxaccountserialno", "=",
				customParams.get("taxaccountserialno"));
		Object type = customParams.get("type");
		qFilter.and("type", "=", type);
		String selectFields = "org,suborg,startdate,bizname,table,amountfield,datatype,datadirection,fetchamount,amount,filtercondition,absolute,declaretype";
		IDataModel model = this.getModel();
		String entityName = (String) customParams.get("entry");
		// For the deduction list draft type, a row matches the requested deduction type or has
		// none at all (a single space, an empty string or null), so untyped rows appear under
		// every deduction type.
		if("tcvat_hz_deduction_list".equals(customParams.get("drafttype"))){
			qFilter.and(
					new QFilter("deductiontype", "=",customParams.get("deductiontype")).or("deductiontype", "=", " ")
					.or("deductiontype", "=", "").or(QFilter.isNull("deductiontype")));
		}
		// Sorted by suborg, then declaretype ascending, then table, which sets the grid row order.
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entityName,
				selectFields, new QFilter[] { qFilter },
				"suborg,declaretype asc, table");
		// A type of "count" shows the count column and hides amountfield; any other type does the
		// opposite.
		boolean countCell = "count".equals(type);
		this.getView().setVisible(!countCell, "amountfield");
		this.getView().setVisible(countCell, "count");
		// No matching detail rows leaves the grid untouched.
		if (dynamicObjects.size() > 0) {
			model.beginInit();
			model.batchCreateNewEntryRow("entryentity", dynamicObjects.size());
			int rowIndex = 0;
			for (DynamicObject dynamicObject : dynamicObjects) {
				model.setValue("taxperiod", dynamicObject.get("startdate"),
						rowIndex);
				model.setValue("suborg", dynamicObject.get("suborg"),
						rowIndex);
				model.setValue("bizname", dynamicObject.get("bizname"),
						rowIndex);
				model.setValue("table", dynamicObject.get("table"), rowIndex);
				model.setValue("amountfield",
						dynamicObject.get("amountfield"), rowIndex);
				// The count column is filled from amountfield, the same source as the amountfield
				// column, so whichever column is visible shows that value.
				model.setValue("count", dynamicObject.get("amountfield"),
						rowIndex);
				model.setValue("datatype", dynamicObject.get("datatype"),
						rowIndex);
				model.setValue("datadirection",
						dynamicObject.get("datadirection"), rowIndex);
				model.setValue("absolute", dynamicObject.get("absolute"),
						rowIndex);
				model.setValue("amount", dynamicObject.get("amount"), rowIndex);
				model.setValue("filtercondition",
						dynamicObject.get("filtercondition"), rowIndex);
				// filtercondition is copied into filtercondition_tag as well, so both fields hold
				// the same value.
				model.setValue("filtercondition_tag",
						dynamicObject.get("filtercondition"), rowIndex);
				rowIndex++;
			}
			model.endInit();
			this.getView().updateView("entryentity");
		}

	}

	@Override
	protected boolean check(Map<String, Object> customParams) {
		// The input tax amount is read from the draft being updated, and the model's adjusted sum
		// is passed with it to DeductionService.check.
		BigDecimal inputtaxamount = deductionService.queryUpdateDraft(customParams, "inputtaxamount");
		boolean result = deductionService.check(customParams, "taxamount",
				inputtaxamount, (BigDecimal) this.getModel().getValue(DraftConstant.ADJUSTSUMAMOUNT));
		// When the service reports a violation, the error is shown and true is returned without
		// the base check running.
		if (result) {
			this.getView().showErrorNotification(ResManager.loadKDString("即征即退进项税额应当小于或等于税额，请重新录入。", "HzInputInvoiceSummaryDialogPlugin_0",
					"taxc-tcvat", new Object[0]));
			return true;
		}
		return super.check(customParams);
	}

}
