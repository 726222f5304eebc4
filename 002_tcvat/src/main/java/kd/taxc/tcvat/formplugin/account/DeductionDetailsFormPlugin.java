/*
 * Fills the popup's entryentity grid with the tcvat_deduction_detail rows whose taxaccountserialno
 * equals the caller's. Each stored invoice type id is turned into its invoice type number. Rows
 * are written in one batch inside beginInit/endInit, and the grid is then refreshed.
 */
package kd.taxc.tcvat.formplugin.account;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 进项转出明细表
 */
public class DeductionDetailsFormPlugin extends AbstractEditPopFormPlugin {

	@Override
	protected void queryRightList(Map<String, Object> customParams) {
		IDataModel model = this.getModel();
		QFilter qFilter = new QFilter("taxaccountserialno", QCP.equals, customParams.get("taxaccountserialno"));
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tcvat_deduction_detail", " taxperiod,baseinvoicetype,invoicecode,voucherno,goodsname, amount,taxamount,effectivetaxamount", new QFilter[]{qFilter});
		// The invoice type lookup runs only when there are rows to show.
		if (dynamicObjects.size() > 0){
			// Only invoice types with issystem 1 are loaded. A detail row whose type is not among
			// them gets a null type cell.
			DynamicObject[] invoicetypes = BusinessDataServiceHelper.load("bd_invoicetype",
					"id,name,number", new QFilter[] { new QFilter("issystem", QCP.equals, "1") });
			// The map is keyed by the id as a string, because baseinvoicetype is read with
			// getString. The number is stored as the value.
			Map<String, String> invoiceTypeMap = Arrays.stream(invoicetypes)
					.collect(Collectors.toMap(o -> o.getString("id"), o -> o.getString("number")));
			model.beginInit();
			// Rows are created in one batch. rowIndex moves up once per record so that each record
			// fills its own row.
			model.batchCreateNewEntryRow("entryentity", dynamicObjects.size());
			int rowIndex = 0;
			for(DynamicObject dynamicObject : dynamicObjects){
				model.setValue("taxperiod", dynamicObject.get("taxperiod"), rowIndex);
				model.setValue("type",invoiceTypeMap.get(dynamicObject.getString("baseinvoicetype")), rowIndex);
				model.setValue("invoicecode",dynamicObject.get("invoicecode"), rowIndex);
				model.setValue("voucherno",dynamicObject.get("voucherno"), rowIndex);
				model.setValue("goodsname",dynamicObject.get("goodsname"), rowIndex);
				model.setValue("amount",dynamicObject.get("amount"), rowIndex);
				model.setValue("taxamount",dynamicObject.get("taxamount"), rowIndex);
				model.setValue("effectivetaxamount",dynamicObject.get("effectivetaxamount"), rowIndex);
				rowIndex++;
			}
			model.endInit();
			this.getView().updateView("entryentity");
		}
	}

	@Override
	protected boolean check(Map<String, Object> customParams) {
		return super.check(customParams);
	}

}
