/*
 * Lets a user adjust one amount cell of a tax draft in a popup, keeping a history of adjustment
 * records. When the form is created, the subclass fills the right-hand list, then the latest rule
 * and manual adjustment records for the cell are read into the page cache and turned into a
 * two-row card (rule row 0, manual row 1) plus totals. Card edits keep each row's adjusted and
 * total amounts consistent and recompute the grand total. On save, the code checks descriptions,
 * draft and declaration status, and asks for confirmation if the total is negative; it then writes
 * the total into the draft and saves the adjustment records in a new transaction, refreshes the
 * grandparent view and closes. Hyperlink clicks on the data-source grid open a detail list;
 * subclasses can extend the flow through the protected hook methods.
 */
package kd.taxc.tcvat.formplugin.account;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.TzDialogValidHelper;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorg.TaxcOrgDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.draft.StatusUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.AddDeductionEngine;
import kd.taxc.tcvat.business.service.engine.impl.SmallScaleCurrentPaymentEngine;
import kd.taxc.tcvat.business.service.engine.impl.hzsb.ybhz.YbhzAddDeductionEngine;
import kd.taxc.tcvat.business.service.prepay.engine.impl.AccountEngineService;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.enums.AddDeductionRelateEnum;
import kd.taxc.tcvat.common.enums.DraftFieldEnum;

/**
 * @Description 数据源详情调整金额
 */
public abstract class AbstractEditPopFormPlugin extends AbstractFormPlugin implements EntryGridBindDataListener, HyperLinkClickListener {
    /**
     * Written to only when the draft update transaction fails.
     */
    private static final Log LOGGER = LogFactory.getLog(AbstractEditPopFormPlugin.class);
    /**
     * Card entry with exactly two rows built by setCardContent: index 0 is the rule adjustment and
     * index 1 the manual adjustment. saveEditRecordAndMarkDraftModified reads these fixed indices.
     */
    private static final String ENTRYENTITY_CARD = "entryentitycard";
    /**
     * Optional property on data-source rows; it is forwarded to the detail list only when the
     * selected row's type actually has it.
     */
    protected static final String DIFFERENCE_INVOICE = "differenceinvoice";

    /**
     * The hyperlink listener is attached only when the form has an "entryentity" grid, so forms
     * without that grid still load.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        EntryGrid entryGrid = this.getControl("entryentity");
        if (entryGrid != null) {
            entryGrid.addHyperClickListener(this);
        }
    }

    /**
     * Order matters: the subclass fills the list first, then setCardContent calls
     * queryAdjustAmount, which fills the page cache keys that the card and the later save read.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        queryRightList(customParams);
        setCardContent(customParams);
    }

    /**
     * Assumes the card has at least one row, which setCardContent guarantees by always creating
     * two.
     */
    @Override
    public void afterBindData(EventObject e) {
        CardEntry entryentitycard = this.getControl(ENTRYENTITY_CARD);
        // Selecting the card in code does not fire the selection-change logic, so
        // selectRowsChanged is called explicitly for row 0.
        entryentitycard.selectCard(0);
        // 触发切换表头事件
        entryentitycard.selectRowsChanged(Collections.singletonList(0), null);
    }

    /**
     * Only the first entry of the change set is read, so the row index is that of the first
     * changed cell. Edits to adjustment or total fields on a card row keep total = origin +
     * adjustment. With origin 100, entering adjustment 20 sets the total to 120, and entering
     * total 90 sets the adjustment to -10. Any other field change is ignored, and
     * "otheradjustamount" only triggers the grand total refresh.
     */
    public void propertyChanged(@SuppressWarnings("rawtypes") PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        ChangeData changeData = e.getChangeSet()[0];
        int rowIndex = changeData.getRowIndex();
        if (DraftConstant.CARDADJUSTAMOUNT.equals(name) || DraftConstant.CARDTOTALAMOUNT.equals(name) || "otheradjustamount".equals(name)) {
            if (DraftConstant.CARDADJUSTAMOUNT.equals(name)) {
                BigDecimal adjustamount = (BigDecimal) changeData.getNewValue();
                BigDecimal amount = (BigDecimal) this.getModel().getValue(DraftConstant.CARDORIGINAMOUNT, rowIndex);
                // Derives the row total from the new adjustment and this row's origin amount.
                this.getModel().setValue(DraftConstant.CARDTOTALAMOUNT, adjustamount.add(amount), rowIndex);
            }
            if (DraftConstant.CARDTOTALAMOUNT.equals(name)) {
                BigDecimal totalamount = (BigDecimal) changeData.getNewValue();
                BigDecimal amount = (BigDecimal) this.getModel().getValue(DraftConstant.CARDORIGINAMOUNT, rowIndex);
                // Inverse of the branch above: the adjustment is derived back from the typed
                // total.
                this.getModel().setValue(DraftConstant.CARDADJUSTAMOUNT, totalamount.subtract(amount), rowIndex);
            }
            // Recomputed after every relevant edit so the grand total used by check and
            // updateDraftCell matches the card.
            refreshAdjustSumAmount();
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // Only toolbar operations with no server-side processing are handled here. For every such
        // key except "save", the popup simply closes.
        if (args.getSource() instanceof Donothing) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            if ("save".equals(((Donothing) args.getSource()).getOperateKey())) {
                // 校验调整说明是否为空
                if (!TzDialogValidHelper.validTzsmMustInput(this, ENTRYENTITY_CARD, DraftConstant.CARDTZSM,
                        DraftConstant.CARDTOTALAMOUNT, DraftConstant.CARDORIGINAMOUNT)) {
                    // Missing adjustment descriptions stop the save before close() is reached, so
                    // the popup stays open for correction.
                    return;
                }
                // 校验单据状态
                if (check(customParams)) {
                    // check returns true both when the status blocks editing and when a negative
                    // total needs confirmation; confirmCallBack continues the save in the second
                    // case.
                    return;
                }
                // 更新草稿和调整记录
                txUpdate(customParams);
                // 刷新并关闭当前页面
                refresh();
                // Runs only on this direct save path; the save after confirming a negative total
                // goes through confirmCallBack and does not call afterSave.
                afterSave(customParams);
            }
            // Reached after a successful save and for any other no-op operation; closes both this
            // popup and its parent.
            close();
        }
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {
        // Builds the parameters for the detail list of the clicked data-source row. A row with no
        // "table" reference does nothing, and a table without an entity name shows a tip instead.
        int rowIndex = evt.getRowIndex();
        DynamicObject selectedRow = this.getModel().getEntryRowEntity("entryentity", rowIndex);
        DynamicObject table = selectedRow.getDynamicObject("table");
        if (table != null) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            FormShowParameter parameter = new FormShowParameter();
            String entityname = table.getString("entityname");
            if (StringUtils.isEmpty(entityname)) {
                String msg = ResManager.loadKDString("无法获取数据源实体名称。", "AbstractEditPopFormPlugin_6", "taxc-tcvat", new Object[0]);
                getView().showTipNotification(msg);
                return;
            }
            parameter.setCustomParam("entityname", entityname);
            parameter.setCustomParam("entityid", table.getString("id"));
            parameter.setCustomParam("conditionjson", selectedRow.getString("conditionjson"));
            if (selectedRow.containsProperty(DIFFERENCE_INVOICE)) {
                parameter.setCustomParam("differenceinvoice", selectedRow.getBoolean("differenceinvoice"));
            }
            parameter.setCustomParam("datasourceid", table.getLong("id"));
            parameter.setCustomParam("serialno", customParams.get("taxaccountserialno"));
            String updateDraft = (String) customParams.get("updateDraft");
            parameter.setCustomParam("draftEntry", updateDraft);
            parameter.setCustomParam("entityType", customParams.get("entry"));
            // Callers pass the taxpayer type under either a camel-case or a lower-case key; the
            // camel-case key wins when both are present.
            Object taxPayerType = customParams.get("taxPayerType");
            if (Objects.isNull(taxPayerType)) {
                taxPayerType = customParams.get("taxpayertype");
            }
            parameter.setCustomParam("taxPayerType", taxPayerType);
            parameter.setCustomParam("fieldName", customParams.get("fieldName"));

            // The organisation for the detail list depends on the draft being edited: deduction
            // summaries use the row's sub-organisation, and waiting-deduction summaries use the
            // row's organisation. Account summaries look up the organisation by the row's taxpayer
            // name and fall back to the caller's orgid if that lookup fails or has no org. All
            // other drafts use the caller's orgid.
            if (StringUtils.equals("tcvat_hz_deduction_sum", updateDraft)) {
                parameter.setCustomParam("orgid", selectedRow.getString("suborg.id"));
            } else if (StringUtils.equals("tcvat_hz_wait_deduct_sum", updateDraft)
                    || StringUtils.equals("tcvat_hzwaitdeduct_sum_jt", updateDraft)) {
                parameter.setCustomParam("orgid", selectedRow.getString("org.id"));
            } else if (StringUtils.equals("tcvat_hz_account_summary", updateDraft)
                    || StringUtils.equals("tcvat_hz_account_sum_sjjt", updateDraft)) {
                String nsrmc = selectedRow.getString("nsrmc");
                TaxResult<DynamicObject> taxcOrg = TaxcOrgDataServiceHelper.queryTaxcOrgByTaxpayer(nsrmc);
                if (taxcOrg != null && taxcOrg.isSuccess() && taxcOrg.getData().get("org.id") != null) {
                    parameter.setCustomParam("orgid", taxcOrg.getData().getString("org.id"));
                } else {
                    parameter.setCustomParam("orgid", customParams.get("orgid").toString());
                }
            } else {
                parameter.setCustomParam("orgid", customParams.get("orgid").toString());
            }
            // Adds "taxperiod" to the parameters, derived from the row's own period field.
            setPereiod(selectedRow, parameter);
            // Rows whose type has a custom amount field pass its field name, so the detail list
            // sums that column.
            if (selectedRow.getDynamicObjectType().getProperties().containsKey("amountfield")) {// 自定义金额字段名
                DynamicObject amountfield = selectedRow.getDynamicObject("amountfield");
                if (amountfield != null) {
                    parameter.setCustomParam("amountName", amountfield.getString("fieldname"));
                }
            }
            // The subclass hook runs after the standard parameters are set, so it can add or
            // override them; startDate and endDate are written afterwards and win over any hook
            // values.
            addCustomParams(parameter.getCustomParams());

            // The dates come from the grandparent form's parameters; without a parent and
            // grandparent, the click opens nothing.
            if (this.getView().getParentView() != null && this.getView().getParentView().getParentView() != null) {
                Map<String, Object> pParms = this.getView().getParentView().getParentView().getFormShowParameter().getCustomParams();
                parameter.setCustomParam("startDate", pParms.get("startDate"));
                parameter.setCustomParam("endDate", pParms.get("endDate"));

                parameter.setFormId("tcvat_draft_detail_list");
                parameter.getOpenStyle().setShowType(ShowType.NonModal);
                this.getView().showForm(parameter);
            }
        }
    }

    /**
     * 设置查看单据的所属期
     *
     * @param selectedRow  选择的行
     * @param parameter 表单显示参数
     */
    protected void setPereiod(DynamicObject selectedRow, FormShowParameter parameter) {
        // Prefers "taxperiod" over "startdate" when the row type has both. A Date value is
        // formatted as a month string, and any other value is passed as its string form. If the
        // row type has neither property, the parameter is still set, to null.
        DynamicObjectType dot = selectedRow.getDynamicObjectType();
        String tp = null;
        String periodKey = null;
        if (dot.getProperties().containsKey("taxperiod")) {
            periodKey = "taxperiod";
        } else if (dot.getProperties().containsKey("startdate")) {
            periodKey = "startdate";
        }
        if (StringUtils.isNotBlank(periodKey)) {
            Object taxperiod = selectedRow.get(periodKey);
            if (taxperiod instanceof Date) {
                tp = DateUtils.formatMonth(selectedRow.getDate(periodKey));
            } else {
                tp = selectedRow.getString(periodKey);
            }
        }
        parameter.setCustomParam("taxperiod", tp);
    }

    /**
     * Hook for subclasses to add detail-list parameters; the default adds nothing.
     */
    protected void addCustomParams(Map<String, Object> customParams) {

    }

    /**
     * Hook run after a direct save, once the grandparent has been refreshed and before the popup
     * closes; the default does nothing.
     */
    protected void afterSave(Map<String, Object> customParams) {

    }

    /**
     * The draft cell update and the adjustment records are written together in a new transaction.
     * Any failure rolls both back, is logged, and is rethrown as a RuntimeException, so the
     * caller's refresh and close do not run.
     */
    private void txUpdate(Map<String, Object> customParams) {
        try (TXHandle h = TX.requiresNew()) {
            try {
                // 1. 更新草稿单据
                updateDraftCell(customParams);
                // 2. 保存调整记录并标记单据修改
                saveEditRecordAndMarkDraftModified(customParams);
            } catch (Throwable t) {
                h.markRollback();
                LOGGER.error("DATA UPGRADE FAILURE!!!!", t);
                throw new RuntimeException(t);
            }
        }
        // Everything below runs after the transaction has closed.
        String updateDraft = (String) customParams.get("updateDraft");
        String draftpurpose = (String) customParams.get("draftpurpose");

        // 小规模
        if ("zzsxgmnsr".equals(customParams.get("taxpayertype")) &&
                AddDeductionRelateEnum.mapping(updateDraft) && (updateDraft.equals("tcvat_xgm_account_summary") ||
                updateDraft.equals("tcvat_diffdeduct_temp") || updateDraft.equals("tcvat_xgm_account_sum_jt") || updateDraft.equals("tcvat_diffdeduct_sjjt"))
        ) {
            SmallScaleCurrentPaymentEngine smallScaleCurrentPaymentEngine = new SmallScaleCurrentPaymentEngine();
            smallScaleCurrentPaymentEngine.createDraft((String) customParams.get("orgid"), (String) customParams.get("skssqq"), (String) customParams.get("skssqz"),
                    (String) customParams.get("deadline"), draftpurpose, new PageCache(""));
        }
    }


    /**
     * 处理加计扣减草稿
     *
     * @param updateDraft 草稿类型
     * @param orgid       组织ID
     * @param taxperiod   税期
     */
    private void handleAddDeductionDraft(String updateDraft, String orgid, String taxperiod, String taxpayerType) {
        // Only drafts that AddDeductionRelateEnum maps to the additional-deduction draft are
        // regenerated; all others return at once.
        if (AddDeductionRelateEnum.mapping(updateDraft)) {
            //小规模草稿数据源无需重新生成
            if (updateDraft.equals("tcvat_xgm_account_summary") || updateDraft.equals("tcvat_diffdeduct_temp")
                    || updateDraft.equals("tcvat_xgm_account_sum_jt") || updateDraft.equals("tcvat_diffdeduct_sjjt")) {
                return;

            }
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // Drafts whose key contains "hz" take their period from taxperiod. For example,
            // "YYYY-MM" becomes "YYYY-MM-01" as the start, and the end is derived from the last
            // date of that month. Only the three listed summary taxpayer types run the summary
            // engine; for any other type the model is built but nothing is inserted.
            if (updateDraft.contains("hz")) {
                Date skssqq = DateUtils.stringToDate(taxperiod + "-01");
                Date skssqz = DateUtils.getDayFirst(DateUtils.getLastDateOfMonth(skssqq));
                TcvatEngineModel engineModel = TaxDeclareHelper.buildEngineModel(orgid,
                        DateUtils.format(skssqq), DateUtils.format(skssqz), taxpayerType, null, (String) customParams.get("draftpurpose"));

                if ("zzsybnsr_yz_zjg".equals(taxpayerType) || "zzsybnsr_ybhz".equals(taxpayerType) || "zzsybnsr_hz_zjg".equals(taxpayerType)) {
                    YbhzAddDeductionEngine ybhzAddDeductionEngine = new YbhzAddDeductionEngine();
                    ybhzAddDeductionEngine.insertData(engineModel, orgid, skssqq, skssqz);
                }
            } else {
                // 检查草稿状态并获取日期信息
                String entryName = ((String) customParams.get("draftnumber")).startsWith("VATACCURE") ? "tpo_declare_main_tsd" : "tctb_draft_main";
                String selectFileds = ((String) customParams.get("draftnumber")).startsWith("VATACCURE") ? "skssqq as startdate,skssqz as enddate,templatetype,draftpurpose" : "startdate,enddate,templatetype,draftpurpose";

                DynamicObject draft = QueryServiceHelper.queryOne(entryName, selectFileds,
                        new QFilter[]{new QFilter("billno", "=", customParams.get("draftnumber"))});
                // If no draft matches the number, nothing is regenerated.
                if (draft != null) {
                    String startdateStr = DateUtils.format(draft.getDate("startdate"));
                    String enddateStr = DateUtils.format(draft.getDate("enddate"));
                    // The engine takes the template type without its prefix and suffix:
                    // "draft_xxx_sjjt" becomes "xxx".
                    TcvatEngineModel engineModel = TaxDeclareHelper.buildEngineModel(orgid,
                            startdateStr, enddateStr, draft.getString("templatetype").replace("draft_", "").replace("_sjjt", ""), null, draft.getString("draftpurpose")); // 构建引擎模型

                    // 调用加计扣减引擎插入数据
                    AddDeductionEngine engine = new AddDeductionEngine();
                    engine.insertData(orgid, engineModel); // 插入草稿数据
                }
            }
        }
    }

    /**
     * 校验数据
     *
     * @param customParams 前一页面的参数
     * @return 是否校验不通过
     */
    protected boolean check(Map<String, Object> customParams) {
        // Returns true to stop the save. Prepaid-tax drafts are looked up by their declaration
        // serial number with a fixed template type. Other drafts are looked up by bill number in
        // the page and fields chosen by TaxDeclareHelper, with the template type taken from the
        // draft minus its "draft_" prefix.
        String draftnumber = (String) customParams.get("draftnumber");
        DynamicObject draftObject;

        String templateType;

        //yjs 预缴税款
        if ("zzsyjskb".equals(customParams.get("taxpayertype"))) {
            templateType = "zzsyjskb";
            QFilter draftNumberFilter = new QFilter("declareserialno", "=", draftnumber);
            draftObject = QueryServiceHelper.queryOne("tcvat_prepay_declare_bill",
                    "id,org,billstatus,skssqq as startdate,skssqz as enddate", new QFilter[]{draftNumberFilter});
        } else {
            QFilter draftNumberFilter = new QFilter("billno", "=", draftnumber);
            draftObject = QueryServiceHelper.queryOne(TaxDeclareHelper.getDraftQueryPage(draftnumber),
                    TaxDeclareHelper.getDraftQueryFileds(draftnumber), new QFilter[]{draftNumberFilter});
            // A missing draft leaves templateType null, and the status checks below are then
            // skipped entirely.
            templateType = draftObject != null ? draftObject.getString("templatetype").replace("draft_", "") : null;
        }
        // 草稿单据校验
        if (draftObject != null) {
            String billstatus = draftObject.getString("billstatus");
            // Draft status "C" is rejected as already audited and "B" as already submitted.
            if ("C".equals(billstatus)) {
                getView().showErrorNotification(ResManager.loadKDString("该组织数据已审核，不支持修改", "AbstractEditPopFormPlugin_3", "taxc-tcvat", new Object[0]));
                return true;
            }
            if ("B".equals(billstatus)) {
                getView().showErrorNotification(ResManager.loadKDString("该组织数据已提交，不支持修改", "AbstractEditPopFormPlugin_4", "taxc-tcvat", new Object[0]));
                return true;
            }
            // 申报单据校验
            DynamicObject declareReportStatus = null;

            // The matching declaration report is checked too: for prepaid tax by serial number,
            // otherwise by template type, organisation and period. Status "B" or "C" on the report
            // also blocks the change.
            if ("zzsyjskb".equals(customParams.get("taxpayertype"))) {
                declareReportStatus = QueryServiceHelper.queryOne("tcvat_nsrxx", "billstatus",
                        new QFilter[]{new QFilter("serialno", "=", draftnumber)});
            } else {
                declareReportStatus = StatusUtils.queryDeclareReport(templateType, draftObject.getString("org"),
                        draftObject.getString("startdate"), draftObject.getString("enddate"));
            }
            if (declareReportStatus != null) {
                billstatus = declareReportStatus.getString("billstatus");
                if ("B".equals(billstatus) || "C".equals(billstatus)) {
                    getView().showErrorNotification(ResManager.loadKDString("该组织申报表已提交或审核，不支持修改", "AbstractEditPopFormPlugin_5", "taxc-tcvat", new Object[0]));
                    return true;
                }
            }
        }

        // The grand total is read through toString, so it must be present and numeric. Only a
        // strictly negative total asks for confirmation; zero passes. The dialog uses callback id
        // "save", and returning true stops beforeDoOperation, so the save only continues in
        // confirmCallBack if the user picks Yes.
        if (new BigDecimal(this.getModel().getValue(DraftConstant.ADJUSTSUMAMOUNT).toString()).doubleValue() < 0) {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("save", this);
            Map<Integer, String> btnNameMaps = new HashMap<>();
            btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "AbstractEditPopFormPlugin_7", "taxc-tcvat", new Object[0]));
            btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确定", "AbstractEditPopFormPlugin_2", "taxc-tcvat", new Object[0]));
            MessageBoxOptions options = MessageBoxOptions.OKCancel;
            String msg = ResManager.loadKDString("调整后的值为负值，请确认是否继续","AbstractEditPopFormPlugin_1" , "taxc-tcvat", new Object[0]);
            getView().showConfirm(msg, "", options, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
            return true;
        }
        return false;
    }

    /**
     * 调整金额为负值时，提示后确定的回调函数
     *
     * @param e MessageBoxClosedEvent
     */
    public void confirmCallBack(MessageBoxClosedEvent e) {
        // Resumes the save held back by check. Descriptions and statuses were already validated
        // before the dialog was shown, so only the write, refresh and close are performed.
        String callBackId = e.getCallBackId();
        if ("save".equals(callBackId) && e.getResult() == MessageBoxResult.Yes) {
            Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
            // 更新草稿和调整记录
            txUpdate(customParams);
            // 刷新并关闭当前页面
            refreshAndClose();
        }
    }

    /**
     * 保存调整记录 并 更新草稿单据是否变更
     *
     * @param customParams 前一页面的参数
     */
    private void saveEditRecordAndMarkDraftModified(Map<String, Object> customParams) {
        // Compares each card row with the values queryAdjustAmount cached when the popup opened. A
        // record is added when the amount differs, or when an earlier description existed and the
        // new one differs. With no earlier record, the old description is null, so a
        // description-only edit adds nothing. For example, old rule 0 and new 15 give a type "1"
        // record with tzszq 0 and tzszh 15.
        List<DynamicObject> saveList = new ArrayList<>();
        // 规则调整
        BigDecimal oldRuleAdjustAmount = new BigDecimal(this.getView().getPageCache().get("oldRuleAdjustAmount"));
        BigDecimal ruleAdjustAmount = (BigDecimal) this.getModel().getValue(DraftConstant.CARDADJUSTAMOUNT, 0);
        // 手工调整
        BigDecimal oldManualAdjustAmount = new BigDecimal(this.getView().getPageCache().get("oldManualAdjustAmount"));
        BigDecimal manualAdjustAmount = (BigDecimal) this.getModel().getValue(DraftConstant.CARDADJUSTAMOUNT, 1);
        // 调整说明
        String tzsm0 = (String) this.getModel().getValue(DraftConstant.CARDTZSM, 0);
        Object oldRuleTzsm = this.getView().getPageCache().get("oldRuleTzsm");
        Object oldManualTzsm = this.getView().getPageCache().get("oldManualTzsm");
        // 新增规则调整行
        if (ruleAdjustAmount.compareTo(oldRuleAdjustAmount) != 0 || (oldRuleTzsm != null && !Objects.equals(tzsm0, oldRuleTzsm))) {
            DynamicObject adjustObj = BusinessDataServiceHelper.newDynamicObject(DraftConstant.TCVAT_DRAFT_EDIT);
            adjustObj.set("adjusttype", "1");
            adjustObj.set("itemname", customParams.get("description"));
            adjustObj.set("taxorg", customParams.get("orgid"));
            adjustObj.set("tzszq", oldRuleAdjustAmount);
            adjustObj.set("tzszh", ruleAdjustAmount);
            adjustObj.set("tzsm", tzsm0);
            adjustObj.set("draftid", customParams.get("id"));
            adjustObj.set("drafttype", customParams.get("drafttype"));
            // The row code is built the same way as the filter in queryAdjustAmount, so the next
            // popup for this cell finds this record as its latest.
            adjustObj.set("rowcode", DraftFieldEnum.mapping((String) customParams.get("drafttype"), (String) customParams.get("fieldName")));
            adjustObj.set("originamount", this.getModel().getValue(DraftConstant.CARDORIGINAMOUNT, 0));
            adjustObj.set("draftnumber", customParams.get("draftnumber"));
            adjustObj.set("creator", RequestContext.get().getUserId());
            adjustObj.set("createtime", new Date());
            adjustObj.set("isrefreshmodify", Boolean.FALSE);
            saveList.add(adjustObj);
        }
        // 新增手工调整行
        String tzsm1 = (String) this.getModel().getValue(DraftConstant.CARDTZSM, 1);
        if (manualAdjustAmount.compareTo(oldManualAdjustAmount) != 0 || (oldManualTzsm != null && !Objects.equals(tzsm1, oldManualTzsm))) {
            DynamicObject adjustObj = BusinessDataServiceHelper.newDynamicObject(DraftConstant.TCVAT_DRAFT_EDIT);
            // Manual records carry "--" for item and tax organisation, but still store the origin
            // amount from the rule row.
            adjustObj.set("adjusttype", "2");
            adjustObj.set("itemname", "--");
            adjustObj.set("taxorg", "--");
            adjustObj.set("tzszq", oldManualAdjustAmount);
            adjustObj.set("tzszh", manualAdjustAmount);
            adjustObj.set("tzsm", tzsm1);
            adjustObj.set("draftid", customParams.get("id"));
            adjustObj.set("drafttype", customParams.get("drafttype"));
            adjustObj.set("rowcode", DraftFieldEnum.mapping((String) customParams.get("drafttype"), (String) customParams.get("fieldName")));
            adjustObj.set("originamount", this.getModel().getValue(DraftConstant.CARDORIGINAMOUNT, 0));
            adjustObj.set("draftnumber", customParams.get("draftnumber"));
            adjustObj.set("creator", RequestContext.get().getUserId());
            adjustObj.set("createtime", new Date());
            adjustObj.set("isrefreshmodify", Boolean.FALSE);
            saveList.add(adjustObj);
        }
        // Subclasses may append more records to saveList; they are saved in the same batch and
        // count towards marking the draft modified.
        addRollOutRecord(tzsm0, tzsm1, oldRuleTzsm, oldManualTzsm, customParams, saveList, oldRuleAdjustAmount, oldManualAdjustAmount, ruleAdjustAmount, manualAdjustAmount);
        // 保存调整记录 并 标记草稿单据是否变更
        if (saveList.size() > 0) {
            SaveServiceHelper.save(saveList.toArray(new DynamicObject[0]));
            markDraftModified((String) customParams.get("draftnumber"));
        }
    }

    /**
     * 填充rollout申报行
     *
     * @param tzsm0              规则调整说明
     * @param tzsm1              手工调整说明
     * @param oldRuleTzsm        旧规则调整说明
     * @param oldManualTzsm      旧手工调整说明
     * @param customParams       参数
     * @param saveList           要保存的实体
     * @param oldRuleAdjustAmount      旧规则调整值
     * @param oldManualAdjustAmount    旧手动调整值
     * @param ruleAdjustAmount   规则调整值
     * @param manualAdjustAmount 手动调整值
     */
    protected void addRollOutRecord(String tzsm0, String tzsm1, Object oldRuleTzsm, Object oldManualTzsm, Map<String, Object> customParams, List<DynamicObject> saveList, BigDecimal oldRuleAdjustAmount, BigDecimal oldManualAdjustAmount, BigDecimal ruleAdjustAmount, BigDecimal manualAdjustAmount) {
    }

    /**
     * 更新草稿单据是否变更字段
     *
     * @param draftnumber 草稿单据编码
     */
    protected void markDraftModified(String draftnumber) {
        // Flags the draft with value 1 through TaxDeclareHelper; subclasses may override this.
        TaxDeclareHelper.markDraftModified(draftnumber, 1);
    }

    /**
     * 设置右侧表格数据
     *
     * @param customParams 左侧传来的参数
     */
    protected abstract void queryRightList(Map<String, Object> customParams);

    /**
     * 根据 草稿ID | 行key | 草稿类型 查询规则调整值和手工调整值
     *
     * @param customParams 左侧传来的参数
     */
    private void queryAdjustAmount(Map<String, Object> customParams) {
        // Finds every adjustment record for this draft id, draft type and mapped row code, then
        // caches the latest values per adjustment type. Old amounts are always cached, defaulting
        // to zero. Old descriptions are cached only when a record of that type exists.
        QFilter draftTypeFilter = new QFilter("drafttype", "=", customParams.get("drafttype"));
        QFilter draftIdFilter = new QFilter("draftid", "=", customParams.get("id"));
        String fieldName = DraftFieldEnum.mapping((String) customParams.get("drafttype"), (String) customParams.get("fieldName"));
        QFilter rowFilter = new QFilter("rowcode", "=", fieldName);
        DynamicObjectCollection collect = QueryServiceHelper.query(DraftConstant.TCVAT_DRAFT_EDIT,
                "id,adjusttype,itemname,taxorg,tzszq,tzszh,tzsm,draftid,rowcode,originamount,draftnumber," +
                        "drafttype,creator,createtime,taxorg_id,creator_id", new QFilter[]{draftTypeFilter, draftIdFilter, rowFilter});
        BigDecimal ruleAdjust = BigDecimal.ZERO;
        BigDecimal manualAdjust = BigDecimal.ZERO;
        BigDecimal originAmount = BigDecimal.ZERO;
        if (!CollectionUtils.isEmpty(collect)) {
            // Type "1" records are rule adjustments and type "2" records are manual adjustments.
            Map<String, List<DynamicObject>> adjustTypeMap = collect.stream().collect(Collectors.groupingBy(o -> o.getString("adjusttype")));
            List<DynamicObject> ruleList = adjustTypeMap.get("1");
            List<DynamicObject> manualList = adjustTypeMap.get("2");
            if (!CollectionUtils.isEmpty(ruleList)) {
                // Sorting by id descending and taking the first picks the newest record, whose
                // tzszh is the current adjustment.
                DynamicObject ruleObj = ruleList.stream().sorted((d1, d2) -> {
                    Long id1 = d1.getLong("id");
                    Long id2 = d2.getLong("id");
                    return id2.compareTo(id1);
                }).findFirst().get();
                ruleAdjust = ruleObj.getBigDecimal("tzszh");
                originAmount = ruleObj.getBigDecimal("originamount");
                this.getView().getPageCache().put("oldRuleTzsm", ruleObj.getString("tzsm"));
            }
            if (!CollectionUtils.isEmpty(manualList)) {
                DynamicObject manualObj = manualList.stream().sorted((d1, d2) -> {
                    Long id1 = d1.getLong("id");
                    Long id2 = d2.getLong("id");
                    return id2.compareTo(id1);
                }).findFirst().get();
                manualAdjust = manualObj.getBigDecimal("tzszh");
                // If both types exist, the manual record's origin amount overwrites the rule
                // record's. For example, rule ids 5 (tzszh 10) and 8 (tzszh 12) plus manual id 9
                // (tzszh -3, originamount 200) cache rule 12, manual -3 and origin 200.
                originAmount = manualObj.getBigDecimal("originamount");
                this.getView().getPageCache().put("oldManualTzsm", manualObj.getString("tzsm"));
            }
            this.getView().getPageCache().put("originAmount", String.valueOf(originAmount));
        } else {
            // 有可能查询不到，但amount有值，要传过来
            if (customParams.get("amount") != null) {
                this.getView().getPageCache().put("originAmount", customParams.get("amount").toString());
            } else {
                this.getView().getPageCache().put("originAmount", BigDecimal.ZERO.toString());
            }
        }
        this.getView().getPageCache().put("oldRuleAdjustAmount", String.valueOf(ruleAdjust));
        this.getView().getPageCache().put("oldManualAdjustAmount", String.valueOf(manualAdjust));
    }

    /**
     * 设置卡片数据
     *
     * @param customParams 左侧传来的参数
     */
    private void setCardContent(Map<String, Object> customParams) {
        // Must run first, because every value read below comes from the page cache it fills.
        queryAdjustAmount(customParams);
        BigDecimal ruleAdjust = new BigDecimal(this.getView().getPageCache().get("oldRuleAdjustAmount"));
        String oldRuleTzsm = this.getView().getPageCache().get("oldRuleTzsm");
        BigDecimal manualAdjust = new BigDecimal(this.getView().getPageCache().get("oldManualAdjustAmount"));
        String oldManualTzsm = this.getView().getPageCache().get("oldManualTzsm");
        BigDecimal originAmount = new BigDecimal(this.getView().getPageCache().get("originAmount"));
        // 第一行数据
        int index = this.getModel().createNewEntryRow(ENTRYENTITY_CARD);
        this.getModel().setValue(DraftConstant.CARDCELLNAME, customParams.get("cellName"), index);
        this.getModel().setValue(DraftConstant.CARDITEMNAME, customParams.get("description"), index);
        this.getModel().setValue(DraftConstant.CARDTAXORG, customParams.get("orgid"), index);
        this.getModel().setValue(DraftConstant.CARDORIGINAMOUNT, originAmount, index);
        this.getModel().setValue(DraftConstant.CARDADJUSTAMOUNT, ruleAdjust, index);
        this.getModel().setValue(DraftConstant.CARDTOTALAMOUNT, originAmount.add(ruleAdjust), index);
        this.getModel().setValue(DraftConstant.CARDTZSM, oldRuleTzsm, index);
        // 第二行数据
        int index1 = this.getModel().createNewEntryRow(ENTRYENTITY_CARD);
        this.getModel().setValue(DraftConstant.CARDCELLNAME, ResManager.loadKDString("手工录入调整数值", "AbstractEditPopFormPlugin_0", "taxc-tcvat", new Object[0]), index1);
        this.getModel().setValue(DraftConstant.CARDADJUSTAMOUNT, manualAdjust, index1);
        this.getModel().setValue(DraftConstant.CARDTOTALAMOUNT, manualAdjust, index1);
        this.getModel().setValue(DraftConstant.CARDTZSM, oldManualTzsm, index1);
        // 合计行
        this.getModel().setValue(DraftConstant.SUMAMOUNT, originAmount);
        // Grand adjusted total = origin + rule + manual, e.g. 200 + 12 - 3 = 209. This is the same
        // sum refreshAdjustSumAmount gets from the two row totals.
        this.getModel().setValue(DraftConstant.ADJUSTSUMAMOUNT, originAmount.add(ruleAdjust).add(manualAdjust));
    }

    /**
     * 关闭当前页面
     */
    private void close() {
        // Closes the parent form as well as this popup. The parent's close is sent explicitly
        // because it is a different view from the one handling this request.
        IFormView parentView = this.getView().getParentView();
        parentView.close();
        this.getView().sendFormAction(parentView);
        this.getView().close();
    }

    /**
     * 刷新前一页面
     */
    private void refresh() {
        // Dereferences the parent and grandparent without null checks, so the popup must have been
        // opened two levels deep. The grandparent's "refresh" is sent explicitly so it reaches the
        // client in this response.
        IFormView parentView = this.getView().getParentView();
        IFormView grandparentView = parentView.getParentView();
        grandparentView.invokeOperation("refresh");
        this.getView().sendFormAction(grandparentView);
    }

    /**
     * 刷新并关闭当前页面
     */
    private void refreshAndClose() {
        refresh();
        close();
    }


    /**
     * 调整金额改变时触发，刷新合计值
     */
    private void refreshAdjustSumAmount() {
        // Sums the total column of every card row starting from zero. With the two built rows this
        // equals origin + rule + manual.
        DynamicObjectCollection entryentitycard = this.getModel().getEntryEntity(ENTRYENTITY_CARD);
        BigDecimal adjustsumamount = entryentitycard.stream().map(s -> s.getBigDecimal(DraftConstant.CARDTOTALAMOUNT)).reduce(BigDecimal.ZERO, BigDecimal::add);
        this.getModel().setValue(DraftConstant.ADJUSTSUMAMOUNT, adjustsumamount);
    }

    /**
     * 更新草稿 值
     */
    private void updateDraftCell(Map<String, Object> customParams) {
        // Loads the draft by the caller's id from the entity named by updateDraft, writes the
        // card's grand total into the edited field, and saves it. Some draft types have dependent
        // fields recomputed before the save.
        String updateDraft = (String) customParams.get("updateDraft");
        DynamicObject draftObj = BusinessDataServiceHelper.loadSingle(customParams.get("id"),
                updateDraft);
        String fieldName = (String) customParams.get("fieldName");
        // 汇总台账的无票金额写入草稿的accountingamount字段
        if (("tcvat_hz_account_summary".equals(updateDraft) ||
                DraftConstant.YBHZ_HZ_ACCOUNT_SUMMARY_SJJT.equals(updateDraft)) &&
                "noneinvoiceamount".equals(fieldName)) {
            // In summary account drafts, the no-invoice amount is stored in accountingamount, so
            // that field receives the value instead.
            fieldName = "accountingamount";
        }
        Object adjustsumamount = this.getModel().getValue(DraftConstant.ADJUSTSUMAMOUNT);
        draftObj.set(fieldName, adjustsumamount);
        // Subclass hook, called after the main field is set and before derived totals are
        // recomputed and saved.
        updateFiled(draftObj, fieldName, adjustsumamount, updateDraft);
        if (DraftConstant.YBHZ_HZ_ACCOUNT_SUMMARY_SJJT.equals(updateDraft)
                || DraftConstant.YBNSR_INCOME_SUMMARY_SJJT.equals(updateDraft)
                || "tcvat_account_summary".equals(updateDraft)
                || "tcvat_hz_account_summary".equals(updateDraft)
                || "tcvat_xgm_account_summary".equals(updateDraft)
                || DraftConstant.XGMNSR_ACCOUNT_SUMMARY_SJJT.equals(updateDraft)) {
            // Summary drafts recompute their totals from their parts. For example, special 100 +
            // other 50 + accounting 30 gives 180, and taxes 13 + 6.5 + 3.9 give 23.4. The
            // price-plus-tax total is then 203.4.
            BigDecimal totalAmount = BigDecimalUtil.addWithHalfUp(
                    draftObj.getBigDecimal("specialinvoiceamount"),
                    draftObj.getBigDecimal("otherinvoiceamount"),
                    "tcvat_xgm_account_summary".equals(updateDraft)
                            || "tcvat_xgm_account_sum_jt".equals(updateDraft) ? draftObj.getBigDecimal("noneinvoiceamount") : draftObj.getBigDecimal("accountingamount"));
            // The small-scale account summary keeps its invoice total in totalinvoiceamount; the
            // other listed drafts keep it in taxamount.
            draftObj.set("tcvat_xgm_account_summary".equals(updateDraft)
                    || "tcvat_xgm_account_sum_jt".equals(updateDraft) ? "totalinvoiceamount" : "taxamount",
                    totalAmount);
            BigDecimal totaltaxamount = BigDecimalUtil.addWithHalfUp(
                    draftObj.getBigDecimal("specialtaxamount"),
                    draftObj.getBigDecimal("othertaxamount"),
                    draftObj.getBigDecimal("nonetaxamount"));
            draftObj.set("totaltaxamount", totaltaxamount);

            draftObj.set("pricetaxamount", BigDecimalUtil.addObject(totalAmount, totaltaxamount));

        }
        // Project account drafts recalculate every entry using the organisation's taxpayer type
        // for the draft period, with a null type when none is found.
        if ("tcvat_project_account".equals(updateDraft)) {
            // 获取组织纳税人身份
            DynamicObject taxOrgObject = OrgCheckUtil.getTaxOrgNsrxx(draftObj.getDynamicObject("orgid").getLong("id"), draftObj.getDate("startdate"), draftObj.getDate("enddate"), "tcvat");
            String taxPayerType = taxOrgObject == null ? null : taxOrgObject.getString("taxpayertype");
            DynamicObjectCollection entryCollection = draftObj.getDynamicObjectCollection("entryentity");
            String prepayProjectType = draftObj.getString("prepaytype");
            BigDecimal prepayAmount = BigDecimal.ZERO;
            for (DynamicObject object : entryCollection) {
                // The prepay rate is stored as text with a percent sign, so "3%" is parsed as 3.
                AccountEngineService.calculateEntryAmount(object.getInt("seq"), new BigDecimal(object.getString("prepayrate").replace("%", "")), prepayProjectType, taxPayerType, draftObj, object, prepayAmount);
                // The prepay amount computed for the row with seq 1 is passed to rows processed
                // after it; rows before it receive zero.
                if (object.getInt("seq") == 1) {
                    prepayAmount = object.getBigDecimal("prepayamount");
                }
            }
        }
        SaveServiceHelper.update(draftObj);
        // Without a taxperiod field, the first seven characters of the start date string are used
        // as the "yyyy-MM" period.
        String taxperiod = draftObj.containsProperty("taxperiod") ? draftObj.getString("taxperiod")
                : draftObj.getString("startdate").substring(0, 7);
        // 重新生成加计扣减草稿
        handleAddDeductionDraft(updateDraft, customParams.getOrDefault("mainorgid", customParams.get("orgid")).toString(), taxperiod, (String) customParams.getOrDefault("taxpayertype", ""));
    }

    /**
     * 给子类更新字段
     */
    protected void updateFiled(DynamicObject draftObj, String fieldName, Object adjustsumamount, String updateDraft) {

    }
}
