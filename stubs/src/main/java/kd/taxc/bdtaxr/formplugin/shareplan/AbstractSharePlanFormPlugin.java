// Stand-in for the tax base module's sharing plan screen: the plans are rows of the "planentity" list, the selected
// one is edited in the card fields (planFieldMap: plan field -> card field); "planadd" adds a plan, "save" stores the
// changed plans, "plandel" deletes the selected one.
package kd.taxc.bdtaxr.formplugin.shareplan;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public abstract class AbstractSharePlanFormPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    protected static final String PLAN_ENTITY = "planentity";

    protected Map<String, String> planFieldMap = new LinkedHashMap<>();

    protected abstract String getSharePlanEntityName();

    protected abstract DynamicObject[] loadPlanDatas();

    protected abstract DynamicObject loadPlanData(Long id);

    protected abstract void innerLoadData(DynamicObject planRow);

    protected void initData() {
        planFieldMap.put("number", "carnumber");
        planFieldMap.put("name", "carname");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        initData();
        getModel().deleteEntryData(PLAN_ENTITY);
        for (DynamicObject plan : loadPlanDatas()) {
            innerLoadData(plan);
        }
        if (getModel().getEntryRowCount(PLAN_ENTITY) > 0) {
            selectListRow(0);
        }
        setVisible();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        if ("planadd".equalsIgnoreCase(key)) {
            planAdd(args);
        } else if ("save".equalsIgnoreCase(key) && beforeSavePlan()) {
            savePlans();
        } else if ("plandel".equalsIgnoreCase(key)) {
            deletePlan();
        }
        setVisible();
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        // a header field edits the selected plan's card field
        String card = planFieldMap.get(e.getProperty().getName());
        if (card != null && getModel().getEntryRowCount(PLAN_ENTITY) > 0) {
            getModel().setValue(card, e.getChangeSet()[0].getNewValue(), getSelectRows());
        }
    }

    protected void planAdd(AfterDoOperationEventArgs args) {
        createNewPlan(getModel().getEntryRowCount(PLAN_ENTITY));
    }

    protected void createNewPlan(int selectRow) {
        int row = getModel().createNewEntryRow(PLAN_ENTITY);
        getModel().setValue("carname", "New plan " + (row + 1), row);
        selectListRow(row);
    }

    protected boolean beforeSavePlan() {
        return true;
    }

    protected void afterRestPlanName(Integer startRowIndex) {
    }

    protected void setVisible() {
        boolean hasPlans = getModel().getEntryRowCount(PLAN_ENTITY) > 0;
        getView().setVisible(hasPlans, "plandel");
    }

    protected int getSelectRows() {
        return Math.max(0, getModel().getEntryCurrentRowIndex(PLAN_ENTITY));
    }

    protected void selectListRow(int row) {
        getModel().setEntryCurrentRowIndex(PLAN_ENTITY, row);
        DynamicObject planRow = getModel().getEntryRowEntity(PLAN_ENTITY, row);
        for (Map.Entry<String, String> field : planFieldMap.entrySet()) {
            getModel().setValue(field.getKey(), planRow.get(field.getValue()));
        }
    }

    protected void setCardViewField(DynamicObject planRow, int rowIndex) {
        for (Map.Entry<String, String> field : planFieldMap.entrySet()) {
            getModel().setValue(field.getValue(), planRow.get(field.getKey()), rowIndex);
        }
    }

    protected void setPlanField(DynamicObject planObject, DynamicObject row) {
        for (Map.Entry<String, String> field : planFieldMap.entrySet()) {
            planObject.set(field.getKey(), row.get(field.getValue()));
        }
    }

    protected DynamicObject getPlanObject(DynamicObject row) {
        long id = row.getLong("id");
        DynamicObject plan = id > 0 ? loadPlanData(id) : BusinessDataServiceHelper.newDynamicObject(getSharePlanEntityName());
        setPlanField(plan, row);
        plan.set("enable", "1");
        plan.set("status", "C");
        DynamicObjectCollection rules = plan.getDynamicObjectCollection("ruleentity");
        rules.clear();
        for (DynamicObject rule : row.getDynamicObjectCollection("ruleentity")) {
            rules.addNew().set("rule", rule.get("rule"));
        }
        DynamicObjectCollection orgs = plan.getDynamicObjectCollection("orgentity");
        orgs.clear();
        for (DynamicObject org : row.getDynamicObjectCollection("orgentity")) {
            orgs.addNew().set("org", org.get("org"));
        }
        return plan;
    }

    private void savePlans() {
        DynamicObjectCollection rows = getModel().getEntryEntity(PLAN_ENTITY);
        List<DynamicObject> plans = new ArrayList<>();
        for (DynamicObject row : rows) {
            plans.add(getPlanObject(row));
        }
        DynamicObject[] saved = SaveServiceHelper.save(plans.toArray(new DynamicObject[0]));
        for (int i = 0; i < saved.length; i++) {
            getModel().setValue("id", saved[i].getPkValue(), i);
        }
        getView().showSuccessNotification("Saved " + saved.length + " plan(s).");
    }

    private void deletePlan() {
        int row = getSelectRows();
        if (getModel().getEntryRowCount(PLAN_ENTITY) == 0) {
            return;
        }
        long id = getModel().getEntryRowEntity(PLAN_ENTITY, row).getLong("id");
        if (id > 0) {
            DeleteServiceHelper.delete(getSharePlanEntityName(), new QFilter[]{new QFilter("id", "=", id)});
        }
        getModel().deleteEntryRow(PLAN_ENTITY, row);
        afterRestPlanName(row);
        if (getModel().getEntryRowCount(PLAN_ENTITY) > 0) {
            selectListRow(0);
        }
    }
}
