/*
 * Fills the popup's entryentity grid with withholding tax records for one organization and month,
 * read from tdm_withholding_tax and limited to items with tax category 1. queryRightList takes
 * orgid and period (a "yyyy-MM" string) from customParams, while check only defers to the parent
 * class.
 */
package kd.taxc.tcvat.formplugin.account;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class WithholdingDetailsFormPlugin extends AbstractEditPopFormPlugin{

    @Override
    protected void queryRightList(Map<String, Object> customParams) {
        // orgid is turned into text before parsing, so a missing key becomes "null" and
        // Long.valueOf throws NumberFormatException.
        QFilter orgFilter=new QFilter("org","=", Long.valueOf(String.valueOf(customParams.get("orgid"))));
        QFilter periodFilter=new QFilter("period","=", DateUtils.stringToDate(String.valueOf(customParams.get("period")),"yyyy-MM"));
        QFilter taxTypeFilter=new QFilter("withholdingitems.taxcategory","=",1);
        IDataModel model = this.getModel();
        DynamicObjectCollection collection = QueryServiceHelper.query("tdm_withholding_tax", "period,taxcode,officetax.name as officetax,withholdingitems.itemname as itemname,withholdingitems.actualpayment as actualpayment", new QFilter[]{orgFilter,periodFilter,taxTypeFilter});
        // With no matching records the grid is left as it was and no rows are added.
        if(collection.size()>0){
            // Row values are set between beginInit and endInit, then the grid is redrawn once by
            // updateView.
            model.beginInit();
            model.batchCreateNewEntryRow("entryentity", collection.size());
            // i keeps each result in the same position as the row created for it in the batch.
            int i=0;
            for(DynamicObject wt:collection){
                // The stored period is a Date, so it is formatted back to "yyyy-MM" text for
                // display.
                model.setValue("period", DateUtils.format((Date)wt.get("period"),"yyyy-MM"),i);
                model.setValue("taxcode",wt.get("taxcode"),i);
                model.setValue("taxoffice",wt.get("officetax"),i);
                model.setValue("itemname",wt.get("itemname"),i);
                model.setValue("actualpayment",wt.get("actualpayment"),i);
                i++;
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
