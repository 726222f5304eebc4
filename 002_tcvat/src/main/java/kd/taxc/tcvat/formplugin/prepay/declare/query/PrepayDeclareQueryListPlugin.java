/*
 * Backs the list of prepaid VAT declaration bills (tcvat_prepay_declare_bill) and keeps each bill
 * in step with its tcvat_nsrxx declaration record. When rows load, a custom data provider looks up
 * each row's sbbid and copies that record's declaration status, payment status and risk text into
 * the row. Status filters are run against tcvat_nsrxx first and become an id filter.
 * afterDoOperation handles the toolbar operations: export, apply, cancel apply, submit, audit,
 * unaudit, pay and cancel pay. Payment takes two steps: the pay operation opens a date dialog, and
 * closedCallBack then calls pay with the chosen date.
 */
package kd.taxc.tcvat.formplugin.prepay.declare.query;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.DeclareConstant;
import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;
import kd.taxc.bdtaxr.common.taxdeclare.template.TemplateShowUtils;
import kd.taxc.bdtaxr.common.taxdeclare.template.TemplateUtilsOld;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.DeclareUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.tcvat.business.dao.declare.DeclareReportDao;
import kd.taxc.tcvat.business.dao.prepay.application.PrepayApplicationDao;
import kd.taxc.tcvat.business.service.prepay.declare.PrepayDeclareService;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * 增值税预缴申报查询插件
 *
 */
public class PrepayDeclareQueryListPlugin extends AbstractListPlugin {
    /**
     * Custom-parameter keys for the accounting org's id and name, passed to the declaration page
     * opened from a hyperlink.
     */
    private static final String ORGID_KEY = "orgid";
    private static final String ORGNAME_KEY = "orgname";

    /**
     * Operate key that opens the prepay declaration home page in a new tab once the operation
     * succeeds.
     */
    private static final String TBLNEW = "tblnew";
    /**
     * Payment status codes stored on the bill itself; the tcvat_nsrxx record uses the word codes
     * "unpaid" and "paid" for the same states.
     */
    private static final String PAY_STATUS_UNPAID = "0";
    private static final String PAY_STATUS_PAID = "1";
    /**
     * Key of the list column that shows the risk text; it is both a column key and a hyperlink
     * field name.
     */
    private static final String REPLACEMENT = "ewblname";

    /**
     * Platform line separator, used to split operation messages so that multi-line failures are
     * shown as an operation result instead of one notification.
     */
    private static final String SEPARATOR = System.getProperty("line.separator");

    /**
     * Reads the declaration records (with declaration status, payment status and risk content) for
     * a list of sbbids, used when list rows are loaded.
     */
    private DeclareReportDao declareReportDao = new DeclareReportDao();
    /**
     * Finds the prepay application linked to a declaration serial number, so the declaration page
     * can receive its id.
     */
    private PrepayApplicationDao prepayApplicationDao = new PrepayApplicationDao();

    /**
     * Listens to the toolbar so that its items raise item-click events on this plugin.
     */
    @Override
    public void registerListener(EventObject e) {
        addItemClickListeners("toolbarap");
    }

    /**
     * Swaps in a data provider that adds fields from tcvat_nsrxx to each page of rows, and lifts
     * the row cap so the list is not limited.
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {

        ListDataProvider list = new ListDataProvider() {

            @Override
            public DynamicObjectCollection getData(int start, int limit) {
                // Rows come from the standard provider first; the code below only overwrites
                // fields on them, so row count and order are unchanged.
                DynamicObjectCollection rows = super.getData(start, limit);
                if (CollectionUtils.isNotEmpty(rows)) {
                    // Row ids come back as strings and are parsed to Long for the "in" filter on
                    // the bill entity.
                    List<Long> prayIds = rows.stream().map(dyo -> dyo.getString("id")).map(idStr -> Long.valueOf(idStr)).collect(Collectors.toList());
                    DynamicObjectCollection praySbs = QueryServiceHelper.query("tcvat_prepay_declare_bill", "id,sbbid", new QFilter("id", "in", prayIds).toArray());
                    // Maps bill id to sbbid, both as strings, so each row can find its declaration
                    // record by the same string key used in riskMap.
                    Map<String, String> idMap = (Map) praySbs.stream().collect(Collectors.toMap(dyo -> dyo.getString("id"), dyo -> dyo.getString("sbbid")));
                    // Bills without an sbbid are dropped here; if none has one, the whole block is
                    // skipped and the rows keep their loaded values.
                    List<Long> sbbids = praySbs.stream().map(dyo -> dyo.getString("sbbid")).filter(sbbidStr -> StringUtils.isNotEmpty(sbbidStr)).map(sbbidStr -> Long.valueOf(sbbidStr)).collect(Collectors.toList());
                    if (EmptyCheckUtils.isNotEmpty(sbbids)) {
                        DynamicObjectCollection sbbs = declareReportDao.queryDeclareReportBySbbid(sbbids);
                        // If two records share an id, the later one wins instead of toMap throwing
                        // on the duplicate key.
                        Map<String, DynamicObject> riskMap = (Map) sbbs.stream().collect(Collectors.toMap(dyo -> dyo.getString("id"), dyo -> dyo, (oldVal, newVal) -> newVal));
                        for (DynamicObject row : rows) {
                            String sbbid = idMap.get(row.getString("id"));
                            DynamicObject sbbDyo = riskMap.get(sbbid);
                            // A row whose bill has no sbbid, or whose sbbid matches no record,
                            // gets blank statuses instead of stale values.
                            if (sbbDyo == null) {
                                row.set("declarestatus", "");
                                row.set("paystatus", "");
                                continue;
                            }
                            // Each column is written only if the row carries that property,
                            // because a user's column layout may leave it out.
                            if (row.containsProperty(REPLACEMENT)) {
                                String riskContent = sbbDyo.getString("riskcontent");
                                // The stored risk code is turned into display text; an unknown
                                // code shows as empty.
                                row.set(REPLACEMENT, DeclareUtils.RISK_CONTENT_MAP.getOrDefault(riskContent, ""));
                            }
                            if (row.containsProperty("declarestatus")) {
                                row.set("declarestatus", sbbDyo.get("declarestatus"));
                            }
                            if (row.containsProperty("paystatus")) {
                                row.set("paystatus", sbbDyo.getString("paystatus"));
                            }
                        }
                    }
                }
                return rows;
            }
        };
        //设置最大返回数据量，查询不分页处理
        ListUserOption user = new ListUserOption();
        // The limit of 1000000000 acts as no limit, so the whole query result is returned without
        // paging.
        user.setMaxReturnData(1000000000);
        list.setListUserOption(user);
        args.setListDataProvider(list);
    }


    /**
     * 列表组装
     */
    @Override
    public void packageData(PackageDataEvent e) {
        // Formats three kinds of column: the tax period, the risk-text link and the two status
        // combos.
        DynamicObject data = e.getRowData();
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        // The period column shows start and end together, for example "<skssqq formatted>-<skssqz
        // formatted>", both with DateUtils.YYYYMMDD_CHINESE.
        if ("skssqq".equals(columnDesc.getKey())) {
            String skssqq = DateUtils.format(data.getDate("skssqq"), DateUtils.YYYYMMDD_CHINESE);
            String skssqz = DateUtils.format(data.getDate("skssqz"), DateUtils.YYYYMMDD_CHINESE);
            e.setFormatValue(skssqq + "-" + skssqz);
        } else if (REPLACEMENT.equals(columnDesc.getKey())) {
            String riskContentNormalStr = DeclareUtils.getRiskContentNormalStr();
            // When the risk text is the normal-state text, the column is added to the no-link
            // keys, so only rows with a real risk can be clicked to open the risk dialog.
            if (riskContentNormalStr.equals(e.getFormatValue())) {
                e.getNoLinkKey().add(REPLACEMENT);
            }
        } else if ("declarestatus".equals(columnDesc.getKey()) || "paystatus".equals(columnDesc.getKey())) {
            // A fresh tcvat_nsrxx object is built only to reach its combo metadata; the stored
            // code in the row is turned into that combo's display name.
            ComboProp comboProp = (ComboProp) BusinessDataServiceHelper.newDynamicObject("tcvat_nsrxx").getDynamicObjectType().getProperty(columnDesc.getKey());
            e.setFormatValue(comboProp.getItemByName((String) data.get(columnDesc.getKey())));
        }
    }

    /**
     * Moves the declarestatus and paystatus conditions onto tcvat_nsrxx, because the provider
     * fills those columns from that entity rather than from the bill.
     */
    @Override
    public void setFilter(SetFilterEvent e) {
        // 按照申报id倒序，同一个申报中多个税种按照entryentity.taxtypes正序
        e.setOrderBy("id desc,entryentity.taxtypes asc");
        // 获取所有的查询条件
        List<QFilter> qFilters = e.getQFilters();
        // 查询条件放入该集合中，并写入到事件对象的查询条件中
        List<QFilter> filters = new ArrayList<>(qFilters.size());
        // tcvat_nsrxx需要单独处理的字段，放入到该集合中
        List<QFilter> declareFilters = new ArrayList<>(qFilters.size());
        // Conditions on the two status fields are split off; every other condition is passed
        // through unchanged.
        for (QFilter qFilter : qFilters) {
            // 拿到查询条件的 字段名
            String property = qFilter.getProperty();
            if ("declarestatus".equals(property)) {
                declareFilters.add(qFilter);
            } else if ("paystatus".equals(property)) {
                declareFilters.add(qFilter);
            } else {
                // 非declareFilters中的查询条件，直接加入到filters中
                filters.add(qFilter);
            }
        }
        // The split-off conditions are run on tcvat_nsrxx, and the ids they match become one "id
        // in" condition, so bill ids are treated as tcvat_nsrxx ids.
        if (!declareFilters.isEmpty()) {
            // 如果declareFilters中存在数据，则针对tcvat_nsrxx中做查询，查询结果记录id放入到filters中
            DynamicObjectCollection ids = QueryServiceHelper.query("tcvat_nsrxx", "id", declareFilters.toArray(new QFilter[0]));
            // With no match, "id = 0" is added so the list comes back empty rather than dropping
            // the status filter and showing everything.
            if (!ids.isEmpty()) {
                filters.add(new QFilter("id", "in", ids.stream().map(dyo -> dyo.get("id")).collect(Collectors.toList())));
            } else {
                filters.add(new QFilter("id", "=", 0));
            }
        }
        // 将所有的查询条件放入到事件对象中
        e.getQFilters().clear();
        // The event's filter list is replaced, not appended to, so the original status conditions
        // do not reach the bill query.
        e.getQFilters().addAll(filters);
        super.setFilter(e);
    }

    /**
     * Before the apply operation runs, it is cancelled with a tip when
     * PrepayDeclareService.hasEmptyCollection returns true for the selected keys.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only a Donothing operation with key "apply" is checked; every other operation passes
        // through.
        if (args.getSource() instanceof Donothing && ((Donothing) args.getSource()).getOperateKey().equals("apply")) {
            Object[] primaryKeyValues = args.getListSelectedData().getPrimaryKeyValues();
            boolean hasEmptyCollection = PrepayDeclareService.hasEmptyCollection(primaryKeyValues);
            if (hasEmptyCollection) {
                this.getView().showTipNotification(ResManager.loadKDString("预缴申报表未生成，请点击底稿的下一步生成申报表后再进行手工申报", "PrepayDeclareQueryListPlugin_21", "taxc-tcvat", new Object[0]));
                args.setCancel(true);
            }
        }

    }

    /**
     * Sends each finished operation to its handler by operate key; some handlers run only when the
     * result reports success.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        OperationResult opResult = afterDoOperationEventArgs.getOperationResult();
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // With no operation result, nothing is refreshed or shown.
        if (opResult==null) {
            return;
        }
        //业务执行失败且有提示信息时，不再刷新列表
        if (!opResult.isSuccess()) {
            // 如果是反审核操作，则不做任何处理
            if ("unaudit".equals(operateKey)) {
                String msg = opResult.getMessage();
                if (msg != null) {
                    return;
                }
            } else if ("pay".equals(operateKey) || "apply".equals(operateKey) || "cancelapply".equals(operateKey) || "cancelpay".equals(operateKey)) {
                String msg = opResult.getMessage();
                if (msg != null) {
                    // A single-line message becomes an error notification; a message of several
                    // lines is shown as a modal operation result, with the form's show type set to
                    // modal first.
                    String[] messages = msg.split(SEPARATOR);
                    if (messages.length == 1) {
                        getView().showErrorNotification(msg);
                    } else {
                        getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
                        OperationResult operationResult = new OperationResult();
                        operationResult.setSuccess(false);
                        operationResult.setMessage(msg);
                        getView().showOperationResult(operationResult);
                    }
                    return;
                }
            }
        }


        // The selection is read from the list control, not from the operation event; several
        // handlers below use it.
        BillList billlist = (BillList) this.getControl("billlistap");
        ListSelectedRowCollection list = billlist.getSelectedRows();

        // Export writes the selected declaration to an xlsx file built from its template and opens
        // the file's URL.
        if ("export".equals(afterDoOperationEventArgs.getOperateKey())) {
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                if (list == null || list.isEmpty()) {
                    getView().showTipNotification(ResManager.loadKDString("请先选择需要导出的记录", "PrepayDeclareQueryListPlugin_0", "taxc-tctb-formplugin", new Object[0]));
                    return;
                }
                // Selected rows are reduced to distinct primary keys, because entry rows of one
                // bill share a key; more than one distinct bill is refused.
                Set<Object> collect = Arrays.stream(list.getPrimaryKeyValues()).collect(Collectors.toSet());
                if (collect.size() > 1) {
                    getView().showTipNotification(ResManager.loadKDString("暂不支持导出多份申报表，请选择一条申报记录再操作导出", "PrepayDeclareQueryListPlugin_1", "taxc-tctb-formplugin", new Object[0]));
                    return;
                }

                // After the check above, the first row's key stands for the single selected bill.
                String pk = list.get(0).getPrimaryKeyValue().toString();
                DynamicObject bill = BusinessDataServiceHelper.loadSingle(pk, "tcvat_prepay_declare_bill");
                // The bill's sbbid loads its tcvat_nsrxx record, which supplies the org, the
                // declaration type and the period start.
                DynamicObject bill_main = BusinessDataServiceHelper.loadSingle(bill.getLong("sbbid"), "tcvat_nsrxx");
                DynamicObject org = bill_main.getDynamicObject("org");
                String type = bill_main.getString("type");
                // The file name starts with the type's display name, or the raw type when it has
                // no name, followed by an underscore; the org name and the "yyyy-MM" of the period
                // start come next.
                String fileName = TemplateTypeConstant.getNsrtypemap().getOrDefault(type, type) + "_";
                if (org != null){
                    fileName += org.getString("name");
                    // Orgs set as zero-declaration in the tcvat system parameter cannot export;
                    // the check is made only when the record has an org.
                    boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter("tcvat", "zerodeclare", org.getLong("id"));
                    if (zerodeclare) {
                        getView().showErrorNotification(String.format(ResManager.loadKDString("【%s】为核定零申报组织，不支持引出。", "PrepayDeclareQueryListPlugin_20", "taxc-tcvat", new Object[0]), org.getString("name")));
                        return;
                    }
                }

                Date date = (Date) bill_main.get("skssqq");
                // The template is looked up by type with the period start passed as both ends of
                // the date range.
                DynamicObject template = TemplateUtilsOld.getTemplateObject(type, date, date);
                if (template == null) {
                    getView().showErrorNotification(ResManager.loadKDString("导出失败，模板不存在", "PrepayDeclareQueryListPlugin_2", "taxc-tctb-formplugin", new Object[0]));
                    return;
                }
                fileName += DateUtils.format(date, "yyyy-MM");

                // Template cell values for this bill, fetched by type and bill key with "_" as the
                // separator argument.
                Map<String, String> valMap = TemplateShowUtils.queryData(type, pk, "_");

                // The generated workbook goes into the temp file cache, which returns a download
                // URL; 5000 is passed as the cache timeout.
                String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".xlsx", TemplateShowUtils.getDownResultExcelFile(template, valMap), 5000);
                String serviceAppId = getView().getFormShowParameter().getServiceAppId();
                String entityNum = ((IListView) (this.getView())).getBillFormId();
                // Permission for the temp URL is recorded for this app and list entity before the
                // URL is opened.
                PermissionUtils.putTempFilePermissionCache(urls, serviceAppId, entityNum, "4730fc9f000004ae");
                getView().openUrl(urls);

            }
        } else if ("apply".equals(afterDoOperationEventArgs.getOperateKey())) {
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                // 进行申报，处理相关数据
                if (list == null || list.isEmpty()) {
                    return;
                } else {
                    // distinct() keeps one entry per bill when several entry rows of the same bill
                    // are selected.
                    List<Object> pklist = list.stream().map(ListSelectedRow::getPrimaryKeyValue).distinct().collect(Collectors.toList());

                    List<DynamicObject> declareList = new ArrayList<>(pklist.size());
                    List<DynamicObject> declareMainList = new ArrayList<>(pklist.size());

                    // 循环每个申报，处理相关数据
                    for (Object pk : pklist) {
                        DynamicObject declare = BusinessDataServiceHelper.loadSingle(pk, "tcvat_prepay_declare_bill");
                        declare.set("declarestatus", "declared");
                        declare.set("modifytime", new Date());
                        declare.set("modifier", RequestContext.get().getUserId());
                        declare.set("sbrq", new Date());
                        declare.set("declarer", RequestContext.get().getUserId());

                        // The tcvat_nsrxx record is loaded with the bill's own primary key, so
                        // bill and record must share an id.
                        DynamicObject declareMain = BusinessDataServiceHelper.loadSingle(pk, "tcvat_nsrxx");
                        declareMain.set("declarestatus", "declared");
                        declareMain.set("modifytime", new Date());
                        //处理缴纳状态
                        BigDecimal bqybtse = declare.getBigDecimal("bqybtse");
                        // The record is marked nopay when the amount due, bqybtse, is at most 1,
                        // and unpaid otherwise; for example 0.80 and 1.00 give nopay, while 1.01
                        // gives unpaid.
                        if (BigDecimal.ONE.compareTo(bqybtse) >= 0){
                            declareMain.set("paystatus", "nopay");
                        }else{
                            declareMain.set("paystatus", "unpaid");
                        }

                        declareMain.set("billno", declare.getString("declareserialno"));
                        declareMain.set("modifier", RequestContext.get().getUserId());
                        // Tax authority comes from the bill's prepay project's tax office; this
                        // call needs both prepayproject and its taxoffice to be set.
                        declareMain.set("taxauthority", declare.getDynamicObject("prepayproject").
                                getDynamicObject("taxoffice").get("id"));

                        //更新增值税发票
                        PrepayDeclareService.updateVatinvoice(declare, true);
                        declareList.add(declare);
                        declareMainList.add(declareMain);
                    }
                    // 保存申报数据
                    try (TXHandle txHandle = TX.required()) {
                        try {
                            if (declareList.size() > 0) {
                                SaveServiceHelper.save(declareList.toArray(new DynamicObject[declareList.size()]));
                            }
                            if (declareMainList.size() > 0) {
                                SaveServiceHelper.save(declareMainList.toArray(new DynamicObject[declareMainList.size()]));
                            }
                            declareList.forEach(declareItem -> {
                                //更新发票占用明细
                                PrepayDeclareService.updateVatinvoice(declareItem, true);
                            });
                            // Only records that need payment go to
                            // DeferPayApplyService.manualDeclare; nopay records are left out.
                            List<Long> sbbIds = declareMainList.stream().filter(item -> !"nopay".equals(item.getString("paystatus")))
                                    .map(item -> item.getLong("id")).collect(Collectors.toList());
                          DispatchServiceHelper.invokeBizService("taxc","bdtaxr", "DeferPayApplyService", "manualDeclare", new Object[]{sbbIds});
                        } catch (Throwable err) {
                            txHandle.markRollback();
                            throw err;
                        }
                    }
                    // The list is refreshed after the transaction closes, so it shows the
                    // committed statuses.
                    billlist.refresh();
                    this.getView().showSuccessNotification(ResManager.loadKDString("申报成功", "PrepayDeclareQueryListPlugin_5", "taxc-tctb-formplugin", new Object[0]));
                }
            }
        } else if ("cancelapply".equals(afterDoOperationEventArgs.getOperateKey())) {
            // Cancel apply puts the selected bills and their tcvat_nsrxx records back to editing
            // in one transaction.
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                if (list == null || list.isEmpty()) {
                    return;
                } else {
                    List<Object> ids = list.stream().map(ListSelectedRow::getPrimaryKeyValue).distinct().collect(Collectors.toList());
                    boolean success = false;
                    try (TXHandle txHandle = TX.required()) {
                        try {
                            // The bill is reset first, which also releases its invoice usage; the
                            // tcvat_nsrxx record with the same ids is reset next.
                            success = this.cancelApply(ids, "tcvat_prepay_declare_bill", true);
                            this.cancelApply(ids, "tcvat_nsrxx", false);
                            if (success) {
                                // success is the value cancelApply returns for the bill entity;
                                // after that, DeferPayApplyService.cancelDeclare is called, the
                                // list is refreshed and a notice is shown.
                                DispatchServiceHelper.invokeBizService("taxc","bdtaxr", "DeferPayApplyService", "cancelDeclare", new Object[]{ids});
                                billlist.refresh();
                                this.getView().showSuccessNotification(ResManager.loadKDString("取消申报成功", "PrepayDeclareQueryListPlugin_6", "taxc-tctb-formplugin", new Object[0]));
                            }
                        } catch (Throwable err) {
                            txHandle.markRollback();
                            throw err;
                        }
                    }
                }
            }
        } else if (TBLNEW.equals(afterDoOperationEventArgs.getOperateKey()) && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            // Opens the prepay declaration home page in a new main tab, with this plugin as the
            // callback owner.
            PageShowCommon.showForm(ShowType.MainNewTabPage, "tcvat_prepay_declare_home", this.getView(), null, this);
        } else if ("submit".equals(afterDoOperationEventArgs.getOperateKey())) {
            // Submitted bills are passed to syncBillstatus with status "B", using only the ids
            // that succeeded.
            PrepayDeclareService.syncBillstatus(afterDoOperationEventArgs.getOperationResult().getSuccessPkIds().toArray(), "B");
        } else if ("audit".equals(afterDoOperationEventArgs.getOperateKey())) {
            // 数据刷新
            PrepayDeclareService.refreshElement(list);
            // Audit first refreshes data for the selected rows, then syncs the successful ids to
            // status "C".
            PrepayDeclareService.syncBillstatus(afterDoOperationEventArgs.getOperationResult().getSuccessPkIds().toArray(), "C");
        } else if ("unaudit".equals(afterDoOperationEventArgs.getOperateKey())) {
            // Unaudit sets billstatus back to "A" on bills whose declaration record is not in a
            // declared, declaring, submitted or importing state.
            List<Object> pkIds = afterDoOperationEventArgs.getOperationResult().getSuccessPkIds();
            DynamicObjectCollection sbb = QueryServiceHelper.query("tcvat_nsrxx", "id,declarestatus", new QFilter[]{new QFilter("id", "in", pkIds)});
            if (!sbb.isEmpty()) {
                List<Object> ids = new ArrayList<>(sbb.size());
                for (DynamicObject dyo : sbb) {
                    String declareStatus = dyo.getString("declareStatus");
                    // Only records outside these four states are collected; the others keep their
                    // billstatus.
                    if (!"declared".equals(declareStatus) && !"declaring".equals(declareStatus) && !"submitted".equals(declareStatus) && !"importing".equals(declareStatus)) {
                        ids.add(dyo.get("id"));
                    }
                }
                DynamicObject[] prepayList = BusinessDataServiceHelper.load("tcvat_prepay_declare_bill",
                        "org,skssqq,skssqz,sblx,billstatus,declarestatus,paystatus",
                        new QFilter[]{new QFilter("id", "in", ids)});
                if (prepayList != null && prepayList.length > 0) {
                    // billstatus is changed in memory for each loaded bill, and the bills are
                    // saved in one call before the list is refreshed.
                    Arrays.stream(prepayList).forEach(prepay -> prepay.set("billstatus", "A"));
                    SaveServiceHelper.save(prepayList);
                    billlist.refresh();
                }
            }
        } else if ("unsubmit".equals(afterDoOperationEventArgs.getOperateKey())) {
            // Unsubmit syncs the successful ids back to status "A".
            PrepayDeclareService.syncBillstatus(afterDoOperationEventArgs.getOperationResult().getSuccessPkIds().toArray(), "A");
        } else if ("pay".equals(afterDoOperationEventArgs.getOperateKey())) {

            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                // A successful pay operation only opens the date dialog; the payment is written in
                // closedCallBack when "payDateConfirm" returns.
                FormShowParameter param = new FormShowParameter();

                param.setFormId("bdtaxr_paydate_confirm");

                param.getOpenStyle().setShowType(ShowType.NonModal);

                CloseCallBack closeCallBack = new CloseCallBack(this, "payDateConfirm");

                param.setCloseCallBack(closeCallBack);

                getView().showForm(param);

            }

        } else if ("cancelpay".equals(afterDoOperationEventArgs.getOperateKey())) {
            if (afterDoOperationEventArgs.getOperationResult().isSuccess()) {
                // Cancel pay clears payer and pay date. The bill goes back to code "0" and its
                // tcvat_nsrxx record back to "unpaid"; both are loaded by the selected keys.
                List<Object> pkIds = Arrays.asList(list.getPrimaryKeyValues());
                DynamicObject[] prepayList = BusinessDataServiceHelper.load("tcvat_prepay_declare_bill",
                        "org,skssqq,skssqz,sblx,billstatus,declarestatus,paystatus,payer,paydate,modifier,modifytime,deductionperiod,sssbbid",
                        new QFilter[]{new QFilter("id", "in", pkIds)});
                Arrays.stream(prepayList).forEach(prepay -> { prepay.set("paystatus", PAY_STATUS_UNPAID);
                    prepay.set("payer", null);
                    prepay.set("modifytime", new Date());
                    prepay.set("paydate", null);
                    prepay.set("modifier", RequestContext.get().getUserId()); });

                DynamicObject[] declareMains = BusinessDataServiceHelper.load(pkIds.toArray(), MetadataServiceHelper.getDataEntityType("tcvat_nsrxx"));
                for (DynamicObject declareMain : declareMains) {
                    declareMain.set("modifytime", new Date());
                    declareMain.set("paystatus", "unpaid");
                    declareMain.set("payer", null);
                    declareMain.set("modifier", RequestContext.get().getUserId());
                }

                // The records are saved first and the bills after, each as its own save call;
                // DeferPayApplyService.cancelPay is told about the same keys.
                SaveServiceHelper.save(declareMains);

                SaveServiceHelper.save(prepayList);

                DispatchServiceHelper.invokeBizService("taxc","bdtaxr", "DeferPayApplyService", "cancelPay", new Object[]{pkIds});

                billlist.refresh();

            }

        }
    }

    /**
     * Completes the pay flow once the date dialog closes.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        String actionId = closedCallBackEvent.getActionId();
        if (actionId.equals("payDateConfirm")) {
            Date payDate = (Date) closedCallBackEvent.getReturnData();
            // A null return, for example when the dialog is closed without a date, leaves payment
            // untouched.
            if (payDate == null) {
                return;
            }
            BillList billList = (BillList) getView().getControl("billlistap");
            // The selection is read again at close time, so rows picked after the pay operation
            // ran are the ones paid.
            ListSelectedRowCollection list = billList.getSelectedRows();

            List<Object> pkIds = Arrays.asList(list.getPrimaryKeyValues());
            this.pay(billList, pkIds, payDate);
        }

    }

    /**
     * Sets the paid state on both the bills and their tcvat_nsrxx records, with the current user
     * as payer and the given date as pay date.
     */
    private void pay(BillList billlist, List<Object> pkIds, Date payDate) {
        DynamicObject[] prepayList = BusinessDataServiceHelper.load("tcvat_prepay_declare_bill",
                "org,skssqq,skssqz,sblx,billstatus,declarestatus,paystatus,payer,paydate,modifytime,modifier",
                new QFilter[]{new QFilter("id", "in", pkIds)});
        Arrays.stream(prepayList).forEach(prepay -> {
            prepay.set("paystatus", PAY_STATUS_PAID);
            prepay.set("payer", RequestContext.get().getUserId());
            prepay.set("paydate", payDate);
            prepay.set("modifytime", new Date());
            prepay.set("modifier", RequestContext.get().getUserId());
        });

        DynamicObject[] declareMains = BusinessDataServiceHelper.load(pkIds.toArray(), MetadataServiceHelper.getDataEntityType("tcvat_nsrxx"));
        // The records are updated and anything is saved only when at least one bill was loaded;
        // otherwise the method does nothing visible.
        if (prepayList != null && prepayList.length > 0) {
            for (DynamicObject declareMain : declareMains) {
                declareMain.set("paystatus", "paid");
                declareMain.set("modifytime", new Date());
                declareMain.set("modifier", RequestContext.get().getUserId());
                // Pay type "0" is written on the tcvat_nsrxx record only; the bill gets code "1"
                // in paystatus instead.
                declareMain.set("paytype", "0");
                declareMain.set("paydate", payDate);
                declareMain.set("payer", RequestContext.get().getUserId());
            }
            SaveServiceHelper.save(prepayList);
            SaveServiceHelper.save(declareMains);

            // After both saves, DeferPayApplyService.manualPay is called with the same keys, then
            // a success notice is shown and the list refreshed.
            DispatchServiceHelper.invokeBizService("taxc","bdtaxr", "DeferPayApplyService", "manualPay", new Object[]{pkIds});

            this.getView().showSuccessNotification(ResManager.loadKDString("手工缴款成功", "PrepayDeclareQueryListPlugin_7", "taxc-tcvat", new Object[0]));
            billlist.refresh();
        }
    }

    /**
     * 根据所选记录取消申报
     */
    private boolean cancelApply(List<Object> ids, String entryName, boolean needMessage) {

        // 加载申报单据
        DynamicObject[] prepayDynamicObjects = BusinessDataServiceHelper.load(ids.toArray(new Object[0]),
                EntityMetadataCache.getDataEntityType(entryName));
        // 要保存的DynamicObject集合
        List<DynamicObject> prepayUpdateList = new ArrayList<>(ids.size());

        // 循环每个申报表，处理相关数据
        for (DynamicObject dyo : prepayDynamicObjects) {
            // Each loaded object loses its declaration: status back to editing, declaration date
            // cleared and declarer set to 0.
            dyo.set("modifytime", new Date());
            dyo.set("modifier", RequestContext.get().getUserId());
            dyo.set("declarestatus", "editing");
            dyo.set("sbrq", null);
            dyo.set("declarer", 0l);
            prepayUpdateList.add(dyo);
            // 更新取消申报时，对应的发票占用
            if (entryName.equals("tcvat_prepay_declare_bill")) {
                // Invoice usage is released only for bill objects, not for tcvat_nsrxx records.
                PrepayDeclareService.updateVatinvoice(dyo, false);
            }
        }
        // Objects are saved in one batch when any were loaded; the method then returns true.
        if (!CollectionUtils.isEmpty(prepayUpdateList)) {
            SaveServiceHelper.save(prepayUpdateList.toArray(new DynamicObject[prepayUpdateList.size()]));
        }
        return true;
    }

    /**
     * Takes over every hyperlink click in the list: the risk column opens the risk dialog, and any
     * other linked column opens the declaration page read-only.
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // The default link action is cancelled first, so nothing but the handling below runs.
        args.setCancel(true);
        BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
        ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
        if (currentSelectedRowInfo == null) {
            return;
        }
        if (REPLACEMENT.equals(args.getFieldName())) {
            DynamicObject object = BusinessDataServiceHelper.loadSingle(currentSelectedRowInfo.getPrimaryKeyValue(), "tcvat_prepay_declare_bill");
            // The risk dialog is keyed by the bill's sbbid, not by the bill id.
            DeclareUtils.showRiskDialog(object.getString("sbbid"), this.getView());
        } else {
            // 跳转到查看申报表页面
            DynamicObject object = BusinessDataServiceHelper.loadSingle(currentSelectedRowInfo.getPrimaryKeyValue(), "tcvat_prepay_declare_bill");
            // The type is fixed to "zzsyjskb", so showDeclarePageByTaxType always takes its "zzs"
            // branch for this caller.
            String type = "zzsyjskb";
            FormShowParameter param = new FormShowParameter();
            Map<String, Object> customParams = new HashMap<>(4);
            customParams.put("datasource", "hyperlink");
            customParams.put(ORGID_KEY, object.getDynamicObject("accountorg").getString("id"));
            customParams.put("taxorg", object.getDynamicObject("org").getString("id"));
            customParams.put("sblx", "2");
            customParams.put(ORGNAME_KEY, (object.getDynamicObject("accountorg").getString("name")));
            customParams.put("declareserialno", object.getString("declareserialno"));
            // A missing prepay project is sent as an empty string rather than null.
            customParams.put("projectid", null == object.getDynamicObject("prepayproject") ? "" : object.getDynamicObject("prepayproject").getString("id"));
            Date skssqq = object.getDate("skssqq");
            Date skssqz = object.getDate("skssqz");
            customParams.put("templatetype", type);
            String startDate = DateUtils.format(skssqq, "yyyy-MM-dd");
            customParams.put("skssqq", startDate);
            customParams.put("skssqz", DateUtils.format(skssqz, "yyyy-MM-dd"));
            customParams.put("readonly", Boolean.TRUE);
            DynamicObject application = prepayApplicationDao.queryOneIdByDeclarenumber(object.getString("declareserialno"));
            // applyid gets the linked application's id, or the empty or null value that the lookup
            // returned.
            customParams.put("applyid", ObjectUtils.isNotEmpty(application) ? application.getString("id") : application);

            String declarestatus = object.getString("declarestatus");
            // dataType is fixed at "1", so the edit-page override in showDeclarePageByTaxType does
            // not apply here.
            String dataType = "1";
            String accountOrgId = object.getDynamicObject("accountorg").getString("id");
            String taxOrgId = object.getDynamicObject("org").getString("id");
            // The org checks run only when the accounting org and the tax org are the same; the
            // method stops when either check returns true.
            if (accountOrgId.equals(taxOrgId)) {
                DynamicObjectCollection org = TreeUtils.queryOrgListByCondition(TreeUtils.convertParam("id", taxOrgId));
                if (OrgCheckUtil.orgAuth(taxOrgId, this.getView(), org) || OrgCheckUtil.orgEnable( this.getView(), org, true)) {
                    return;
                }
            }

            // A true result from the tcvat license check stops the page from opening.
            if (LicenseCheckServiceHelper.check(taxOrgId, this.getView(), "tcvat")){
                return;
            }

            // A false result from the card check stops the page from opening.
            if (!PrepayDeclareService.checkCard(taxOrgId, this.getView(), this.getPageCache())){
                return;
            }
            showDeclarePageByTaxType(StringUtils.trimToEmpty(type), param, customParams, declarestatus, dataType);
        }
    }

    /**
     * Picks the target form and caption from the type and declaration status, then opens it in a
     * new main tab with the given parameters.
     */
    private void showDeclarePageByTaxType(String type, FormShowParameter param, Map<String, Object> customParams, String declarestatus, String dataType) {
        // For "zzs" types, a declared bill opens the read-only show form and any other status
        // opens the prepay home page.
        if (type.startsWith("zzs")) {
            if (StringUtils.equals("declared", declarestatus)) {
                param.setFormId("tcvat_prepay_declare_show");
            } else {
                param.setFormId("tcvat_prepay_declare_home");
            }
        } else if (StringUtils.equals("declared", declarestatus)) {
            // For other types, the caption joins the type's display name with a suffix from
            // DeclareConstant, depending on the status.
            param.setCaption(TemplateTypeConstant.getNsrtypemap().get(type) + DeclareConstant.getDeclaredDatdCn());
            param.setFormId("bdtaxr_declare_old");
        } else {
            param.setFormId("bdtaxr_declare_edit");
            param.setCaption(TemplateTypeConstant.getNsrtypemap().get(type) + DeclareConstant.getTaxDeclareCn());
            customParams.put("type", type);
        }
        // dataType为2且未申报时，跳转编辑页面
        if (StringUtils.equals("2", dataType) && !StringUtils.equals("declared", declarestatus) && !StringUtils.equals("qysdsnb", type)) {
            customParams.put("type", type);
            param.setFormId("bdtaxr_declare_edit");
            customParams.put("refresh", Boolean.FALSE);
            customParams.put("license", Boolean.FALSE);
            param.setCaption(TemplateTypeConstant.getNsrtypemap().get(type) + DeclareConstant.getDeclaredEditingCn());
        }

        // Custom parameters are set after any changes above, so the type and flags added in the
        // branches reach the opened form.
        param.setCustomParams(customParams);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(param);
    }

}
