// Stand-in for the tax base module's one-key generation handler base: writes an accrual (sjjt) draft's head, runs
// the handler's engines in order (each deleteData then runEngine) and records the finished step status of the draft.
package kd.taxc.bdtaxr.common.onekeygenerate;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDBizException;
import kd.bos.form.IFormView;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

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
        if ("sjjt".equals(engineModel.getCustom().get("draftpurpose"))) {
            engineModel.getCustom().putIfAbsent("templatetype", "draft_" + engineModel.getDeclareType() + "_sjjt");
            saveAccrualDraft(engineModel, engineModel.getCustom().get("templatetype").toString());
        }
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

    /** The accrual draft's head (tpo_declare_main_tsd, listed as tcvat_sjjt_draft_query) unless the org has it. */
    private static void saveAccrualDraft(EngineModel model, String templateType) {
        Date start = DateUtils.stringToDate(model.getStartDate());
        Date end = DateUtils.stringToDate(model.getEndDate());
        QFilter filter = new QFilter("org", "=", Long.parseLong(model.getOrgId())).and(new QFilter("templatetype", "=", templateType))
                .and(new QFilter("skssqq", "=", start)).and(new QFilter("skssqz", "=", end));
        if (QueryServiceHelper.exists("tcvat_sjjt_draft_query", new QFilter[]{filter})) {
            return;
        }
        // the template type is referenced by its number
        DynamicObject type = BusinessDataServiceHelper.newDynamicObject("tpo_template_type");
        type.set("id", templateType);
        type.set("number", templateType);
        DynamicObject head = BusinessDataServiceHelper.newDynamicObject("tpo_declare_main_tsd");
        head.set("billno", "VATACCURE" + model.getOrgId() + model.getStartDate().replace("-", "").substring(0, 6));
        head.set("org", BusinessDataServiceHelper.loadSingle(Long.parseLong(model.getOrgId()), "bos_org"));
        head.set("templatetype", type);
        head.set("skssqq", start);
        head.set("skssqz", end);
        head.set("billstatus", "A");
        SaveServiceHelper.save(new DynamicObject[]{head});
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
