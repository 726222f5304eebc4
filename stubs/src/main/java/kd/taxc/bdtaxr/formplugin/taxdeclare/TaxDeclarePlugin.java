// Stand-in for the tax base module's declaration sheet page (bdtaxr_declare_old): fills the template of the given type
// for the org and period (keeping the cells already cached when refresh is false). With ParentCache the cells go to
// the cache of the page that registered it as its declarepageid (else its parent's) and the page that showed it is
// called back; otherwise they stay in its own cache and show on the page. saveClick stores the cached cells as the
// declaration of the type, org and period.
package kd.taxc.bdtaxr.formplugin.taxdeclare;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.declare.handler.DeclareStore;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.formula.biz.FormulaService;
import kd.taxc.bdtaxr.common.formula.cache.CacheUtils;

public class TaxDeclarePlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        Object type = params.get("templatetype");
        Object org = params.get("orgid");
        Object start = params.get("skssqq");
        Object end = params.get("skssqz");
        if (type == null || org == null || !String.valueOf(org).matches("\\d+") || start == null || end == null) {
            return;
        }
        boolean shared = "true".equals(String.valueOf(params.get("ParentCache")));
        IFormView parent = getView().getParentView();
        IPageCache cache = shared && parent != null ? sharedCache(parent) : getPageCache();
        Map<String, String> cells = FormulaService.query(cache, String.valueOf(type), String.valueOf(org),
                String.valueOf(start), String.valueOf(end), !"false".equals(String.valueOf(params.get("refresh"))));
        if (cells.isEmpty()) {
            getView().showTipNotification("No declaration data for " + type + " in this period.");
            return;
        }
        if (shared && parent != null) {
            parent.addClientCallBack("declaredata", 0);
            getView().sendFormAction(parent);
        } else {
            cells.forEach((key, value) -> getModel().setValue(key, value));
        }
    }

    public void saveClick(IPageCache cache) {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        DeclareRequestModel request = new DeclareRequestModel();
        request.setOrgId(Long.valueOf(String.valueOf(params.get("orgid"))));
        request.setSkssqq(String.valueOf(params.get("skssqq")));
        request.setSkssqz(String.valueOf(params.get("skssqz")));
        request.setTemplateType(String.valueOf(params.get("templatetype")));
        Long templateId = DeclareServiceHelper.getTemplateId(request);
        Map<String, String> cells = CacheUtils.getInstance().getDataResult(cache);
        if (templateId == null || cells.isEmpty()) {
            return;
        }
        request.setTemplateId(templateId);
        DeclareStore.saveCells(request, cells);
    }

    private IPageCache sharedCache(IFormView parent) {
        for (IFormView v = parent; v != null; v = v.getParentView()) {
            IPageCache cache = (IPageCache) v.getService(IPageCache.class);
            if (getView().getPageId().equals(cache.get("declarepageid"))) {
                return cache;
            }
        }
        return (IPageCache) parent.getService(IPageCache.class);
    }
}
