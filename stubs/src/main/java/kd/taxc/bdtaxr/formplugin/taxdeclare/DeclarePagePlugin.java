// Stand-in for the tax base module's declaration sheet page (bdtaxr_declare_old): fills the template of the given type
// for the org and period (keeping the cells already cached when refresh is false). With ParentCache the cells go to
// the cache of the page that registered it as its declarepageid (else its parent's) and the page that showed it is
// called back; otherwise they stay in its own cache.
package kd.taxc.bdtaxr.formplugin.taxdeclare;

import java.util.EventObject;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.formula.biz.FormulaService;

public class DeclarePagePlugin extends AbstractFormPlugin {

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
        }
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
