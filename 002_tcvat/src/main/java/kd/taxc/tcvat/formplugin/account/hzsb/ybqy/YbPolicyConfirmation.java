/*
 * Drives the policy-confirmation step of a general-taxpayer summary VAT declaration, shown as a
 * child form inside a parent declaration view. When a new bill is created, initDatas either
 * rebuilds the confirmation (status "1") or copies the saved bill for the same org, period and
 * draft purpose into the model. A rebuild creates income-rule rows and summary rows from the
 * plan's org group, reusing choices from the previous month's confirmation. Any field change
 * copies the deduction rate into the parent page cache, switches the parent's "next" button and
 * resets draft data and parent steps. The belongsorg picker is limited to the current plan.
 */
package kd.taxc.tcvat.formplugin.account.hzsb.ybqy;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.taxdeclare.DeclareStepsUtils;
import kd.taxc.bdtaxr.common.taxdeclare.TaxStepsConstant;
import kd.taxc.bdtaxr.common.taxdeclare.draft.org.OrgChangeRecordUtil;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.TaxBaseDataUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.account.PolicyConfirmService;

/**
 * 一般企业 政策确认
 */
public class YbPolicyConfirmation extends AbstractBillPlugIn implements BeforeF7SelectListener, AfterF7SelectListener {

    /**
     * Parent view's page cache, resolved lazily by getParentPageCache and kept once found.
     */
    private IPageCache parentPageCache;

    private static final String ORGID_KEY = "orgid";
    private static final String STATUS_KEY = "status";
    private static final String DEDUCTION_RATE = "deductionrate";
    private static final String STARTDATE = "startdate";
    private static final String ENDDATE = "enddate";
    private static final String POLICY_CONFIRM_PAGE = "tcvat_ybhz_policy_confirm";

    @Override
    public void initialize() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The "nrhzsb" control is hidden only for taxpayer type "zzsybnsr_yz_zjg"; every other
        // type, including a missing one, leaves it visible.
        this.getView().setVisible(!"zzsybnsr_yz_zjg".equals(customParams.get("taxPayerType")), new String[]{"nrhzsb"});
    }

    @Override
    public void registerListener(EventObject e) {
        // Registers this plugin for both picker events of the belongsorg field, so beforeF7Select
        // and afterF7Select below take effect.
        BasedataEdit object = this.getControl("belongsorg");
        object.addBeforeF7SelectListener(this);
        object.addAfterF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // New bills are filled from the launch parameters, after which the chosen deduction rate
        // is published to the parent.
        this.initDatas(customParams);
        writeToParentCache();
    }

    @Override
    public void afterLoadData(EventObject e) {
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // The page key must be in the parameters before controlEdit and the combo setup, which
        // read the same map.
        customParams.put("page", POLICY_CONFIRM_PAGE);
        PolicyConfirmService.controlEdit(customParams, this.getView());
        setDeductionRateSelectValue(customParams);
        writeToParentCache();
    }

    /**
     * Fills the model either by regenerating it (status "1") or by copying the saved bill that
     * matches org, period and draft purpose. The parameters skssqq and skssqz must be date strings
     * and planid must be a numeric value, since it is parsed with Long.valueOf.
     */
    public void initDatas(Map<String, Object> customParams) {
        /**
         * 1、查询组织
         */
        IDataModel dataModel = this.getModel();
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");
        // A missing orgid becomes 0 and is still written to the model and used in the filter.
        Long orgid = customParams.get(ORGID_KEY) != null ? Long.parseLong(String.valueOf(customParams.get(ORGID_KEY))) : Long.parseLong("0");
        Object status = customParams.get(STATUS_KEY);
        dataModel.setValue(ORGID_KEY, orgid);
        this.getModel().setValue(STARTDATE, DateUtils.stringToDate(skssqq));
        this.getModel().setValue(ENDDATE, DateUtils.stringToDate(skssqz));
        QFilter qFilter = new QFilter(ORGID_KEY, "=", orgid);
        Date start = DateUtils.stringToDate(skssqq);
        Date end = DateUtils.stringToDate(skssqz);
        // Matches saved bills that lie inside the period, widened to the first and last day of its
        // bounds.
        QFilter SkssqFilter = new QFilter(STARTDATE, ">=", DateUtils.getDayFirst(start)).and(new QFilter(ENDDATE, "<=", DateUtils.getDayLast(end)));
        Object planid = customParams.get("planid");
        // Reads the plan's summary settings (org type, summary way, pre-levy rate, fixed ratio,
        // head-office split) that setPorperty and initPolicyConfirm consume.
        DynamicObject declareTypeAndWay = QueryServiceHelper.queryOne("tctb_org_group_latest", "id, summaryorgtype,prelevyrate,fixedratio, zfjgsefpfs, zjggdbl, summaryway, orgrow.declaration as declaration", new QFilter[]{
                new QFilter("id", "=", Long.valueOf(String.valueOf(planid)))
        });
        setPorperty(customParams, declareTypeAndWay);
        customParams.put("page", POLICY_CONFIRM_PAGE);
        setDeductionRateSelectValue(customParams);
        String ruleAndDraftPurpose = (String) customParams.get("draftpurpose");
        // Status "1" means regenerate; any other status, including null, loads what was saved.
        if ("1".equals(status)) {
            this.initPolicyConfirm(start, end, orgid.toString(), declareTypeAndWay, ruleAndDraftPurpose);
        } else {
            DynamicObjectCollection temp = QueryServiceHelper.query(POLICY_CONFIRM_PAGE, "id", new QFilter[]{
                    qFilter,
                    SkssqFilter,
                    new QFilter("draftpurpose", "=", ruleAndDraftPurpose)
            });
            // If several saved bills match, each is copied in turn, so the last one read wins and
            // its id is the one left in the "mainId" page cache entry.
            for (DynamicObject dobj : temp) {
                this.getPageCache().put("mainId", String.valueOf(dobj.getLong("id")));
                DynamicObject dispatchorder = BusinessDataServiceHelper.loadSingle(dobj.getLong("id"), POLICY_CONFIRM_PAGE);
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(POLICY_CONFIRM_PAGE);
                DataEntityPropertyCollection mainPros = mainEntityType.getProperties();
                EntityType entityType = mainEntityType.getAllEntities().get("entryentity");
                DataEntityPropertyCollection propertyCollection = entityType.getProperties();
                EntityType hzEntityType = mainEntityType.getAllEntities().get("hzentryentity");
                DataEntityPropertyCollection hzPropertyCollection = hzEntityType.getProperties();
                // Header properties are copied one by one; when either entry property is met, both
                // entry grids are rebuilt, so they are rebuilt once per entry property.
                for (IDataEntityProperty property : mainPros) {
                    if (property.getName().equals("entryentity") || property.getName().equals("hzentryentity")) {
                        DynamicObjectCollection entryid = dispatchorder.getDynamicObjectCollection("entryentity");
                        // Rows of the same sub-org are ordered by taxation name, then by rate
                        // number. Rows of different sub-orgs are ordered by ruledeclaretype
                        // descending, so a row with "2" (the declaring org itself) sorts ahead of
                        // a row with "1". Both sub-org and taxation must be set on every row, or
                        // the comparator dereferences null.
                        entryid.sort(new Comparator<DynamicObject>() {
                            @Override
                            public int compare(DynamicObject o1, DynamicObject o2) {
                                DynamicObject o1Object = o1.getDynamicObject("suborg");
                                DynamicObject o2Object = o2.getDynamicObject("suborg");
                                Long o1sub = o1Object.getLong("id");
                                Long o2sub = o2Object.getLong("id");
                                return o1sub.compareTo(o2sub) == 0
                                        ? (o1.getDynamicObject("taxation").getString("name").compareTo(o2.getDynamicObject("taxation").getString("name")) == 0
                                        ? (o1.getDynamicObject("rate").getString("number").compareTo(o2.getDynamicObject("rate").getString("number")))
                                        : (o1.getDynamicObject("taxation").getString("name").compareTo(o2.getDynamicObject("taxation").getString("name"))))
                                        : (o2.getString("ruledeclaretype").compareTo(o1.getString("ruledeclaretype")));
                            }
                        });
                        // Clearing the grid first keeps the repeated rebuild from doubling the
                        // rows.
                        this.getModel().deleteEntryData("entryentity");
                        for (DynamicObject d : entryid) {
                            int index = this.getModel().createNewEntryRow("entryentity");
                            // Each entry field is copied by name from the saved row into the new
                            // model row.
                            for (IDataEntityProperty entProperty : propertyCollection) {
                                this.getModel().getEntryRowEntity("entryentity", index).set(entProperty.getName(), d.get(entProperty.getName()));
                            }
                        }
                        DynamicObjectCollection entryid2 = dispatchorder.getDynamicObjectCollection("hzentryentity");
                        entryid2.sort(new Comparator<DynamicObject>() {
                            @Override
                            public int compare(DynamicObject o1, DynamicObject o2) {
                                String o1Object = o1.getString("levelname");
                                String o2Object = o2.getString("levelname");
                                // Summary rows are sorted by levelname descending as strings, so
                                // "3" comes before "2" and "1".
                                return o2Object.compareTo(o1Object);
                            }
                        });
                        this.getModel().deleteEntryData("hzentryentity");
                        for (DynamicObject d : entryid2) {
                            int index = this.getModel().createNewEntryRow("hzentryentity");
                            for (IDataEntityProperty entProperty : hzPropertyCollection) {
                                this.getModel().getEntryRowEntity("hzentryentity", index).set(entProperty.getName(), d.get(entProperty.getName()));
                            }
                        }
                    } else {
                        this.getModel().setValue(property.getName(), dispatchorder.get(property.getName()));
                        // The data is marked unchanged after each copied header value, so loading
                        // a saved bill is not shown as an edit.
                        this.getModel().setDataChanged(false);
                    }
                }

            }
            this.getView().updateView();
        }
    }

    private void setPorperty(Map<String, Object> customParams, DynamicObject declareTypeAndWay) {
        // Taxpayer type "zzsybnsr_ybfz" hides the income and deduction-rate controls and shows
        // fzdeclaretype. In the parent it hides "recalc" and disables "next"; all other types get
        // the opposite settings.
        this.getView().setVisible(!"zzsybnsr_ybfz".equals(customParams.get("taxPayerType")), new String[]{"incomeflex", "hztaxname", "labelap", "deductionrate"});
        this.getView().setVisible("zzsybnsr_ybfz".equals(customParams.get("taxPayerType")), new String[]{"fzdeclaretype"});
        this.getView().getParentView().setVisible(!"zzsybnsr_ybfz".equals(customParams.get("taxPayerType")), new String[]{"recalc"});
        this.getView().getParentView().setEnable(!"zzsybnsr_ybfz".equals(customParams.get("taxPayerType")), new String[]{"next"});
        // The visibility changes were made on the parent view, so its pending actions are sent to
        // it explicitly.
        this.getView().sendFormAction(this.getView().getParentView());
        // For this taxpayer type only the summary type and way are filled, and the parent shows an
        // error notice that summarised enterprises need not declare.
        if ("zzsybnsr_ybfz".equals(customParams.get("taxPayerType"))) {
            this.getModel().setValue("hzqylx", declareTypeAndWay.getString("summaryorgtype"));
            this.getModel().setValue("hzfs", declareTypeAndWay.getString("summaryway"));
            this.getView().getParentView().showErrorNotification(ResManager.loadKDString("被汇总企业无需进行纳税申报", "YbPolicyConfirmation_4", "taxc-tcvat"));
            this.getView().sendFormAction(this.getView().getParentView());
            return;
        }
    }

    /**
     * Rebuilds the confirmation from the org group of the plan and the income rules of each member
     * org. It returns without touching the model when no org change record exists for the org and
     * period. declareTypeAndWay must be non-null.
     */
    public void initPolicyConfirm(Date startDate, Date endDate, String orgid, DynamicObject declareTypeAndWay, String ruleAndDraftPurpose) {
        DynamicObject dynamicObject = OrgChangeRecordUtil.loadChangeRecord(orgid, startDate, endDate);
        if (null == dynamicObject) return;
        // Org rows of the plan come back ordered by level, and that order fixes the order of the
        // generated rows.
        DynamicObjectCollection collection = QueryServiceHelper.query("tctb_org_group_latest", "orgrow.orgid as orgid,orgrow.levelname as levelname,orgrow.declaration,orgrow.issuesbb as issuesbb,orgrow.parentid as parentid", new QFilter[]{
                new QFilter("id", "=", declareTypeAndWay.getLong("id"))
        }, "orgrow.level");
        // Lookup by org id string; if an org appears twice, the first row by level is kept.
        Map<String, DynamicObject> orgMap = collection.stream().collect(Collectors.toMap(k -> k.getString("orgid"), v -> v, (k1, k2) -> k1));
        List<Long> orgidList = collection.stream().map(c -> c.getLong("orgid")).distinct().collect(Collectors.toList());
        QFilter orgFilter = new QFilter("orgid", "=", Long.valueOf(orgid));
        DynamicObject category = TaxBaseDataUtils.queryCategoryByTaxtype(Long.parseLong(orgid), "zzs");
        IDataModel model = this.getModel();
        int rowNo = 0;
        model.setValue(STARTDATE, startDate);
        model.setValue(ENDDATE, endDate);
        model.setValue(ORGID_KEY, orgid);
        model.setValue(STATUS_KEY, "1");
        // The creator field is set from the request context's org id.
        model.setValue("creator", Long.valueOf(RequestContext.get().getOrgId()));
        model.setValue("createtime", new Date());
        model.setValue("hzqylx", declareTypeAndWay.getString("summaryorgtype"));
        model.setValue("hzfs", declareTypeAndWay.getString("summaryway"));
        model.setValue("prelevyrate", declareTypeAndWay.getString("prelevyrate"));
        model.setValue("fixedratio", declareTypeAndWay.getString("fixedratio"));
        model.setValue("assignplan", declareTypeAndWay.getString("zfjgsefpfs"));
        BigDecimal zjggdbl = declareTypeAndWay.getBigDecimal("zjggdbl");
        // The head-office share is stored as a fraction: null defaults to 0.2, otherwise a
        // percentage is divided by 100 at four decimals, e.g. 30 becomes 0.3000 and 12.345 becomes
        // 0.1235.
        model.setValue("zjggdbl", zjggdbl == null ? new BigDecimal("0.2") : zjggdbl.divide(new BigDecimal("100"),4,RoundingMode.HALF_UP));
        // Registration fields, the qualification code ("zzs" plus the taxpayer type) and the
        // deadline are only set when the org has a VAT category.
        if (category != null) {
            DynamicObject taxMain = (DynamicObject) category.getParent();
            model.setValue("registertype", (taxMain).get("registertype"));
            model.setValue("codeandname", (taxMain).get("codeandname"));
            model.setValue("taxplayeraptitude", "zzs" + category.getString("taxpayertype"));
            model.setValue("levytype", category.getString("levytype"));
            model.setValue(
                    "deadline",
                    TaxDeclareHelper.getDeadLine(
                            ruleAndDraftPurpose,
                            orgid,
                            startDate,
                            endDate
                    )
            );
        }
        model.setValue("draftpurpose", ruleAndDraftPurpose);
        // The previous period is the start moved back one month, ending on the last day of the
        // month before the end; a one-month period thus points at the whole prior month.
        Date preStart = DateUtils.addMonth(startDate, -1);
        Date preEnd = DateUtils.getLastDateOfMonth(DateUtils.addMonth(endDate, -1));
        QFilter preStartFilter = new QFilter(STARTDATE, ">=", preStart);
        QFilter preEndFilter = new QFilter(ENDDATE, "<=", preEnd);
        QFilter draftpurpose = new QFilter("draftpurpose", "=", ruleAndDraftPurpose);

        DynamicObject prePolicyObject = BusinessDataServiceHelper.loadSingle(POLICY_CONFIRM_PAGE,
                "deductionrate, entryentity.suborg, entryentity.ruleid, entryentity.belongsorg, hzentryentity.assignorg, hzentryentity.normalgoods, hzentryentity.jzjtgoods, hzentryentity.normaltax, hzentryentity.jzjttax",
                new QFilter[]{orgFilter, preStartFilter, preEndFilter, draftpurpose});
        // With no prior bill an empty new object is used, so the lookups below see empty entry
        // collections and fall back to defaults.
        if (null == prePolicyObject)
            prePolicyObject = BusinessDataServiceHelper.newDynamicObject(POLICY_CONFIRM_PAGE);
        model.setValue(DEDUCTION_RATE, null != prePolicyObject.getString(DEDUCTION_RATE) ? prePolicyObject.getString(DEDUCTION_RATE) : "");

        QFilter qFilter = new QFilter(ORGID_KEY, "=", Long.valueOf(orgid));
        QFilter qFilter1 = new QFilter(STARTDATE, ">=", startDate);
        QFilter qFilter2 = new QFilter(ENDDATE, "<=", endDate);
        QFilter draftpurposeFilter = new QFilter("draftpurpose", "=", ruleAndDraftPurpose);
        //重新生成就删除之前的被汇总政策分项产生的下级单位数据
        DeleteServiceHelper.delete(POLICY_CONFIRM_PAGE, new QFilter[]{qFilter, qFilter1, qFilter2, draftpurposeFilter});
        //规则分录
        model.beginInit();
        // i indexes summary rows (one per org), while rowNo runs across all income-rule rows of
        // all orgs; both assume the grids start empty.
        int i = 0;
        for (Long suborgid : orgidList) {
            Map<RuleTypeEnum, List<DynamicObject>> sharingAndOrgRules = RuleUtils.getSharingAndOrgRules(suborgid, RuleTypeEnum.INCOME, "ybnsr", ruleAndDraftPurpose);
            List<DynamicObject> incomeRuleList = RuleUtils.sortIncomeRules(sharingAndOrgRules.get(RuleTypeEnum.INCOME));
            // Rows for the declaring org itself get declare type "2", rows for every other member
            // get "1".
            String declaretype = "1";
            if (suborgid.compareTo(Long.valueOf(orgid)) == 0) {
                declaretype = "2";
            }
            if (incomeRuleList != null && incomeRuleList.size() != 0) {
                // Rows are created in bulk first, and rowNo then addresses them in order.
                model.batchCreateNewEntryRow("entryentity", incomeRuleList.size());
                //创建分录行数据
                for (DynamicObject incomeRule : incomeRuleList) {
                    // Looks for last period's row with the same sub-org and rule, to keep its
                    // chosen belonging org.
                    Optional<DynamicObject> preBelongs = prePolicyObject.getDynamicObjectCollection("entryentity").parallelStream().filter(e -> e.getDynamicObject("suborg").getString("id").equals(String.valueOf(suborgid)) && e.getString("ruleid").equals(incomeRule.getString("id"))).findFirst();
                    String name = incomeRule.getString("name");
                    Long ruleId = (Long) incomeRule.getLong("id");
                    model.setValue("org", orgid, rowNo);
                    model.setValue("suborg", suborgid, rowNo);
                    model.setValue("jzjt", incomeRule.get("jzjt"), rowNo);
                    model.setValue("taxation", incomeRule.get("taxation"), rowNo);
                    model.setValue("rate", incomeRule.get("taxrate"), rowNo);
                    model.setValue("ruledeclaretype", declaretype, rowNo);
                    model.setValue("servicedesc", name, rowNo);
                    model.setValue("ruleid", ruleId, rowNo);
                    Long belongorg = suborgid;
                    // With summary way "2", an org at level "3" is credited to its parent org by
                    // default; otherwise the sub-org itself is the belonging org.
                    if ("2".equals(this.getModel().getValue("hzfs"))) {
                        String orgidStr = String.valueOf(suborgid);
                        if (null != orgMap.get(orgidStr) && "3".equals(orgMap.get(orgidStr).getString("levelname")))
                            belongorg = orgMap.get(orgidStr).getLong("parentid");
                    }
                    // A choice found in the previous period overrides the default computed above.
                    model.setValue("belongsorg", preBelongs.isPresent() ? preBelongs.get().getDynamicObject("belongsorg").get("id") : belongorg, rowNo);
                    model.setValue("rowno", rowNo, rowNo);
                    rowNo++;
                }
            }

            Optional<DynamicObject> preHzentry = prePolicyObject.getDynamicObjectCollection("hzentryentity").parallelStream().filter(e -> e.getDynamicObject("assignorg").getString("id").equals(String.valueOf(suborgid))).findFirst();
            //生成核定缴纳分项数据
            model.createNewEntryRow("hzentryentity");
            model.setValue("assignorg", suborgid, i);
            DynamicObject orgObj = orgMap.get(suborgid.toString());
            model.setValue("levelname", orgObj.get("levelname"), i);
            model.setValue("issuesbb", orgObj.get("issuesbb"), i);

            model.setValue("hzdeclaretype", declaretype, i);
            model.setValue("hzorg", orgid, i);
            model.setValue("assignrowno", orgid, i);
            // The four goods and tax values are copied from the previous period's row for the same
            // org, or default to "0".
            model.setValue("normalgoods", preHzentry.isPresent() ? preHzentry.get().getString("normalgoods") : "0", i);
            model.setValue("jzjtgoods", preHzentry.isPresent() ? preHzentry.get().getString("jzjtgoods") : "0", i);
            model.setValue("normaltax", preHzentry.isPresent() ? preHzentry.get().getString("normaltax") : "0", i);
            model.setValue("jzjttax", preHzentry.isPresent() ? preHzentry.get().getString("jzjttax") : "0", i);
            i++;
        }
        model.endInit();
        this.getView().updateView("hzentryentity");
        this.getView().updateView("entryentity");
    }

    /**
     * Builds the deduction-rate options from the previous month's data and, for an unsaved bill
     * (id null or 0), sets the default of bqsfsyjzzc and also keeps it in the page cache. Here
     * orgid must be a String parameter, since it is cast before parsing.
     */
    public void setDeductionRateSelectValue(Map<String, Object> customParams) {
        ComboEdit deductionRateComboEdit = this.getControl(DEDUCTION_RATE);
        Date preStart = DateUtils.addMonth(DateUtils.stringToDate((String) customParams.get("skssqq")), -1);
        Date preEnd = DateUtils.getLastDateOfMonth(DateUtils.addMonth(DateUtils.stringToDate((String)customParams.get("skssqz")), -1));
        QFilter preDateFilter = new QFilter(STARTDATE, ">=", preStart).and(new QFilter(ENDDATE, "<=", preEnd));
        // Draft purpose defaults to "nssb" when absent.
        String draftpurpose = (String) customParams.getOrDefault("draftpurpose", "nssb");
        ArrayList<ComboItem> items = PolicyConfirmService.setDeductionRateSelectValue(draftpurpose, customParams, this.getView(), this.getModel(), getPageCache(), preDateFilter);
        deductionRateComboEdit.setComboItems(items);

        Long id = (Long) this.getModel().getValue("id");
        if (id == null || id == 0) {
            String bqsfsyjzzc = PolicyConfirmService.queryBqsfsyjzzcDefaultValue(
                    draftpurpose,
                    this.getView().getFormShowParameter().getFormId(),
                    Long.parseLong((String) customParams.get(ORGID_KEY)),
                    (String) customParams.get("skssqq"),
                    (String) customParams.get("skssqz"),
                    preDateFilter
            );
            this.getModel().setValue("bqsfsyjzzc", bqsfsyjzzc);
            getPageCache().put("bqsfsyjzzc", bqsfsyjzzc);
        }

    }

    /**
     * Publishes the current deduction rate to the parent page cache as a string; a null value is
     * stored as "null". Nothing happens when there is no parent view.
     */
    private void writeToParentCache() {
        IPageCache parentPageCache = this.getParentPageCache();
        if (null == parentPageCache)
            return;
        parentPageCache.put(DEDUCTION_RATE, String.valueOf(this.getModel().getValue(DEDUCTION_RATE)));
    }

    /**
     * The parent cache is looked up only while none has been found, so a missing parent view is
     * retried on the next call.
     */
    private IPageCache getParentPageCache() {
        if (parentPageCache == null) {
            if (null != this.getView().getParentView())
                parentPageCache = (IPageCache) this.getView().getParentView().getService(IPageCache.class);
        }
        return parentPageCache;
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Only a belongsorg change whose first new value is empty blocks the next step; every
        // other change, on any field, unblocks it.
        Boolean pass = false;
        if (e.getProperty().getName().equals("belongsorg")) {
            if (null == e.getChangeSet()[0].getNewValue()) pass = true;
        }
        // Every field change refreshes the parent's deduction rate, toggles "next", resets draft
        // data and rewinds the parent steps to the first one.
        this.writeToParentCache();
        this.save(pass);
        PolicyConfirmService.resetDraftData(this.getView().getFormShowParameter().getCustomParams());
        DeclareStepsUtils.resetParentSteps(TaxStepsConstant.getTcvatYbnsrYBHz().size(),"1","1",this.getView());
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Limits the picker list to the current plan's record; planid must be numeric.
        QFilter entryidFilter = new QFilter("id", "=", Long.valueOf(String.valueOf(customParams.get("planid"))));
        ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
        formShowParameter.getListFilterParameter().getQFilters().add(entryidFilter);
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        // The chosen row's main org is written into the first selected grid row, so a row must be
        // selected when the picker closes.
        EntryGrid billList = this.getControl("entryentity");
        if (afterF7SelectEvent.getListSelectedRow() != null) {
            this.getModel().setValue("belongsorg", afterF7SelectEvent.getListSelectedRow().getMainOrgId(), billList.getSelectRows()[0]);
        }
    }

    /**
     * Despite its name this only switches the parent's "next" button; when pass is true it is
     * disabled and the user is asked to choose the belonging org for each income row.
     */
    public void save(Boolean pass) {
        if (pass) {
            this.getView().getParentView().setEnable(false, new String[]{"next"});
            this.getView().getParentView()
                    .showErrorNotification(ResManager.loadKDString("为准确填写《汇总纳税企业增值税分配表》的销售收入相关栏目，请选择收入对应的归属组织。",
                            "YbPolicyConfirmation_5",
                            "taxc-tcvat"));
        } else {
            this.getView().getParentView().setEnable(true, new String[]{"next"});
        }
    }
}
