/*
 * Form plugin for a farm-product rule bill. On new data it seeds the rule type and organization
 * from the caller's custom parameters. It then clears the organization with an error when that
 * organization's VAT taxpayer data marks the farm-product deduction type as none, or yields no
 * general-taxpayer ids. It registers F7 listeners on the hyncp base-data field: before the picker
 * opens it warns when no deduction standard matches the picker's filters. After a pick, or when an
 * existing bill is opened for editing, the unit field is refreshed from the standard in force
 * today for the current organization.
 */
package kd.taxc.tcvat.formplugin.rules;

import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BasedataFuzzySearchEvent;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.business.taxcmain.TaxcMainBusiness;
import kd.taxc.bdtaxr.common.constant.tctb.TaxcMainConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.utils.ServiceInvokeUtils;
import kd.taxc.tcvat.business.service.ncp.NcpkcStandardService;

import org.apache.commons.lang3.ObjectUtils;

public class NcpRulePlugin  extends AbstractBillPlugIn implements BasedataFuzzySearchListener, BeforeF7SelectListener, AfterF7SelectListener {
    private static final Log LOGGER = LogFactory.getLog(NcpRulePlugin.class);
    private static final String HYNCP = "hyncp";
    private NcpkcStandardService ncpkcStandardService = new NcpkcStandardService();

    @Override
    public void handleData(BasedataFuzzySearchEvent basedataFuzzySearchEvent) {
        // Emptying the query data leaves the fuzzy search with no results to show for this event.
        basedataFuzzySearchEvent.getQueryData().clear();//农产品行业名称隐藏行业名称视口
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Adding this plugin as before and after F7 listener on hyncp routes those events to
        // beforeF7Select and afterF7Select, which still check the field key themselves.
        BasedataEdit hyncpEdit = this.getControl(HYNCP);
        hyncpEdit.addBeforeF7SelectListener(this);
        hyncpEdit.addAfterF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 设置【规则类型】默认值为 私有规则，参数为private
        Object ruletype = customParams.get("ruletype");
        // A missing ruletype parameter defaults the rule to private; any passed value is copied as
        // is.
        if (null == ruletype) {
            this.getModel().setValue("ruletype", "private");
        } else {
            this.getModel().setValue("ruletype", ruletype);
        }
        // 设置【默认组织】，参数为createorg
        Object createorg = customParams.get("createorg");
        if (null != createorg) {
            this.getModel().setValue("org", createorg);
            // Once org is set from createorg, both keys are removed from the custom parameter map,
            // so later reads of that map no longer see them.
            customParams.remove("createorg");
            customParams.remove("orgid");
        }
        // org may come from createorg or from the model's own default; when it is null, both
        // checks below are skipped.
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        if (null != org) {
            TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(Collections.singletonList(org.getLong("id")));
            // Only the first taxpayer record and its first category entry are inspected; an empty
            // result or an empty entry collection passes this check.
            if (EmptyCheckUtils.isNotEmpty(result.getData()) && EmptyCheckUtils.isNotEmpty(((DynamicObject)((List)result.getData()).get(0)).getDynamicObjectCollection("categoryentryentity"))) {
                DynamicObject categoryEntry = (DynamicObject)((DynamicObject)((List)result.getData()).get(0)).getDynamicObjectCollection("categoryentryentity").get(0);
                if (Objects.equals("none", categoryEntry.getString("farmdeducttype"))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("当前税务组织纳税主体信息中不适用农产品核定扣除方法，如需使用请前往纳税主体信息-增值税税种信息中维护核定扣除参数。", "NcpRulePlugin_1", "taxc-tcvat", new Object[0]));
                    // Resetting org to 0 and returning also skips the general-taxpayer check and
                    // the edit-mode unit refresh.
                    this.getModel().setValue("org", 0L);
                    return;
                }
            }

            // The second lookup goes through the tctb service with the CHN taxation system id; its
            // result is judged only when the call succeeds and returns data, so a failed or empty
            // call leaves org in place.
            TaxResult<List<DynamicObject>> listTaxResult = ServiceInvokeUtils.invokeTaxcTctbServiceWithObj(
                    TaxcMainConstant.ENTITYNAME,
                    TaxcMainConstant.TAXC_MAIN_CARD_FILED,
                    "TaxcMainMService",
                    "queryTaxcMainZzsByOrgId",
                    new Object[]{Collections.singletonList(org.getLong("id")), TaxationsysMappingEnum.CHN.getId()});
            if (listTaxResult.isSuccess() && !ObjectUtils.isEmpty(listTaxResult.getData())) {
                List<Long> ybnsrIdList = TaxcMainBusiness.queryTaxcMainByIsYbnsr(listTaxResult.getData());
                // A null or empty list of general-taxpayer ids clears org and returns before the
                // edit-mode step.
                if (ybnsrIdList == null || ybnsrIdList.isEmpty()) {
                    this.getView().showErrorNotification(String.format(ResManager.loadKDString("当前税务组织非一般纳税人，不适用农产品项目规则，无法执行当前操作。", "NcpRulePlugin_2", "taxc-tcvat", new Object[0])));
                    this.getModel().setValue("org", 0L);
                    return;
                }
            }
        }




        //编辑状态下反显带出的信息
        BillShowParameter parameter = (BillShowParameter) this.getView().getFormShowParameter();
        OperationStatus status = parameter.getStatus();
        // In edit status the unit is recomputed from the saved hyncp, then the data-changed flag
        // is reset so this refresh alone does not mark the bill as modified.
        if(OperationStatus.EDIT == status){
            DynamicObject hyncp = (DynamicObject)this.getModel().getValue(HYNCP);
            if(hyncp != null){
                updateNcpkcStandardValue(hyncp.getLong("id"));
                this.getModel().setDataChanged(false);
            }
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if (HYNCP.equals(name)) {
            Object formShowParameter = evt.getFormShowParameter();
            // The cast requires the picker to be a list form; its own filters are passed so the
            // existence check uses the same criteria the picker will apply.
            List<QFilter> qFilters = ((ListShowParameter) formShowParameter).getListFilterParameter().getQFilters();
            //校验是否已维护数据
            boolean exists = this.ncpkcStandardService.existsHyncpName(qFilters);
            // A missing standard only shows a tip; the picker still opens.
            if(!exists){
                this.getView().showTipNotification(ResManager.loadKDString("请前往农产品扣除标准项目维护扣除标准。", "NcpRulePlugin_0", "taxc-tcvat", new Object[0]));
            }
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent evt) {
        BasedataEdit edit = (BasedataEdit) evt.getSource();
        String name = edit.getKey();
        if (HYNCP.equals(name)) {
            ListSelectedRow listSelectedRow = evt.getListSelectedRow();
            if(listSelectedRow != null){
                // The selected row's primary key must be a Long for this cast to succeed.
                Long hyncpId = (Long) listSelectedRow.getPrimaryKeyValue();
               updateNcpkcStandardValue(hyncpId);
            }
        }
    }

    /**
     * Looks up the deduction standard for the current org, the given hyncp id and today's date;
     * the unit is set from its unitId, or cleared when nothing is found.
     */
    private void updateNcpkcStandardValue(Long hyncpId){
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        // A null org is sent as id 0 rather than skipping the query.
        DynamicObject standard = this.ncpkcStandardService.queryNcpkcStandardDataByNyncpIdAndDate(null == org ? 0L : org.getLong("id"), hyncpId, new Date());
        if(standard != null){
            //单位
            this.getModel().setValue("unit", standard.get("unitId"));
        }else{
            //单位
            this.getModel().setValue("unit", null);
        }
    }
}
