/*
 * Drives a dialog where the user picks a tax organization and an invoicing period, then passes
 * that choice back to the form that opened it. Listeners for the org picker and the OK button are
 * wired first. New data is prefilled from the caller's "taxorg" parameter and the previous
 * calendar month. Org lookups are narrowed to permitted organizations, and OK validates the input
 * before returning a map of org id, startdate and enddate.
 */
package kd.taxc.tcvat.formplugin.identification.output;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.identification.output.OuputInvoiceJzjtSignListService;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 自动标识弹窗
 */
public class OutputAutosignDlgPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    public static final String BTN_OK = "btnok";
    /**
     * The service is used only to list the organizations the current user has permission for when
     * the org picker opens.
     */
    private OuputInvoiceJzjtSignListService ouputInvoiceJzjtSignListService = new OuputInvoiceJzjtSignListService();

    @Override
    public void registerListener(EventObject e) {
        BasedataEdit basedataEdit = (BasedataEdit)this.getView().getControl("org");
        basedataEdit.addBeforeF7SelectListener(this);
        this.addClickListeners(new String[]{BTN_OK});
    }

    @Override
    public void afterCreateNewData(EventObject e){
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // The caller's "taxorg" is a string id. It is converted to Long and set only when
        // non-empty, so without it the org field stays blank.
        String defaultTaxorg = (String)customParams.get("taxorg");
        if (ObjectUtils.isNotEmpty(defaultTaxorg)) {
            getModel().setValue("org", Long.valueOf(defaultTaxorg));
        }
        // Stepping back one month from now and taking that month's first and last day defaults the
        // period to the whole previous month.
        Date date = DateUtils.addMonth(new Date(), -1);
        getModel().setValue("startdate", DateUtils.getFirstDateOfMonth(date));
        getModel().setValue("enddate", DateUtils.getLastDateOfMonth(date));
    }


    public void beforeF7Select(BeforeF7SelectEvent evt) {
        //控制组织范围
        List<Long> list = new ArrayList<>();
        List<Long> permOrgs = ouputInvoiceJzjtSignListService.getAllPermOrgs();
        TaxResult<List<Long>> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgIdsAndIsTaxpayerAndIsYbnsr(permOrgs);
        // If the query fails or returns no data, the list stays empty and the picker is filtered
        // on an empty id set.
        if (result.isSuccess() && !ObjectUtils.isEmpty(result.getData())) {
            list = result.getData();
        }
        evt.getCustomQFilters().add(new QFilter("id", "in", list));
    }

    @Override
    public void click(EventObject evt) {
        Control control = (Control)evt.getSource();
        if (BTN_OK.equals(control.getKey())) {
            Date startdate = (Date)getModel().getValue("startdate");
            Date enddate = (Date)getModel().getValue("enddate");
            // The period check runs only when both dates are set. It rejects ranges whose day
            // difference from DateUtils.getDayDiff exceeds 61, about two months.
            if(ObjectUtils.allNotNull(startdate,enddate) && DateUtils.getDayDiff(startdate, enddate) > 61) {
                this.getView().showErrorNotification(ResManager.loadKDString("开票期间不能超过两个月，请重新选择", "OutputAutosignDlgPlugin_1", "taxc-tcvat", new Object[0]));
                return;
            }
            DynamicObject org = (DynamicObject)getModel().getValue("org");
            if (org == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择税务组织", "OutputAutosignDlgPlugin_2", "taxc-tcvat", new Object[0]));
                return;
            }
            HashMap<String, Object> map = new HashMap<>();
            map.put("org",org.getLong("id"));
            map.put("startdate",getModel().getValue("startdate"));
            map.put("enddate",getModel().getValue("enddate"));
            // The parent form receives the org as its Long id, not the DynamicObject.
            getView().returnDataToParent(map);
            this.getView().close();
        }
    }
}
