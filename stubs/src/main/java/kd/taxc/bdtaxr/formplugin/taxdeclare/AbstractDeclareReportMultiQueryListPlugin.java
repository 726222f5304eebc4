// Stand-in for the tax base module's multi-dimension declaration list: the list shows the declarations of the
// subclass's template types; "new" or a click on a bill number opens the declaration editor of that type
// (form bdtaxr_multi_declare_<type>) with the row's org, period and bill; a clicked row adds the subclass's own
// parameters (setExtendCustomParams).
package kd.taxc.bdtaxr.formplugin.taxdeclare;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public abstract class AbstractDeclareReportMultiQueryListPlugin extends AbstractListPlugin {

    public static final String EDIT_FORM_PREFIX = "bdtaxr_multi_declare_";

    public abstract String getModelNumber();

    protected abstract List<String> getTemplateTypeList();

    protected void setExtendCustomParams(Map<String, Object> customParams, DynamicObject object) {
    }

    protected String getQuerytype(String operateKey) {
        List<String> types = getTemplateTypeList();
        return types == null || types.isEmpty() ? null : types.get(0);
    }

    protected void showDeclarePage(String type, Map<String, Object> customParams, String declarestatus, DynamicObject object) {
        Map<String, Object> params = customParams == null ? new HashMap<>() : customParams;
        params.put("type", type);
        params.put("model", getModelNumber());
        if (declarestatus != null) {
            params.put("declarestatus", declarestatus);
        }
        if (object != null) {
            params.put("id", String.valueOf(object.getPkValue()));
            params.putIfAbsent("sbbid", String.valueOf(object.getPkValue()));
            DynamicObject org = object.getDynamicObject("org");
            if (org != null) {
                params.put("orgid", String.valueOf(org.getPkValue()));
            }
            params.put("skssqq", DateUtils.format(object.getDate("skssqq")));
            params.put("skssqz", DateUtils.format(object.getDate("skssqz")));
            params.put("date", object.getDate("skssqq"));
            params.put("billno", object.getString("billno"));
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(EDIT_FORM_PREFIX + type);
        parameter.setCustomParams(params);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(parameter);
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        e.getQFilters().add(new QFilter("templatetype.number", "in", getTemplateTypeList()));
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        if (!"billno".equals(args.getFieldName())) {
            return;
        }
        args.setCancel(true);
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        ListSelectedRow row = list.getCurrentSelectedRowInfo();
        if (row == null) {
            return;
        }
        String mainTable = MultiTableEnum.getMultiTableByModelNumber(getModelNumber()).getDeclareMainTable();
        DynamicObject object = BusinessDataServiceHelper.loadSingle(row.getPrimaryKeyValue(), mainTable);
        DynamicObject templateType = object.getDynamicObject("templatetype");
        String type = templateType == null ? null : templateType.getString("number");
        Map<String, Object> params = new HashMap<>();
        setExtendCustomParams(params, object);
        showDeclarePage(type == null || type.isEmpty() ? getQuerytype(null) : type, params,
                object.getString("declarestatus"), object);
    }
}
