/*
 * Drives the edit form of a real-estate sales confirmation ledger: it fills in the tax
 * organization, project and declaration period on new data, restricts the organization, project
 * and stage lookups, and keeps the entry grid in step with header edits. Header changes cascade
 * downward: an organization change resets project, period and stage, a project change resets
 * stage, and both clear all entry rows. Once project and stage are both set, a stage change, a
 * period change or the recalc operation reloads the grid from EstateSalesConfirmLedgerService.
 * Edits to amount fields in a row recompute that row's derived totals in place.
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

/**
 * @description: 房地产销售确认台账
 */
public class EstateSalesConfirmLedgerEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

    /**
     * Registers this plugin as the before-lookup listener for the org, project and stage fields,
     * so all three lookups go through beforeF7Select.
     */
    @Override
    public void registerListener(EventObject e) {
        //纳税主体
        BasedataEdit base = this.getView().getControl("org");
        base.addBeforeF7SelectListener(this);

        //项目名称
        BasedataEdit project = this.getView().getControl("project");
        project.addBeforeF7SelectListener(this);

        //工程项目分期
        BasedataEdit stage = this.getView().getControl("stage");
        stage.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Unless the model's isChangingMainOrg context variable is "true", the org is resolved
        // against the user's permitted organizations; otherwise the org already on the model is
        // kept and only the dependent defaults are refilled.
        if(!"true".equals(this.getModel().getContextVariable("isChangingMainOrg"))){
            DynamicObject defaultorg = (DynamicObject) (this.getModel().getValue("org"));
            // Starts from the org already on the form, falls back to the login org when none is
            // set, and lets OrgCheckUtil pick the default from the permitted list.
            Long org = defaultorg != null ? defaultorg.getLong("id") : RequestContext.get().getOrgId();
            //获取当前用户有权限的组织列表
            DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(PermissionUtils.getAllPermOrgs(getView()), true);
            Long orgid = OrgCheckUtil.setDefaultOrg(this.getView(), org, col);
            // Without a usable default org, no project or period defaults are filled.
            if(orgid == null){
                return;
            }
            //判断默认组织是否是增值税主体
            Boolean approve = (Boolean) TaxcMainDataServiceHelper.isTaxcMainByOrgIdAndIsTaxpayer(orgid).getData();
            // An org that is not a taxpayer main body is cleared from the form, and no defaults
            // are filled.
            if(!approve){
                this.getModel().setValue("org", null);
                return;
            }
            //设置其他默认信息
            this.setDefaultInfoByOrg(orgid);
        }else {
            Long orgid = getOrgid();
            if(orgid != null){
                //设置其他默认信息
                this.setDefaultInfoByOrg(orgid);
            }
        }
    }


    /**
     * 关闭按编码设置行数据时自动新增分录行
     */
    @Override
    public void afterBindData(EventObject e) {
        this.getView().getPageCache().put("BOS.setRowDataByNumberAutoAddRow", "false");
    }

    /**
     * 设置默认信息（项目名称、申报期起止）
     */
    public void setDefaultInfoByOrg(Long orgid){
        //获取项目名称默认值
        Long project = EstateSalesConfirmLedgerService.queryFirstProjectByOrg(orgid);
        // Overwrites the project and both period fields from service results; called on new data
        // and whenever the org changes to a non-empty value.
        this.getModel().setValue("project", project);
        //申报期起止
        Map<String, Date> map = PeriodService.preTaxPeriod(orgid.toString(), new Date());
        Date startDate = map.get("startDate");
        Date endDate = map.get("endDate");
        this.getModel().setValue("skssqq", startDate);
        // The start date is written even when it is absent, but the end date is written only when
        // present, and only after DateUtils.trunc.
        if (endDate != null) this.getModel().setValue("skssqz", DateUtils.trunc(endDate));
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // The success tip appears only when calcBaseChangeFire actually reloaded the grid, which
        // requires both project and stage.
        if ("recalc".equals(operateKey) && this.calcBaseChangeFire()) {
            this.getView().showSuccessNotification(ResManager.loadKDString("重新计算成功。","EstateSalesConfirmLedgerEditPlugin_3","taxc-tcvat", new Object[0]));
        }
    }


    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        // Matching is by name prefix, tested in the order org, stage, project; each branch only
        // adds filters to the lookup the user opened.
        if (name.startsWith("org")) {
            //纳税主体 仅显示当前操作员有权限的组织
            List<Long> permOrgs = EstateSalesConfirmLedgerService.getPermOrgs(this.getView());
            QFilter orgFilter = new QFilter("id", "in", permOrgs);
            beforeF7SelectEvent.getCustomQFilters().add(orgFilter);

        } else if(name.startsWith("stage")){
            //工程项目分期，根据【房地产项目】过滤，若【房地产项目】为空，提示用户
            Long projectId = getProjectId();
            // An id of 0 is treated the same as no project, and the lookup is cancelled instead of
            // listing unfiltered stages.
            if (projectId == null || projectId == 0){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择税务项目。","EstateSalesConfirmLedgerEditPlugin_0","taxc-tcvat", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            QFilter projectFilter = new QFilter("taxproject", "=", projectId);
            beforeF7SelectEvent.getCustomQFilters().add(projectFilter);
            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            listShowParameter.setCaption(ResManager.loadKDString("工程项目分期","EstateSalesConfirmLedgerEditPlugin_1","taxc-tcvat", new Object[0]));
            listShowParameter.setShowApproved(false);
        } else if(name.startsWith("project")){
            //若【纳税主体】为空，提示用户
            Long orgid = getOrgid();
            if (orgid == null || orgid == 0){
                this.getView().showTipNotification(ResManager.loadKDString("请先选择税务组织。","EstateSalesConfirmLedgerEditPlugin_2","taxc-tcvat", new Object[0]));
                beforeF7SelectEvent.setCancel(true);
                return;
            }
            //根据【纳税主体】过滤项目
            QFilter taxorgFilter = new QFilter("taxorg", "=", orgid);
            beforeF7SelectEvent.getCustomQFilters().add(taxorgFilter);
            ListShowParameter listShowParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // Both the tree and the list are limited to group number "001", and the tree opens
            // with a fixed node focused.
            listShowParameter.getTreeFilterParameter().getQFilters().add(new QFilter("number", "in","001"));
            listShowParameter.getListFilterParameter().setFilter(new QFilter("group.number", "=","001"));
            //项目管理-房地产项目分期树形列表BOID,写死
            beforeF7SelectEvent.getFormShowParameter().setCustomParam("focusNodeId","1888314377338207232");
        }
    }


    public Long getOrgid() {
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        return org == null ? null : org.getLong("id");
    }

    public Long getProjectId(){
        DynamicObject houseproject = (DynamicObject)this.getModel().getValue("project");
        return houseproject == null ? null : houseproject.getLong("id");
    }

    public Long getStage(){
        DynamicObject houseproject = (DynamicObject)this.getModel().getValue("stage");
        return houseproject == null ? null : houseproject.getLong("id");
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        // Only the first change in the set is read; rowIndex matters only for the entry-row amount
        // fields.
        ChangeData changeData = e.getChangeSet()[0];
        //编辑的行号
        int rowIndex = changeData.getRowIndex();
        IDataModel model = this.getModel();
        if ("org".equals(name)) {//选择纳税主体清空项目
            // beginInit and endInit wrap the cascaded writes so they do not fire propertyChanged
            // again; updateView then refreshes the whole form.
            model.beginInit();
            Long orgid = getOrgid();
            if(orgid != null && orgid != 0){
                //设置其他默认信息
                this.setDefaultInfoByOrg(orgid);
            }else{
                // With no org, project and period are cleared here; with an org,
                // setDefaultInfoByOrg replaces them instead.
                model.setValue("project", null);
                model.setValue("skssqq", null);
                model.setValue("skssqz", null);
            }
            // Stage and entry rows depend on org and project, so both are discarded in either
            // case.
            model.setValue("stage", null);
            this.getModel().deleteEntryData("entryentity");
            model.endInit();
            this.getView().updateView();

        } else if("project".equals(name)){
            model.beginInit();
            // Stages are filtered by project, so the old stage and its rows no longer apply.
            model.setValue("stage", null);
            this.getModel().deleteEntryData("entryentity");
            model.endInit();
            this.getView().updateView();

        } else if("stage".equals(name)){
            this.calcBaseChangeFire();

        } else if("skssqq".equals(name) || "skssqz".equals(name)){
            Date skssqq = (Date) this.getModel().getValue("skssqq");
            Date skssqz = (Date) this.getModel().getValue("skssqz");
            Long orgid = this.getOrgid();
            Map<String, Object> validSkssq = EstateSalesConfirmLedgerService.validSkssq(skssqq, skssqz, orgid);
            // An invalid period range only shows the service's message; the grid is reloaded only
            // when the check passes.
            if(Boolean.FALSE.toString().equals(validSkssq.get("success"))){
                this.getView().showTipNotification((String) validSkssq.get("msg"));
            }else{
                this.calcBaseChangeFire();
            }

        } else if ("dqkpxse".equals(name)) { // 当期开票销售额（含税）
            BigDecimal dqkpxse = (BigDecimal) this.getModel().getValue("dqkpxse", rowIndex);
            this.calcLinked(rowIndex, model,dqkpxse,dqkpxse);

        } else if (Arrays.asList("qyjebhs", "ljskjebhs", "wqkpxse", "wqwkpxse"
                ,"dqskjebhs", "dqkpxse", "dqqrxse").contains(name)) { // 企业确认金额/累计收款金额/当期收款金额等
            // Any other listed amount field recomputes the row from its current invoiced and
            // confirmed amounts.
            BigDecimal dqkpxse = (BigDecimal) this.getModel().getValue("dqkpxse", rowIndex);
            BigDecimal dqqrxse = (BigDecimal) this.getModel().getValue("dqqrxse", rowIndex);
            this.calcLinked(rowIndex, model, dqkpxse, dqqrxse);

        }
    }

    /**
     * Reloads the grid only when project and stage are both non-null and non-zero; org and period
     * dates are passed on as they are, even if empty. Returns whether the reload happened.
     */
    public boolean calcBaseChangeFire(){
        Long projectId = getProjectId();
        Long stage = getStage();
        Long orgid = getOrgid();
        if(projectId != null && projectId != 0 && stage != null && stage != 0){
            Date skssqq = (Date) this.getModel().getValue("skssqq");
            Date skssqz = (Date) this.getModel().getValue("skssqz");
            List<Map<String, Object>> result = EstateSalesConfirmLedgerService.calcEntryDefaultData(orgid, projectId, stage, skssqq, skssqz);
            setTzEntryData(result);
            return true;
        }else{
            return false;
        }
    }

    /**
     * 自动计算关联字段
     * @param rowIndex
     * @param model
     * @param dqkpxse   当期开票销售额
     * @param dqqrxse   当期确认销售额
     */
    public void calcLinked(int rowIndex, IDataModel model, BigDecimal dqkpxse, BigDecimal dqqrxse){
        // Worked example: confirmed 300 and invoiced 200 give uninvoiced 100; with prior invoiced
        // 50 the cumulative invoiced is 250, and with prior uninvoiced 20 the cumulative
        // uninvoiced is 120. The confirmed amount is also written back to the row.
        model.beginInit();

        //当期未开票销售额 = 当期确认销售额 - 当期开票销售额
        BigDecimal dqwkpxse = dqqrxse.subtract(dqkpxse);
        this.getModel().setValue("dqqrxse", dqqrxse, rowIndex);
        this.getModel().setValue("dqwkpxse", dqwkpxse, rowIndex);

        //当期确认销售额比例 = 当期确认销售额 ÷ 企业确认金额（不含税）
        BigDecimal qyjebhs = (BigDecimal) this.getModel().getValue("qyjebhs", rowIndex);
        // The ratio keeps four decimals, rounding half up, so 250 against 1000 gives 0.2500; a
        // zero or negative qyjebhs yields zero instead of dividing.
        BigDecimal dqqrxsebl = qyjebhs.compareTo(BigDecimal.ZERO) > 0 ? dqqrxse.divide(qyjebhs, 4, RoundingMode.HALF_UP) : BigDecimal.ZERO;
        this.getModel().setValue("dqqrxsebl", dqqrxsebl, rowIndex);

        //累计开票销售额(含税) = 当期开票销售额 + 外部导入（前期）开票销售额(含税)
        BigDecimal wqkpxse = (BigDecimal) this.getModel().getValue("wqkpxse", rowIndex);
        BigDecimal ljkpxse = dqkpxse.add(wqkpxse);
        this.getModel().setValue("ljkpxse", ljkpxse, rowIndex);

        //累计未开票销售额(含税) = 外部导入未开票销售额(含税)  + 当期未开票销售额(含税)
        BigDecimal wqwkpxse = (BigDecimal) this.getModel().getValue("wqwkpxse", rowIndex);
        BigDecimal ljwkpxse = wqwkpxse.add(dqwkpxse);
        this.getModel().setValue("ljwkpxse", ljwkpxse, rowIndex);

        model.endInit();
        // Only the entry grid is refreshed, since only row fields changed.
        this.getView().updateView("entryentity");
    }

    /**
     * Replaces every entry row with the service result: one row per map, with each key written as
     * a field name into row i. An empty list leaves the grid empty.
     */
    private void setTzEntryData(List<Map<String, Object>> result) {
        IDataModel model = this.getModel();
        model.beginInit();
        this.getModel().deleteEntryData("entryentity");
        if (result.size() > 0) {
            model.batchCreateNewEntryRow("entryentity", result.size());
            for (int i = 0; i < result.size(); i++) {
                Map<String, Object> objectMap = result.get(i);
                for (Map.Entry<String, Object> objectEntry : objectMap.entrySet()) {
                    model.setValue(objectEntry.getKey(), objectEntry.getValue(), i);
                    model.setValue(objectEntry.getKey(), objectEntry.getValue(), i);
                }
            }
        }
        model.endInit();
        this.getView().updateView("entryentity");
    }
}
