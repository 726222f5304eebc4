/*
 * Drives the list of prepayment applications. The startdate column is shown as a start–end period.
 * After a successful prepaydeclare operation on the first selected row, the prepay declaration
 * home page opens, unless the application already has a declaration number, in which case a notice
 * is shown instead. Clicks on the declarenumber and crossnumber hyperlinks are intercepted. The
 * linked record is looked up by that number, and the code either shows an error or opens the
 * record in a new main tab. showDeclarePageByTaxType picks the declaration form and caption from
 * the template type and declare status.
 */
package kd.taxc.tcvat.formplugin.prepay.application;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.DeclareConstant;
import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 预缴申请单列表插件
 */
public class PrepayApplicationListPlugin extends AbstractListPlugin {
    @Override
    public void registerListener(EventObject e) {
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void packageData(PackageDataEvent e) {
        DynamicObject data = e.getRowData();
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        String key = columnDesc.getKey();
        // Only the startdate column is reformatted, and it also reads enddate from the same row.
        // Both dates are formatted with YYYYMMDD_CHINESE and joined as "start-end", so one cell
        // shows the whole tax period.
        if ("startdate".equals(key)) {
            String skssqq = DateUtils.format(data.getDate("startdate"), DateUtils.YYYYMMDD_CHINESE);
            String skssqz = DateUtils.format(data.getDate("enddate"), DateUtils.YYYYMMDD_CHINESE);
            e.setFormatValue(skssqq + "-" + skssqz);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        BillList billlist = (BillList) this.getControl("billlistap");
        // Only element 0 of this selection is used below, so with several rows selected only the
        // first application is declared.
        ListSelectedRowCollection list=billlist.getSelectedRows();
        String operateKey = args.getOperateKey();
        // Other operation keys, and failed prepaydeclare operations, do nothing beyond the base
        // handling.
        if ("prepaydeclare".equals(operateKey) && args.getOperationResult().isSuccess()) {
            String pk = list.get(0).getPrimaryKeyValue().toString();
            // Loads the full application by primary key so that org, prepayproject, taxorg and
            // both dates can be read.
            DynamicObject perpayApplication = BusinessDataServiceHelper.loadSingle(pk, "tcvat_prepay_application");
            // 已生成预缴申报单，不允许重复生成
            if (isDeclareRepeat(perpayApplication)) {
                return;
            }
            FormShowParameter parameter = new FormShowParameter();
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            parameter.setFormId("tcvat_prepay_declare_home");
            parameter.setCustomParam("source","application");
            parameter.setCustomParam("orgid", perpayApplication.getDynamicObject("org").getString("id"));
            // The prepay project is optional: with none set, an empty string is passed instead of
            // an id.
            parameter.setCustomParam("projectid", null == perpayApplication.getDynamicObject("prepayproject") ? "" : perpayApplication.getDynamicObject("prepayproject").getString("id"));
            parameter.setCustomParam("readonly", Boolean.TRUE);
            // The period is passed as yyyy-MM-dd strings, not the Chinese display format used in
            // the list.
            parameter.setCustomParam("skssqq", DateUtils.format(perpayApplication.getDate("startdate"), "yyyy-MM-dd"));
            parameter.setCustomParam("skssqz", DateUtils.format(perpayApplication.getDate("enddate"), "yyyy-MM-dd"));
            // applyid carries this application's key so the opened declaration page can refer back
            // to it.
            parameter.setCustomParam("applyid", pk);
            parameter.setCustomParam("selected_taxorgid", perpayApplication.getDynamicObject("taxorg").getString("id"));
            this.getView().showForm(parameter);
        }
    }

    /**
     * Returns false when declarenumber is empty, so generation goes ahead. Otherwise it shows a
     * notice naming that number and returns true. The caller stops either way, so the notice's
     * single button, mapped to the Cancel value and labelled with the confirm text, only closes
     * it.
     */
    private boolean isDeclareRepeat(DynamicObject perpayApplication) {
        String declareNumber = perpayApplication.getString("declarenumber");
        if (StringUtils.isEmpty(declareNumber)) {
            return false;
        }
        Map<Integer, String> btnNameMaps = new HashMap<>();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("确定","PrepayApplicationListPlugin_1","taxc-tcvat"));
        MessageBoxOptions options = MessageBoxOptions.None;
        String msg = String.format(ResManager.loadKDString("此预缴申请单已生成了预缴申报表【%s】，请勿重复生成","PrepayApplicationListPlugin_4","taxc-tcvat"), declareNumber);
        this.getView().showConfirm(msg, "", options, ConfirmTypes.Save, new ConfirmCallBackListener(), btnNameMaps);
        return true;
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        String fieldName = args.getFieldName();
        if ("declarenumber".equals(fieldName)) {
            // Cancels the default hyperlink handling so that only the navigation below runs.
            args.setCancel(true);
            BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
            ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
            // The application clicked is the list's current row, not the checked selection.
            DynamicObject application = BusinessDataServiceHelper.loadSingle(currentSelectedRowInfo.getPrimaryKeyValue(), "tcvat_prepay_application");
            String declarenumber = application.getString("declarenumber");
            // Finds the declaration bill whose declareserialno equals the application's
            // declarenumber; queryOne yields that row or null.
            DynamicObject dyo = QueryServiceHelper.queryOne("tcvat_prepay_declare_bill", "id", new QFilter[]{
                    new QFilter("declareserialno", "=", declarenumber)
            });
            // Null means no bill carries that serial number, for example because it was deleted,
            // so the user is told to regenerate it.
            if (dyo == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("申报表未生成或已被删除, 请重新生成","PrepayApplicationListPlugin_0","taxc-tcvat"));
                return;
            }
            // Loads the full declaration bill, because the query above returned only its id.
            DynamicObject object = BusinessDataServiceHelper.loadSingle(dyo.get("id"), "tcvat_prepay_declare_bill");
            // The template type is fixed to zzsyjskb, so showDeclarePageByTaxType always takes its
            // zzs branch for this link.
            String type = "zzsyjskb";
            FormShowParameter param = new FormShowParameter();
            Map<String, Object> customParams = new HashMap<>(4);
            customParams.put("datasource", "hyperlink");
            customParams.put("orgid", object.getDynamicObject("accountorg").getString("id"));
            customParams.put("taxorg", object.getDynamicObject("org").getString("id"));
            customParams.put("sblx", "2");
            customParams.put("orgname", object.getDynamicObject("accountorg").getString("name"));
            customParams.put("declareserialno", object.getString("declareserialno"));
            customParams.put("projectid", null == object.getDynamicObject("prepayproject") ? "" : object.getDynamicObject("prepayproject").getString("id"));
            Date skssqq = object.getDate("skssqq");
            Date skssqz = object.getDate("skssqz");
            customParams.put("templatetype", type);
            String startDate = DateUtils.format(skssqq, "yyyy-MM-dd");
            customParams.put("skssqq", startDate);
            customParams.put("skssqz", DateUtils.format(skssqz, "yyyy-MM-dd"));
            customParams.put("readonly", Boolean.TRUE);
            customParams.put("applyid", String.valueOf(currentSelectedRowInfo.getPrimaryKeyValue()));
            String declarestatus = object.getString("declarestatus");
            // dataType is fixed to "1", so the override for dataType "2" in
            // showDeclarePageByTaxType never applies from this caller.
            String dataType = "1";
            boolean checkZZS = OrgCheckUtil.check(this.getView(), object.getDynamicObject("org").getString("id"), "tcvat", "zzs");
            // The page opens only when OrgCheckUtil.check returns false for the declaration's org
            // with "tcvat" and "zzs"; when it returns true, nothing opens here.
            if (!checkZZS) {
                showDeclarePageByTaxType(StringUtils.trimToEmpty(type), param, customParams, declarestatus, dataType);
            }
        }
        // This is a separate if, but the field names differ, so at most one of the two branches
        // runs per click.
        if ("crossnumber".equals(fieldName)) {
            args.setCancel(true);
            BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
            ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
            DynamicObject application = BusinessDataServiceHelper.loadSingle(currentSelectedRowInfo.getPrimaryKeyValue(), "tcvat_prepay_application");
            // The application's crossnumber is matched against the checkno field of the
            // cross-region tax report.
            String checkno = application.getString("crossnumber");
            DynamicObject reportObj = QueryServiceHelper.queryOne("tcvat_cross_tax_report", "id", new QFilter[]{
                    new QFilter("checkno", "=", checkno)
            });
            if (reportObj == null) {
                this.getView().showErrorNotification(ResManager.loadKDString("跨区域涉税事项报告未生成或已被删除, 请重新生成","PrepayApplicationListPlugin_3","taxc-tcvat"));
                return;
            }
            // The report opens as a bill by its primary key, in a new main tab.
            BillShowParameter parameter = new BillShowParameter();
            parameter.setFormId("tcvat_cross_tax_report");
            parameter.setPkId(reportObj.getLong("id"));
            parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
            this.getView().showForm(parameter);
        }
    }

    /**
     * First chooses the form id by tax type and declare status, then lets the dataType "2" rule
     * override that choice, and finally attaches the params and opens the form. Example: with type
     * zzsyjskb and declarestatus "declared", the form is tcvat_prepay_declare_show; with any other
     * status it is tcvat_prepay_declare_home, and the caption is left unset.
     */
    private void showDeclarePageByTaxType(String type, FormShowParameter param, Map<String, Object> customParams, String declarestatus, String dataType) {
        if (type.startsWith("zzs")) {
            // 进页面是增值税申报查看页面
            if (StringUtils.equals("declared", declarestatus)) {
                param.setFormId("tcvat_prepay_declare_show");
            } else { // 进页面是增值税申报首页
                param.setFormId("tcvat_prepay_declare_home");
            }
        } else { // 其他税种
            // 已报
            if (StringUtils.equals("declared", declarestatus)) {
                // The caption is the taxpayer-type name mapped from the template type plus the
                // declared-data suffix. A type missing from the map would put null in the text.
                param.setCaption(TemplateTypeConstant.getNsrtypemap().get(type) + DeclareConstant.getDeclaredDatdCn());
                param.setFormId("bdtaxr_declare_old");
            } else {
                param.setFormId("bdtaxr_declare_edit");
                param.setCaption(TemplateTypeConstant.getNsrtypemap().get(type) + DeclareConstant.getTaxDeclareCn());
                // Only the edit page for other tax types receives the type parameter from this
                // branch.
                customParams.put("type", type);
            }
        }
        // 未申报且数据类型为2时进入申报编辑页面
        if (StringUtils.equals("2", dataType) && !StringUtils.equals("declared", declarestatus) && !StringUtils.equals("qysdsnb", type)) {
            customParams.put("type", type);
            param.setFormId("bdtaxr_declare_edit");
            customParams.put("refresh", Boolean.FALSE);
            customParams.put("license", Boolean.FALSE);
            param.setCaption(TemplateTypeConstant.getNsrtypemap().get(type) + DeclareConstant.getDeclaredEditingCn());
        }
        // Custom params are attached last so that the entries added above (type, refresh, license)
        // are included.
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        this.getView().showForm(param);
    }
}
