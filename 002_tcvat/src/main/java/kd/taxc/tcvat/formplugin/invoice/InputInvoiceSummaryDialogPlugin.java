/*
 * Fills a pop-up dialog's entry grid with the stored rows of the entity named by the "entry"
 * custom parameter, matched on serial number and type. queryRightList builds the filter, picks the
 * select list, sets which of two columns is shown, then writes the query results into the grid row
 * by row. check keeps the parent's validation unchanged.
 */
package kd.taxc.tcvat.formplugin.invoice;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcvat.formplugin.account.AbstractEditPopFormPlugin;

public class InputInvoiceSummaryDialogPlugin extends AbstractEditPopFormPlugin {

    @Override
    protected void queryRightList(Map<String, Object> customParams) {
        QFilter qFilter = new QFilter("taxaccountserialno", QCP.equals, customParams.get("taxaccountserialno"));
        Object type = customParams.get("type");
        qFilter.and("type", QCP.equals, type);
        String entry = (String)customParams.get("entry");
        String selectFields = "org,skssqq,bizname,table,amountfield,datatype,datadirection,fetchamount,amount,filtercondition,absolute,conditionjson";
        // The select list for this entity leaves out bizname, so the row loop below must also skip
        // bizname for it; the two checks must change together.
        if ("tcvat_wait_deduction_det".equals(entry)) {
            selectFields = "org,skssqq,table,amountfield,datatype,datadirection,fetchamount,amount,filtercondition,absolute,conditionjson";
        }
        IDataModel model = this.getModel();
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entry, selectFields, new QFilter[]{qFilter});
        // When type is "count" the count column shows and amountfield hides, otherwise the
        // reverse, so exactly one of the two is visible.
        boolean countCell = "count".equals(type);
        this.getView().setVisible(Boolean.valueOf(!countCell), new String[]{"amountfield"});
        this.getView().setVisible(Boolean.valueOf(countCell), new String[]{"count"});
        // With no matching rows the grid is left as it is, though the column visibility above has
        // already been applied.
        if (dynamicObjects.size() > 0) {
            int rowIndex = 0;
            // beginInit holds back change events during the bulk fill, and endInit followed by
            // updateView then redraws the grid. All rows are created up front, so for three
            // results rowIndex takes 0, 1 and 2.
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity", dynamicObjects.size());
            for (DynamicObject dynamicObject : dynamicObjects) {
                model.setValue("taxperiod", dynamicObject.get("skssqq"),rowIndex);
                if (!"tcvat_wait_deduction_det".equals(entry))
                    model.setValue("bizname", dynamicObject.get("bizname"), rowIndex);
                model.setValue("table", dynamicObject.get("table"), rowIndex);
                model.setValue("amountfield", dynamicObject.get("amountfield"), rowIndex);
                // The count column is given the amountfield value too, so whichever column is
                // visible shows it.
                model.setValue("count", dynamicObject.get("amountfield"), rowIndex);
                model.setValue("datatype", dynamicObject.get("datatype"), rowIndex);
                model.setValue("datadirection", dynamicObject.get("datadirection"), rowIndex);
                model.setValue("absolute", dynamicObject.get("absolute"), rowIndex);
                model.setValue("amount", dynamicObject.get("amount"), rowIndex);
                model.setValue("filtercondition", dynamicObject.get("filtercondition"), rowIndex);
                // The same filter condition is also written to the _tag field of the row.
                model.setValue("filtercondition_tag", dynamicObject.get("filtercondition"), rowIndex);
                model.setValue("conditionjson", dynamicObject.get("conditionjson"), rowIndex);

                rowIndex++;
            }
            model.endInit();
            this.getView().updateView("entryentity");
        }
    }

    /**
     * Adds no checks of its own.
     */
    @Override
    protected boolean check(Map<String, Object> customParams) {
        return super.check(customParams);
    }
}
