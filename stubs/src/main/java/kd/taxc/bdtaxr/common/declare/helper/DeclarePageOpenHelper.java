// Stand-in for the tax base module's declaration page opener: opens a stored declaration by id in the declaration
// edit form (bdtaxr_declare_edit) with its org, period and type.
package kd.taxc.bdtaxr.common.declare.helper;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.declare.handler.DeclareStore;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class DeclarePageOpenHelper {

    public static void linkDeclarePageByPkId(IFormView view, Object pkId) {
        DynamicObject declare = BusinessDataServiceHelper.loadSingle(pkId, DeclareStore.DECLARE_ENTITY);
        Map<String, Object> params = new HashMap<>();
        params.put("id", String.valueOf(pkId));
        params.put("orgid", String.valueOf(declare.getDynamicObject("org").getPkValue()));
        params.put("skssqq", DateUtils.format(declare.getDate("skssqq")));
        params.put("skssqz", DateUtils.format(declare.getDate("skssqz")));
        params.put("type", declare.getString("type"));
        params.put("templatetype", declare.getString("type"));
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bdtaxr_declare_edit");
        parameter.setCustomParams(params);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        view.showForm(parameter);
    }
}
