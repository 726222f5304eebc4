/*
 * Backs the edit form of a land-price deduction bill for estate sales. Choices run in the order
 * org, then project, then stage: each picker is filtered by the choice before it, and changing an
 * earlier choice clears the later ones. Once a project and stage are set,
 * LandPriceDeductOutputService computes a single entry row for the chosen period, and that row is
 * loaded into "entryentity". Later edits to the row's area or deduction fields are recomputed
 * locally by calcLinked or by the "dqsjdjtdjk" branch of propertyChanged. The default project and
 * tax period come from setDefaultInfoByOrg, which runs on new data and on every org change.
 */
package kd.taxc.tcvat.formplugin.account.fdckf;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.outputtax.fdckf.EstateSalesConfirmLedgerService;
import kd.taxc.tcvat.business.service.outputtax.fdckf.LandPriceDeductOutputService;

/**
 * Registers itself as the F7 listener for the org, project and stage pickers, so one
 * beforeF7Select handles the filtering for all three.
 */
public class LandPriceDeductOutputEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    @Override
    public void registerListener(EventObject e) {
        // Without these registrations the three pickers would open unfiltered, because
        // beforeF7Select would never be called.
        BasedataEdit base = this.getView().getControl("org");
        base.addBeforeF7SelectListener(this);
        BasedataEdit project = this.getView().getControl("project");
        project.addBeforeF7SelectListener(this);

        BasedataEdit stage = this.getView().getControl("stage");
        stage.addBeforeF7SelectListener(this);
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // When the context variable "isChangingMainOrg" is "true", the org already on the model is
        // kept. Otherwise a default org is resolved from the orgs the user has permission for.
        if(!"true".equals(getModel().getContextVariable("isChangingMainOrg"))) {
            DynamicObject defaultorg = (DynamicObject) getModel().getValue("org");
            // Uses the preset org if there is one, and falls back to the request's current org
            // otherwise.
            Long org = defaultorg != null ? defaultorg.getLong("id") : RequestContext.get().getOrgId();
            DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(PermissionUtils.getAllPermOrgs(this.getView()), true);
            Long orgid=OrgCheckUtil.setDefaultOrg(this.getView(),org,col);
            // setDefaultOrg may return null, and in that case nothing is defaulted.
            if(null==orgid){
                return;
            }
            // The org is kept only if it is a tax main entity that is also a taxpayer. Otherwise
            // the org field is cleared and no project or period is filled in.
            Boolean approve=(Boolean)(TaxcMainDataServiceHelper.isTaxcMainByOrgIdAndIsTaxpayer(orgid).getData());
            if (approve==false) {
                this.getModel().setValue("org",null);
                return;
            }
            setDefaultInfoByOrg(orgid);
        }else{
            Long orgid = getOrgid();
            if (orgid != null){
                setDefaultInfoByOrg(orgid);

            }
        }
    }

    /**
     * Sets the project to the org's first project. It also fills the period start and end from the
     * pre-declaration period that PeriodService works out for the org and today's date.
     */
    public void setDefaultInfoByOrg(Long orgid) {
        Long project=EstateSalesConfirmLedgerService.queryFirstProjectByOrg(orgid);
        // 根据预申报期设置开始结束日期
        this.getModel().setValue("project", project);
        Map<String, Date> map = PeriodService.preTaxPeriod(orgid.toString(), new Date()); //获取预申报期
        Date startDate = map.get("startDate");
        Date endDate = map.get("endDate");
        this.getModel().setValue("skssqq", startDate);
        // The start date is written even when it is null, but the end date is written only when
        // present, truncated with DateUtils.trunc.
        if (endDate != null) {
            this.getModel().setValue("skssqz", DateUtils.trunc(endDate));
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        // Names are matched by prefix, so any property whose name starts with "org", "stage" or
        // "project" gets the filter for that prefix.
        if (name.startsWith("org")) {
            List<Long> permOrgs = EstateSalesConfirmLedgerService.getPermOrgs(this.getView());
            QFilter qFilter2 = new QFilter("id", "in", permOrgs);
            beforeF7SelectEvent.getCustomQFilters().add(qFilter2);
        } else if (name.startsWith("stage")) {
            Long projectId = getProjectId();
            // A stage picker cannot open until a project is chosen. A null or 0 project id shows a
            // tip and cancels the selection.
            if (projectId == null || projectId == 0L) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择税务项目。", "LandPriceDeductOutputEditPlugin_0", "taxc-tcvat", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            QFilter qFilter3 = new QFilter("taxproject", "=", projectId);
            beforeF7SelectEvent.getCustomQFilters().add(qFilter3);
            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            listShowParameter.setCaption(ResManager.loadKDString("工程项目分期", "LandPriceDeductOutputEditPlugin_1", "taxc-tcvat", new Object[0]));
            listShowParameter.setShowApproved(false);
        } else if (name.startsWith("project")) {
            Long orgid = getOrgid();
            // The project picker needs an org first, and the listed projects are limited to that
            // org's tax projects.
            if (orgid == null || orgid == 0L) {
                this.getView().showTipNotification(ResManager.loadKDString("请先选择税务组织。", "LandPriceDeductOutputEditPlugin_2", "taxc-tcvat", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            QFilter qFilter3 = new QFilter("taxorg", "=", orgid);
            beforeF7SelectEvent.getCustomQFilters().add(qFilter3);

            // 树形列表
            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // 树形只显示编码为001的分组
            listShowParameter.getTreeFilterParameter().getQFilters().add(new QFilter("number", "in", "001"));
            // 列表只显示001分组下的数据
            listShowParameter.getListFilterParameter().setFilter(new QFilter("group.number", "=", "001"));
            // Passes a fixed node id as the "focusNodeId" custom parameter of the project list.
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("focusNodeId", "1888314377338207232");
        }
    }

    /**
     * Each of these four getters returns the id of the referenced record, or null when the field
     * is empty.
     */
    public Long getOrgid() {
        DynamicObject org = (DynamicObject) getModel().getValue("org");
        return org == null ? null : org.getLong("id");
    }

    public Long getProjectId() {
        DynamicObject houseproject = (DynamicObject) getModel().getValue("project");
        return houseproject == null ? null : houseproject.getLong("id");
    }

    public Long getStage() {
        DynamicObject houseproject = (DynamicObject) getModel().getValue("stage");
        return houseproject == null ? null : houseproject.getLong("id");
    }

    public Long getDevlandinfo() {
        DynamicObject houseproject = (DynamicObject) getModel().getValue("devlandinfo");
        return houseproject == null ? null : houseproject.getLong("id");
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // The success notice appears only when changeBaseFireCalc actually recalculates, which
        // needs both a project and a stage.
        if ("recalc".equals(operateKey) ) {
            if(changeBaseFireCalc()){
                this.getView().showSuccessNotification(ResManager.loadKDString("重新取数成功。", "LandPriceDeductOutputEditPlugin_3", "taxc-tcvat", new Object[0]));
            }

        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change in the change set is read. Its row index is used solely by the
        // entry-field branch further down.
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();

        IDataModel model = getModel();

        if ("org".equals(name)) {
            //主组织改变后清空之前录入的台账数据
            model.beginInit();
            Long orgid = getOrgid();
            if (orgid == null || orgid == 0) {
                model.setValue("project", null);
                model.setValue("skssqq", null);
                model.setValue("skssqz", null);
            }else{
                setDefaultInfoByOrg(orgid);
            }

            model.setValue("stage", null);
            model.setValue("devlandinfo", null);
            getModel().createNewEntryRow("entryentity");
            model.endInit();
            this.getView().updateView();

            // Entry data is deleted after the refresh, so the org change ends with "entryentity"
            // cleared.
            getModel().deleteEntryData("entryentity");
        }
        else if ("project".equals(name)) {
            // A new project makes the stage and land info invalid. Both are cleared, and the
            // entries are replaced by one blank row.
            model.beginInit();

            model.setValue("stage", null);
            model.setValue("devlandinfo", null);
            getModel().deleteEntryData("entryentity");
            getModel().createNewEntryRow("entryentity");
            model.endInit();
            this.getView().updateView();
        } else if ("stage".equals(name)){
            // Looks up the development land info tied to the stage and stores its id, or clears
            // the field if none is found. Then it recalculates, which returns early when the stage
            // was cleared.
            Long stage = getStage();
            if(stage!=null){
                DynamicObject landInfo= LandPriceDeductOutputService.queryDevelopLandInfo(stage);
                if(landInfo!=null){
                    model.setValue("devlandinfo",landInfo.get("id"));
                }else{
                    model.setValue("devlandinfo",null);
                }
                this.getView().updateView("devlandinfo");
            }
            changeBaseFireCalc();
        }
        else if ("skssqq".equals(name) || "skssqz".equals(name)) {
            Date skssqq = (Date) this.getModel().getValue("skssqq");
            Date skssqz = (Date) this.getModel().getValue("skssqz");
            Long orgid = getOrgid();
            // validSkssq returns a map whose "success" value is compared as the string "false". On
            // failure its "msg" is shown and no recalculation happens.
            Map<String, Object> validSkssq = EstateSalesConfirmLedgerService.validSkssq(skssqq, skssqz, orgid);
            if (Boolean.FALSE.toString().equals(validSkssq.get("success"))) {
                this.getView().showTipNotification((String) validSkssq.get("msg"));
            } else {
                changeBaseFireCalc();
            }
        }
        else if(Arrays.asList("yqqjydjjrksmj","yqqjydjdjjk","dqdjjrksmj","dqsjdjtdjk").contains(name)){
            // Among the listed names only "dqsjdjtdjk" passes this test. A manual edit of the
            // actual deducted amount recomputes only the remaining deductible amount. For example,
            // 1000 − 300 − 200 gives 500.
            if("dqsjdjtdjk".contains(name)){
                BigDecimal yxdjtdjkhj =(BigDecimal) getModel().getValue("yxdjtdjkhj",rowIndex);
                BigDecimal yqqjydjdjjk =(BigDecimal) getModel().getValue("yqqjydjdjjk",rowIndex);
                BigDecimal dqsjdjtdjk=(BigDecimal) getModel().getValue("dqsjdjtdjk",rowIndex);
                BigDecimal sykdjtdjk= yxdjtdjkhj.subtract(yqqjydjdjjk).subtract(dqsjdjtdjk);
                getModel().setValue("sykdjtdjk",sykdjtdjk,rowIndex);
            }else {
                // Edits to the prior or current areas, or to the prior deducted amount, recompute
                // all four derived fields through calcLinked.
                calcLinked(rowIndex, model);
            }
        }
    }

    /**
     * Returns false and leaves the entries alone unless both project and stage are non-zero. The
     * org and period dates are passed as they are, possibly null, to the service. The result is
     * loaded into the entries before the view refreshes.
     */
    public boolean changeBaseFireCalc() {
        Long projectId = getProjectId();
        Long stage = getStage();
        Long orgid = getOrgid();

        // 判断是否选择了项目和分期
        if (projectId == null || projectId == 0 || stage == null || stage==0) {
            return false;
        }
        Date skssqq = (Date) getModel().getValue("skssqq");
        Date skssqz = (Date) getModel().getValue("skssqz");
        // 调用服务方法计算
        List<Map<String, Object>> result=LandPriceDeductOutputService.calcEntryDefaultData(orgid,projectId,stage,skssqq,skssqz);
        setTzEntryData(result);
        this.getView().updateView();
        return true;
    }


    /**
     * Computes the current deduction as the area share of the total land price minus what was
     * already deducted: (yqqjydjjrksmj + dqdjjrksmj) × yxdjtdjkhj / dsjrzksmj, rounded to 2 places
     * HALF_UP, minus yqqjydjdjjk. For example, with 200 + 100 of 1000 area and a 500000 price,
     * this gives 150000.00 − 100000 = 50000.00.
     */
    public void calcLinked(int rowIndex, IDataModel model) {
        model.beginInit();
        BigDecimal dsjrzksmj =(BigDecimal) getModel().getValue("dsjrzksmj",rowIndex);
        BigDecimal yxdjtdjkhj =(BigDecimal) getModel().getValue("yxdjtdjkhj",rowIndex);
        BigDecimal yqqjydjjrksmj =(BigDecimal) getModel().getValue("yqqjydjjrksmj",rowIndex);
        BigDecimal yqqjydjdjjk =(BigDecimal) getModel().getValue("yqqjydjdjjk",rowIndex);
        BigDecimal dqdjjrksmj =(BigDecimal) getModel().getValue("dqdjjrksmj",rowIndex);


        // When dsjrzksmj is zero the whole result is zero. The subtract applies only to the
        // division branch of the ternary.
        BigDecimal dqydjtdjk=BigDecimal.ZERO.compareTo(dsjrzksmj)==0? BigDecimal.ZERO:yqqjydjjrksmj.add(dqdjjrksmj).multiply(yxdjtdjkhj).divide(dsjrzksmj, 2, RoundingMode.HALF_UP)
                .subtract(yqqjydjdjjk);
        // The actual deducted amount starts equal to the computed amount. A user edit to it later
        // goes through the "dqsjdjtdjk" branch of propertyChanged.
        BigDecimal dqsjdjtdjk=dqydjtdjk;
        // Remaining area and remaining amount follow from the totals. Continuing the example, 1000
        // − 200 − 100 = 700, and 500000 − 100000 − 50000 = 350000.
        BigDecimal sykdjjrksmj=dsjrzksmj.subtract(yqqjydjjrksmj).subtract(dqdjjrksmj);
        BigDecimal sykdjtdjk=yxdjtdjkhj.subtract(yqqjydjdjjk).subtract(dqsjdjtdjk);

        getModel().setValue("dqydjtdjk",dqydjtdjk,rowIndex);
        getModel().setValue("dqsjdjtdjk",dqsjdjtdjk,rowIndex);
        getModel().setValue("sykdjjrksmj",sykdjjrksmj,rowIndex);
        getModel().setValue("sykdjtdjk",sykdjtdjk,rowIndex);


        model.endInit();
        this.getView().updateView("entryentity");
    }

    /**
     * Replaces the entries with exactly one row and copies the first result map into row 0, using
     * each key as the field name. An empty result leaves one blank row.
     */
    private void setTzEntryData(List<Map<String, Object>> result) {
        IDataModel model = this.getModel();
        model.beginInit();
        model.deleteEntryData("entryentity");
        model.batchCreateNewEntryRow("entryentity", 1);
        //台账数据填入
        if (result.size() > 0) {

            for (int i = 0; i < 1; i++) {
                Map<String, Object> objectMap = result.get(i);
                for (Map.Entry<String, Object> objectEntry : objectMap.entrySet()) {
                    model.setValue(objectEntry.getKey(), objectEntry.getValue(), i);
                    model.setValue(objectEntry.getKey(), objectEntry.getValue(), i);
                }
            }
        }

        model.endInit();
    }

}
