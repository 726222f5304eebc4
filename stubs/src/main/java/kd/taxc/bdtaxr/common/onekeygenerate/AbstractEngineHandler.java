// Stand-in for the tax base module's one-key generation handler base: runs the handler's engines in order
// (each deleteData then runEngine) and records the finished step status of the draft.
package kd.taxc.bdtaxr.common.onekeygenerate;

import java.util.Date;
import java.util.List;

import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;

public abstract class AbstractEngineHandler implements EngineHandler {

    @Override
    public abstract List<IEngine> getEngineList();

    protected abstract String getStatus();

    @Override
    public void validate(EngineModel engineModel) throws KDBizException {
        if (engineModel.getOrgId() == null || engineModel.getStartDate() == null || engineModel.getEndDate() == null) {
            throw new KDBizException("org and period are required.");
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void execute(EngineModel engineModel) {
        for (IEngine engine : getEngineList()) {
            engine.deleteData(engineModel);
            engine.runEngine(engineModel);
        }
        String status = getStatus();
        Object templateType = engineModel.getCustom().get("templatetype");
        if (status != null && templateType != null) {
            Object purpose = engineModel.getCustom().getOrDefault("draftpurpose", "nssb");
            StatusUtils.updateStatus(templateType.toString(), engineModel.getOrgId(), engineModel.getStartDate(),
                    engineModel.getEndDate(), status, purpose.toString());
        }
    }

    @Override
    public void handleException(KDBizException exception, IFormView view, IFormPlugin plugin) {
        view.showErrorNotification(exception.getMessage());
    }

    @Override
    public EngineModel getEngineModel(String templatetype, String declareType, String orgId, Date startdate,
                                      Date enddate, String skssqq, String skssqz) {
        EngineModel model = new EngineModel(orgId, skssqq, skssqz, declareType, null);
        if (templatetype != null) {
            model.addCustom("templatetype", templatetype);
        }
        model.addCustom("startdate", startdate);
        model.addCustom("enddate", enddate);
        model.addCustom("skssqq", skssqq);
        model.addCustom("skssqz", skssqz);
        model.addCustom("taxPayerType", declareType);
        model.addCustom("draftpurpose", "nssb");
        return model;
    }
}
