// Stand-in for the tax base module's page opener: builds the show parameter (form, bill or list) and opens it through
// the view; a plugin given as listener gets the close call back with the form id as action id.
package kd.taxc.bdtaxr.common.util.showpage;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class PageShowCommon {

    private static void open(FormShowParameter parameter, String formId, ShowType showType, IFormView view,
                             Map<String, Object> customParams, IFormPlugin plugin) {
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(showType);
        if (customParams != null) {
            customParams.forEach(parameter::setCustomParam);
        }
        if (plugin != null) {
            parameter.setCloseCallBack(new CloseCallBack(plugin, formId));
        }
        view.showForm(parameter);
    }

    // Opens the form inside a container of the current form.
    public static void showForm(String targetKey, String formId, IFormView view, Map<String, Object> customParams) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.getOpenStyle().setTargetKey(targetKey);
        open(parameter, formId, ShowType.InContainer, view, customParams, null);
    }

    public static void showForm(ShowType showType, String formId, IFormView view, Map<String, Object> customParams, IFormPlugin plugin) {
        open(new FormShowParameter(), formId, showType, view, customParams, plugin);
    }

    public static void showForm(OperationStatus status, ShowType showType, String formId, IFormView view,
                                Map<String, Object> customParams, IFormPlugin plugin) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setStatus(status);
        open(parameter, formId, showType, view, customParams, plugin);
    }

    public static void showBill(ShowType showType, String formId, Long pkId, IFormView view, IFormPlugin plugin, OperationStatus status) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setPkId(pkId);
        parameter.setStatus(status);
        open(parameter, formId, showType, view, null, plugin);
    }

    // A list of the bill form, shown with the given list form (e.g. a tree list).
    public static void showBillList(String listFormId, ShowType showType, String billFormId, IFormView view,
                                    Map<String, Object> customParams, IFormPlugin plugin) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        open(parameter, listFormId, showType, view, customParams, plugin);
    }

    public static void showBillList(ShowType showType, String billFormId, IFormView view, Map<String, Object> customParams,
                                    IFormPlugin plugin, QFilter filter) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        if (filter != null) {
            parameter.getListFilterParameter().getQFilters().add(filter);
        }
        open(parameter, "bos_list", showType, view, customParams, plugin);
    }
}
