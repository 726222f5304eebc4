/*
 * Drives a read-only tax rule query form: for the chosen org and search month it fills eight card
 * lists of rules and, when a card is clicked, fills detail grids with that rule's data-fetch
 * configuration. refreshRules picks the source. If a declared record exists for the period, or the
 * form is opened from tcvat_declare_show, loadHistory reads a stored JSON snapshot and caches each
 * rule's JSON in the page cache under a type key plus id. Otherwise loadCurrent reads the live
 * rules. The page-cache flag "isDeclared" is written before loading, and selectRowsChange,
 * setAccEntry, setInvoiceEntry and setQzkceseqs read it to choose between cached JSON and database
 * queries. Detail buttons go through beforeDoOperation to a read-only advanced configuration page.
 */
package kd.taxc.tcvat.formplugin.rule;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.history.BaseDataHistoryService;
import kd.taxc.bdtaxr.common.taxdeclare.dto.AdvanceConfDto;
import kd.taxc.bdtaxr.common.taxdeclare.ruleconfig.RuleTemplateService;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

import org.apache.commons.collections.CollectionUtils;

/**
 * 规则查询-插件
 */
public class RuleQueryPlugin extends AbstractFormPlugin implements SelectRowsEventListener {

    /**
     * Used only in afterCreateNewData, to log a failure to read the org from a parent view.
     */
    private static Log logger = LogFactory.getLog(RuleQueryPlugin.class);
    /**
     * Card-entry keys of the eight rule lists. selectRowsChange compares the event's entry key
     * with these, and each list's id column is the key plus "id", for example incomeentryid.
     */
    private static final String INCOMEENTRY = "incomeentry";//收入规则
    private static final String ROLLOUTENTRY = "rolloutentry";//转出规则
    private static final String DEDUCTENTRY = "deductentry";//加计抵减
    private static final String JZJTSEENTRY = "jzjtseentry";//即征即退
    private static final String DIFFENTRY = "diffentry";//差额规则
    private static final String DEDUCTIONTRY = "deductionentry";//扣除规则
    /**
     * Detail grid keys filled by setAccEntry and setInvoiceEntry. beforeDoOperation compares a
     * button's operate key with these, so a detail button's operate key must equal its grid key.
     */
    private static final String ACCTENTRYENTITY = "acctentryentity";//账面
    private static final String INVOICEENTRYENTITY = "invoiceentryentity";//发票
    private static final String ZYFPSEENTRYENTITY = "zyfpseentryentity";
    private static final String QTFPBHSSRENTRYENTITY = "qtfpbhssrentryentity";
    private static final String QTFPSEENTRYENTITY = "qtfpseentryentity";
    private static final String WKPFSEENTRYENTITY = "wkpseentryentity";
    private static final String PERPREENTRY = "perpreentry";//预缴税款
    private static final String MDTSENTRY = "mdtsentry";       //免抵退
    /**
     * Panel keys around the detail grids. They are reset to visible on every reload and every
     * selection, and then hidden per rule type in selectRowsChange.
     */
    private static final String ACCTFLEX = "acctentryflex";//账面收入分录
    private static final String INVOICEFLEX = "invoiceentryflex";//专用发票不含税收入分录
    private static final String ZYFPSEFLEX = "zyfpseentryflex";//专用发票税额分录
    private static final String QTFPBHSSRFLEX = "qtfpbhssrentryflex";//其他发票不含税收入分录
    private static final String QTFPSEFLEX = "qtfpseentryflex";//加计抵减其他发票税额
    private static final String WKPFSEFLEX = "wkpseentryflex";//加计抵减未开票税额
    private static final String ORG = "org";
    private static final String RULE_PURPOSE="rulepurpose";
    private static final String SHOWDISABLE = "showdisable";    //是否显示失效
    /**
     * Rule entity numbers. Outside declared mode, setAccEntry and the flag lookups query these by
     * rule id.
     */
    private static final String TCVAT_N_INCOMERULE = "tcvat_rule_income";
    private static final String TCVAT_N_ROLLOUTRULE = "tcvat_rule_rollout";
    private static final String TCVAT_N_DEDUCTRULE = "tcvat_rule_deduct";
    private static final String TCVAT_N_JZJTSERULE = "tcvat_rule_jzjt_jxse";
    private static final String TCVAT_N_DIFFRULE = "tcvat_rule_diff";//差额规则
    private static final String TCVAT_N_DEDUCTIONRULE = "tcvat_rule_deduction";//扣除规则
    private static final String TCVAT_N_PERPRERULE = "tcvat_rule_perpre";//预缴规则
    private static final String TCVAT_N_MDTSRULE = "tcvat_rule_mdts";    //免抵退
    private static final String SEARCHMONTH= "searchmonth";//款所属期
    /**
     * Read-only checkbox fields that mirror an income rule's booleans. Their values come from the
     * cached JSON or from TCVAT_N_INCOMERULE, and wkpseqs also decides whether iswkpwscl is shown.
     */
    private static final String INVOICESEQS="invoiceseqs";//专用发票收入
    private static final String QTFPSEQS="qtfpseqs";//其它发票税额
    private static final String WKPSEQS="wkpseqs";//未开票税额
    private static final String ISWKPWSCL = "iswkpwscl";//未开票按原票税率折算

    /**
     * 收入类型
     */
    enum EntityEnum {
        /**
         * 收入类型
         */
        QTFPBHSSR("entryentity1", "qtfpbhssrentryentity", "1"),
        QTFPSE("entryentity11", "qtfpseentryentity", "11"),
        /**
         * The empty suffix means the account grid uses unsuffixed field names (bizname, table,
         * ...), and setAccEntry derives "" as the rule-side suffix from "entryentity".
         */
        WKFPBHSSR("entryentity", "acctentryentity", ""),
        WKPSE("entryentity3", "wkpseentryentity", "3"),
        ZYFPSE("entryentity2", "zyfpseentryentity", "2");


        private EntityEnum(String ruleEntity, String queryEntity, String fieldSuffix) {
            this.ruleEntity = ruleEntity;
            this.queryEntity = queryEntity;
            this.fieldSuffix = fieldSuffix;
        }

        /**
         * ruleEntity is the entry read on the income rule, queryEntity is the form grid it fills,
         * and fieldSuffix is appended to that grid's field names. The income branch of
         * selectRowsChange calls setAccEntry once per constant, so adding a constant adds a grid
         * fill for every income rule.
         */
        private String ruleEntity;
        private String queryEntity;
        private String fieldSuffix;
    }

    /**
     * Registers this plugin on all eight card lists so that a card click reaches selectRowsChange.
     * Without this registration a click would not fill any detail grid.
     */
    @Override
    public void initialize() {
        CardEntry incomecardList = this.getView().getControl(INCOMEENTRY);
        incomecardList.addSelectRowsListener(this);

        CardEntry rolloutcardList = this.getView().getControl(ROLLOUTENTRY);
        rolloutcardList.addSelectRowsListener(this);

        CardEntry deductcardList = this.getView().getControl(DEDUCTENTRY);
        deductcardList.addSelectRowsListener(this);

        CardEntry jzjtsecardlist = this.getView().getControl(JZJTSEENTRY);
        jzjtsecardlist.addSelectRowsListener(this);

        CardEntry diffcardList = this.getView().getControl(DIFFENTRY);
        diffcardList.addSelectRowsListener(this);

        CardEntry deductionCardList = this.getView().getControl(DEDUCTIONTRY);
        deductionCardList.addSelectRowsListener(this);

        CardEntry perpreCardList = this.getView().getControl(PERPREENTRY);
        perpreCardList.addSelectRowsListener(this);

        CardEntry mdtsCardList = this.getView().getControl(MDTSENTRY);
        mdtsCardList.addSelectRowsListener(this);


    }

    /**
     * The org comes from the parent view's model when the form is a popup of another form. Any
     * exception while reading it, such as when no parent view is available, is logged and the
     * user's default org is used instead.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 获取所属组织(参数为弹框打开链接传入的组织)
        DynamicObject org = null;
        try {
            //作为另一个单据的弹框的时候会传递组织
            org = (DynamicObject) this.getView().getParentView().getModel().getValue(ORG);
        } catch (Exception ee) {
            logger.error(ee);
            org = null;
        }
        if (org != null) {
            this.getModel().setValue(ORG, org.get("id"));
        } else {
            this.getModel().setValue(ORG, PermissionUtils.getDefaultOrgId());
        }
        // Loads the rule lists for the org just set and for the search month the new model already
        // holds.
        this.refreshRules();
    }


    /**
     * Selects the first card of the first non-empty list. The order is income, roll-out, diff,
     * deduction, deduct, jzjtse, perpre, mdts. The count variables are numbered out of this order,
     * so follow the if chain rather than the names.
     */
    @Override
    public void afterBindData(EventObject e) {
        int count1 = this.getModel().getEntryRowCount(INCOMEENTRY);
        int count2 = this.getModel().getEntryRowCount(ROLLOUTENTRY);
        int count5 = this.getModel().getEntryRowCount(DEDUCTENTRY);
        int count8 = this.getModel().getEntryRowCount(JZJTSEENTRY);
        int count3 = this.getModel().getEntryRowCount(DIFFENTRY);
        int count4 = this.getModel().getEntryRowCount(DEDUCTIONTRY);
        int count6 = this.getModel().getEntryRowCount(PERPREENTRY);
        int count7 = this.getModel().getEntryRowCount(MDTSENTRY);

        // 默认选择规则列表的第一条
        if (count1 > 0) {
            initSelect(INCOMEENTRY, 0);
        } else if (count2 > 0) {
            initSelect(ROLLOUTENTRY, 0);
        } else if (count3 > 0) {
            initSelect(DIFFENTRY, 0);
        } else if (count4 > 0) {
            initSelect(DEDUCTIONTRY, 0);
        } else if (count5 > 0) {
            initSelect(DEDUCTENTRY, 0);
        } else if (count8 > 0) {
            initSelect(JZJTSEENTRY, 0);
        } else if (count6 > 0) {
            initSelect(PERPREENTRY, 0);
        } else if (count7 > 0) {
            initSelect(MDTSENTRY, 0);
        }
    }

    /**
     * A change to org, show-disabled, search month or rule purpose reloads every list. A null
     * search month skips the reload because refreshRules derives the period from it.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        if (ORG.equals(name) || SHOWDISABLE.equals(name)||SEARCHMONTH.equals(name)||RULE_PURPOSE.equals(name)) {
            if(null == this.getModel().getValue(SEARCHMONTH)){
                return ;
            }
            refreshRules();
        }
    }

    /**
     * Central handler for card clicks. It stores the clicked list's key in field ruletype, which
     * beforeDoOperation later reads, then empties all six detail grids and makes them visible.
     * Each rule type then hides the panels it does not use, sets captions and fills grids through
     * setAccEntry. Only the first newly selected row is used. An empty new-row list changes
     * nothing except ruletype.
     */
    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
        CardEntry cardEntry = (CardEntry) evt.getSource();
        this.getModel().setValue("ruletype", cardEntry.getEntryKey());
        List<Integer> rows = evt.getNewRows();
        // refreshRules writes this value. "true" means rule details come from page-cache JSON; any
        // other value, including null, means database queries.
        String isDeclared = this.getPageCache().get("isDeclared");
        if (CollectionUtils.isNotEmpty(rows)) {
            // setAccEntry and setInvoiceEntry write values at row indexes starting from 0, so the
            // grids must be empty first for those indexes to land on the newly created rows.
            clearEntry(ACCTENTRYENTITY, INVOICEENTRYENTITY, QTFPBHSSRENTRYENTITY, ZYFPSEENTRYENTITY, QTFPSEENTRYENTITY, WKPFSEENTRYENTITY);
            this.getView().setVisible(Boolean.TRUE, ACCTFLEX, INVOICEFLEX, QTFPBHSSRFLEX, ZYFPSEFLEX, QTFPSEFLEX, WKPFSEFLEX, "invoiceseqs", "qtfpseqs", "wkpseqs", "iswkpwscl");
            // The rule id comes from the "<entrykey>id" column of the clicked card. It keys both
            // the page-cache lookups (type key + id) and the id filters of the queries.
            Object id = this.getModel().getValue(cardEntry.getEntryKey() + "id", rows.get(0));
            // qzkceseqs only applies to diff rules; setQzkceseqs shows it again in that branch.
            this.getView().setVisible(Boolean.FALSE, "qzkceseqs");
            if (INCOMEENTRY.equals(cardEntry.getEntryKey())) {

                // Deselects the listed card lists so that the selection highlight stays on the
                // income list.
                clearEntrySelectedStatus(ROLLOUTENTRY, DIFFENTRY, DEDUCTIONTRY, DEDUCTENTRY, JZJTSEENTRY, PERPREENTRY);
                setInvoiceEntry(id);
                Label labelap = this.getControl("labelap");
                String labelText = ResManager.loadKDString("未开票不含税收入取数配置", "RuleQueryPlugin_2", "taxc-tcvat");//默认设置未开票收入标题
                // In declared mode the flags come from the cached income snapshot. If nothing is
                // cached under "INCOME"+id, the panels keep the visibility set at the top and the
                // default caption.
                if ("true".equals(isDeclared)) {
                    String json = this.getPageCache().get("INCOME" + id);
                    if (StringUtils.isNotBlank(json)) {
                        JSONObject object = JSONObject.parseObject(json);
                        Boolean wkpseqs = object.getBoolean("wkpseqs");
                        Boolean iswkpwscl = object.getBoolean("iswkpwscl");
                        Boolean qtfpseqs = object.getBoolean("qtfpseqs");
                        Boolean invoiceseqs = object.getBoolean("invoiceseqs");
                        // A snapshot that lacks any of the three flags gets the single-grid
                        // layout: the "未开票收入取数规则" caption, with the extra invoice panels and all
                        // four checkboxes hidden.
                        if (wkpseqs == null || qtfpseqs == null || invoiceseqs == null) {
                            labelText = ResManager.loadKDString("未开票收入取数规则", "RuleQueryPlugin_0", "taxc-tcvat");
                            this.getView().setVisible(Boolean.FALSE, QTFPBHSSRFLEX, ZYFPSEFLEX, QTFPSEFLEX, WKPFSEFLEX, INVOICESEQS, QTFPSEQS, WKPSEQS, ISWKPWSCL);
                        } else {
                            // Each flag both toggles its panel and is copied into the matching
                            // checkbox. wkpseqs controls both the wkpse panel and the iswkpwscl
                            // checkbox.
                            this.getView().setVisible(wkpseqs, WKPFSEFLEX);
                            this.getModel().setValue(WKPSEQS, wkpseqs);
                            this.getView().setVisible(wkpseqs, ISWKPWSCL);
                            this.getModel().setValue(ISWKPWSCL, iswkpwscl);
                            this.getView().setVisible(qtfpseqs, QTFPSEFLEX);
                            this.getModel().setValue(QTFPSEQS, qtfpseqs);
                            this.getView().setVisible(invoiceseqs, ZYFPSEFLEX);
                            this.getModel().setValue(INVOICESEQS, invoiceseqs);

                        }
                    }
                } else {
                    // Live mode reads the same four flags from the income rule row with this id.
                    // obj is used directly, so the rule must exist in TCVAT_N_INCOMERULE.
                    String selectFileds="qtfpseqs,wkpseqs,iswkpwscl,invoiceseqs";
                    QFilter filter1 = new QFilter("id", QCP.equals, id);
                    DynamicObject obj=QueryServiceHelper.queryOne(TCVAT_N_INCOMERULE,selectFileds,new QFilter[]{filter1});
                    Boolean invoiceseqs=obj.getBoolean("invoiceseqs");
                    this.getView().setVisible(invoiceseqs, ZYFPSEFLEX);
                    this.getModel().setValue(INVOICESEQS, invoiceseqs);
                    Boolean qtfpseqs=obj.getBoolean("qtfpseqs");
                    this.getView().setVisible(qtfpseqs, QTFPSEFLEX);
                    this.getModel().setValue(QTFPSEQS, qtfpseqs);
                    Boolean wkpseqs=obj.getBoolean("wkpseqs");
                    Boolean iswkpwscl=obj.getBoolean("iswkpwscl");
                    this.getView().setVisible(wkpseqs, WKPFSEFLEX);
                    this.getModel().setValue(WKPSEQS, wkpseqs);
                    this.getView().setVisible(wkpseqs, ISWKPWSCL);
                    this.getModel().setValue(ISWKPWSCL, iswkpwscl);
                }
                // labelText stays at the default caption unless the declared branch switched it to
                // the single-grid caption.
                labelap.setText(labelText);
                // Fills all five income grids in EntityEnum declaration order. Each call reads a
                // different rule entry (entryentity1, 11, entryentity, 3, 2) into its own grid and
                // suffix.
                for (EntityEnum entityEnum : EntityEnum.values()) {
                    this.setAccEntry("INCOME", id, TCVAT_N_INCOMERULE, entityEnum.ruleEntity, entityEnum.queryEntity, entityEnum.fieldSuffix);
                }
                // These captions are set on every income selection because the diff, deduct and
                // jzjtse branches reuse labelap2, labelap3 and labelap4 with other texts.
                Label labelap2 = this.getControl("labelap2");
                labelap2.setText(ResManager.loadKDString("其他发票不含税收入取数配置", "RuleQueryPlugin_10", "taxc-tcvat"));
                Label labelap3 = this.getControl("labelap3");
                labelap3.setText(ResManager.loadKDString("其他发票税额取数配置", "RuleQueryPlugin_3", "taxc-tcvat"));
                Label labelap4 = this.getControl("labelap4");
                labelap4.setText(ResManager.loadKDString("未开票税额取数配置", "RuleQueryPlugin_4", "taxc-tcvat"));


            } else if (ROLLOUTENTRY.equals(cardEntry.getEntryKey())) {
                clearEntrySelectedStatus(INCOMEENTRY, DIFFENTRY, DEDUCTIONTRY, DEDUCTENTRY, JZJTSEENTRY, PERPREENTRY);
                // Roll-out rules use only the account grid. ACCTFLEX stays visible from the reset
                // above, and every other panel and checkbox is hidden.
                this.getView().setVisible(Boolean.FALSE, INVOICEFLEX, ZYFPSEFLEX, QTFPBHSSRFLEX, QTFPSEFLEX, WKPFSEFLEX, INVOICESEQS, QTFPSEQS, WKPSEQS, ISWKPWSCL);
                Label labelap = this.getControl("labelap");
                labelap.setText(ResManager.loadKDString("取数规则配置", "RuleQueryPlugin_1", "taxc-tcvat"));
                // Reads entry "entryentity" of the roll-out rule into the unsuffixed account grid.
                // The key "ROLL_OUT" must match the page-cache prefix used in loadHistory.
                setAccEntry("ROLL_OUT", id, TCVAT_N_ROLLOUTRULE, "entryentity", ACCTENTRYENTITY, "");


            } else if (DIFFENTRY.equals(cardEntry.getEntryKey())) {
                clearEntrySelectedStatus(INCOMEENTRY, ROLLOUTENTRY, DEDUCTIONTRY, DEDUCTENTRY, JZJTSEENTRY);
                // QTFPBHSSRFLEX is left visible here because the diff rule's second entry is shown
                // in the qtfpbhssr grid.
                this.getView().setVisible(Boolean.FALSE, INVOICEFLEX, ZYFPSEFLEX, QTFPSEFLEX, WKPFSEFLEX, INVOICESEQS, QTFPSEQS, WKPSEQS, ISWKPWSCL);
                // Shows qzkceseqs and sets it from the rule's qzkce flag before the grids are
                // filled.
                setQzkceseqs(id);
                Label labelap = this.getControl("labelap");
                labelap.setText(ResManager.loadKDString("扣除额(本期发生)取数规则配置", "RuleQueryPlugin_11", "taxc-tcvat"));
                setAccEntry("DIFF", id, TCVAT_N_DIFFRULE, "entryentity", ACCTENTRYENTITY, "");
                Label labelap2 = this.getControl("labelap2");
                labelap2.setText(ResManager.loadKDString("扣除额(本期实际扣除额)取数规则配置", "RuleQueryPlugin_12", "taxc-tcvat"));
                // Second diff entry: "entryentity1" gives rule suffix "1", and it fills grid
                // QTFPBHSSRENTRYENTITY, whose fields carry suffix "1" (bizname1, table1, ...).
                setAccEntry("DIFF", id, TCVAT_N_DIFFRULE, "entryentity1", QTFPBHSSRENTRYENTITY, "1");

            } else if (DEDUCTIONTRY.equals(cardEntry.getEntryKey())) {
                clearEntrySelectedStatus(INCOMEENTRY, ROLLOUTENTRY, DIFFENTRY, DEDUCTENTRY, JZJTSEENTRY, PERPREENTRY);
                this.getView().setVisible(Boolean.FALSE, INVOICEFLEX, ZYFPSEFLEX, QTFPBHSSRFLEX, QTFPSEFLEX, WKPFSEFLEX, INVOICESEQS, QTFPSEQS, WKPSEQS, ISWKPWSCL);
                Label labelap = this.getControl("labelap");
                labelap.setText(ResManager.loadKDString("取数规则配置", "RuleQueryPlugin_1", "taxc-tcvat"));
                setAccEntry("REDUCE", id, TCVAT_N_DEDUCTIONRULE, "entryentity", ACCTENTRYENTITY, "");
            } else if (DEDUCTENTRY.equals(cardEntry.getEntryKey())) {
                // The deduct branch shows three grids: the account, qtfpse and wkpse panels remain
                // visible after this hide call, and the other panels and checkboxes are hidden.
                clearEntrySelectedStatus(INCOMEENTRY, ROLLOUTENTRY, DIFFENTRY, DEDUCTIONTRY, PERPREENTRY, JZJTSEENTRY);
                this.getView().setVisible(Boolean.FALSE, INVOICEFLEX, INVOICESEQS, ZYFPSEFLEX, QTFPSEQS, WKPSEQS, QTFPBHSSRFLEX, ISWKPWSCL);
                Label labelap3 = this.getControl("labelap3");//进项抵扣金额取数配置行
                labelap3.setText(ResManager.loadKDString("进项抵扣金额取数配置", "RuleQueryPlugin_5", "taxc-tcvat"));
                // Entry "entryentity" gives the derived rule suffix "", so bizname, table... are
                // read and written as bizname11, table11... in the qtfpse grid. Because the key is
                // DEDUCT, setAccEntry also fills qtfpseentryentityjson, vatrate11 and
                // entryentityconf11 from entryentityconfjson / entryentityconf.
                setAccEntry("DEDUCT", id, TCVAT_N_DEDUCTRULE, "entryentity", QTFPSEENTRYENTITY, "11");
                Label labelap = this.getControl("labelap");//税额取数配置
                labelap.setText(ResManager.loadKDString("税额取数配置", "RuleQueryPlugin_6", "taxc-tcvat"));
                // The seven-argument form forces rule suffix "1" for "entryentity1" and writes to
                // the unsuffixed account grid. Example: rule field bizname1 goes to grid field
                // bizname, and entryentity1confjson goes to acctentryentityjson.
                setAccEntry("DEDUCT", id, TCVAT_N_DEDUCTRULE, "entryentity1", "1", ACCTENTRYENTITY, "");
                Label labelap4 = this.getControl("labelap4");//份数取数配置
                labelap4.setText(ResManager.loadKDString("份数取数配置", "RuleQueryPlugin_7", "taxc-tcvat"));
                // Entry "entryentity11" with forced suffix "11" goes to the wkpse grid (suffix
                // "3"). For this DEDUCT entry setAccEntry also copies the amountfield11 value into
                // amountfield33.
                setAccEntry("DEDUCT", id, TCVAT_N_DEDUCTRULE, "entryentity11", "11", WKPFSEENTRYENTITY, "3");
            } else if (JZJTSEENTRY.equals(cardEntry.getEntryKey())) {
                clearEntrySelectedStatus(INCOMEENTRY, ROLLOUTENTRY, DIFFENTRY, DEDUCTIONTRY, PERPREENTRY, DEDUCTENTRY);
                // The jzjtse branch keeps the account and wkpse panels visible. One of the two
                // grids is then hidden according to the rule's jzjtlx value.
                this.getView().setVisible(Boolean.FALSE, INVOICEFLEX, ZYFPSEFLEX, QTFPBHSSRFLEX, QTFPSEFLEX, INVOICESEQS, QTFPSEQS, WKPSEQS, ISWKPWSCL);
                Label labelap = this.getControl("labelap");
                labelap.setText(ResManager.loadKDString("即征即退税额取数配置", "RuleQueryPlugin_15", "taxc-tcvat"));
                setAccEntry("JZJTSE", id, TCVAT_N_JZJTSERULE, "entryentity", ACCTENTRYENTITY, "");
                Label labelap2 = this.getControl("labelap4");
                labelap2.setText(ResManager.loadKDString("无法划分的即征即退进项税额取数配置", "RuleQueryPlugin_16", "taxc-tcvat"));
                // Entry "entryentity1" (suffix "1") fills the wkpse grid, whose fields carry
                // suffix "3". Because the key is JZJTSE, vatrate1 goes to vatrate3.
                setAccEntry("JZJTSE", id, TCVAT_N_JZJTSERULE, "entryentity1", "1", WKPFSEENTRYENTITY, "3");
                // jzjtlx "jzjt" shows the account grid with labelap and hides the wkpse grid with
                // labelap4, and "wfhf" does the reverse. Any other value, or a missing snapshot,
                // leaves both grids visible.
                if ("true".equals(isDeclared)) {
                    String json = getPageCache().get("JZJTSE" + id);
                    if (StringUtils.isNotBlank(json)) {
                        JSONObject object = JSONObject.parseObject(json);
                        String jzjtlx = object.getString("jzjtlx");
                        if ("jzjt".equals(jzjtlx)) {
                            this.getView().setVisible(Boolean.FALSE, WKPFSEENTRYENTITY, "labelap4");
                            this.getView().setVisible(Boolean.TRUE, ACCTENTRYENTITY, "labelap");
                        } else if ("wfhf".equals(jzjtlx)) {
                            this.getView().setVisible(Boolean.TRUE, WKPFSEENTRYENTITY, "labelap4");
                            this.getView().setVisible(Boolean.FALSE, ACCTENTRYENTITY, "labelap");
                        }
                    }
                } else {
                    // Live mode reads jzjtlx from the clicked card's jzjtsejzjtlx column, which
                    // loadJzjtseRule filled.
                    String jzjtlx = (String) this.getModel().getValue("jzjtsejzjtlx", rows.get(0));
                    if ("jzjt".equals(jzjtlx)) {
                        this.getView().setVisible(Boolean.FALSE, WKPFSEENTRYENTITY, "labelap4");
                        this.getView().setVisible(Boolean.TRUE, ACCTENTRYENTITY, "labelap");
                    } else if ("wfhf".equals(jzjtlx)) {
                        this.getView().setVisible(Boolean.TRUE, WKPFSEENTRYENTITY, "labelap4");
                        this.getView().setVisible(Boolean.FALSE, ACCTENTRYENTITY, "labelap");
                    }
                }

            } else if (PERPREENTRY.equals(cardEntry.getEntryKey())) {
                clearEntrySelectedStatus(INCOMEENTRY, ROLLOUTENTRY, DEDUCTIONTRY, DEDUCTENTRY, JZJTSEENTRY);
                // Prepayment rules use only the account grid; every other panel and checkbox is
                // hidden.
                this.getView().setVisible(Boolean.FALSE, INVOICEFLEX, ZYFPSEFLEX, QTFPBHSSRFLEX, QTFPSEFLEX, WKPFSEFLEX, INVOICESEQS, QTFPSEQS, WKPSEQS, ISWKPWSCL);
                Label labelap = this.getControl("labelap");
                labelap.setText(ResManager.loadKDString("本期发生额取数配置", "RuleQueryPlugin_8", "taxc-tcvat"));
                setAccEntry("PERPRE", id, TCVAT_N_PERPRERULE, "entryentity", ACCTENTRYENTITY, "");

            } else if (MDTSENTRY.equals(cardEntry.getEntryKey())) {
                clearEntrySelectedStatus(INCOMEENTRY, ROLLOUTENTRY, DEDUCTIONTRY, DEDUCTENTRY, JZJTSEENTRY);
                // Rules in this list also use only the account grid, filled from entry
                // "entryentity" under key "MDTS".
                this.getView().setVisible(Boolean.FALSE, INVOICEFLEX, ZYFPSEFLEX, QTFPBHSSRFLEX, QTFPSEFLEX, WKPFSEFLEX, INVOICESEQS, QTFPSEQS, WKPSEQS, ISWKPWSCL);
                Label labelap = this.getControl("labelap");
                labelap.setText(ResManager.loadKDString("免抵(退)税额取数配置", "RuleQueryPlugin_13", "taxc-tcvat"));
                setAccEntry("MDTS", id, TCVAT_N_MDTSRULE, "entryentity", ACCTENTRYENTITY, "");

            }
        }
    }

    /**
     * 差额规则扣除额取数规则配置 是否勾选在当期首次扣减，是展示发票行的信息
     * @param id
     */
    private void setQzkceseqs(Object id) {
        // The flag is read from the cached "DIFF"+id snapshot in declared mode and from the diff
        // rule row otherwise. It stays false when no snapshot is cached.
        this.getView().setVisible(Boolean.TRUE, "qzkceseqs");
        String isDeclared = this.getPageCache().get("isDeclared");
        Boolean flag = false;
        if ("true".equals(isDeclared)) {
            String json = this.getPageCache().get("DIFF" + id);
            if (StringUtils.isNotBlank(json)) {
                JSONObject object = JSONObject.parseObject(json);
                flag = object.getBoolean("qzkce");
            }
        } else {
            String selectFileds="qzkce,jzjt,difftype";
            QFilter filter1 = new QFilter("id", QCP.equals, id);
            // Only qzkce is read from the result, and obj is used directly, so the rule id must
            // exist in TCVAT_N_DIFFRULE.
            DynamicObject obj=QueryServiceHelper.queryOne(TCVAT_N_DIFFRULE,selectFileds,new QFilter[]{filter1});
            flag = obj.getBoolean("qzkce");
        }
        this.getModel().setValue("qzkceseqs", flag);
    }


    /**
     * 设置专用发票不含税收入字段
     */
    private void setInvoiceEntry(Object id) {
        // Fills the invoice grid, whose fields carry suffix 12, for an income rule. In declared
        // mode it reads the "invoiceentity" array of the cached snapshot; otherwise it queries the
        // rule's invoiceentity entry rows. beforeDoOperation later treats this grid as suffix
        // "12", and openAdvancedConfPageNew reads table12 and differenceinvoice12 from it.
        String isDeclared = this.getPageCache().get("isDeclared");
        if ("true".equals(isDeclared)) {
            String json = this.getPageCache().get("INCOME" + id);
            if (StringUtils.isNotBlank(json)) {
                JSONObject object = JSONObject.parseObject(json);
                JSONArray entryentity = object.getJSONArray("invoiceentity");
                if (entryentity != null && entryentity.size() > 0) {
                    IDataModel model = getModel();
                    // Rows are created in one batch for the array size, and values are written by
                    // position, so row i of the grid matches element i of the array.
                    model.beginInit();
                    model.batchCreateNewEntryRow(INVOICEENTRYENTITY, entryentity.size());
                    for (int i = 0; i < entryentity.size(); i++) {
                        JSONObject entry = entryentity.getJSONObject(i);
                        this.getModel().setValue("invoicebizname", entry.getString("invoicebizname"), i);
                        // table12 and amountfield12 are nested objects in the snapshot. They are
                        // checked for null here, so an entry without them leaves those cells
                        // empty.
                        if (entry.getJSONObject("table12") != null) {
                            this.getModel().setValue("table12", entry.getJSONObject("table12").getString("bizname"), i);
                        }
                        if (entry.getJSONObject("amountfield12") != null) {
                            this.getModel().setValue("amountfield12", entry.getJSONObject("amountfield12").getString("bizsubname"), i);
                        }
                        this.getModel().setValue("datatype12", entry.getString("datatype12"), i);
                        this.getModel().setValue("datadirection12", entry.getString("datadirection12"), i);
                        this.getModel().setValue("invoicefiltercondition", entry.getString("invoicefiltercondition"), i);
                        this.getModel().setValue("differenceinvoice12", entry.getString("differenceinvoice12"), i);

                    }
                    model.endInit();
                    this.getView().updateView(INVOICEENTRYENTITY);
                }
            }
        } else {
            // Selecting entry-level paths returns one result row per invoiceentity row. Nested
            // values come back under flattened names such as "invoiceentity.table12.bizname".
            String selectFields = "invoiceentity.datatype12,invoiceentity.datadirection12,invoiceentity.amountfield12.bizsubname,invoiceentity.invoicebizname,invoiceentity.table12.bizname" +
                    ",invoiceentity.invoicetaxrate,invoiceentity.invoicefiltercondition,invoiceentity.differenceinvoice12";
            QFilter filter = new QFilter("id", QCP.equals, id);
            DynamicObjectCollection collection = QueryServiceHelper.query(TCVAT_N_INCOMERULE, selectFields, new QFilter[]{filter});
            this.getModel().beginInit();
            for (DynamicObject object : collection) {
                // createNewEntryRow appends one row and returns its index, so each query row gets
                // its own grid row.
                int index = this.getModel().createNewEntryRow(INVOICEENTRYENTITY);
                this.getModel().setValue("invoicebizname", object.getString("invoiceentity" + "." + "invoicebizname"), index);
                this.getModel().setValue("table12", object.getString("invoiceentity" + "." + "table12.bizname"), index);
                this.getModel().setValue("amountfield12", object.getString("invoiceentity" + "." + "amountfield12.bizsubname"), index);
                this.getModel().setValue("datatype12", object.getString("invoiceentity" + "." + "datatype12"), index);
                this.getModel().setValue("datadirection12", object.getString("invoiceentity" + "." + "datadirection12"), index);
                this.getModel().setValue("invoicefiltercondition", object.getString("invoiceentity" + "." + "invoicefiltercondition"), index);
                this.getModel().setValue("differenceinvoice12", object.getString("invoiceentity" + "." + "differenceinvoice12"), index);
            }
            this.getModel().endInit();
            this.getView().updateView(INVOICEENTRYENTITY);
        }


    }


    /**
     * 设置分录字段
     *
     * @param entityName            规则实体
     * @param ruleEntity            规则中的分录
     * @param queryEntity           被设置的分录
     */
    private void setAccEntry(String key, Object id, String entityName, String ruleEntity, String queryEntity, String fieldSuffix) {
        // Passes a null rule suffix, so the seven-argument overload derives it from the entry
        // name. Example: "entryentity3" gives "3", and "entryentity" gives "".
        this.setAccEntry(key, id, entityName, ruleEntity, null, queryEntity, fieldSuffix);

    }

    /**
     * 设置分录字段
     *
     * @param entityName            规则实体
     * @param ruleEntity            规则中的分录
     * @param queryEntity           分录
     * @param fieldSuffix           字段后缀
     * @param ruleEntityFiledSuffix 取到规则分录字段的后缀
     */
    private void setAccEntry(String key, Object id, String entityName, String ruleEntity, String ruleEntityFiledSuffix, String queryEntity, String fieldSuffix) {
        // Copies the rows of rule entry ruleEntity into grid queryEntity. Rule-side field names
        // are base+suffix and grid-side names are base+fieldSuffix. Example: entryentity3 into the
        // wkpse grid maps bizname3 to bizname3, while entryentity11 into the qtfpse grid maps
        // bizname11 to bizname11. Extra columns (vatrate, json, conf, exratejson,
        // differenceinvoice) depend on key and ruleEntity. The data comes from the page-cache
        // snapshot in declared mode and from a query on entityName otherwise.
        String isDeclared = this.getPageCache().get("isDeclared");
        String suffix = ruleEntityFiledSuffix;
        // String.replace removes the "entryentity" prefix. Example: "entryentity11" gives "11",
        // and "entryentity" gives "".
        if (suffix == null)
            suffix = ruleEntity.replace("entryentity", "");

        IDataModel model = this.getModel();
        if ("true".equals(isDeclared)) {
            // The cache key is the type key and the id joined together, e.g. "DEDUCT" + id. It
            // must match what loadHistory stored, or nothing is filled.
            String json = this.getPageCache().get(key + id);
            if (StringUtils.isNotBlank(json)) {
                JSONObject object = JSONObject.parseObject(json);
                JSONArray entryentity = object.getJSONArray(ruleEntity);
                // A missing or empty entry array adds no rows, so the grid stays empty after the
                // caller cleared it.
                if (entryentity != null && entryentity.size() > 0) {
                    model.beginInit();

                    model.batchCreateNewEntryRow(queryEntity, entryentity.size());
                    for (int i = 0; i < entryentity.size(); i++) {
                        JSONObject entry = entryentity.getJSONObject(i);
                        model.setValue("bizname" + fieldSuffix, entry.getString("bizname" + suffix), i);
                        // table and amountfield are nested objects whose display name is read from
                        // them. Each snapshot entry must carry both objects here.
                        model.setValue("table" + fieldSuffix, entry.getJSONObject("table" + suffix).getString("bizname"), i);
                        model.setValue("amountfield" + fieldSuffix, entry.getJSONObject("amountfield" + suffix).getString("bizsubname"), i);
                        model.setValue("datatype" + fieldSuffix, entry.getString("datatype" + suffix), i);
                        model.setValue("datadirection" + fieldSuffix, entry.getString("datadirection" + suffix), i);
                        model.setValue("filtercondition" + fieldSuffix, entry.getString("filtercondition" + suffix), i);
                        // For DEDUCT, entry "entryentity11" copies only the amount into
                        // amountfield33, and every other DEDUCT entry copies its confjson and conf
                        // values. INCOME on "entryentity" is matched first, so the INCOME/REDUCE
                        // vatrate branch below only applies to entryentity3 and entryentity11 for
                        // income rules. JZJTSE always copies vatrate.
                        if (key.equals("DEDUCT")) {
                            if ("entryentity11".equals(ruleEntity)) {
                                model.setValue("amountfield33", entry.getJSONObject("amountfield" + suffix).getString("bizsubname"),i);//设置份数取数配置
                            } else {
                                // The value is written to field queryEntity+"json", e.g.
                                // qtfpseentryentityjson. The last else branch of beforeDoOperation
                                // reads operateKey+"json" from the same field and passes it as
                                // vatrate.
                                this.getModel().setValue(queryEntity + "json", entry.getString("entryentity" + suffix + "confjson"), i);
                                model.setValue("entryentityconf" + fieldSuffix, entry.getString("entryentityconf" + suffix), i);
                                model.setValue("vatrate" + fieldSuffix, entry.getString("entryentity" + suffix + "confjson"), i);
                            }
                        } else if ("INCOME".equals(key)&&ruleEntity.equals("entryentity")) {
                            // This is the only place in declared mode that fills
                            // acctentryentityjson for income rules. beforeDoOperation passes it on
                            // for the account grid of an income rule.
                            model.setValue("acctentryentityjson", entry.getString("entryentityconfjson"), i); //找到未开票标准配置
                        } else if (("INCOME".equals(key)|| "REDUCE".equals(key))&&( ruleEntity.equals("entryentity") ||ruleEntity.equals("entryentity3")||ruleEntity.equals("entryentity11") )) {
                            model.setValue("vatrate" + fieldSuffix, entry.getString("vatrate" + suffix), i);
                        } else if ("JZJTSE".equals(key)) {
                            model.setValue("vatrate" + fieldSuffix, entry.getString("vatrate" + suffix), i);
                        }
                        // Every income grid gets exratejson and differenceinvoice with its own
                        // suffix. openAdvancedConfPageNew reads them back by entitySuffix.
                        if ("INCOME".equals(key)) {
                            model.setValue("exratejson" + fieldSuffix, entry.getString("exratejson" + suffix), i);
                            model.setValue("differenceinvoice" + fieldSuffix, entry.getString("differenceinvoice" + suffix), i);
                        }
                    }
                    model.endInit();
                    this.getView().updateView(queryEntity);
                }

            }
        } else {
            // Builds dotted property paths into the entry. Example for ruleEntity "entryentity3":
            // "entryentity3.bizname3", "entryentity3.table3.bizname",
            // "entryentity3.amountfield3.bizsubname".
            String entryId = ruleEntity + ".id";
            String bizname = ruleEntity + ".bizname" + suffix;
            String table = ruleEntity + ".table" + suffix + ".bizname";
            String amountfield = ruleEntity + ".amountfield" + suffix + ".bizsubname";
            String datatype = ruleEntity + ".datatype" + suffix;
            String datadirection = ruleEntity + ".datadirection" + suffix;
            String filtercondition = ruleEntity + ".filtercondition" + suffix;

            QFilter filter = new QFilter("id", QCP.equals, id);
            // Restricts the query to result rows in which the entry row exists, so each result row
            // stands for one real entry row.
            filter.and(QFilter.isNotNull(entryId));

            model.beginInit();
            String selectFields = bizname + "," + table + "," + amountfield + "," + datatype + "," + datadirection + "," + filtercondition;

            String entryentityconfjson = ruleEntity + ".entryentity" + suffix + "confjson";
            String entryentityconf = ruleEntity + ".entryentity" + suffix + "conf";
            String vatrate = ruleEntity + ".vatrate" + suffix;
            String exratejson = ruleEntity + ".exratejson" + suffix;
            String differenceinvoice = ruleEntity + ".differenceinvoice" + suffix;

            // The column list changes by case. DEDUCT entries other than entryentity11 replace the
            // list and add confjson and conf but no vatrate. INCOME "entryentity" adds confjson.
            // INCOME or REDUCE on entryentity, entryentity3 or entryentity11, and any JZJTSE
            // entry, add vatrate.
            if (key.equals("DEDUCT") && !"entryentity11".equals(ruleEntity)) {
                selectFields = bizname + "," + table + "," + amountfield + "," + datatype + "," + datadirection + "," + filtercondition + "," + entryentityconfjson + "," + entryentityconf;
            } else if ("INCOME".equals(key)&&ruleEntity.equals("entryentity")) {
                entryentityconfjson = ruleEntity + ".entryentityconfjson";//找到未开票按自定义配置
                selectFields = bizname + "," + table + "," + amountfield + "," + datatype + "," + datadirection + "," + filtercondition + "," + entryentityconfjson;
            } else if (("INCOME".equals(key)|| "REDUCE".equals(key))&&( ruleEntity.equals("entryentity") ||ruleEntity.equals("entryentity3")||ruleEntity.equals("entryentity11") )) {
                selectFields = selectFields + "," + vatrate;
            } else if ("JZJTSE".equals(key)) {
                selectFields = selectFields + "," + vatrate;
            }

            // Every income grid also selects exratejson and differenceinvoice, which matches what
            // the loop below writes.
            if ("INCOME".equals(key)) {
                selectFields = selectFields + "," + exratejson + "," + differenceinvoice;
            }
            DynamicObjectCollection collection = QueryServiceHelper.query(entityName, selectFields, new QFilter[]{filter});
            // Rows are only created for a non-empty result. On an empty result the loop below does
            // nothing.
            if (CollectionUtils.isNotEmpty(collection)) {
                model.batchCreateNewEntryRow(queryEntity, collection.size());
            }
            for (int i = 0; i < collection.size(); i++) {
                DynamicObject object = collection.get(i);
                model.setValue("bizname" + fieldSuffix, object.getString(bizname), i);
                // table and amountfield are written as the raw objects returned for their
                // ".bizname" and ".bizsubname" paths.
                model.setValue("table" + fieldSuffix, object.get(table), i);
                model.setValue("amountfield" + fieldSuffix, object.get(amountfield), i);
                model.setValue("datatype" + fieldSuffix, object.getString(datatype), i);
                model.setValue("datadirection" + fieldSuffix, object.getString(datadirection), i);
                model.setValue("filtercondition" + fieldSuffix, object.getString(filtercondition), i);
                // In query mode, JZJTSE is tested before INCOME "entryentity". For INCOME
                // "entryentity", confjson goes to both acctentryentityjson and the unsuffixed
                // vatrate field.
                if (key.equals("DEDUCT")) {
                    if ("entryentity11".equals(ruleEntity)) {
                        model.setValue("amountfield33", object.get(amountfield), i);//设置份数取数配置
                    } else {
                        this.getModel().setValue(queryEntity + "json", object.getString(entryentityconfjson), i);
                        // For DEDUCT the vatrate column receives the confjson text too, the same
                        // value as the grid's json field.
                        model.setValue("vatrate" + fieldSuffix, object.getString(entryentityconfjson), i);
                        model.setValue("entryentityconf" + fieldSuffix, object.getString(entryentityconf), i);
                    }
                } else if ("JZJTSE".equals(key)) {
                    model.setValue("vatrate" + fieldSuffix, object.getString(vatrate), i);
                } else if ("INCOME".equals(key)&&ruleEntity.equals("entryentity")) {
                    model.setValue("acctentryentityjson", object.getString(entryentityconfjson), i); //找到未开票标准配置
                    model.setValue("vatrate" + fieldSuffix, object.getString(entryentityconfjson), i); //找到未开票按自定义配置
                } else if (("INCOME".equals(key)|| "REDUCE".equals(key))&&( ruleEntity.equals("entryentity") ||ruleEntity.equals("entryentity3")||ruleEntity.equals("entryentity11") )) {
                    model.setValue("vatrate" + fieldSuffix, object.getString(vatrate), i);
                }
                if ("INCOME".equals(key)) {
                    model.setValue("exratejson" + fieldSuffix, object.getString(exratejson), i);
                    model.setValue("differenceinvoice" + fieldSuffix, object.getString(differenceinvoice), i);
                }
            }
            model.endInit();
            this.getView().updateView(queryEntity);
        }

    }

    /**
     * 清空卡片面板已选状态
     *
     * @param entrys
     */
    private void clearEntrySelectedStatus(String... entrys) {
        // selectRows(-1) clears each listed card list's selection. The listener is registered
        // again on each call.
        for (String entry : entrys) {
            CardEntry cardEntry = this.getView().getControl(entry);
            cardEntry.addSelectRowsListener(this);
            cardEntry.selectRows(-1);
        }
    }

    /**
     * 是否已经申报
     *
     * @param orgId 组织id
     * @param date  日期
     * @return true 已申报，false 未申报
     */
    private boolean isDeclared(String orgId, Date date) {
        boolean isDeclared = false;
        QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong(orgId));
        QFilter monthFilter = new QFilter("skssqq", ">=", DateUtils.getFirstDateOfMonth(date)).and("skssqz", "<=", DateUtils.getLastDateOfMonth(date)).and("taxlimit", "=", "month");
        QFilter seasonFilter = new QFilter("skssqq", ">=", DateUtils.getFirstDateOfSeason(date)).and("skssqz", "<=", DateUtils.getLastDateOfSeason(date)).and("taxlimit", "=", "season");
        QFilter typeFilter = new QFilter("type", "in", Lists.newArrayList("zzsybnsr", "zzsxgmnsr","zzsybnsr_yz_zjg","zzsybnsr_yz_fzjg","zzsybnsr_ybhz","zzsybnsr_hz_zjg","zzsybnsr_ybfz"));
        QFilter dataTypeFilter = new QFilter("datatype", QCP.equals, "1");
        QFilter declareStatusFilter = new QFilter("declarestatus", QCP.equals, "declared");

        //月度申报表
        QFilter[] filters = new QFilter[]{orgFilter, monthFilter, typeFilter, dataTypeFilter, declareStatusFilter};
        // Only whether any row exists matters; the selected columns are not read.
        DynamicObjectCollection monthCollection = QueryServiceHelper.query("tcvat_nsrxx", "id,declarestatus,taxlimit", filters);
        if (CollectionUtils.isNotEmpty(monthCollection)) {
            isDeclared = true;
        } else {//季度申报表
            filters = new QFilter[]{orgFilter, seasonFilter, typeFilter, dataTypeFilter, declareStatusFilter};
            DynamicObjectCollection seasonCollection = QueryServiceHelper.query("tcvat_nsrxx", "id,declarestatus,taxlimit", filters);
            isDeclared = CollectionUtils.isNotEmpty(seasonCollection);
        }
        return isDeclared;
    }

    /**
     * 加载历史规则以及规则配置，来源于申报表
     *
     * @param org
     */
    private void loadHistory(DynamicObject org, Date startDate, Date endDate) {
        clearEntry(INCOMEENTRY, ROLLOUTENTRY, DIFFENTRY, DEDUCTIONTRY, ACCTENTRYENTITY, INVOICEENTRYENTITY, DEDUCTENTRY, JZJTSEENTRY, PERPREENTRY, MDTSENTRY);
        // The dates are formatted to month-boundary strings and parsed back, which trims both ends
        // to whole days of the first and last month.
        String skssqq = DateUtils.getFirstDateOfMonthStr(startDate, "yyyy-MM-dd");
        String skssqz = DateUtils.getLastDateOfMonthStr(endDate, "yyyy-MM-dd");
        String json = BaseDataHistoryService.queryBaseDataHistory(org.getLong("id"), "tcvat_rule", DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz));
        if (!StringUtils.isEmpty(json)) {
            // This is a plain text search of the whole snapshot. If "wkpseqs" appears nowhere, the
            // single-grid caption and layout are applied for the whole period, the same layout
            // selectRowsChange applies per rule.
            if (!json.contains("wkpseqs")) {
                String labelText = ResManager.loadKDString("未开票收入取数规则", "RuleQueryPlugin_0", "taxc-tcvat");
                this.getView().setVisible(Boolean.FALSE, QTFPBHSSRFLEX, ZYFPSEFLEX, QTFPSEFLEX, WKPFSEFLEX, ZYFPSEFLEX, INVOICESEQS, QTFPSEQS, WKPSEQS, ISWKPWSCL);
                Label labelap = this.getControl("labelap");
                labelap.setText(labelText);
            }
            JSONObject object = JSONObject.parseObject(json);
            JSONArray incomeRules = object.getJSONArray("INCOME");
            JSONArray rolloutRules = object.getJSONArray("ROLL_OUT");
            JSONArray diffRules = object.getJSONArray("DIFF");
            JSONArray reduceRules = object.getJSONArray("REDUCE");
            JSONArray deductRules = object.getJSONArray("DEDUCT");
            JSONArray jzjtseRules = object.getJSONArray("JZJTSE");
            JSONArray perpreRules = object.getJSONArray("PERPRE");
            JSONArray mdtsRules = object.getJSONArray("MDTS"); //申报表免抵退取数规则
            // The jzjt combo of the roll-out rule entity maps stored values to captions for all
            // lists. A value missing from the combo gives a null caption.
            Map<String, String> jzjtMap = MetadataUtil.getComboItemsMap(TCVAT_N_ROLLOUTRULE, "jzjt");

            if (incomeRules != null && incomeRules.size() > 0) {
                this.getModel().beginInit();
                for (int i = 0; i < incomeRules.size(); i++) {
                    JSONObject jsonObject = incomeRules.getJSONObject(i);
                    // Example key: "INCOME" plus the rule id. selectRowsChange and setAccEntry
                    // read it back as "INCOME"+id, so the prefixes here and there must stay
                    // identical.
                    this.getPageCache().put("INCOME" + jsonObject.getString("id"), SerializationUtils.toJsonString(jsonObject));
                    int index = this.getModel().createNewEntryRow(INCOMEENTRY);

                    this.getModel().setValue("incomeentryid", jsonObject.getLong("id"), index);
                    // Rule names in the snapshot are locale objects, and only the zh_CN text is
                    // shown. Income rules read org.name as a plain string, while the other lists
                    // read org.name.zh_CN.
                    this.getModel().setValue("incomerulename", jsonObject.getJSONObject("name").getString("zh_CN"), index);
                    this.getModel().setValue("incomeruletaxation", jsonObject.getJSONObject("taxation").getJSONObject("name").getString("zh_CN"), index);
                    this.getModel().setValue("taxrate", jsonObject.getJSONObject("taxrate").getJSONObject("name").getString("zh_CN"), index);
                    this.getModel().setValue("incomeorg", jsonObject.getJSONObject("org").getString("name"), index);
                    this.getModel().setValue("incomejzjt", jzjtMap.get(jsonObject.getString("jzjt")), index);
                    this.getModel().setValue("incomeruletype", jsonObject.getString("ruletype"), index);
                    this.getModel().setValue("incomeenable", jsonObject.getString("enable"), index);
                }
                this.getModel().endInit();
                this.getView().updateView(INCOMEENTRY);

            }

            if (rolloutRules != null && rolloutRules.size() > 0) {
                this.getModel().beginInit();
                for (int i = 0; i < rolloutRules.size(); i++) {
                    JSONObject jsonObject = rolloutRules.getJSONObject(i);
                    this.getPageCache().put("ROLL_OUT" + jsonObject.getString("id"), SerializationUtils.toJsonString(jsonObject));
                    int index = this.getModel().createNewEntryRow(ROLLOUTENTRY);

                    this.getModel().setValue("rolloutentryid", jsonObject.getLong("id"), index);
                    this.getModel().setValue("rollouttype", jsonObject.getJSONObject("rollouttype").getString("value"), index);
                    this.getModel().setValue("rolloutrulename", jsonObject.getJSONObject("name").getString("zh_CN"), index);
                    this.getModel().setValue("rolloutorg", jsonObject.getJSONObject("org").getJSONObject("name").getString("zh_CN"), index);
                    this.getModel().setValue("rolloutjzjt", jzjtMap.get(jsonObject.getString("jzjt")), index);
                    this.getModel().setValue("rolloutruletype", jsonObject.getString("ruletype"), index);
                    this.getModel().setValue("rolloutenable", jsonObject.getString("enable"), index);
                }
                this.getModel().endInit();
                this.getView().updateView(ROLLOUTENTRY);
            }

            if (diffRules != null && diffRules.size() > 0) {
                this.getModel().beginInit();
                for (int i = 0; i < diffRules.size(); i++) {
                    JSONObject jsonObject = diffRules.getJSONObject(i);
                    this.getPageCache().put("DIFF" + jsonObject.getString("id"), SerializationUtils.toJsonString(jsonObject));
                    int index = this.getModel().createNewEntryRow(DIFFENTRY);

                    this.getModel().setValue("diffentryid", jsonObject.getLong("id"), index);
                    this.getModel().setValue("difftype", jsonObject.getJSONObject("difftype").getString("value"), index);
                    this.getModel().setValue("diffrulename", jsonObject.getJSONObject("name").getString("zh_CN"), index);
                    this.getModel().setValue("difforg", jsonObject.getJSONObject("org").getJSONObject("name").getString("zh_CN"), index);
                    this.getModel().setValue("diffjzjt", jzjtMap.get(jsonObject.getString("jzjt")), index);
                    this.getModel().setValue("diffruletype", jsonObject.getString("ruletype"), index);
                    this.getModel().setValue("diffenable", jsonObject.getString("enable"), index);
                }
                this.getModel().endInit();
                this.getView().updateView(DIFFENTRY);
            }

            if (reduceRules != null && reduceRules.size() > 0) {
                this.getModel().beginInit();
                for (int i = 0; i < reduceRules.size(); i++) {
                    JSONObject jsonObject = reduceRules.getJSONObject(i);
                    this.getPageCache().put("REDUCE" + jsonObject.getString("id"), SerializationUtils.toJsonString(jsonObject));
                    // Snapshot type "REDUCE" fills the deduction list. The deduction branch of
                    // selectRowsChange passes "REDUCE" to setAccEntry so the cache key matches.
                    int index = this.getModel().createNewEntryRow(DEDUCTIONTRY);

                    this.getModel().setValue("deductionentryid", jsonObject.getLong("id"), index);
                    this.getModel().setValue("deductionrulename", jsonObject.getJSONObject("name").getString("zh_CN"), index);
                    this.getModel().setValue("deductiontype", jsonObject.getString("reductiontype"), index);
                    this.getModel().setValue("deductionruletype", jsonObject.getString("ruletype"), index);
                    this.getModel().setValue("deductionenable", jsonObject.getString("enable"), index);
                }
                this.getModel().endInit();
                this.getView().updateView(DEDUCTIONTRY);
            }
            if (deductRules != null && !deductRules.isEmpty()) {
                this.getModel().beginInit();
                for (int i = 0; i < deductRules.size(); i++) {
                    JSONObject jsonObject = deductRules.getJSONObject(i);
                    this.getPageCache().put("DEDUCT" + jsonObject.getString("id"), SerializationUtils.toJsonString(jsonObject));
                    int index = this.getModel().createNewEntryRow(DEDUCTENTRY);

                    this.getModel().setValue("deductentryid", jsonObject.getLong("id"), index);
                    this.getModel().setValue("deductrulename", jsonObject.getJSONObject("name").getString("zh_CN"), index);
                    this.getModel().setValue("deductorg", jsonObject.getJSONObject("org").getJSONObject("name").getString("zh_CN"), index);
                    this.getModel().setValue("deducttype", jsonObject.getJSONObject("deducttype").getJSONObject("name").getString("zh_CN"), index);
                    this.getModel().setValue("deductjzjt", jzjtMap.get(jsonObject.getString("jzjt")), index);
                    this.getModel().setValue("deductruletype", jsonObject.getString("ruletype"), index);
                    this.getModel().setValue("deductenable", jsonObject.getString("enable"), index);

                }
                this.getModel().endInit();
                this.getView().updateView(DEDUCTENTRY);
            }

            if (jzjtseRules != null && !jzjtseRules.isEmpty()) {
                this.getModel().beginInit();
                for (int i = 0; i < jzjtseRules.size(); i++) {
                    JSONObject jsonObject = jzjtseRules.getJSONObject(i);
                    this.getPageCache().put("JZJTSE" + jsonObject.getString("id"), SerializationUtils.toJsonString(jsonObject));
                    int index = this.getModel().createNewEntryRow(JZJTSEENTRY);

                    this.getModel().setValue("jzjtseentryid", jsonObject.getLong("id"), index);
                    this.getModel().setValue("jzjtserulename", jsonObject.getJSONObject("name").getString("zh_CN"), index);
                    this.getModel().setValue("jzjtseorg", jsonObject.getJSONObject("org").getJSONObject("name").getString("zh_CN"), index);
                    this.getModel().setValue("jzjtsejzjtlx", jsonObject.getString("jzjtlx"), index);
                    this.getModel().setValue("jzjtseruletype", jsonObject.getString("ruletype"), index);
                    this.getModel().setValue("jzjtseenable", jsonObject.getString("enable"), index);

                }
                this.getModel().endInit();
                this.getView().updateView(JZJTSEENTRY);
            }


            if (perpreRules != null && perpreRules.size() > 0) {
                this.getModel().beginInit();
                for (int i = 0; i < perpreRules.size(); i++) {
                    JSONObject jsonObject = perpreRules.getJSONObject(i);
                    this.getPageCache().put("PERPRE" + jsonObject.getString("id"), SerializationUtils.toJsonString(jsonObject));
                    int index = this.getModel().createNewEntryRow(PERPREENTRY);

                    this.getModel().setValue("perpreentryid", jsonObject.getLong("id"), index);
                    this.getModel().setValue("perpreproject", jsonObject.getJSONObject("perpreproduct").getString("value"), index);
                    this.getModel().setValue("perprerulename", jsonObject.getJSONObject("name").getString("zh_CN"), index);
                    this.getModel().setValue("perpreruletype", jsonObject.getString("ruletype"), index);
                    this.getModel().setValue("perpreenable", jsonObject.getString("enable"), index);
                }
                this.getModel().endInit();
                this.getView().updateView(PERPREENTRY);
            }

            if (mdtsRules != null && mdtsRules.size() > 0) {
                // Stored mdtype values are converted through the mdtype combo property of
                // tcvat_rule_mdts before they are written into the list.
                ComboProp mdTypeProp = (ComboProp) MetadataServiceHelper.getDataEntityType("tcvat_rule_mdts").getProperty("mdtype");
                this.getModel().beginInit();
                for (int i = 0; i < mdtsRules.size(); i++) {
                    JSONObject jsonObject = mdtsRules.getJSONObject(i);
                    this.getPageCache().put("MDTS" + jsonObject.getString("id"), SerializationUtils.toJsonString(jsonObject));
                    int index = this.getModel().createNewEntryRow(MDTSENTRY);

                    this.getModel().setValue("mdtsentryid", jsonObject.getLong("id"), index);
                    this.getModel().setValue("mdtsorg", jsonObject.getJSONObject("org").getJSONObject("name").getString("zh_CN"), index);
                    this.getModel().setValue("mdtype", mdTypeProp.getItemByName(jsonObject.getString("mdtype")), index);
                    this.getModel().setValue("mdtsrulename", jsonObject.getJSONObject("name").getString("zh_CN"), index);
                    this.getModel().setValue("mdtsruletype", jsonObject.getString("ruletype"), index);
                    this.getModel().setValue("mdtsenable", jsonObject.getString("enable"), index);
                }
                this.getModel().endInit();
                this.getView().updateView(MDTSENTRY);
            }

            // 默认选择规则列表的第一条
            if (CollectionUtils.isNotEmpty(incomeRules)) {
                initSelect(INCOMEENTRY, 0);
            } else if (CollectionUtils.isNotEmpty(rolloutRules)) {
                initSelect(ROLLOUTENTRY, 0);
            } else if (CollectionUtils.isNotEmpty(diffRules)) {
                initSelect(DIFFENTRY, 0);
            } else if (CollectionUtils.isNotEmpty(perpreRules)) {
                initSelect(PERPREENTRY, 0);
            } else if (CollectionUtils.isNotEmpty(mdtsRules)) {
                initSelect(MDTSENTRY, 0);
            }
        }

        // Hides every list that ended up with no rows and shows the others.
        visibleEntry(INCOMEENTRY, ROLLOUTENTRY, DIFFENTRY, DEDUCTIONTRY, DEDUCTENTRY, JZJTSEENTRY, PERPREENTRY, MDTSENTRY);
    }

    /**
     * Starting point of every reload. It clears all lists and grids, resets panel visibility and
     * takes the period as the first and last day of the search month. When the parent form is
     * tcvat_declare_show, the org and period come from the parent instead and flexpanelap2 is
     * hidden. A null org stops the reload after clearing.
     */
    private void refreshRules() {
        clearEntry(INCOMEENTRY, ROLLOUTENTRY, DIFFENTRY, DEDUCTIONTRY, DEDUCTENTRY, JZJTSEENTRY, ACCTENTRYENTITY, INVOICEENTRYENTITY, QTFPBHSSRENTRYENTITY, ZYFPSEENTRYENTITY, QTFPSEENTRYENTITY, WKPFSEENTRYENTITY, PERPREENTRY, MDTSENTRY);
        this.getView().setVisible(Boolean.TRUE, ACCTFLEX, INVOICEFLEX, ZYFPSEFLEX, QTFPBHSSRFLEX, QTFPSEFLEX, WKPFSEFLEX, ZYFPSEFLEX, INVOICESEQS, QTFPSEQS, WKPSEQS,ISWKPWSCL );
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        Date searchMonth = (Date) this.getModel().getValue(SEARCHMONTH);
        Date skssqq = DateUtils.getFirstDateOfMonth(searchMonth);
        Date skssqz = DateUtils.getLastDateOfMonth(searchMonth);

        boolean isShowHis = false;
        // The assignment inside the condition makes isShowHis true only when a parent view exists
        // and its entity is tcvat_declare_show.
        if (null != this.getView().getParentView() && (isShowHis = "tcvat_declare_show".equals(this.getView().getParentView().getEntityId()))) {//全流程查看的时候查询是申报表汇总
            this.getView().setVisible(Boolean.FALSE, "flexpanelap2");
            org = (DynamicObject) this.getView().getParentView().getModel().getValue(ORG);
            skssqq = (Date) this.getView().getParentView().getModel().getValue("skssqq");
            skssqz = (Date) this.getView().getParentView().getModel().getValue("skssqz");
        }
        if (org == null) {
            return;
        }
        boolean isDeclared = false;
        // With rule purpose "sjjt" the declaration lookup is skipped, so only isShowHis can switch
        // the form to snapshot mode.
        if (!"sjjt".equals(this.getModel().getValue(RULE_PURPOSE))) {
            isDeclared = isDeclared(org.getString("id"), searchMonth);
        }
        // The flag is stored before loading because the loaders finish with initSelect, whose
        // selection handling reads it. Example: a declared month, or an opening from
        // tcvat_declare_show, stores "true".
        this.getPageCache().put("isDeclared", String.valueOf(isDeclared || isShowHis));
        if (!isDeclared && !isShowHis) {
            loadCurrent(org);
        } else {
            loadHistory(org, skssqq, skssqz);
        }

    }

    /**
     * 加载当前规则
     */
    private void loadCurrent(DynamicObject org) {

        Boolean showdisable = (Boolean) this.getModel().getValue(SHOWDISABLE);
        String rulePurpose = (String) this.getModel().getValue(RULE_PURPOSE);

        Map<RuleTypeEnum, List<DynamicObject>> sharingAndOrgRules = RuleUtils.getSharingAndOrgRules(Collections.singletonList(org.getLong("id")), null, RuleTypeEnum.ALL, showdisable, null,rulePurpose);

        //即征即退类型
        Map<String, String> jzjtMap = MetadataUtil.getComboItemsMap(TCVAT_N_ROLLOUTRULE, "jzjt");
        //收入
        List<DynamicObject> incomeRuleList = sharingAndOrgRules.get(RuleTypeEnum.INCOME);
        loadIncomeRule(incomeRuleList, jzjtMap);

        List<DynamicObject> rolloutRuleList = sharingAndOrgRules.get(RuleTypeEnum.ROLL_OUT);
        loadRollRule(rolloutRuleList, jzjtMap);

        List<DynamicObject> diffRuleList = sharingAndOrgRules.get(RuleTypeEnum.DIFF);
        loadDiffRule(diffRuleList, jzjtMap);

        List<DynamicObject> deductionRuleList = sharingAndOrgRules.get(RuleTypeEnum.REDUCE);
        loadDeductionRule(deductionRuleList);
        List<DynamicObject> deductRuleList = sharingAndOrgRules.get(RuleTypeEnum.DEDUCT);
        loadDeductRule(deductRuleList, jzjtMap);

        List<DynamicObject> jzjtseRuleList = sharingAndOrgRules.get(RuleTypeEnum.JZJTSE);
        loadJzjtseRule(jzjtseRuleList);

        List<DynamicObject> perpreRuleList = sharingAndOrgRules.get(RuleTypeEnum.PERPRE);
        loadPerpreRule(perpreRuleList);

        List<DynamicObject> mdtsRuleList = sharingAndOrgRules.get(RuleTypeEnum.MDTS);
        loadMdtsRule(mdtsRuleList);


        // 默认选择规则列表的第一条
        if (CollectionUtils.isNotEmpty(incomeRuleList)) {
            initSelect(INCOMEENTRY, 0);
        } else if (CollectionUtils.isNotEmpty(rolloutRuleList)) {
            initSelect(ROLLOUTENTRY, 0);
        } else if (CollectionUtils.isNotEmpty(diffRuleList)) {
            initSelect(DIFFENTRY, 0);
        } else if (CollectionUtils.isNotEmpty(deductionRuleList)) {
            initSelect(DEDUCTIONTRY, 0);
        } else if (CollectionUtils.isNotEmpty(deductRuleList)) {
            initSelect(DEDUCTENTRY, 0);
        } else if (CollectionUtils.isNotEmpty(perpreRuleList)) {
            initSelect(PERPREENTRY, 0);
        } else if (CollectionUtils.isNotEmpty(mdtsRuleList)) {
            initSelect(MDTSENTRY, 0);
        }

        visibleEntry(INCOMEENTRY, ROLLOUTENTRY, DIFFENTRY, DEDUCTIONTRY, DEDUCTENTRY, JZJTSEENTRY, PERPREENTRY, MDTSENTRY);
    }

    /**
     * 默认选择卡片面板的某一条数据
     *
     * @param entry
     * @param row
     */
    private void initSelect(String entry, int row) {
        List<Integer> newList = new ArrayList<>();
        newList.add(row);
        List<Integer> oldList = new ArrayList<>();
        oldList.add(-1);
        CardEntry cardEntry = this.getView().getControl(entry);
        cardEntry.selectRowsChanged(newList, oldList);
        cardEntry.selectCard(row);
    }

    /**
     * 加载收入规则
     *
     * @param ruleList 收入规则
     */
    private void loadIncomeRule(List<DynamicObject> ruleList, Map<String, String> jzjtMap) {
        if (CollectionUtils.isNotEmpty(ruleList)) {
            this.getModel().beginInit();
            for (DynamicObject object : ruleList) {
                int index = this.getModel().createNewEntryRow(INCOMEENTRY);
                this.getModel().setValue("incomerulename", object.getString("name"), index);
                // taxation, taxrate and org are referenced objects that are dereferenced directly,
                // so every income rule must have them set.
                this.getModel().setValue("incomeruletaxation", object.getDynamicObject("taxation").getString("name"), index);
                this.getModel().setValue("taxrate", object.getDynamicObject("taxrate").getString("name"), index);
                this.getModel().setValue("incomeorg", object.getDynamicObject("org").getString("name"), index);
                this.getModel().setValue("incomejzjt", jzjtMap.get(object.getString("jzjt")), index);
                this.getModel().setValue("incomeruletype", object.getString("ruletype"), index);
                this.getModel().setValue("incomeenable", object.getString("enable"), index);
                // The rule id is stored in the hidden id column that selectRowsChange reads to
                // look up the rule's entries.
                this.getModel().setValue("incomeentryid", object.get("id"), index);
            }
            this.getModel().endInit();
            this.getView().updateView(INCOMEENTRY);
        } else {
            // An empty income list is hidden here at once; visibleEntry in loadCurrent applies the
            // same rule to every list.
            this.getView().setVisible(Boolean.FALSE, INCOMEENTRY);
        }

    }

    /**
     * 加载转出规则
     */
    private void loadRollRule(List<DynamicObject> ruleList, Map<String, String> jzjtMap) {
        if (CollectionUtils.isNotEmpty(ruleList)) {
            this.getModel().beginInit();
            for (DynamicObject object : ruleList) {
                int index = this.getModel().createNewEntryRow(ROLLOUTENTRY);
                this.getModel().setValue("rolloutrulename", object.getString("name"), index);
                // rollouttype is a referenced object whose "value" field is shown.
                this.getModel().setValue("rollouttype", object.getDynamicObject("rollouttype").getString("value"), index);
                this.getModel().setValue("rolloutorg", object.getDynamicObject("org").getString("name"), index);
                this.getModel().setValue("rolloutjzjt", jzjtMap.get(object.getString("jzjt")), index);
                this.getModel().setValue("rolloutruletype", object.getString("ruletype"), index);
                this.getModel().setValue("rolloutenable", object.getString("enable"), index);
                this.getModel().setValue("rolloutentryid", object.get("id"), index);
            }
            this.getModel().endInit();
            this.getView().updateView(ROLLOUTENTRY);
        }

    }

    /**
     * 加载差额规则
     */
    private void loadDiffRule(List<DynamicObject> ruleList, Map<String, String> jzjtMap) {
        if (CollectionUtils.isNotEmpty(ruleList)) {
            this.getModel().beginInit();
            for (DynamicObject object : ruleList) {
                int index = this.getModel().createNewEntryRow(DIFFENTRY);
                this.getModel().setValue("diffrulename", object.getString("name"), index);
                this.getModel().setValue("difftype", object.getDynamicObject("difftype").getString("value"), index);
                this.getModel().setValue("difforg", object.getDynamicObject("org").getString("name"), index);
                this.getModel().setValue("diffjzjt", jzjtMap.get(object.getString("jzjt")), index);
                this.getModel().setValue("diffruletype", object.getString("ruletype"), index);
                this.getModel().setValue("diffenable", object.getString("enable"), index);
                this.getModel().setValue("diffentryid", object.get("id"), index);
            }
            this.getModel().endInit();
            this.getView().updateView(DIFFENTRY);
        }

    }

    /**
     * 加载扣除规则
     */
    private void loadDeductionRule(List<DynamicObject> ruleList) {
        if (CollectionUtils.isNotEmpty(ruleList)) {
            this.getModel().beginInit();
            for (DynamicObject object : ruleList) {
                int index = this.getModel().createNewEntryRow(DEDUCTIONTRY);
                this.getModel().setValue("deductionrulename", object.getString("name"), index);
                // The rule's reductiontype field is shown in the deductiontype column.
                this.getModel().setValue("deductiontype", object.getString("reductiontype"), index);
                this.getModel().setValue("deductionruletype", object.getString("ruletype"), index);
                this.getModel().setValue("deductionenable", object.getString("enable"), index);
                this.getModel().setValue("deductionentryid", object.get("id"), index);

            }
            this.getModel().endInit();
            this.getView().updateView(DEDUCTIONTRY);
        }

    }

    /**
     * 加载分类即征即退规则
     */
    private void loadJzjtseRule(List<DynamicObject> ruleList) {
        if (CollectionUtils.isNotEmpty(ruleList)) {
            this.getModel().beginInit();
            for (DynamicObject object : ruleList) {
                int index = this.getModel().createNewEntryRow(JZJTSEENTRY);
                this.getModel().setValue("jzjtserulename", object.getString("name"), index);
                this.getModel().setValue("jzjtseruletype", object.getString("ruletype"), index);
                this.getModel().setValue("jzjtseorg", object.getDynamicObject("org").getString("name"), index);
                this.getModel().setValue("jzjtseenable", object.getString("enable"), index);
                // jzjtlx is kept on the card because selectRowsChange reads it in live mode to
                // choose between the account and wkpse grids.
                this.getModel().setValue("jzjtsejzjtlx", object.getString("jzjtlx"), index);
                this.getModel().setValue("jzjtseentryid", object.get("id"), index);

            }
            this.getModel().endInit();
            this.getView().updateView(JZJTSEENTRY);
        }

    }


    /**
     * 加载加计抵减规则
     */
    private void loadDeductRule(List<DynamicObject> ruleList, Map<String, String> jzjtMap) {
        if (CollectionUtils.isNotEmpty(ruleList)) {
            this.getModel().beginInit();
            for (DynamicObject object : ruleList) {
                int index = this.getModel().createNewEntryRow(DEDUCTENTRY);
                this.getModel().setValue("deductrulename", object.getString("name"), index);
                // The deduct type name is read through the dotted path "deducttype.name" rather
                // than by fetching the referenced object.
                this.getModel().setValue("deducttype", object.getString("deducttype" + ".name"), index);
                this.getModel().setValue("deductruletype", object.getString("ruletype"), index);
                this.getModel().setValue("deductorg", object.getDynamicObject("org").getString("name"), index);
                this.getModel().setValue("deductjzjt", jzjtMap.get(object.getString("jzjt")), index);
                this.getModel().setValue("deductenable", object.getString("enable"), index);
                this.getModel().setValue("deductentryid", object.get("id"), index);
            }
            this.getModel().endInit();
            this.getView().updateView(DEDUCTENTRY);
        }

    }




    /**
     * 加载预交规则
     */
    private void loadPerpreRule(List<DynamicObject> ruleList) {
        if (CollectionUtils.isNotEmpty(ruleList)) {
            this.getModel().beginInit();
            for (DynamicObject object : ruleList) {
                int index = this.getModel().createNewEntryRow(PERPREENTRY);
                this.getModel().setValue("perprerulename", object.getString("name"), index);
                // The rule's perpreproduct object supplies the value shown in the perpreproject
                // column.
                this.getModel().setValue("perpreproject", object.getDynamicObject("perpreproduct").getString("value"), index);
                this.getModel().setValue("perpreruletype", object.getString("ruletype"), index);
                this.getModel().setValue("perpreenable", object.getString("enable"), index);
                this.getModel().setValue("perpreentryid", object.get("id"), index);
            }
            this.getModel().endInit();
            this.getView().updateView(PERPREENTRY);
        }
    }

    /**
     * 免抵退规则
     *
     * @param ruleList
     */
    private void loadMdtsRule(List<DynamicObject> ruleList) {
        if (CollectionUtils.isNotEmpty(ruleList)) {
            // The combo metadata is read once per load, outside the row loop.
            ComboProp mdTypeProp = (ComboProp) MetadataServiceHelper.getDataEntityType("tcvat_rule_mdts").getProperty("mdtype");

            this.getModel().beginInit();
            for (DynamicObject object : ruleList) {
                int index = this.getModel().createNewEntryRow(MDTSENTRY);
                this.getModel().setValue("mdtsrulename", object.getString("name"), index);
                this.getModel().setValue("mdtype", mdTypeProp.getItemByName(object.getString("mdtype")), index);
                this.getModel().setValue("mdtsruletype", object.getString("ruletype"), index);
                this.getModel().setValue("mdtsenable", object.getString("enable"), index);
                this.getModel().setValue("mdtsorg", object.getDynamicObject("org").getString("name"), index);
                this.getModel().setValue("mdtsentryid", object.get("id"), index);
            }
            this.getModel().endInit();
            this.getView().updateView(MDTSENTRY);
        }
    }

    /**
     * 按分录行数设置分录是否可见，无数据的分录隐藏
     *
     * @param entryNames
     */
    private void visibleEntry(String... entryNames) {
        // Visibility depends only on the current row count: zero rows hide the entry, any rows
        // show it.
        for (String entry : entryNames) {
            int count = this.getModel().getEntryRowCount(entry);
            if (count == 0) {
                this.getView().setVisible(Boolean.FALSE, entry);
            } else {
                this.getView().setVisible(Boolean.TRUE, entry);
            }
        }
    }

    /**
     * Removes all rows of each named entry from the model.
     */
    private void clearEntry(String... entryNames) {
        for (String entry : entryNames) {
            this.getModel().deleteEntryData(entry);
        }
    }


    /**
     * Detail buttons are Donothing operations whose operate key names a grid. An operate key that
     * is not a grid control returns early. The focused row of that grid supplies vatrate, datatype
     * and the field suffix. Income rules open the full read-only configuration page, and every
     * other rule type opens the simple tcvat_advance_config form with vatrate only.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // 查看详情按钮
        Object ruletype = this.getModel().getValue("ruletype");
        if (args.getSource() instanceof Donothing) {
            String operateKey = ((Donothing) args.getSource()).getOperateKey();
            EntryGrid entryentity = this.getControl(operateKey);
            if(null == entryentity){
                return;
            }
            int focusRow = entryentity.getEntryState().getFocusRow();
            // 取数规则配置
            String vatrate = "";
            String datatype = "";
            String key = operateKey;
            String entitySuffix = "";
            // toString is called on the vatrate value, so the focused row must have a vatrate for
            // the wkpse, qtfpbhssr, qtfpse and zyfpse grids.
            if (operateKey.equals("wkpseentryentity")) {
                vatrate = this.getModel().getValue("vatrate3", focusRow).toString();
                datatype = (String) this.getModel().getValue("datatype3", focusRow);
                entitySuffix = "3";
            } else if (operateKey.equals(QTFPBHSSRENTRYENTITY)) {
                datatype = (String) this.getModel().getValue("datatype1",  focusRow);
                entitySuffix = "1";
                vatrate = this.getModel().getValue("vatrate1",  focusRow).toString();

            } else if (operateKey.equals(QTFPSEENTRYENTITY)) {
                datatype = (String) this.getModel().getValue("datatype11", focusRow);
                entitySuffix = "11";
                vatrate = this.getModel().getValue("vatrate11",  focusRow).toString();
            } else if (operateKey.equals(ACCTENTRYENTITY)) {
                // The account grid is read according to ruletype. Deduct, jzjtse and deduction
                // rules use the vatrate column, and income rules use acctentryentityjson plus
                // datatype. For roll-out, diff, perpre and mdts, vatrate stays "".
                if (ruletype != null && (ruletype.equals("deductentry") || ruletype.equals("jzjtseentry"))) {
                    vatrate = this.getModel().getValue("vatrate",  focusRow).toString();
                } else if (ruletype != null && ruletype.equals("incomeentry")) {
                    vatrate =(String) this.getModel().getValue(operateKey + "json",  focusRow);
                    datatype = (String) this.getModel().getValue("datatype",  focusRow);
                    entitySuffix = "";
                } else if (ruletype != null && ruletype.equals("deductionentry")) {
                    vatrate = this.getModel().getValue("vatrate",  focusRow).toString();
                }
            } else if (operateKey.equals(INVOICEENTRYENTITY)) {
                // The invoice grid passes only suffix "12"; vatrate and datatype stay empty.
                entitySuffix = "12";
            } else if (operateKey.equals(ZYFPSEENTRYENTITY)) {
                datatype = (String) this.getModel().getValue("datatype2",  focusRow);
                entitySuffix = "2";
                vatrate = this.getModel().getValue("vatrate2", focusRow).toString();
            } else {
                // For any other grid, the value that setAccEntry stored in the grid's "<key>json"
                // field is passed as vatrate.
                vatrate = (String) this.getModel().getValue(operateKey + "json",  focusRow);
            }

            // ruletype holds the key of the last clicked card list, which selectRowsChange set.
            if ("incomeentry".equals(ruletype)) {
                openAdvancedConfPageNew(vatrate, operateKey, datatype, key, entitySuffix, focusRow);
            } else {
                openAdvancedConfPage(vatrate, operateKey);
            }

        }

    }

    /**
     * Builds a read-only AdvanceConfDto from the focused row of the grid with suffix entitySuffix
     * and opens it through RuleTemplateService with actionId as the callback key. An empty vatrate
     * becomes zero; any other value must parse as a BigDecimal.
     */
    private void openAdvancedConfPageNew(String vatrate, String actionId, String datatype, String key, String entitySuffix, int focusRow) {

        AdvanceConfDto advanceConfDto = new AdvanceConfDto();
        advanceConfDto.setDatatype(datatype);
        advanceConfDto.setVatrate(StringUtil.isEmpty(vatrate) ? BigDecimal.ZERO : new BigDecimal(vatrate));
        advanceConfDto.setAdvanceconfKey(key);
        //查看详情专用
        advanceConfDto.setOnlyRead(true);
        // Reads the flag with the grid's suffix, e.g. differenceinvoice12 for the invoice grid or
        // differenceinvoice3 for the wkpse grid.
        Boolean differenceInvoice = (Boolean) this.getModel().getValue("differenceinvoice" + entitySuffix, focusRow);

        // The invoice grid (suffix "12") has no exratejson field filled by setInvoiceEntry, so no
        // exchange-rate JSON is passed for it.
        if (!"12".equals(entitySuffix)) {   //发票区别不同转换汇率
            String exratejson = (String) this.getModel().getValue("exratejson" + entitySuffix, focusRow);
            advanceConfDto.setConvertExrateJson(exratejson);
        }
        advanceConfDto.setDifferenceInvoice(differenceInvoice);
        // The table caption shown in the grid becomes the table number through setTableName.
        String tableName = (String) this.getModel().getValue("table" + entitySuffix, focusRow);
        advanceConfDto.setTableNumber(setTableName(tableName));
        RuleTemplateService.openAdvancedConfPage(advanceConfDto, this.getView(), 0, 0L, "", actionId, this, "");

    }

    /**
     * A caption that contains either localized phrase maps to sim_vatinvoice; any other caption is
     * returned unchanged. tableName must not be null, since contains is called on it.
     */
    private String setTableName(String tableName) {
        if (tableName.contains(ResManager.loadKDString("销项发票表", "RuleQueryPlugin_9", "taxc-tcvat"))||
                tableName.contains(ResManager.loadKDString("销项即征即退标识", "RuleQueryPlugin_14", "taxc-tcvat"))) {
            return "sim_vatinvoice";
        } else {
            return tableName;
        }
    }

    /**
     * 打开高级设置页面
     *
     * @param vatrate 税率
     */
    private void openAdvancedConfPage(String vatrate, String actionId) {
        // Opens tcvat_advance_config modally with only vatrate and type "read" as parameters. The
        // close callback carries actionId, the grid key that was clicked.
        FormShowParameter formshowParameter = new FormShowParameter();
        formshowParameter.setFormId("tcvat_advance_config");

        CloseCallBack closeCallBack = new CloseCallBack(this, actionId);
        formshowParameter.setCloseCallBack(closeCallBack);

        // 设置弹出页面打开方式
        formshowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formshowParameter.getCustomParams().put("vatrate", vatrate);
        formshowParameter.getCustomParams().put("type", "read");
        this.getView().showForm(formshowParameter);
    }

}
