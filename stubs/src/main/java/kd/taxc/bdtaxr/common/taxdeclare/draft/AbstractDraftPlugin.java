// Stand-in for the tax base module's draft wizard: the draft of an org and period is built step by step (policy
// confirmation, accounting, increment table); each step page opens in the wizard's container with the wizard's status,
// "next"/"prev" move between steps, "recalc" runs the screen's calculation task with the draft's parameters; leaving
// step 1 by either stores its policy confirmation first.
package kd.taxc.bdtaxr.common.taxdeclare.draft;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.host.AppRegistry;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.DraftPluginDto;
import kd.taxc.bdtaxr.common.taxdeclare.AbstractStepsFormPlugin;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public abstract class AbstractDraftPlugin extends AbstractStepsFormPlugin {

    public abstract String getTemplateType();

    public abstract String getAttachmentFieldName();

    public abstract String getAttachmentPanelName();

    protected abstract String[] getTaxLimits();

    protected abstract String getJobName();

    protected abstract String getJobId();

    protected abstract String getTaskClassName();

    protected abstract void initStartAndEndDate(boolean orgChange);

    protected abstract void loadData(Date startDate, Date endDate);

    protected String getClickClassName() {
        return getClass().getName();
    }

    protected boolean doCustomInAfterCreateNewData(String orgId, String skssqq, String skssqz) {
        return true;
    }

    protected boolean beforeShowInnerTbPage(String focuspage, String orgId) {
        return true;
    }

    protected void addCustomParams(Map<String, Object> params) {
    }

    /** Checks before the wizard moves on to the step focusPage; false stays on the current step. */
    public boolean checkBeforeNextStep(String orgId, String startdate, String enddate, String status, String focusPage) {
        return true;
    }

    /** Runs what the step needs (e.g. the calculation task) before the wizard shows it. */
    protected void runEngineBeforeNextStep(DraftPluginDto draftPluginDto) {
    }

    protected void markEditStatus() {
    }

    protected String getMsg() {
        return "The draft will be cleared and calculated again. Continue?";
    }

    protected String getDraftNumber(String draftpurpose, String readNumber, String draftNumberPrefix) {
        return readNumber == null || readNumber.isEmpty() ? draftNumberPrefix + System.currentTimeMillis() : readNumber;
    }

    protected DynamicObject queryDynamicObject(String focuspage, String templateType, String orgId, String startdate,
                                               String enddate) {
        QFilter filter = new QFilter("org", "=", Long.valueOf(orgId)).and(new QFilter("templatetype", "=", templateType))
                .and(new QFilter("startdate", "=", DateUtils.stringToDate(startdate)))
                .and(new QFilter("enddate", "=", DateUtils.stringToDate(enddate)));
        return QueryServiceHelper.queryOne(StatusUtils.DRAFT_ENTITY, "id,billno,billstatus,status", new QFilter[]{filter});
    }

    /** The draft bill of the org and period: accrual drafts (sjjt) in tcvat_sjjt_draft_query, others in tctb_draft_main. */
    protected DynamicObject queryDraftBillObject(String templateType, String orgId, String skssqq, String skssqz,
                                                 String draftpurpose) {
        boolean accrual = "sjjt".equals(draftpurpose);
        String entity = accrual ? "tcvat_sjjt_draft_query" : StatusUtils.DRAFT_ENTITY;
        QFilter filter = new QFilter("org", "=", Long.valueOf(orgId)).and(new QFilter("templatetype", "=", templateType))
                .and(new QFilter(accrual ? "skssqq" : "startdate", "=", DateUtils.stringToDate(skssqq)))
                .and(new QFilter(accrual ? "skssqz" : "enddate", "=", DateUtils.stringToDate(skssqz)));
        if (!accrual && draftpurpose != null) {
            filter = filter.and(new QFilter("draftpurpose", "=", draftpurpose));
        }
        return QueryServiceHelper.queryOne(entity, "id,billno,billstatus", new QFilter[]{filter});
    }

    protected EngineModel getEngineModel(String orgId, String startdate, String enddate, String draftpurpose) {
        EngineModel model = new EngineModel(orgId, startdate, enddate, getPageCache().get("taxpayertype"), getPageCache());
        model.addCustom("draftpurpose", draftpurpose == null ? "nssb" : draftpurpose);
        model.addCustom("templatetype", getTemplateType());
        model.addCustom("skssqq", startdate);
        model.addCustom("skssqz", enddate);
        return model;
    }

    public Map<String, Object> createCustomParams(String orgId, String startdate, String enddate, String status, String focuspage) {
        Map<String, Object> params = new HashMap<>();
        params.put("orgid", orgId);
        params.put("skssqq", startdate);
        params.put("skssqz", enddate);
        params.put("status", status);
        params.put("focuspage", focuspage);
        params.put("templatetype", getTemplateType());
        params.put("draftpurpose", getPageCache().get("draftpurpose"));
        params.put("taxpayertype", getPageCache().get("taxpayertype"));
        return params;
    }

    protected boolean isValidDates(Date startDate, Date endDate) {
        boolean valid = startDate != null && endDate != null && !startDate.after(endDate);
        if (!valid) {
            getView().showTipNotification("The period start must not be after its end.");
        }
        return valid;
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object org = customParams.get("orgid");
        if (org == null) {
            return;
        }
        String orgId = org.toString();
        getPageCache().put("orgid", orgId);
        if (customParams.get("draftpurpose") != null) {
            getPageCache().put("draftpurpose", customParams.get("draftpurpose").toString());
        }
        getModel().beginInit();
        getModel().setValue("org", Long.valueOf(orgId));
        getModel().endInit();
        if (customParams.get("skssqq") != null && customParams.get("skssqz") != null) {
            getModel().beginInit();
            getModel().setValue("skssqq", DateUtils.stringToDate(customParams.get("skssqq").toString()));
            getModel().setValue("skssqz", DateUtils.stringToDate(customParams.get("skssqz").toString()));
            getModel().endInit();
            getPageCache().put("skssqq", customParams.get("skssqq").toString());
            getPageCache().put("skssqz", customParams.get("skssqz").toString());
        } else {
            initStartAndEndDate(false);
        }
        if (doCustomInAfterCreateNewData(orgId, getPageCache().get("skssqq"), getPageCache().get("skssqz"))) {
            loadData((Date) getModel().getValue("skssqq"), (Date) getModel().getValue("skssqz"));
        }
    }

    protected void showInnerTbPage(String focuspage, String orgId) {
        if (!beforeShowInnerTbPage(focuspage, orgId)) {
            return;
        }
        String startdate = getPageCache().get("skssqq");
        String enddate = getPageCache().get("skssqz");
        DynamicObject record = queryDynamicObject(focuspage, getTemplateType(), orgId, startdate, enddate);
        // a step whose record is not stored yet is to be filled in (status 1)
        String status = getPageCache().get("status") != null ? getPageCache().get("status") : record == null ? "1" : "0";
        Map<String, Object> params = createCustomParams(orgId, startdate, enddate, status, focuspage);
        addCustomParams(params);
        params.put("status", status);
        params.put("focuspage", focuspage);
        if (record != null) {
            params.put("pkid", record.get("id"));
        }
        FormShowParameter parameter = createShowParameter(focuspage, orgId, startdate, enddate, false);
        parameter.getCustomParams().putAll(params);
        if (record != null && parameter instanceof BillShowParameter) {
            ((BillShowParameter) parameter).setPkId(record.get("id"));
        }
        getView().showForm(parameter);
        getPageCache().put("declarepageid", parameter.getPageId());
        setButtonVisible(focuspage);
        lightenForStatus(focuspage, status);
    }

    protected void recale() {
        Map<String, Object> params = new HashMap<>();
        params.put("orgid", getPageCache().get("orgid"));
        params.put("startdate", getPageCache().get("skssqq"));
        params.put("enddate", getPageCache().get("skssqz"));
        params.put("taxpayertype", getPageCache().get("taxpayertype"));
        params.put("draftpurpose", getPageCache().get("draftpurpose"));
        params.put("focusPage", getPageCache().get("focuspage"));
        params.put("refetch", "recalc");
        params.put("jobid", getJobId());
        dispatch(params);
    }

    protected void dispatch(Map<String, Object> params) {
        AbstractTask task = (AbstractTask) AppRegistry.newInstance(getTaskClassName());
        try {
            task.execute(RequestContext.get(), params);
        } catch (KDException e) {
            getView().showErrorNotification(e.getMessage());
            return;
        }
        getPageCache().put("status", "2");
        getView().showSuccessNotification(getJobName() + " finished.");
        Object orgId = params.get("orgid");
        if (orgId != null) {
            showInnerTbPage("2", orgId.toString());
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addItemClickListeners("toolbarap");
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String key = evt.getItemKey();
        String focus = getPageCache().get("focuspage") == null ? "1" : getPageCache().get("focuspage");
        String orgId = getPageCache().get("orgid");
        if (orgId == null) {
            return;
        }
        if ("next".equals(key) && Integer.parseInt(focus) < getDeclarePageMap().size()) {
            String next = String.valueOf(Integer.parseInt(focus) + 1);
            String status = getPageCache().get("status") == null ? "0" : getPageCache().get("status");
            if (!checkBeforeNextStep(orgId, getPageCache().get("skssqq"), getPageCache().get("skssqz"), status, next)) {
                return;
            }
            DraftPluginDto dto = new DraftPluginDto();
            dto.setOrgId(orgId);
            dto.setStartDate(getPageCache().get("skssqq"));
            dto.setEndDate(getPageCache().get("skssqz"));
            dto.setStatus(status);
            dto.setFocusPage(next);
            saveFirstStep(focus);
            runEngineBeforeNextStep(dto);
            if (!next.equals(getPageCache().get("focuspage"))) {
                showInnerTbPage(next, orgId);
            }
        } else if ("prev".equals(key) && Integer.parseInt(focus) > 1) {
            showInnerTbPage(String.valueOf(Integer.parseInt(focus) - 1), orgId);
        } else if ("recalc".equals(key)) {
            saveFirstStep(focus);
            recale();
        }
    }

    /** On step 1 the policy confirmation shown is stored before the draft is calculated. */
    private void saveFirstStep(String focus) {
        IFormView page = "1".equals(focus) ? getView().getView(getPageCache().get("declarepageid")) : null;
        if (page != null) {
            page.invokeOperation("save");
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if ("save".equals(args.getOperateKey())) {
            markEditStatus();
        }
    }
}
