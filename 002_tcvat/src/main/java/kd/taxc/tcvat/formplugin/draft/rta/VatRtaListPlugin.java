/*
 * Backs the list of VAT_RTA declaration records and keeps its organization filter to the
 * organizations that the service returns for the current user, app and list form.
 * filterContainerInit picks the default organization, and filterContainerBeforeF7Select limits the
 * organization picker to that same list. afterDoOperation works on the row the user selected: it
 * opens linked lists of draft, declaration or payment records for one row, reports the results of
 * the newjtd, deletejtd and checkjtd operations, and passes any other operation except submit,
 * unsubmit, audit and unaudit to the parent list plugin.
 */
package kd.taxc.tcvat.formplugin.draft.rta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportMultiQueryListPlugin;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.draft.vatrta.VatRtaService;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

public class VatRtaListPlugin extends AbstractDeclareReportMultiQueryListPlugin {

    /**
     * A single service instance serves every handler below; all organization, record and id
     * lookups go through it.
     */
    private VatRtaService service = new VatRtaService();

    /**
     * Runs when the filter panel is built and sets a default only on the common filter column
     * whose field is org.name.
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        List<FilterColumn> filterColumnList = args.getCommonFilterColumns();
        for (FilterColumn column : filterColumnList) {
            if ("org.name".equals(column.getFieldName())) {
                long userId = RequestContext.get().getCurrUserId();
                String entityid = ((ListView) getView()).getBillFormId();
                String appid = getView().getFormShowParameter().getAppId();
                List<Long> orgIds = service.queryYbnsrOrgIdsWithPerm(userId, appid, entityid);
                long orgId = RequestContext.get().getOrgId();
                // The login organization is preferred when the user may use it; otherwise the
                // first allowed organization is used, and an empty list leaves the column with no
                // default.
                if (orgIds.contains(orgId)) {
                    String orgid = String.valueOf(orgId);
                    column.setDefaultValue(orgid);
                    // The chosen default id is kept under the page-cache key orgid as well as on
                    // the column.
                    getPageCache().put("orgid", orgid);
                } else if (CollectionUtils.isNotEmpty(orgIds)) {
                    String orgid = String.valueOf(orgIds.get(0));
                    column.setDefaultValue(orgid);
                    getPageCache().put("orgid", orgid);
                }
            }
        }
    }


    /**
     * Uses the same organization lookup as filterContainerInit, so the org.id picker lists only
     * organizations that can also be the default.
     */
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        if ("org.id".equalsIgnoreCase(args.getFieldName())) {
            long userId = RequestContext.get().getCurrUserId();
            String entityid = ((ListView) getView()).getBillFormId();
            String appid = getView().getFormShowParameter().getAppId();
            List<Long> orgIds = service.queryYbnsrOrgIdsWithPerm(userId, appid, entityid);
            // An "in" filter on id; the returned organization list is the only limit added here.
            QFilter orgQfilter = new QFilter(
                    "id",
                    "in",
                    orgIds);
            args.getQfilters().add(orgQfilter);
        }
    }

    /**
     * Handles the list's operations after they have run. The list control is refreshed at the end
     * of every path except the early returns in the three view operations.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String operateKey = evt.getOperateKey();
        BillList billList = (BillList) getControl("billlistap");
        // The three view operations share their checks and differ only in which linked list they
        // open.
        if ("viewjtdraft".equals(operateKey) || "viewsbb".equals(operateKey) || "viewsjjnd".equals(operateKey)) {
            ListSelectedRowCollection selectedRows = billList.getSelectedRows();
            // Exactly one selected row is required; none or several gives an error message and
            // nothing opens.
            if (selectedRows.size() != 1) {
                getView().showErrorNotification(ResManager.loadKDString("请选择一条数据", "VatRtaListPlugin_0", "taxc-tcvat"));
                return;
            }
            Long primaryKeyValue = (Long) billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();
            DynamicObject vatRta = service.loadSingleVatRta(primaryKeyValue);
            if (vatRta == null) {
                return;
            }
            DynamicObject org = vatRta.getDynamicObject("org");
            Date skssqq = vatRta.getDate("skssqq");
            Date skssqz = vatRta.getDate("skssqz");
            // A missing record, organization or either period date ends the handler quietly, with
            // no message and no refresh.
            if (org == null || skssqq == null || skssqz == null) {
                return;
            }
            // The taxpayer type for the organization and the period skssqq to skssqz decides which
            // records are looked up; a blank type opens nothing.
            Map<String, Object> taxPayerTypeMap = TaxDeclareHelper.getTaxPayerType(org.getString("id"), skssqq, skssqz);
            String taxpayertype = (String) taxPayerTypeMap.get("taxpayertype");
            if (StringUtils.isNotBlank(taxpayertype)) {
                if ("viewjtdraft".equals(operateKey)) {
                    // The draft template type is built from the taxpayer type, for example type X
                    // gives draft_X_sjjt. The same value filters the ids and is passed on to the
                    // opened query.
                    String templatetype = "draft_" + taxpayertype + "_sjjt";
                    List<Long> ids = service.querySjjtDraftIds(org.getLong("id"),templatetype,skssqq,skssqz);
                    Map<String, Object> cusMap = new HashMap<>();
                    cusMap.put("draftpurpose", "sjjt");
                    cusMap.put("templatetype", templatetype);
                    showJointSearch("tcvat_sjjt_draft_query", ids, cusMap);
                } else if ("viewsbb".equals(operateKey)) {
                    List<Long> ids = service.querySbbIds(org.getLong("id"),taxpayertype,skssqq, skssqz);
                    showJointSearch("tcvat_zzs_declare_list", ids, Collections.emptyMap());
                } else {
                    List<Long> ids = service.queryPayRecordIds(org.getLong("id"),taxpayertype,skssqq, skssqz);
                    Map<String, Object> customParams = new HashMap<>();
                    customParams.put("menu", "pay");
                    showJointSearch("bdtaxr_pay_record", ids, customParams);
                }
            }
        } else if ("newjtd".equals(evt.getOperateKey()) && evt.getOperationResult().isSuccess()) {
            String entityId = ((Donothing) evt.getSource()).getEntityId();
            String operateName = ((Donothing) evt.getSource()).getOperateName().getLocaleValue();
            OperationResult operationResult = evt.getOperationResult();
            String msg = service.processJtdMsg(operationResult, entityId, operateName);
            if (StringUtils.isNotBlank(msg)) {
                getView().showSuccessNotification(msg);
            }
        } else if ("deletejtd".equals(operateKey) && evt.getOperationResult().isSuccess()) {
            String entityId = ((Donothing) evt.getSource()).getEntityId();
            String operateName = ((Donothing) evt.getSource()).getOperateName().getLocaleValue();
            OperationResult operationResult = evt.getOperationResult();
            String msg = service.processJtdMsg(operationResult, entityId, operateName);
            if (StringUtils.isNotBlank(msg)) {
                getView().showSuccessNotification(msg);
            }
        } else if (StringUtil.equals(operateKey, "checkjtd") && evt.getOperationResult().isSuccess()) {
            String entityId = ((Donothing) evt.getSource()).getEntityId();
            String operateName = ((Donothing) evt.getSource()).getOperateName().getLocaleValue();
            Map<Object, String> billNosMap = evt.getOperationResult().getBillNos();
            Collection<String> billNos = billNosMap.values();
            List<String> resultbillNos = new ArrayList<>(billNos);
            List<Object> ids = evt.getOperationResult().getSuccessPkIds();
            if (ObjectUtils.isNotEmpty(ids)) {
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(ids.get(0), entityId);
                String appid = getView().getFormShowParameter().getAppId();
                ListShowParameter parameter = service.getProvistonBillPageParameter(appid, dynamicObject.getString("org.id"), dynamicObject.getString("taxsystem.id"), dynamicObject.getString("billno"), dynamicObject.getString("taxtype.number"));
                getView().showForm(parameter);
                String billEntity = dynamicObject.getDataEntityType().getName();
                // The operation is logged under zzs only when the result carries at least one bill
                // number, and only the first bill number goes into the description.
                if (resultbillNos.size() > 0) {
                    String operateDescription = String.format(ResManager.loadKDString("编码:%s查看计提单成功。", "VatRtaListPlugin_1", "taxc-tcvat"), resultbillNos.get(0));
                    OperatorDialogUtils.operateDialog("zzs", billEntity, operateName, operateDescription);
                }
            } else {
                if (resultbillNos.size() > 0) {
                    String operateDescription = String.format(ResManager.loadKDString("编码:%s查看计提单失败。", "VatRtaListPlugin_2", "taxc-tcvat"), resultbillNos.get(0));
                    OperatorDialogUtils.operateDialog("zzs", entityId, operateName, operateDescription);
                }
            }
        } else if (!"submit".equals(operateKey) && !"unsubmit".equals(operateKey) && !"audit".equals(operateKey) && !"unaudit".equals(operateKey)) {
            super.afterDoOperation(evt);
        }
        billList.refresh();
    }

    /**
     * Opens the target list restricted to the given ids plus any custom parameters. An empty or
     * null id list shows a "no data" error instead.
     */
    private void showJointSearch(String entityName, List<Long> linkQueryPkIds, Map<String, Object> customParams) {
        if (CollectionUtils.isNotEmpty(linkQueryPkIds)) {
            getView().showForm(service.getJointSearchParameter(entityName, linkQueryPkIds, customParams));
        } else {
            getView().showErrorNotification(ResManager.loadKDString("查无数据", "VatRtaListPlugin_3", "taxc-tcvat"));
        }
    }

    /**
     * Adds no custom parameters for this list.
     */
    @Override
    protected void setExtendCustomParams(Map<String, Object> customParams, DynamicObject object) {

    }

    /**
     * Tells the parent plugin which multi-table model this list belongs to.
     */
    @Override
    public String getModelNumber() {
        return MultiTableEnum.TSD001.getModel();
    }

    /**
     * VAT_RTA is the only template type this list covers.
     */
    @Override
    protected List<String> getTemplateTypeList() {
        return Collections.singletonList("VAT_RTA");
    }
}
