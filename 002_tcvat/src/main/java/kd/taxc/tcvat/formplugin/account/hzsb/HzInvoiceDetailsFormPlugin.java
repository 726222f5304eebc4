/*
 * Fills the "entryentity" grid of a popup edit form with invoice detail rows read by tax account
 * serial number. The parent class supplies customParams: addCustomParams adds the entity type and
 * rule entry names to them, and queryRightList reads "taxaccountserialno" from them to run the
 * lookup.
 */
package kd.taxc.tcvat.formplugin.account.hzsb;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.taxc.tcvat.business.dao.draft.TcvatHzIncomeInvoiceDao;
import kd.taxc.tcvat.formplugin.account.AbstractEditPopFormPlugin;

public class HzInvoiceDetailsFormPlugin extends AbstractEditPopFormPlugin implements EntryGridBindDataListener {

    /**
     * The "#%" pattern multiplies by 100 and shows no decimal places, so tax rates appear as whole
     * percentages.
     */
    private static DecimalFormat format = new DecimalFormat("#%");

    private TcvatHzIncomeInvoiceDao tcvatHzIncomeInvoiceDao = new TcvatHzIncomeInvoiceDao();

    @Override
    public void queryRightList(Map<String, Object> customParams) {
        IDataModel model = this.getModel();
        DynamicObjectCollection dynamicObjects = tcvatHzIncomeInvoiceDao.queryBySerialno(customParams.get("taxaccountserialno"));
        // If the query returns no rows, the grid and view are left untouched.
        if (dynamicObjects.size() > 0) {
            model.beginInit();
            // All rows are created in one batch sized to the result, then filled by position, so
            // rowIndex must advance once per record to stay aligned with the new rows.
            model.batchCreateNewEntryRow("entryentity", dynamicObjects.size());
            int rowIndex = 0;
            for (DynamicObject dynamicObject : dynamicObjects) {
                model.setValue("startdate", dynamicObject.get("startdate"),rowIndex);
                model.setValue("suborg", Long.valueOf(dynamicObject.getLong("suborg")), rowIndex);
                model.setValue("invoiceamount",dynamicObject.get("invoiceamount"),rowIndex);
                model.setValue("table", dynamicObject.get("table"),rowIndex);
                // The grid gets the tax rate as formatted text rather than the stored decimal.
                model.setValue("taxrate", format1(dynamicObject.getBigDecimal("taxrate")),rowIndex);
                model.setValue("taxamount", dynamicObject.get("taxamount"),rowIndex);
                model.setValue("filtercondition",dynamicObject.get("filtercondition"),rowIndex);
                model.setValue("conditionjson", dynamicObject.get("conditionjson"),rowIndex);
                model.setValue("differenceinvoice",dynamicObject.get("differenceinvoice"),rowIndex);
                rowIndex++;
            }
            // All values are written between beginInit and endInit, and the grid is refreshed only
            // afterwards so the filled rows are displayed.
            model.endInit();
            getView().updateView("entryentity");
        }
    }

    @Override
    protected void addCustomParams(Map<String, Object> customParams) {
        // The parent's parameters are added first, so these two keys replace any entries of the
        // same name that it set.
        super.addCustomParams(customParams);
        customParams.put("entityType", "tcvat_hz_income_invoice");
        customParams.put("ruleEntry", "tcvat_rule_income");
    }

    // DecimalFormat is not thread-safe, hence the synchronization
    public String format1(BigDecimal taxrate) {
        synchronized (format) {
            // For example, a rate of 0.13 becomes "13%".
            return format.format(taxrate);
        }
    }
}
