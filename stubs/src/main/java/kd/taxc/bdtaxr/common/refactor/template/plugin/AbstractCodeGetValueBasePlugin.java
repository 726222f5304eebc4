// Stand-in for the tax base module's code get-value plugin base: a formula term {C[plugin,arg0,arg1...]} asks the
// plugin for one cell value (param: cellKey, orgId/orgid, startDate, endDate, codePluginParam0...).
package kd.taxc.bdtaxr.common.refactor.template.plugin;

import java.util.Map;

import kd.taxc.bdtaxr.common.refactor.formula.context.Context;

public abstract class AbstractCodeGetValueBasePlugin {

    protected Context context;

    public void setContext(Context context) {
        this.context = context;
    }

    public abstract String query(Map<String, Object> param);
}
