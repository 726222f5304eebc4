/*
 * Fills the entryentity grid with tcvat_roll_out_invoice records whose taxaccountserialno equals
 * the custom parameter of that name, copying eight invoice fields per record into one row each.
 */
package kd.taxc.tcvat.formplugin.account;

import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class RolloutInvoiceDetailsFormPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The serial number comes from the opening form and is the only filter applied.
        QFilter qFilter = new QFilter("taxaccountserialno",QCP.equals, customParams.get("taxaccountserialno"));

        IDataModel model = getModel();
        // No sort order is given, so rows appear in whatever order the query returns them.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tcvat_roll_out_invoice",
                "invoicecode,invoiceno,salername,salertaxno,goodsname,rollouttype,rolloutamount,taxperiod", new QFilter[]{qFilter});
        // An empty result leaves the grid with no rows.
        if(dynamicObjects.size()>0){
            model.beginInit();
            // Rows are created in one batch and filled by index, from 0 to size minus 1.
            model.batchCreateNewEntryRow("entryentity",dynamicObjects.size());
            int rowIndex=0;
            for (DynamicObject dynamicObject : dynamicObjects) {
                model.setValue("invoicecode",dynamicObject.get("invoicecode"),rowIndex);
                model.setValue("invoiceno",dynamicObject.get("invoiceno"),rowIndex);
                model.setValue("salername",dynamicObject.get("salername"),rowIndex);
                model.setValue("salertaxno",dynamicObject.get("salertaxno"),rowIndex);
                model.setValue("goodsname",dynamicObject.get("goodsname"),rowIndex);
                model.setValue("rollouttype",dynamicObject.get("rollouttype"),rowIndex);
                model.setValue("rolloutamount",dynamicObject.get("rolloutamount"),rowIndex);
                model.setValue("taxperiod",dynamicObject.get("taxperiod"),rowIndex);
                rowIndex++;
            }
            model.endInit();
            // The grid is refreshed once, after all values have been set between beginInit and
            // endInit.
            this.getView().updateView("entryentity");
        }
    }
}
