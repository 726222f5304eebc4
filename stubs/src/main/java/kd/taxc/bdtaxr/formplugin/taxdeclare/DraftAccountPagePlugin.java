// Stand-in for the tax base module's draft page of a declaration wizard step: shown for an org and period (not read
// only, draft not yet made: status 0), it computes the draft with the engine the app registry names for the page
// (engine.<formId>), on a model of the engine's model type holding the org, period and all the step's parameters.
package kd.taxc.bdtaxr.formplugin.taxdeclare;

import java.lang.reflect.ParameterizedType;
import java.util.EventObject;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.host.AppRegistry;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;

public class DraftAccountPagePlugin extends AbstractFormPlugin {

    @Override
    @SuppressWarnings({"rawtypes", "unchecked"})
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        String engine = AppRegistry.get("engine." + getView().getFormShowParameter().getFormId());
        if (engine == null || params.get("orgid") == null || params.get("skssqq") == null || params.get("skssqz") == null
                || Boolean.TRUE.equals(params.get("readonly")) || !"0".equals(String.valueOf(params.getOrDefault("status", "0")))) {
            return;
        }
        EngineTask task = (EngineTask) AppRegistry.newInstance(engine.trim());
        try {
            Class<?> modelType = (Class<?>) ((ParameterizedType) task.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
            EngineModel model = (EngineModel) modelType.getConstructor(String.class, String.class, String.class)
                    .newInstance(String.valueOf(params.get("orgid")), String.valueOf(params.get("skssqq")), String.valueOf(params.get("skssqz")));
            params.forEach(model::addCustom);
            task.setCtx(RequestContext.get());
            task.setEngineModel(model);
            task.call();
        } catch (Exception ex) {
            getView().showErrorNotification(String.valueOf(ex.getMessage()));
        }
    }
}
