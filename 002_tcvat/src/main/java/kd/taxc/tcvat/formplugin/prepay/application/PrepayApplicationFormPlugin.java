/*
 * Drives the prepayment application bill form. When a new bill is created, it derives the tax
 * organization and the newest ongoing prepayment project from the accounting organization. It then
 * fills the sales-invoice and deduction-invoice entries, computes the VAT to prepay and builds the
 * surcharge rows. The build runs through init in a fixed order, because the VAT step reads the
 * sales and deduction totals and the surcharge step reads the VAT result. The page cache carries a
 * propertyChanged flag that decides whether project or period edits re-run that build, plus JSON
 * id lists that the add-deduction dialog reuses. Modal detail dialogs return chosen invoices
 * through closedCallBack, and the F7 lookups for project and tax organization are narrowed by
 * filters built here.
 */
package kd.taxc.tcvat.formplugin.prepay.application;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteEntryEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.formop.Refresh;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxclicense.TaxcLicenseCheckDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.tcvat.business.service.prepay.application.PrepayApplicationService;

/**
 * 预缴申请单
 */
public class PrepayApplicationFormPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /**
     * Logs the raw tax-organization lookup results from setProject and beforeF7Select, serialized
     * to JSON together with the accounting organization id.
     */
    private static Log logger = LogFactory.getLog(PrepayApplicationFormPlugin.class);

    /**
     * Field keys of the bill model. START_DATE and ENF_DATE bound the tax period, and
     * propertyChanged keeps them to whole months.
     */
    private static final String ORG = "org";
    private static final String TAX_ORG = "taxorg";
    private static final String PREPAY_PROJECT = "prepayproject";
    private static final String START_DATE = "startdate";
    private static final String ENF_DATE = "enddate";
    /**
     * Operation keys compared with getOperateKey in afterDoOperation.
     */
    private static final String ADD_SALES = "addsales";
    private static final String DELETE_SALES = "deletesalesentry";
    private static final String DELETE_DEDUCT = "deletedeductentry";
    private static final String ADD_DEDUCT = "adddeduct";
    /**
     * Form ids of the modal detail pages. The same values are matched against the action id in
     * closedCallBack to route the data each dialog returns.
     */
    private static final String TAX_SALES_DETAIL = "tcvat_prepay_taxsales_det";
    private static final String TAX_DEDUCT_DETAIL = "tcvat_prepay_deduct_det";

    /**
     * Service holding the invoice queries and the deduction and sales validations. Its static
     * helpers are also called through the class name.
     */
    private PrepayApplicationService prepayApplicationService = new PrepayApplicationService();

    @Override
    public void registerListener(EventObject e) {
        // One plugin instance listens on both lookups, so beforeF7Select tells them apart by
        // property name.
        BasedataEdit listener = this.getControl(PREPAY_PROJECT);
        BasedataEdit taxOrgListener = getControl(TAX_ORG);
        listener.addBeforeF7SelectListener(this);
        taxOrgListener.addBeforeF7SelectListener(this);
    }


    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        // A saved bill turns the flag on at once. Later edits of project, dates, sales total, tax
        // base or remaining deduction are then handled in propertyChanged.
        getPageCache().put("propertyChanged", "true");
        DynamicObjectCollection deductentry = (DynamicObjectCollection) getModel().getValue("deductentry");
        // Invoices this bill has deducted before are looked up by bill number. Their ids are
        // passed as all three type lists, so queryInvoiceData gets the same id set whatever each
        // invoice's type is.
        DynamicObjectCollection historyCollection = prepayApplicationService.getDeductInvoiceCollection((String) getModel().getValue("billno"));
        List<Long> historyList = historyCollection.stream().map(o -> o.getLong("dinvoiceid")).collect(Collectors.toList());
        DynamicObjectCollection collection= prepayApplicationService.queryInvoiceData(historyList, historyList, historyList);
        // Refreshes the available, remaining and total deduction columns of each loaded row from
        // the current invoice figures.
        changedDeduct(deductentry, collection);
    }

    /**
     * For each deduction row, the available deduction defaults to the row's own current deduction.
     * When an invoice with the same id is found, it becomes that invoice's available amount plus
     * this row's current deduction, so the amount already taken by this bill counts as available
     * again. Example: avail_deduct 800 and dcurrentdeduct 200 give davaildeduct 1000. Rows with no
     * matching invoice keep their remaining and total columns unchanged, and the inner loop stops
     * at the first match.
     */
    private void changedDeduct(DynamicObjectCollection deductentry, DynamicObjectCollection invoiceDatas) {
        for (int i = 0; i < deductentry.size(); i++) {
            long dinvoiceid = deductentry.get(i).getLong("dinvoiceid");
            BigDecimal dcurrentdeduct = deductentry.get(i).getBigDecimal("dcurrentdeduct");
            getModel().setValue("davaildeduct", dcurrentdeduct,i);
            for (DynamicObject invoiceData : invoiceDatas) {
                long invoiceid = invoiceData.getLong("id");
                if (dinvoiceid == invoiceid) {
                    getModel().setValue("davaildeduct", invoiceData.getBigDecimal("avail_deduct").add(dcurrentdeduct),i);
                    getModel().setValue("dremaindeduct", invoiceData.getBigDecimal("remain_deduct"),i);
                    getModel().setValue("dtotaldeduct", invoiceData.getBigDecimal("total_deduct"),i);

                    break;
                }
            }
        }
    }


    @Override
    public void afterCreateNewData(EventObject e) {
        // The flag is off while defaults are written, so the project and date writes below do not
        // reach the rebuild branch of propertyChanged. init is called once directly instead.
        getPageCache().put("propertyChanged", "false");
        DynamicObject org = (DynamicObject) getModel().getValue(ORG);
        // Without an accounting organization nothing is filled. The flag also stays "false", so
        // later project or date edits on this new bill do not rebuild the entries.
        if(null== org){
            this.getView().showTipNotification(ResManager.loadKDString("请先选择核算组织。", "PrepayApplicationFormPlugin_5", "taxc-tcvat"));
            return;
        }

        // An organization marked for zero declaration gets the whole content panel disabled and an
        // error, and the bill stays empty.
        boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter("tcvat", "zerodeclare", org.getLong("id"));
        if (zerodeclare) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"contentpanelflex"});
            String orgName = OrgUtils.getOrgNameById(org.getString("id"));
            getView().showErrorNotification(String.format(ResManager.loadKDString("【%s】为核定零申报组织，不支持编制预缴申请单。", "PrepayApplicationFormPlugin_4", "taxc-tcvat"), orgName));
            return;
        }
        // init runs only when setProject found a tax organization, passed the license check and
        // found an ongoing project.
        boolean success = setProject();
        if (success) {
            init();
        }
        // The flag is set only after the first build, so from here on user edits of project or
        // dates trigger a rebuild.
        getPageCache().put("propertyChanged", "true");
    }


    /**
     * Order matters here. setPrepayZZS reads the salesamount and deductionamount that salesEntry
     * and deductEntry write, and prepayOther reads the zzsprepay that setPrepayZZS writes. Every
     * step reads the project from the model and expects it to be set.
     */
    private void init() {
        setCrossInfo();
        salesEntry();
        deductEntry();
        setPrepayZZS();
        prepayOther();
    }

    /**
     * Looks up one cross-region tax report for the selected project that spans the bill's period.
     */
    private void setCrossInfo() {
        QFilter filter1 = new QFilter("baseproject", "=" , ((DynamicObject) getModel().getValue(PREPAY_PROJECT)).getLong("id"));
        Date startdate = (Date) getModel().getValue(START_DATE);
        Date enddate = (Date) getModel().getValue(ENF_DATE);
        // The report must begin no later than the last day of the start month and end no earlier
        // than the first day of the end month. Example for a March to May period: a report from 10
        // March to 5 May matches, while one from 1 April to 31 May does not, because it starts
        // after 31 March.
        QFilter dateFilter = new QFilter("datestart", "<=", DateUtils.getLastDateOfMonth(startdate)).and(new QFilter("dateend", ">=", DateUtils.getFirstDateOfMonth(enddate)));
        DynamicObject cross = BusinessDataServiceHelper.loadSingle("tcvat_cross_tax_report", "checkno, contractentry.contractno", new QFilter[]{filter1, dateFilter});
        //按照跨区域预缴 判定是否需要跨省预缴
        if(null != cross){
            getModel().setValue("crossnumber",cross.getString("checkno"));
            // The amount is read from the contract referenced by the first contract entry of the
            // report.
            BigDecimal reduce = cross.getDynamicObjectCollection("contractentry").get(0).getDynamicObject("contractno").getBigDecimal("amount");
            getModel().setValue("amount",reduce);
        }else{
            // Without a matching report both fields are cleared, so figures from a previously
            // chosen project do not remain.
            getModel().setValue("crossnumber",null);
            getModel().setValue("amount",null);
        }
    }

    /**
     * Sets the period to the current month, then picks a tax organization and the newest ongoing
     * project. Returns true only when both end up set.
     */
    private boolean setProject() {
        getModel().setValue(START_DATE, DateUtils.getFirstDateOfMonth(new Date()));
        getModel().setValue(ENF_DATE, DateUtils.getLastDateOfMonth(new Date()));

        DynamicObject org = (DynamicObject) getModel().getValue(ORG);
        if(null==org){
            getModel().setValue(TAX_ORG,null);
            getModel().setValue(PREPAY_PROJECT, null);
            return false;
        }
        // 通过核算组织获取对应的税务组织集合
        TaxResult<List<Map<String, Object>>> taxcOrgs = OrgRelationDataServiceHelper.getTaxOrgByAccountingOrgId(org.getLong("id"));
        logger.info("PrepayApplicationFormPlugin query result:{},param orgid={}", SerializationUtils.toJsonString(taxcOrgs), org.getLong("id"));
        Long newTaxOrgId = null;
        // Default tax organizations are tried first. When none of them survives checkPrePayOrg,
        // the first survivor among all related organizations is taken.
        if (taxcOrgs.isSuccess() && !CollectionUtils.isEmpty(taxcOrgs.getData())) {
            // Raw casts: the map values come out typed as Object and are collected as a list of
            // ids.
            List<Long> defaultOrgId = (List) taxcOrgs.getData().stream().filter(map -> map.containsKey("isDefault") && Boolean.TRUE.equals(map.get("isDefault")))
                    .map(map -> map.get("orgId")).collect(Collectors.toList());
            List<Long> allOrgIds = (List) taxcOrgs.getData().stream().filter(map -> map.containsKey("orgId"))
                    .map(map -> map.get("orgId")).collect(Collectors.toList());
            // 根据是否默认纳税主体
            if (!CollectionUtils.isEmpty(defaultOrgId)) {
                List<Long> defaultOrgIds = checkPrePayOrg(defaultOrgId);
                if (!CollectionUtils.isEmpty(defaultOrgIds)) {
                    newTaxOrgId = defaultOrgIds.get(0);
                }
            }
            // 禁用税务组织
            getView().setEnable(false, new String[]{TAX_ORG});
            if (!CollectionUtils.isEmpty(allOrgIds)) {
                List<Long> defaultOrgIds = checkPrePayOrg(allOrgIds);
                if (!CollectionUtils.isEmpty(defaultOrgIds) && Objects.isNull(newTaxOrgId)) {
                    newTaxOrgId = defaultOrgIds.get(0);
                }
                // The tax organization field stays editable only when more than one related
                // organization passes checkPrePayOrg. With one or none, the user cannot pick
                // another.
                getView().setEnable(defaultOrgIds.size() > 1, new String[]{TAX_ORG});
            }
        }
        // With no usable tax organization, an error is shown. The code still clears the field and
        // runs the license check before returning false further down.
        if (Objects.isNull(newTaxOrgId)) {
            getView().showErrorNotification(ResManager.loadKDString("未找到符合条件的税务组织，请确认“预缴项目”的税务组织状态发生变更。", "PrepayApplicationFormPlugin_8", "taxc-tcvat"));
                getView().setEnable(false, new String[]{TAX_ORG});
        }

        getModel().setValue(TAX_ORG, newTaxOrgId);

        // When no tax organization is set, the id "0" is passed to the license check.
        String taxOrgId = Optional.ofNullable((DynamicObject) getModel().getValue(TAX_ORG)).map(s -> s.getString("id")).orElseGet(() -> "0");
        // A true result means the tax organization did not pass the license check. Organization,
        // tax organization and project are then all cleared.
        boolean notAuthorize = LicenseCheckServiceHelper.check(taxOrgId, getView(), "tcvat");
        if (notAuthorize) {
            getModel().setValue(ORG, null);
            getModel().setValue(TAX_ORG, null);
            getModel().setValue(PREPAY_PROJECT, null);
            return false;
        }
        if (Objects.isNull(newTaxOrgId)){
            return false;
        }
        // A candidate project must share the accounting and tax organization, have status going,
        // be one of three prepay types, have status C and be enabled. Only the most recently
        // created one is loaded.
        QFilter filter = new QFilter("org", "=", org.getLong("id")).and(new QFilter(TAX_ORG, "=", newTaxOrgId))
                .and(new QFilter("projectstatus", "=", "going"))
                .and(new QFilter("prepaytype", "in", Arrays.asList("VAT_YJXMLX_001", "VAT_YJXMLX_002","VAT_YJXMLX_005")))
                .and(new QFilter("status", "=", "C")).and(new QFilter("enable", "=", "1"));
        DynamicObject[] projectInfo = BusinessDataServiceHelper.load("tcvat_prepay_project_info", "id",
                new QFilter[]{filter}, "createtime desc", 1);
        if (projectInfo.length == 0) {
            getView().showErrorNotification(String.format(ResManager.loadKDString("组织%s没有正在进行中的项目, 请前往预缴项目进行维护", "PrepayApplicationFormPlugin_1", "taxc-tcvat"), org.getString("name")));
            return false;
        }

        // The project is stored by id. The model resolves it to the object that is read back on
        // the next line.
        getModel().setValue(PREPAY_PROJECT, projectInfo[0].getLong("id"));

        getPageCache().put("project", ((DynamicObject) getModel().getValue(PREPAY_PROJECT)).getString("id"));
        return true;
    }

    /**
     * 计算附加税和小计
     */
    private void prepayOther() {
        // Rebuilds the tax-type rows from the flags of the full project record. A row appears only
        // for a flag whose string value is exactly "true".
        DynamicObject project = (DynamicObject) getModel().getValue(PREPAY_PROJECT);
        // Reloads the complete project record by id, because the flags are read from it and not
        // from the referenced value on the bill.
        DynamicObject projectInfo = BusinessDataServiceHelper.loadSingle(project.getLong("id"), "tcvat_prepay_project_info");
        DynamicObject taxorg = (DynamicObject) getModel().getValue(TAX_ORG);

        clearEntry("entryentity");
        IDataModel model = getModel();
        // The zzsprepay from setPrepayZZS is the base for every row, so this method must run after
        // it.
        BigDecimal taxBase = (BigDecimal) getModel().getValue("zzsprepay");
        Date startDate = (Date) getModel().getValue(START_DATE);
        Date endDate = (Date) getModel().getValue(ENF_DATE);
        String rate = "";
        BigDecimal taxAmount = BigDecimal.ZERO;
        // Surcharge category settings of the tax organization. When the category is absent or not
        // enabled with the expected code, an enabled surcharge row gets a 0.00% rate and a zero
        // amount.
        DynamicObject category = OrgCheckUtil.getFJSFCategory(taxorg.getLong("id"));
        if ("true".equals(projectInfo.getString("cswhjss"))) {
            //城市维护建设税
            if (null != category && Objects.equals("1", category.getString("cswhjssenable"))) {
                //填报了城市维护建设税附加税分类信息
                BigDecimal bigRate = PrepayApplicationService.getTaxRate("CSWHJSS",project.getString("zone"), startDate, endDate);
                if(null != bigRate){
                    // Amounts round to 2 places with mode 4, which is half-up. Example: base
                    // 200.00 at a rate of 7 gives 200.00 × 7 / 100 = 14.00, shown as 7.00%.
                    taxAmount = taxBase.multiply(bigRate).divide(new BigDecimal(100),2,4);
                    rate=bigRate.setScale(2, 4).toString() + "%";
                }
            } else {
                rate = "0.00%";
                taxAmount = BigDecimal.ZERO;
            }
            createTaxTypeList(model, "cswhjss", taxBase, rate, taxAmount);
        }
        if ("true".equals(projectInfo.getString("edufjsf"))) {
            //教育费附加
            if (null != category && Objects.equals("2", category.getString("jyffjenable"))) {
                // The education surcharge uses the rate in fvalue1 of the assist data matching the
                // period, not a zone lookup.
                DynamicObject assist = PrepayApplicationService.queryAssistData("JYFFJ", startDate, endDate);
                if (null != assist) {
                    BigDecimal bigRate = assist.getBigDecimal("entryentity.fvalue1");
                    taxAmount = taxBase.multiply(bigRate).divide(new BigDecimal(100),2,4);
                    rate = bigRate.setScale(2, 4).toString() + "%";
                }
            } else {
                rate = "0.00%";
                taxAmount = BigDecimal.ZERO;
            }
            createTaxTypeList(model, "edufjsf", taxBase, rate, taxAmount);
        }
        if ("true".equals(projectInfo.getString("localedufjsfs"))) {
            //地方教育费附加
            if (null != category && Objects.equals("3", category.getString("dfjyffjenable"))) {
                // The local education surcharge uses the zone lookup, like the city surcharge,
                // with its own rate code.
                BigDecimal bigRate = PrepayApplicationService.getTaxRate("DFJYFJ",project.getString("zone"), startDate, endDate);
                if(null != bigRate){
                    taxAmount = taxBase.multiply(bigRate).divide(new BigDecimal(100),2,4);
                    rate =bigRate.setScale(2, 4).toString() + "%";
                }
            } else {
                rate = "0.00%";
                taxAmount = BigDecimal.ZERO;
            }
            createTaxTypeList(model, "localedufjsfs", taxBase, rate, taxAmount);
        }
        if ("true".equals(projectInfo.getString("tccit"))) {
            //企业所得税
            createTaxTypeList(model, "tccit", taxBase, "0.20%", taxBase.multiply(new BigDecimal("0.002")));
        }
        if ("true".equals(projectInfo.getString("yhs"))) {
            //印花税
            BigDecimal prepayrate = project.getBigDecimal("yhsratio").setScale(2, 4);
            createTaxTypeList(model, "yhs", taxBase, prepayrate.toString() + "%",
                    taxBase.multiply(prepayrate).divide(new BigDecimal(100),2,4));
        }
        if ("true".equals(projectInfo.getString("personaltax"))) {
            //个人所得税
            BigDecimal prepayrate = project.getBigDecimal("personalratio").setScale(2, 4);
            createTaxTypeList(model, "personaltax", taxBase, prepayrate.toString() + "%",
                    taxBase.multiply(prepayrate).divide(new BigDecimal(100),2,4));
        }
        if ("true".equals(projectInfo.getString("ghjf"))) {
            //工会经费
            BigDecimal prepayrate = project.getBigDecimal("ghjfratio").setScale(2, 4);
            createTaxTypeList(model, "ghjf", taxBase, prepayrate.toString() + "%",
                    taxBase.multiply(prepayrate).divide(new BigDecimal(100),2,4));
        }
        if ("true".equals(projectInfo.getString("hjbhs"))) {
            //环境保护税
            BigDecimal prepayrate = project.getBigDecimal("hjbhsratio").setScale(2, 4);
            createTaxTypeList(model, "hjbhs", taxBase, prepayrate.toString() + "%",
                    taxBase.multiply(prepayrate).divide(new BigDecimal(100),2,4));
        }
        if ("true".equals(projectInfo.getString("sljsjj"))) {
            //水利建设基金
            BigDecimal prepayrate = project.getBigDecimal("sljsjjratio").setScale(2, 4);
            createTaxTypeList(model, "sljsjj", taxBase, prepayrate.toString() + "%",
                    taxBase.multiply(prepayrate).divide(new BigDecimal(100),2,4));
        }
        // The view is refreshed after all rows exist and before the per-row amounts are written.
        getView().updateView("entryentity");

        // 计算每一行的应纳税额
        DynamicObjectCollection entryentity = model.getEntryEntity("entryentity");
        // Every row then gets zzsprepay as its base tax. Its amount is that base times the
        // multiplier the service derives from the row's rate text, rounded half-up to 2 places.
        BigDecimal zzsprepay = (BigDecimal) model.getValue("zzsprepay");
        for (int i = 0; i < entryentity.size(); i++) {
            model.setValue("basetax", zzsprepay, i);
            // 获取该行的税率
            String rateStr = (String) model.getValue("rate", i);
            BigDecimal rateAmount = PrepayApplicationService.getRateAmount(rateStr);
            BigDecimal taxamount = BigDecimalUtil.multiplyObject(zzsprepay, rateAmount, 2, BigDecimal.ROUND_HALF_UP);
            model.setValue("taxamount", taxamount, i);
        }
    }

    /**
     * Appends one row to entryentity and writes only the tax-type key and the rate text. The row's
     * base and amount are written by the loop at the end of prepayOther.
     */
    private void createTaxTypeList(IDataModel model, String taxType, BigDecimal baseTax, String rate,
                                   BigDecimal taxAmount) {
        int index = model.createNewEntryRow("entryentity");
        model.setValue("taxtype", taxType, index);
        model.setValue("rate", rate, index);
    }

    /**
     * Reloads the output invoices linked to the project, limited to the listed prepayment and
     * invoice status codes, and replaces the sales entry with them.
     */
    private void salesEntry() {
        DynamicObject project = (DynamicObject) getModel().getValue(PREPAY_PROJECT);

        QFilter projectFilter = new QFilter("project", "=", project.getLong("id"));
        // Besides "20", the accepted prepayment status codes include a blank and a null entry.
        QFilter statusFilter = new QFilter("advancepaymentstatus", "in", Arrays.asList("20", " ",null));
        QFilter invoicestatusFilter = new QFilter("invoicestatus", "in", Arrays.asList("0", "3"));

        DynamicObject[] simVatinvoice = BusinessDataServiceHelper.load("sim_vatinvoice_output_sig",
                "id,invoicecode,invoiceno,taxorg,baseinvoicetype,issuetime,buyername,invoiceamount,totaltax,totalamount,remark,advancepaymentstatus",
                new QFilter[]{projectFilter, statusFilter,invoicestatusFilter});
        // The entry is cleared first, so setSalesEntry appends to an empty entry on this path.
        clearEntry("salesentry");
        setSalesEntry(simVatinvoice);
    }

    /**
     * Appends one sales row per invoice after the rows already present, then sets salesamount to
     * the service's sum of stotalamount over all rows. Example: with 3 rows present and 2
     * invoices, the new rows are at indexes 3 and 4.
     */
    private void setSalesEntry(DynamicObject[] simVatinvoice) {
        // An empty array only resets salesamount to zero and leaves the existing rows as they are.
        if (simVatinvoice.length <= 0) {
            getModel().setValue("salesamount", BigDecimal.ZERO);
            return;
        }
        int salesentrySize = getModel().getEntryEntity("salesentry").size();
        IDataModel model = getModel();
        // Rows are created and filled between beginInit and endInit. updateCache and updateView
        // afterwards make the view show them.
        model.beginInit();
        model.batchCreateNewEntryRow("salesentry", simVatinvoice.length);
        int invoiceIndex = 0;
        int entryIndex = salesentrySize;
        while (invoiceIndex < simVatinvoice.length) {
            DynamicObject object = simVatinvoice[invoiceIndex];
            model.setValue("sinvoiceid", object.getLong("id"), entryIndex);
            model.setValue("sinvoicecode", object.getString("invoicecode"), entryIndex);
            model.setValue("sinvoiceno", object.getString("invoiceno"), entryIndex);
            // Tax organization and invoice type fall back to id 0 when the invoice has no such
            // reference.
            model.setValue("staxorg", null != object.getDynamicObject(TAX_ORG) ? object.getDynamicObject(TAX_ORG).getLong("id") : 0, entryIndex);
            model.setValue("sinvoicetype", null != object.getDynamicObject("baseinvoicetype") ? object.getDynamicObject("baseinvoicetype").getLong("id") : 0, entryIndex);
            model.setValue("sissuetime", object.getDate("issuetime"), entryIndex);
            model.setValue("sbuyername", object.getString("buyername"), entryIndex);
            model.setValue("sinvoiceamount", object.getBigDecimal("invoiceamount"), entryIndex);
            model.setValue("stotaltax", object.getBigDecimal("totaltax"), entryIndex);
            model.setValue("stotalamount", object.getBigDecimal("totalamount"), entryIndex);
            model.setValue("sremark", object.getString("remark"), entryIndex);
            model.setValue("sadvancepaymentstatus", object.getString("advancepaymentstatus"), entryIndex);
            invoiceIndex++;
            entryIndex++;
        }
        model.endInit();
        getView().getModel().updateCache();
        getView().updateView("salesentry");

        // 销项发票价税合计
        getModel().setValue("salesamount",
                PrepayApplicationService.getSalesOrDeductionAmount(getView(), "salesentry", "stotalamount"));
    }

    /**
     * Collects the deduction-invoice ids linked to the project, split into three lists by invoice
     * table. It then replaces the deduction entry with the rows the service returns for those ids.
     */
    private void deductEntry() {
        // 存放专票id
        List<Long> specialList = new ArrayList<>();
        // 存放普票id
        List<Long> ordinaryList = new ArrayList<>();
        // 存放电子普票id
        List<Long> electricList = new ArrayList<>();
        getDeductByProject(specialList, ordinaryList, electricList);
        clearEntry("deductentry");
        DynamicObjectCollection invoiceCollection = prepayApplicationService.queryDeductEntryData(specialList, ordinaryList, electricList);
        setDeductEntry(invoiceCollection);
    }

    /**
     * Fills the three caller lists with ids from the special, ordinary and electronic invoice
     * tables whose serial number belongs to an invoice tagged with the project. Each list is also
     * cached as JSON in the page cache. getDeductPageParam calls this again with throwaway lists
     * only to refresh that cache.
     */
    private void getDeductByProject(List<Long> specialList, List<Long> ordinaryList, List<Long> electricList) {
        DynamicObject project = (DynamicObject) getModel().getValue(PREPAY_PROJECT);

        QFilter projectFilter = new QFilter("project", "=", project.getLong("id"));
        DynamicObject[] invoiceProject = BusinessDataServiceHelper.load("rim_invoice"
                , "serial_no,invoice_type"
                , new QFilter[]{projectFilter});
        // Serial numbers link the project-tagged invoice records to the three typed invoice
        // tables.
        List<String> serials = Arrays.stream(invoiceProject).map(e -> e.getString("serial_no")).collect(Collectors.toList());
        DynamicObjectCollection specialInvoices = QueryServiceHelper
                .query("rim_inv_special", "id"
                        , new QFilter[]{new QFilter("serial_no", "in", serials)});
        DynamicObjectCollection ordinaryInvoices = QueryServiceHelper
                .query("rim_inv_ordinary", "id"
                        , new QFilter[]{new QFilter("serial_no", "in", serials)});
        DynamicObjectCollection electricInvoices = QueryServiceHelper
                .query("rim_inv_electric", "id"
                        , new QFilter[]{new QFilter("serial_no", "in", serials)});
        specialList.addAll(specialInvoices.stream().map(e -> e.getLong("id")).collect(Collectors.toList()));
        ordinaryList.addAll(ordinaryInvoices.stream().map(e -> e.getLong("id")).collect(Collectors.toList()));
        electricList.addAll(electricInvoices.stream().map(e -> e.getLong("id")).collect(Collectors.toList()));

        getPageCache().put("specialList", JsonUtil.toJson(specialList));
        getPageCache().put("ordinaryList", JsonUtil.toJson(ordinaryList));
        getPageCache().put("electricOrdinaryList", JsonUtil.toJson(electricList));
    }

    /**
     * Appends one deduction row per invoice after the existing rows and caches the appended ids,
     * grouped by invoice type id. It then sets deductionamount to the service's sum of
     * dcurrentdeduct.
     */
    private void setDeductEntry(DynamicObjectCollection invoiceCollection) {
        IDataModel model = getModel();
        // Empty input only zeroes deductionamount. The rows and the cached entry lists stay as
        // they were.
        if (invoiceCollection.size() <= 0) {
            getModel().setValue("deductionamount", BigDecimal.ZERO);
            return;
        }
        List<Long> specialidList = new ArrayList<>();
        List<Long> ordinaryidList = new ArrayList<>();
        List<Long> electricList = new ArrayList<>();
        int deductentrySize = getModel().getEntryEntity("deductentry").size();
        model.beginInit();
        model.batchCreateNewEntryRow("deductentry", invoiceCollection.size());
        int invoiceIndex = 0;
        int entryIndex = deductentrySize;
        while (invoiceIndex < invoiceCollection.size()) {
            DynamicObject object = (DynamicObject) invoiceCollection.get(invoiceIndex);
            // invoice_type must be present on every record, because its id and number are read
            // without a null check.
            String invoiceid = object.getDynamicObject("invoice_type").getString("id");
            // 专票
            if ("961639304377984000".equals(invoiceid) || "961640097369875456".equals(invoiceid)) {
                specialidList.add(object.getLong("id"));
            }
            // 普票
            if ("961634333825754112".equals(invoiceid) || "961639799666521088".equals(invoiceid)) {
                ordinaryidList.add(object.getLong("id"));
            }
            // 电子普票
            if ("1376129501813207040".equals(invoiceid) || "1376129725579325440".equals(invoiceid)) {
                electricList.add(object.getLong("id"));
            }
            // An id that matches none of the listed type ids is still written to the row, but it
            // is added to none of the three cached lists.
            model.setValue("dinvoiceid", object.getLong("id"), entryIndex);
            // 发票类型26、27不填发票代码
            if ("26".equals(object.getDynamicObject("invoice_type").getString("number")) || "27".equals(object.getDynamicObject("invoice_type").getString("number"))) {
                model.setValue("dinvoicecode", null, entryIndex);
            } else {
                model.setValue("dinvoicecode", object.getString("invoice_code"), entryIndex);
            }
            model.setValue("dinvoiceno", object.getString("invoice_no"), entryIndex);
            model.setValue("dissuetime", object.getDate("invoice_date"), entryIndex);
            model.setValue("dsalername", object.getString("saler_name"), entryIndex);
            model.setValue("maingoodsname", object.getString("main_goods_name"), entryIndex);
            model.setValue("dinvoicetype", object.getDynamicObject("invoice_type").getLong("id"), entryIndex);
            model.setValue("dinvoiceamount", object.getBigDecimal("invoice_amount"), entryIndex);
            model.setValue("dtotaltaxamount", object.getBigDecimal("total_tax_amount"), entryIndex);
            model.setValue("dtotalamount", object.getBigDecimal("total_amount"), entryIndex);
            // A fresh row treats the whole remaining deduction as used now. The current deduction
            // takes remain_deduct, the remaining column is zero, and the total column takes
            // total_amount.
            model.setValue("dtotaldeduct", object.getBigDecimal("total_amount"), entryIndex);
            model.setValue("davaildeduct", object.getBigDecimal("avail_deduct"), entryIndex);
            model.setValue("dcurrentdeduct", object.getBigDecimal("remain_deduct"), entryIndex);
            model.setValue("dremaindeduct", BigDecimal.ZERO, entryIndex);
            model.setValue("dremark", object.getString("remark"), entryIndex);
            invoiceIndex++;
            entryIndex++;
        }
        model.endInit();
        getView().getModel().updateCache();
        getView().updateView("deductentry");
        // These cached lists hold only the invoices appended by this call, not every row of the
        // entry.
        getPageCache().put("entrySpecialList", JsonUtil.toJson(specialidList));
        getPageCache().put("entryOrdinaryList",  JsonUtil.toJson(ordinaryidList));
        getPageCache().put("entryElectricList",  JsonUtil.toJson(electricList));
        getModel().setValue("deductionamount",
                PrepayApplicationService.getSalesOrDeductionAmount(getView(), "deductentry", "dcurrentdeduct"));
    }

    @Override
    public void afterDeleteEntry(AfterDeleteEntryEventArgs e) {
        // After a row deletion, only the sales total is recomputed here. The deduction total is
        // recomputed by the deletedeductentry branch of afterDoOperation.
        if ("salesentry".equals(e.getEntryProp().getName())) {
            // 销项发票价税合计
            getModel().setValue("salesamount",
                    PrepayApplicationService.getSalesOrDeductionAmount(getView(), "salesentry", "stotalamount"));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        DynamicObject project = (DynamicObject) getModel().getValue(PREPAY_PROJECT);
        // Every operation except Refresh is cancelled while no project is selected.
        if (null == project && !(args.getSource() instanceof Refresh)) {
            getView().showErrorNotification(ResManager.loadKDString("请先选择预缴项目。", "PrepayApplicationFormPlugin_3", "taxc-tcvat"));
            args.setCancel(true);
            return;
        }
        super.beforeDoOperation(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        // Runs after the operation completes. The add actions open their dialogs, and the delete
        // actions recompute their totals from the rows that are left.
        String itemKey = afterDoOperationEventArgs.getOperateKey();
        if (ADD_SALES.equals(itemKey)) {
            long id = getModel().getDataEntity().getLong("id");

            // Ids returned for this bill's id are passed to the dialog as existData, alongside
            // invoiceIdList holding the current row ids.
            List<Long> existData = PrepayApplicationService.getExistData(id);
            Map<String, Object> params = getSalesPageParam("salesentry", "sinvoiceid");
            params.put("existData", existData);
            // Opened with this plugin as the callback, so the user's choice comes back in
            // closedCallBack.
            PageShowCommon.showForm(ShowType.Modal, TAX_SALES_DETAIL, this.getView(), params, this);
        }
        if (DELETE_SALES.equals(itemKey)) {
            getModel().setValue("salesamount",
                    PrepayApplicationService.getSalesOrDeductionAmount(getView(), "salesentry", "stotalamount"));
        }
        if (ADD_DEDUCT.equals(itemKey)) {
            PageShowCommon.showForm(ShowType.Modal, TAX_DEDUCT_DETAIL, this.getView(), getDeductPageParam("deductentry", "dinvoiceid"), this);
        }
        if (DELETE_DEDUCT.equals(itemKey)) {
            getModel().setValue("deductionamount",
                    PrepayApplicationService.getSalesOrDeductionAmount(getView(), "deductentry", "dcurrentdeduct"));
        }
    }

    /**
     * Holds the project id plus the invoice ids already present in the given entry column.
     */
    private Map<String, Object> getSalesPageParam(String entry, String invoiceid) {
        Map<String, Object> commonParam = getCommonParam();
        DynamicObjectCollection entryCollection = this.getModel().getEntryEntity(entry);
        List<Long> invoiceIdList = entryCollection.parallelStream().map(s -> s.getLong(invoiceid)).collect(Collectors.toList());
        commonParam.put("invoiceIdList", invoiceIdList);
        return commonParam;
    }

    /**
     * Builds the deduction dialog parameters: the bill's history ids and the three project invoice
     * lists, each with the ids already in the entry removed.
     */
    private Map<String, Object> getDeductPageParam(String entry, String invoiceid) {
        Map<String, Object> commonParam = getCommonParam();
        DynamicObjectCollection entryCollection = this.getModel().getEntryEntity(entry);
        // Called only to rewrite the cached lists that are read just below. The lists passed in
        // are discarded.
        getDeductByProject(new ArrayList<>(),new ArrayList<>(),new ArrayList<>());
        DynamicObjectCollection historyCollection = prepayApplicationService.getDeductInvoiceCollection((String) getModel().getValue("billno"));
        List<Long> historyList = historyCollection.stream().map(e -> e.getLong("dinvoiceid")).collect(Collectors.toList());

        List<Long> specialList = JsonUtil.fromJsonList(getPageCache().get("specialList"), Long.class);
        List<Long> ordinaryList = JsonUtil.fromJsonList(getPageCache().get("ordinaryList"), Long.class);
        List<Long> electricList = JsonUtil.fromJsonList(getPageCache().get("electricOrdinaryList"), Long.class);
        entryCollection.stream().forEach(e -> {
            // Long.valueOf makes List.remove take the Object overload instead of removing by
            // index. Each call drops only the first equal id.
            historyList.remove(Long.valueOf(e.getLong(invoiceid)));
            specialList.remove(Long.valueOf(e.getLong(invoiceid)));
            ordinaryList.remove(Long.valueOf(e.getLong(invoiceid)));
            electricList.remove(Long.valueOf(e.getLong(invoiceid)));
        });
        commonParam.put("historyIdList",historyList);
        commonParam.put("specialIdList",specialList);
        commonParam.put("ordinaryIdList",ordinaryList);
        commonParam.put("electricIdList",electricList);
        return commonParam;
    }

    private Map<String, Object> getCommonParam() {
        Map<String, Object> params = new HashMap<>();
        DynamicObject project = (DynamicObject) getModel().getValue(PREPAY_PROJECT);
        if (null == project) {
            // With no project, an error is shown and an empty map is returned, so the caller's map
            // then has no project key.
            getView().showErrorNotification(ResManager.loadKDString("当前组织没有正在进行中的项目, 请前往预缴项目进行维护", "PrepayApplicationFormPlugin_2", "taxc-tcvat"));
            return params;
        }
        params.put("project", project.getLong("id"));
        return params;
    }


    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Dialog results are routed by action id, and a null return data changes nothing.
        if (closedCallBackEvent.getActionId().equals(TAX_SALES_DETAIL) && closedCallBackEvent.getReturnData() != null) {
            Map<String, Object> callBackMap = (Map<String, Object>) closedCallBackEvent.getReturnData();

            // The selected primary keys come back under "pkid". They are loaded as sim_vatinvoice
            // records and appended to the sales entry.
            Object[] pkid = (Object[]) callBackMap.get("pkid");

            MainEntityType type = EntityMetadataCache.getDataEntityType("sim_vatinvoice");
            DynamicObject[] simVatinvoice = BusinessDataServiceHelper.load(pkid, type);
            setSalesEntry(simVatinvoice);
        }
        if (closedCallBackEvent.getActionId().equals(TAX_DEDUCT_DETAIL) && closedCallBackEvent.getReturnData() != null) {
            Map<String, Object> callBackMap = (Map<String, Object>) closedCallBackEvent.getReturnData();
            List<Long> specialList = (List<Long>) callBackMap.get("specialList");
            List<Long> ordinaryList = (List<Long>) callBackMap.get("ordinaryList");
            List<Long> electricList = (List<Long>) callBackMap.get("electricList");
            // The three returned type lists are resolved into invoice data. deductentryHandle
            // receives the bill number and that data before the rows are appended.
            DynamicObjectCollection invoiceCollection = prepayApplicationService.queryInvoiceData(specialList, ordinaryList, electricList);
            prepayApplicationService.deductentryHandle((String) getModel().getValue("billno"), invoiceCollection);
            setDeductEntry(invoiceCollection);
        }
    }


    /**
     * 设置应补（退）增值税
     */
    private void setPrepayZZS() {
        // Example: salesamount 10900 and deductionamount 0 with type VAT_YJXMLX_001 and normal
        // levy give 10900 / 1.09 = 10000.00, then × 0.02 = 200.00.
        IDataModel model = getModel();
        DynamicObject prepayproject = (DynamicObject)model.getValue(PREPAY_PROJECT);
        if(prepayproject == null) {
            return;
        }
        Object salesamount = model.getValue("salesamount");
        Object deductionamount = model.getValue("deductionamount");
        // The local base is rounded half-up to 2 places. The model's taxbase field gets the
        // unrounded difference of the same two values.
        BigDecimal taxbase = BigDecimalUtil.subtractObject(salesamount, deductionamount).setScale(2, RoundingMode.HALF_UP);
        model.setValue("taxbase", BigDecimalUtil.subtractObject(salesamount, deductionamount));
        String prepaytype = prepayproject.getString("prepaytype");
        String levytype = prepayproject.getString("levytype");
        List<String> prepaytypeList = Arrays.asList(new String[]{"VAT_YJXMLX_001", "VAT_YJXMLX_002"});
        String taxrateStr = null;
        String prepayrateStr = null;
        // Rate pairs by project: type 001 or 002 with normal levy uses 9% and 2%. Type 005 uses 9%
        // and 3% for normal levy, or 5% and 5% otherwise. Every other combination uses 3% and 3%.
        if (prepaytypeList.contains(prepaytype) && "normal".equals(levytype)) {
            taxrateStr = "0.09";
            prepayrateStr = "0.02";
        } else if ("VAT_YJXMLX_005".equals(prepaytype)) {
            if ("normal".equals(levytype)) {
                taxrateStr = "0.09";
                prepayrateStr = "0.03";
            } else {
                taxrateStr = "0.05";
                prepayrateStr = "0.05";
            }
        } else {
            taxrateStr = "0.03";
            prepayrateStr = "0.03";
        }
        model.setValue("taxrate", taxrateStr);
        model.setValue("prepayrate", prepayrateStr);
        BigDecimal taxrate = BigDecimalUtil.toBigDecimal(taxrateStr);
        BigDecimal prepayrate = BigDecimalUtil.toBigDecimal(prepayrateStr);
        //应补（退）增值税额 = 计税金额/（1+税率）*预缴率
        //计税金额  =  销售额合计(sum(stotalamount))  - 抵减金额合计(sum(dcurrentdeduct))
        //应补（退）增值税额  = [销售额合计(sum(stotalamount))   - 抵减金额合计(sum(dcurrentdeduct))] / (1+税率) * 预缴率
        BigDecimal zzsprepay = taxbase.divide(BigDecimal.ONE.add(taxrate), 2, 4).multiply(prepayrate).setScale(2, RoundingMode.HALF_UP);
        model.setValue("zzsprepay", zzsprepay);
        // 校验抵减金额
        validDeductionAmount();
    }

    /**
     * Checks taxbase through the service against zero and shows any message. Nothing is reverted.
     */
    private void validDeductionAmount() {
        BigDecimal taxbase = (BigDecimal) getModel().getValue("taxbase");
        String message = prepayApplicationService.validDeductionAmount(taxbase, BigDecimal.ZERO);
        if (null != message) {
            this.getView().showErrorNotification(message);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if (PREPAY_PROJECT.equals(name)) {
            setPrepayProjectFilter(evt);
        }else if(TAX_ORG.equals(name)){
            DynamicObject org = (DynamicObject) getModel().getValue(ORG);
            if(null== org){
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择核算组织", "PrepayApplicationFormPlugin_0", "taxc-tcvat"));
                evt.setCancel(true);
                return;
            }
            Date startdate = (Date) getModel().getValue(START_DATE);
            // Candidates are the tax organizations tied to the accounting organization as of the
            // period start. Only those that checkPrePayOrg returns are kept.
            List<Long> taxOrgList = TaxOrgTakeRelationServiceHelper.getTaxOrgByAccountingOrg(org.getLong("id"), startdate);
            logger.info("PrepayApplicationFormPlugin F7query result:{},param orgid={}", SerializationUtils.toJsonString(taxOrgList), org.getLong("id"));
            taxOrgList = checkPrePayOrg(taxOrgList);
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            formShowParameter.getListFilterParameter().setFilter(new QFilter("id","in",taxOrgList));

        }
    }

    /**
     * Narrows the ids to main VAT tax organizations via the service, license-checks them in one
     * batch for tcvat, and returns the ids whose check value is false. A null, failed or empty
     * result at either step yields an empty list. The order follows set iteration, not the input
     * order, so callers taking element 0 get no fixed preference.
     */
    private List<Long> checkPrePayOrg(List<Long> taxorgs){
        List<Long> result = Lists.newArrayList();
        TaxResult<List<Long>> listTaxResult = TaxcMainDataServiceHelper.queryTaxcMainOrgIdsByOrgIdsForZzs(taxorgs);
        if (listTaxResult != null && listTaxResult.isSuccess() && !CollectionUtils.isEmpty(listTaxResult.getData())){
            TaxResult<Map<Long, Boolean>> taxResult = TaxcLicenseCheckDataServiceHelper.checkBatch(listTaxResult.getData(), "tcvat");
            if (taxResult != null && taxResult.isSuccess() && taxResult.getData() != null){
                Map<Long, Boolean> data = taxResult.getData();
                result.addAll(data.entrySet().stream().filter(one -> !one.getValue()).map(Map.Entry::getKey).collect(Collectors.toSet()));
            }
        }
        return result;
    }

    /**
     * Lists only going projects of the three prepay types for the chosen accounting and tax
     * organization. Unlike setProject, it does not require status C or enabled.
     */
    private void setPrepayProjectFilter(BeforeF7SelectEvent evt) {
        DynamicObject accountOrg = (DynamicObject) getModel().getValue(ORG);
        DynamicObject taxOrg = (DynamicObject) getModel().getValue(TAX_ORG);
        if (!ObjectUtils.isEmpty(accountOrg) && !ObjectUtils.isEmpty(taxOrg)) {
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            QFilter filter = new QFilter(ORG, "=", accountOrg.getLong("id")).and(new QFilter(TAX_ORG, "=", taxOrg.getLong("id")))
                    .and(new QFilter("projectstatus", "=", "going"))
                    .and(new QFilter("prepaytype", "in", Arrays.asList("VAT_YJXMLX_001", "VAT_YJXMLX_002","VAT_YJXMLX_005")));
            formShowParameter.getListFilterParameter().setFilter(filter);
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择核算组织和税务组织。", "PrepayApplicationFormPlugin_9", "taxc-tcvat"));
            evt.setCancel(true);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // 开始日期取所在月份第一天，结束日期取所在月份最后一天
        String name = e.getProperty().getName();
        if (name.equals(ENF_DATE)) {
            // Snaps the chosen end date to the last day of its month, as the start date is snapped
            // to the first day below.
            getModel().setValue(ENF_DATE, DateUtils.getLastDateOfMonth((Date) e.getChangeSet()[0].getNewValue()));
        }
        if (name.equals(START_DATE)) {
            getModel().setValue(START_DATE, DateUtils.getFirstDateOfMonth((Date) e.getChangeSet()[0].getNewValue()));
        }
        // With both dates set, a range that is not made of whole months shows an error and returns
        // here, so no rebuild follows.
        if (name.equals(START_DATE) || name.equals(ENF_DATE)) {
            Date end = (Date) getModel().getValue(ENF_DATE);
            Date start = (Date) getModel().getValue(START_DATE);
            if ((start != null) && (end != null) && !DateUtils.validDateRange("month", start, end)) {
                this.getView().showErrorNotification(ResManager.loadKDString("所属税期起/止必须为整月", "PrepayApplicationFormPlugin_6", "taxc-tcvat"));
                return;
            }
        }

        // A new tax organization selects the newest matching project, or clears the project when
        // none exists.
        if (TAX_ORG.equals(name)) {

            Object org = getModel().getValue(ORG);
            DynamicObject newTaxOrg = (DynamicObject) e.getChangeSet()[0].getNewValue();
            if (newTaxOrg == null || Objects.isNull(org)) {
                return;
            }

            QFilter filter = new QFilter(PrepayApplicationFormPlugin.ORG, "=", ((DynamicObject) org).getLong("id")).and(new QFilter(PrepayApplicationFormPlugin.TAX_ORG, "=", newTaxOrg.getLong("id")))
                    .and(new QFilter("projectstatus", "=", "going"))
                    .and(new QFilter("prepaytype", "in", Arrays.asList("VAT_YJXMLX_001", "VAT_YJXMLX_002","VAT_YJXMLX_005")))
                    .and(new QFilter("status", "=", "C")).and(new QFilter("enable", "=", "1"));
            DynamicObject[] projectInfo = BusinessDataServiceHelper.load("tcvat_prepay_project_info", "id",
                    new QFilter[]{filter}, "createtime desc", 1);
            if (projectInfo.length == 0) {
                getView().showErrorNotification(String.format(ResManager.loadKDString("组织%s没有正在进行中的项目, 请前往预缴项目进行维护", "PrepayApplicationFormPlugin_1", "taxc-tcvat"), ((DynamicObject) org).getString("name")));
                getModel().setValue(PREPAY_PROJECT, null);
                return;
            }
            getModel().setValue(PREPAY_PROJECT, projectInfo[0].getLong("id"));
 }
        // The rebuild and the checks below run only when the cached flag is "true".
        // afterCreateNewData keeps it "false" while it writes defaults.
        String propertyChanged = getPageCache().get("propertyChanged");
        if ("true".equals(propertyChanged)) {
            // Changing the project or either date clears both invoice entries and runs the whole
            // init build again, provided a project is set.
            if (name.equals(PREPAY_PROJECT) || ENF_DATE.equals(name) || START_DATE.equals(name)) {
                DynamicObject project = (DynamicObject) getModel().getValue(PREPAY_PROJECT);
                if (null != project) {
                    clearEntry("deductentry");
                    clearEntry("salesentry");
                    init();
                }

            }
            // A hand-edited sales total is checked by the service against the sum of stotalamount.
            // If a message comes back, the old value is restored and shown as an error.
            if (name.equals("salesamount")) {
                DynamicObjectCollection salesentryCollection = this.getView().getModel().getEntryEntity("salesentry");
                if (salesentryCollection.size() > 0) {
                    // 销项发票价税合计
                    BigDecimal stotalamount = PrepayApplicationService.getSalesOrDeductionAmount(getView(), "salesentry",
                            "stotalamount");
                    String message = prepayApplicationService.validSalesAmount(stotalamount,
                            (BigDecimal) e.getChangeSet()[0].getNewValue());
                    if (null != message) {
                        getModel().setValue("salesamount", e.getChangeSet()[0].getOldValue());
                        this.getView().showErrorNotification(message);
                    }
                }
            }
            if (name.equals("taxbase")) {
                String message = prepayApplicationService.validDeductionAmount((BigDecimal) getModel().getValue("taxbase"), BigDecimal.ZERO);
                if (null != message) {
                    this.getView().showErrorNotification(message);
                }
            }
            // A negative remaining deduction shows an error with the row's seq, but the value is
            // kept. The deduction total is recomputed either way.
            if (name.equals("dremaindeduct")) {
                if (((BigDecimal) e.getChangeSet()[0].getNewValue()).compareTo(BigDecimal.ZERO) < 0) {
                    String seq = e.getChangeSet()[0].getDataEntity().getString("seq");
                    this.getView().showErrorNotification(String.format(ResManager
                            .loadKDString("分包扣除明细第【%s】行,剩余扣除额不能为负数, 请重新修改", "PrepayApplicationFormPlugin_7", "taxc-tcvat"), seq));
                }
                getModel().setValue("deductionamount",
                        PrepayApplicationService.getSalesOrDeductionAmount(getView(), "deductentry", "dcurrentdeduct"));
            }
        }
        // Runs whatever the flag says: a project of type VAT_YJXMLX_005 sets both the
        // pre-deduction and deduction amounts to zero.
        if(PREPAY_PROJECT.equals(name)){
            DynamicObject project = (DynamicObject) getModel().getValue(PREPAY_PROJECT);
            if (project != null && "VAT_YJXMLX_005".equals(project.getString("prepaytype"))) {
                getModel().setValue("predeductamount",0);
                getModel().setValue("deductionamount",0);
            }
        }
    }

    /**
     * Empties the in-memory row collection and then deletes the entry's data in the model. Both
     * refill paths call it before appending new rows.
     */
    private void clearEntry(String entryName) {
        DynamicObjectCollection entryentity = getModel().getEntryEntity(entryName);
        entryentity.clear();

        getModel().deleteEntryData(entryName);
    }

    /**
     * 关闭时不检查数据变更
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        e.setCheckDataChange(false);
    }
}
