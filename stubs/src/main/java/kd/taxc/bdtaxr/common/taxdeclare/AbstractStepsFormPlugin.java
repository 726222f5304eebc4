// Stand-in for the tax base module's wizard screen base shared by the draft and declaration wizards: the step pages
// (step no -> page form), the inner page of a step (shown in container "tabcontent"), step status in the page cache,
// and opening a declaration editor.
package kd.taxc.bdtaxr.common.taxdeclare;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.declare.handler.DeclareStore;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public abstract class AbstractStepsFormPlugin extends AbstractFormPlugin {

    private Map<String, DeclarePageType> declarePageMap = new LinkedHashMap<>();

    public Map<String, DeclarePageType> getDeclarePageMap() {
        return declarePageMap;
    }

    public void setDeclarePageMap(Map<String, DeclarePageType> declarePageMap) {
        this.declarePageMap = declarePageMap == null ? new LinkedHashMap<>() : declarePageMap;
    }

    protected void lightenForStatus(String focuspage, String status) {
        getPageCache().put("focuspage", focuspage);
        getPageCache().put("status", status);
        DeclareStepsUtils.resetSteps(declarePageMap.size(), focuspage, status, getView());
    }

    protected void setButtonStyle(String focuspage) {
        getPageCache().put("focuspage", focuspage);
    }

    protected void setButtonVisible(String focuspage) {
        getView().setVisible(!"1".equals(focuspage), "prev");
        getView().setVisible(!String.valueOf(declarePageMap.size()).equals(focuspage), "next");
    }

    protected FormShowParameter createShowParameter(String focuspage, String orgId, String startdate, String enddate,
                                                    boolean readonly) {
        DeclarePageType page = declarePageMap.get(focuspage);
        FormShowParameter parameter = new BillShowParameter();
        parameter.setFormId(page == null ? null : page.getPageId());
        parameter.getOpenStyle().setShowType(ShowType.InContainer);
        parameter.getOpenStyle().setTargetKey("tabcontent");
        Map<String, Object> params = new HashMap<>();
        params.put("orgid", orgId);
        params.put("skssqq", startdate);
        params.put("skssqz", enddate);
        params.put("readonly", readonly);
        parameter.setCustomParams(params);
        return parameter;
    }

    protected String getStatusLocaleName(String declarestatus, String billstatus) {
        if ("declared".equals(declarestatus)) {
            return "申报";
        }
        return "C".equals(billstatus) ? "审核" : "B".equals(billstatus) ? "提交" : "暂存";
    }

    protected Map<String, Object> chooseDeclareFormByDataType(String orgId, String templateType, String startDate, String endDate) {
        DynamicObject main = DeclareStore.findDeclare(DeclareStore.DECLARE_ENTITY, Long.valueOf(orgId), templateType,
                DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate));
        Map<String, Object> map = new HashMap<>();
        map.put("flag", main != null);
        map.put("declarestatus", main == null ? null : main.getString("declarestatus"));
        map.put("datatype", main == null || main.getString("datatype") == null ? "1" : main.getString("datatype"));
        map.put("sbbid", main == null ? null : String.valueOf(main.getPkValue()));
        return map;
    }

    protected void showDeclareEditingForm(String type, String formId, IFormView view, Map<String, Object> params) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        Map<String, Object> custom = new HashMap<>(params);
        custom.put("type", type);
        parameter.setCustomParams(custom);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }
}
