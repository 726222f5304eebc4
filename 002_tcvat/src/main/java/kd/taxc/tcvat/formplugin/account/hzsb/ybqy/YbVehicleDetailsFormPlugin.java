/*
 * Fills the list of an edit popup with vehicle deduction detail rows. queryRightList filters
 * tcvat_hz_deduct_detail by the taxaccountserialno and deductiontype custom parameters, sorted by
 * type. It maps each record to an entryentity row, turning the stored invoice type id into the
 * type's number.
 */
package kd.taxc.tcvat.formplugin.account.hzsb.ybqy;

import java.util.Arrays;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.formplugin.account.AbstractEditPopFormPlugin;

public class YbVehicleDetailsFormPlugin extends AbstractEditPopFormPlugin {
    @Override
    public void queryRightList(Map<String, Object> customParams) {
        QFilter filter = new QFilter("taxaccountserialno", "=", customParams.get("taxaccountserialno"));
        QFilter filter3 = new QFilter("deductiontype", "=", customParams.get("deductiontype"));
        IDataModel model = this.getModel();
        // Only system invoice types are loaded, so an invoice type id outside that set maps to
        // null and the type cell stays empty.
        DynamicObject[] invoicetypes = BusinessDataServiceHelper.load("bd_invoicetype", "id,name,number", new QFilter[]{new QFilter("issystem", "=", "1")});
        Map<String, String> invoiceTypeMap = Arrays.stream(invoicetypes).collect(Collectors.toMap(o -> o.getString("id"), o -> o.getString("number")));
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tcvat_hz_deduct_detail", "type, suborg, startdate,baseinvoicetype,invoicecode" +
                ",voucherno,vehicletype, vehicleidenticode, totalamount, amount,taxamount,effectivetaxamount", new QFilter[]{filter, filter3}, "type");
        if (dynamicObjects.size() > 0) {
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity", dynamicObjects.size());
            // Rows are filled in query order, so the entry follows the sort by type.
            int rowIndex = 0;
            for (DynamicObject dynamicObject : dynamicObjects) {
                // The period is shown as year-month text taken from the record's start date.
                model.setValue("taxperiod",DateUtils.format(dynamicObject.getDate("startdate"),"yyyy-MM"), rowIndex);
                model.setValue("type", invoiceTypeMap.get(dynamicObject.getString("baseinvoicetype")), rowIndex);
                model.setValue("invoicecode", dynamicObject.get("invoicecode"), rowIndex);
                model.setValue("voucherno",dynamicObject.get("voucherno"), rowIndex);
                model.setValue("vehicletype", dynamicObject.getString("vehicletype"), rowIndex);
                model.setValue("vehicleidenticode", dynamicObject.getString("vehicleidenticode"), rowIndex);
                model.setValue("amount", dynamicObject.get("amount"), rowIndex);
                model.setValue("taxamount",dynamicObject.get("taxamount"), rowIndex);
                model.setValue("effectivetaxamount",dynamicObject.get("effectivetaxamount"), rowIndex);
                model.setValue("totalamount", dynamicObject.getBigDecimal("totalamount"), rowIndex);
                model.setValue("org",dynamicObject.get("suborg"), rowIndex);
                // The record's own type goes to declaretype, while the type column holds the
                // invoice type number.
                model.setValue("declaretype",dynamicObject.getString("type"), rowIndex);
                rowIndex++;
            }
            model.endInit();
            this.getView().updateView("entryentity");
        }
    }
}
