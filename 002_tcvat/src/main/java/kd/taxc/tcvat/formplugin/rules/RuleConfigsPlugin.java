/*
 * Runs a VAT rule-configuration page with an organization tree and tabbed card lists for income,
 * rollout, deduct, diff, deduction, perpre and mdts rules. Clicking a tree node checks the
 * organization: user permission, tax-main status, company info and whether the VAT category is
 * enabled. If all checks pass, it caches the taxpayer type, current node and type-change flag,
 * shows or hides tabs, and reloads the active tab. Tab selection and loadTab each send the request
 * to one loader per tab. Each loader queries rules through ruleCardQueryCondition and rebuilds its
 * card entry. Clicking a card control opens the matching rule form, either for the selected row's
 * id or blank for add-style controls.
 */
package kd.taxc.tcvat.formplugin.rules;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IPageCache;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.tree.SearchUtil;
import kd.taxc.tcvat.business.service.rule.RuleService;

/**
 * Relies on TREE_ORG, openRuleForm, addClickListeners and the base ruleCardQueryCondition from
 * AbstractRuleConfigPlugin. State shared between events lives in the page cache under
 * CURRENT_NODE, CURRENT_TAB, taxpayertype and existTypeChange.
 */
public class RuleConfigsPlugin extends AbstractRuleConfigPlugin{
    /**
     * Used by the income and deduct loaders to log the serialized data entity before each reload.
     */
    private static Log logger = LogFactory.getLog(RuleConfigsPlugin.class);


    /**
     * Entity form ids, one per rule kind. Each is both the entity its tab's loader queries and the
     * form id passed to openRuleForm from its cards. getNewRuleFormId maps tab keys onto them.
     */
    private String ENTITY_INCOMERULE = "tcvat_rule_income";

    private String ENTITY_ROLLOUT = "tcvat_rule_rollout";

    private String ENTITY_DEDUCT = "tcvat_rule_deduct";

    private String ENTITY_DIFF = "tcvat_rule_diff";

    private String ENTITY_DEDUCTION = "tcvat_rule_deduction";
    private String ENTITY_PERPRE="tcvat_rule_perpre";
    private String ENTITY_MDTS="tcvat_rule_mdts";

    /**
     * Rule-type codes passed as the third openRuleForm argument for income, rollout, diff,
     * deduction and mdts cards. The deduct and perpre branches pass an issystem flag there
     * instead.
     */
    private String RULE_TYPE_INCOME = "income";

    private String RULE_TYPE_ROLLOUT = "rollout";

    private String RULE_TYPE_DEDUCT = "deduct";

    private String RULE_TYPE_DIFF = "diff";
    private String RULE_TYPE_DEDUCTION="deduction";
    private String RULE_TYPE_PERPRE="perpre";//预缴规则
    private String RULE_TYPE_MDTS="mdts";//免抵退税规则
    /**
     * Control keys of the income cards and toolbar, all routed to the income branch of click. The
     * first four (add, up, down, label) always open a blank form. Every other key opens the rule
     * of the first selected row.
     */
    private Set<String> incomeKeys =
            new HashSet<>(Arrays.asList("incomeadd", "incomeup", "incomedown", "incomelabel","cardflexpanelap2","cardflexpanelap3","cardflexpanelap4","cardflexpanelap5","cardflexpanelap6","cardflexpanelap7","income_image","labelap_modifydate","labelap_jzjt","labelap_taxrate","labelap_enable","labelap_disable","labelap_rulepurpose"));


    /**
     * Deduct keys. In click, any key containing "adddeduct" (the first four here) drops the
     * selected id, so an empty form opens. The other keys open the selected row's rule.
     */
    private Set<String> deductKeys =
            new HashSet<>(Arrays.asList("adddeduct", "adddeductup", "adddeductdown","adddeductlabel","deductcardflexpanelap1","deductcardflexpanelap2","deductcardflexpanelap3","deductcardflexpanelap4","deductcardflexpanelap5","deductcardflexpanelap6","deduct_image","deduct_labelap_modifydate","deduct_labelap_jzjt","deduct_labelap_taxrate","deduct_enable","deduct_disable","labelap_rulepurpose2"));

    /**
     * Rollout keys. The first four open a blank form; the rest open the selected rollout row's
     * rule.
     */
    private Set<String> rolloutKeys =
            new HashSet<>(Arrays.asList("rolloutadd", "rolloutup", "rolloutdown", "rolloutlabel","cardflexpanelap11","cardflexpanelap21","cardflexpanelap31","cardflexpanelap41","cardflexpanelap51","cardflexpanelap61","cardflexpanelap71","rollout_image","labelap_modifydate1","labelap_jzjt1","labelap_rollouttype","labelap_enable1","labelap_disable1","labelap_rulepurpose1"));


    /**
     * Diff keys. The first four open a blank form; the rest open the selected diff row's rule.
     */
    private Set<String> diffKeys =
            new HashSet<>(Arrays.asList("diffadd", "diffup", "diffdown", "difflabel","cardflexpanelap12","cardflexpanelap22","cardflexpanelap32","cardflexpanelap42","cardflexpanelap52","cardflexpanelap62","cardflexpanelap72","diff_image","labelap_modifydate2","labelap_jzjt2","labelap_difftype","labelap_enable2","labelap_disable2","labelap_rulepurpose3"));

    /**
     * Deduction keys, routed to the tcvat_rule_deduction form. The first four open a blank form.
     */
    private Set<String> deductionKeys =
            new HashSet<>(Arrays.asList("deductionadd", "deductionup", "deductiondown", "deductionlabel","cardflexpanelap40","cardflexpanelap43","cardflexpanelap44","cardflexpanelap421","cardflexpanelap46","cardentryflexpanelap45","cardflexpanelap47","deduction_image","labelap_modifydate4","labelap_jzjt4","labelap_deductiontype","labelap_enable4","labelap_disable4","labelap_rulepurpose4"));

    /**
     * Prepay card keys. They are given click listeners in registerListener along with the other
     * sets.
     */
    private Set<String> prepayKeys =
            new HashSet<>(Arrays.asList("prepayadd", "prepayup", "prepaydown", "prepaylabel","cardflexpanelap13","cardflexpanelap23","cardflexpanelap33","cardflexpanelap451","cardentryflexpanelap63","cardflexpanelap73","labelap_modifydate3","labelap_enable3","prepay_image","labelap_disable3"));
    /**
     * The first four keys open a blank perpre form. The rest open the selected row's rule and
     * forward its prepayissystem value.
     */
    private Set<String> perpreKeys =new HashSet<>(Arrays.asList("perpreadd", "perpreup", "perpredown", "perprelabel","cardflexpanelap401","cardflexpanelap431",
            "cardflexpanelap441","cardflexpanelap4211","cardflexpanelap461","cardentryflexpanelap451","cardflexpanelap471","perpre_image","labelap_modifydate41",
            "labelap_perpretype","perpre_enable","perpre_disable"));//预缴key
    private Set<String> mdtsKeys =new HashSet<>(Arrays.asList("mdtsadd","mdtsup","mdtsdown","mdtslabel","cardflexpanelap4011","cardflexpanelap4311",
            "cardflexpanelap4411","cardflexpanelap42111","cardflexpanelap4611","cardentryflexpanelap4511","cardflexpanelap4711","mdts_image",
            "labelap_modifydate411","labelap_mdtstype","mdts_enable","mdts_disable"));//免抵退key
    /**
     * Supplies isybnsr for tab visibility and getRulePurposeName for the purpose text each loader
     * shows. loadTaxPayerTypeChangeRecord is called statically through the class.
     */
    private RuleService ruleService = new RuleService();

    @Override
    public void registerListener(EventObject e) {
        // The base registration runs first. Then every key in the eight sets gets a click
        // listener, so click can route it by set membership.
        super.registerListener(e);
        addClickListeners(incomeKeys.toArray(new String[0]));
        addClickListeners(rolloutKeys.toArray(new String[0]));
        addClickListeners(deductKeys.toArray(new String[0]));
        addClickListeners(diffKeys.toArray(new String[0]));
        addClickListeners(deductionKeys.toArray(new String[0]));
        addClickListeners(prepayKeys.toArray(new String[0]));
        addClickListeners(perpreKeys.toArray(new String[0]));
        addClickListeners(mdtsKeys.toArray(new String[0]));
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // The caption comes from custom params. ruletype "public" selects the shared title.
        // Otherwise menutype "prepay" selects the prepay-project title, and anything else gets the
        // plain rule-config title. A null ruletype falls through to the menutype check.
        FormShowParameter showParameter = (FormShowParameter)e.getSource();
        String ruleType = (String) showParameter.getCustomParams().get("ruletype");
        String pageName="";
        if("public".equals(ruleType)){
            pageName=ResManager.loadKDString("申报项规则配置（共享）","RuleConfigsPlugin_26","taxc-tcvat",new Object[0]);
        } else{
            if("prepay".equals(showParameter.getCustomParams().get("menutype"))){

                pageName=ResManager.loadKDString("预缴项目","RuleConfigsPlugin_20","taxc-tcvat",new Object[0]);

            }else{
                pageName=ResManager.loadKDString("申报项规则配置","RuleConfigsPlugin_27","taxc-tcvat",new Object[0]);

            }
        }
        showParameter.setCaption(ResManager.loadKDString(pageName,"RuleConfigsPlugin_18","RuleConfigsPlugin_21",new Object[0]));
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Hides the prepay tab for new data and seeds CURRENT_TAB with the income tab, so the
        // first successful tree click reloads income rules.
        getView().setVisible(Boolean.FALSE,new String[]{"prepayruletab"});
        getPageCache().put("CURRENT_TAB", "incomeruletab");
    }

    @Override
    public void click(EventObject evt) {
        // The key is checked against the sets in order, and the else-if chain hands it to the
        // first set that contains it. pkid stays null when no row is selected, which opens the
        // form for a new rule.
        String key = ((Control) evt.getSource()).getKey();
        Object pkid = null;
        String issystem="0";
        if (incomeKeys.contains(key)) {
            EntryGrid incomeentity = this.getControl("incomeentity");
            int[] selectRows = incomeentity.getSelectRows();
            // Only the first selected row counts. Example: with row 2 selected, clicking
            // "labelap_taxrate" opens the incomeid of row 2, while clicking "incomeup" with the
            // same selection resets pkid and opens a blank income form.
            pkid = selectRows.length > 0 ? this.getModel().getValue("incomeid", selectRows[0]) : null;
            if (Arrays.asList("incomeadd", "incomeup", "incomedown", "incomelabel").contains(key)) {
                pkid = null;
            }
            openRuleForm(ENTITY_INCOMERULE, pkid,RULE_TYPE_INCOME);
        } else if (rolloutKeys.contains(key)) {
            EntryGrid rolloutentity = this.getControl("rolloutentity");
            int[] selectRows = rolloutentity.getSelectRows();
            pkid = selectRows.length > 0 ? this.getModel().getValue("rolloutid", selectRows[0]) : null;
            if (Arrays.asList("rolloutadd", "rolloutup", "rolloutdown", "rolloutlabel").contains(key)) {
                pkid = null;
            }
            openRuleForm(ENTITY_ROLLOUT, pkid,RULE_TYPE_ROLLOUT);
        } else  if (deductKeys.contains(key)){
            EntryGrid deductentity = (EntryGrid)this.getControl("deductentity");
            int[] selectRows = deductentity.getSelectRows();
            // issystem stays "0" when nothing is selected or the row's ruleissystem is null. It is
            // passed as the third openRuleForm argument in place of a rule-type code.
            if(selectRows.length>0){ pkid = this.getModel().getValue("deductid", selectRows[0]);
                issystem = Optional.ofNullable((String) this.getModel().getValue("ruleissystem", selectRows[0])).orElse("0");
            }
            // A substring test is used instead of a list lookup: all four add-style deduct keys
            // start with "adddeduct" and no other deduct key contains it.
            if (key.contains("adddeduct")) {
                pkid = null;
            }
            openRuleForm(ENTITY_DEDUCT, pkid,issystem);
        }else if (diffKeys.contains(key)){
            EntryGrid diffentity = this.getControl("diffentity");
            int[] selectRows = diffentity.getSelectRows();
            pkid = selectRows.length > 0 ? this.getModel().getValue("diffid", selectRows[0]) : null;
            if (Arrays.asList("diffadd", "diffup", "diffdown", "difflabel").contains(key)) {
                pkid = null;
            }
            openRuleForm(ENTITY_DIFF, pkid,RULE_TYPE_DIFF);
        }else if (deductionKeys.contains(key)){
            EntryGrid deductionentity = this.getControl("deductionentity");
            int[] selectRows = deductionentity.getSelectRows();
            pkid = selectRows.length > 0 ? this.getModel().getValue("deductionid", selectRows[0]) : null;
            if (Arrays.asList("deductionadd", "deductionup", "deductiondown", "deductionlabel").contains(key)) {
                pkid = null;
            }
            openRuleForm(ENTITY_DEDUCTION, pkid,RULE_TYPE_DEDUCTION);
        }else if (perpreKeys.contains(key)){
            // Reads prepayissystem, which loadPerpreRule copied from each rule's issystem. "0" is
            // used when no row is selected or the value is null.
            EntryGrid deductionentity = this.getControl("perpreentity");
            int[] selectRows = deductionentity.getSelectRows();
            if(selectRows.length>0){ pkid = this.getModel().getValue("perpreid", selectRows[0]);
              issystem = Optional.ofNullable((String) this.getModel().getValue("prepayissystem", selectRows[0])).orElse("0");
            }
            if (Arrays.asList("perpreadd", "perpreup", "perpredown", "perprelabel").contains(key)) {
                pkid = null;
            }
            openRuleForm(ENTITY_PERPRE, pkid,issystem);
        }else if (mdtsKeys.contains(key)){
            EntryGrid deductionentity = this.getControl("mdtsentity");
            int[] selectRows = deductionentity.getSelectRows();
            pkid = selectRows.length > 0 ? this.getModel().getValue("mdtsid", selectRows[0]) : null;
            if (Arrays.asList("mdtsadd", "mdtsup", "mdtsdown", "mdtslabel").contains(key)) {
                pkid = null;
            }
            openRuleForm(ENTITY_MDTS, pkid,RULE_TYPE_MDTS);
        }
        // Runs independently of the branches above. The two search buttons step backward or
        // forward through matches in the organization tree through SearchUtil.
        if ("searchbefore".equals(key) || "searchnext".equals(key)) {
            String[] btns = {"searchbefore", "searchnext"};
            SearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), key, (TreeView) this.getControl(TREE_ORG), btns, TREE_ORG);
        }

    }

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
       // nodeId is later parsed with Long.parseLong and Long.valueOf, so a tree id that is not
       // numeric throws NumberFormatException.
       String nodeId = evt.getNodeId().toString();
       IPageCache pageCache = this.getPageCache();
       String current = this.getPageCache().get("CURRENT_NODE");
        TreeView treeView = this.getControl(TREE_ORG);
        TreeNode treeNode = TreeUtils.getTreeNode(pageCache, treeView, nodeId);
        // Clicking the node that is already current clears current and resets CURRENT_NODE to "0".
        // A refusal below then reselects no previous node.
        if (nodeId.equals(current)) {
            current = null;
            this.getPageCache().put("CURRENT_NODE", "0");
        }
        // Users without permission for all organizations may open only organizations in their
        // permitted set. On refusal, a tip names the node and the tree selection returns to the
        // previous node.
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(this.getView());
        if (!hasPermOrgResult.hasAllOrgPerm()  &&  !hasPermOrgResult.getHasPermOrgs().contains(Long.parseLong(nodeId))) {
            getView().showTipNotification(String.format(ResManager.loadKDString("当前用户无组织“%s”的权限，请联系管理员。", "RuleConfigsPlugin_12", "taxc-tcvat", new Object[0]), treeNode.getText()));
            TreeUtils.checkNode(this.getPageCache(), treeView, current);
            return;
        }
        // An organization that is not a valid tax main stops here with an error. Unlike the other
        // refusals, this one does not restore the tree selection.
        if (!(boolean) TaxcMainDataServiceHelper.isTaxcMainByOrgId(Long.valueOf(nodeId)).getData()) {
            getView().showErrorNotification(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "RuleConfigsPlugin_28",
                    "taxc-tcvat", new Object[0]));
            return;
        }
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(Collections.singletonList(Long.parseLong(nodeId)));
        // Continues only when the VAT main-data query returns a record with at least one category
        // row. Only the first record and its first category row are read.
        if (EmptyCheckUtils.isNotEmpty(result.getData()) && EmptyCheckUtils.isNotEmpty(result.getData().get(0).getDynamicObjectCollection("categoryentryentity"))){
            DynamicObjectCollection list = result.getData().get(0).getDynamicObjectCollection("categoryentryentity");
            DynamicObject dy = list.get(0);
            // A null unified social credit code on the tax organization is treated as company info
            // not yet entered.
            if(Objects.isNull(result.getData().get(0).getString("taxorg.unifiedsocialcode"))){
                getView().showTipNotification(String.format(ResManager.loadKDString("该组织“%s”尚未录入企业信息，请先到基础数据-税务信息界面录入企业信息", "RuleConfigsPlugin_13", "taxc-tcvat", new Object[0]),treeNode.getText()));
                TreeUtils.checkNode(this.getPageCache(), treeView, current);
                return;
            }
            // An enable value of "0" on the category row means the VAT tax type is not enabled for
            // this organization.
            if (Objects.equals("0",dy.getString("enable"))){
                getView().showTipNotification(String.format(ResManager.loadKDString("“%s”组织增值税税种尚未启用，如需操作,请前往税务云-基础资料-税务信息进行启用。", "RuleConfigsPlugin_11", "taxc-tcvat", new Object[0]),treeNode.getText()));
                TreeUtils.checkNode(this.getPageCache(), treeView, current);
                return;
            }
            // The cache is written only after every check passes, so CURRENT_NODE keeps naming the
            // last accepted organization. The cached taxpayertype feeds the default taxpayer
            // filter in ruleCardQueryCondition.
            pageCache.put("taxpayertype", dy.getString("taxpayertype"));
            pageCache.put("CURRENT_NODE", nodeId);
            String tab = pageCache.get("CURRENT_TAB");
            // The type-change flag is looked up for the new node and the cached "ruleType". It
            // drives tab visibility through isybnsr, and once cached it drives the query filter as
            // well.
            boolean existTypeChange = RuleService.loadTaxPayerTypeChangeRecord(getPageCache().get("CURRENT_NODE"),getPageCache().get("ruleType"));
            boolean isybnsr = ruleService.isybnsr(list, getPageCache().get("ruleType"),existTypeChange);
            // The rollout, deduct, perpre and mdts tabs are shown only when isybnsr returns true;
            // otherwise all four are hidden.
            getView().setVisible(isybnsr,new String[]{"rolloutruletab","deductruletab","perpreruletab","mdtsruletab"});
            pageCache.put("existTypeChange", existTypeChange ? "true" : "false");
            // Reloads whichever tab was active, now filtered with the freshly cached taxpayer type
            // and type-change flag.
            this.loadTab(tab);
        }else {
            getView().showErrorNotification(ResManager.loadKDString("请先在基础资料-税务信息中完善税务信息", "RuleConfigsPlugin_22", "taxc-tcvat", new Object[0]));
            TreeUtils.checkNode(this.getPageCache(), treeView, current);
        }

    }

    @Override
    public void loadTab(String tab) {
        // A null tab falls back to income rules. An unrecognized tab key loads nothing.
        if (null != tab) {
            if ("incomeruletab".equals(tab)) {
                loadincomerule(this.ruleCardQueryCondition());
            } else if ("rolloutruletab".equals(tab)) {
                loadrolloutrule(this.ruleCardQueryCondition());
            } else if ("deductruletab".equals(tab)) {
                loaddeductrule(this.ruleCardQueryCondition());
            } else if ("diffruletab".equals(tab)) {
                loaddiffrule(this.ruleCardQueryCondition());
            }else if("taxdeductiontab".equals(tab)){
                loadDeductionRule(this.ruleCardQueryCondition());
            }else if("perpreruletab".equals(tab)){
                loadPerpreRule(this.ruleCardQueryCondition());
            }else if("mdtsruletab".equals(tab)){
                loadMdtsRule(this.ruleCardQueryCondition());
            }
        } else {
            this.loadincomerule(this.ruleCardQueryCondition());
        }
    }

    /**
     * Records the tab before loading, so later tree clicks reload the same tab. The dispatch
     * matches loadTab, except that a null key loads nothing here.
     */
    public void tabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();
        this.getPageCache().put("CURRENT_TAB", tabKey);
        if ("incomeruletab".equals(tabKey)) {
            this.loadincomerule(this.ruleCardQueryCondition());
        } else if ("deductruletab".equals(tabKey)) {
            this.loaddeductrule(this.ruleCardQueryCondition());
        } else if ("rolloutruletab".equals(tabKey)){
            this.loadrolloutrule(this.ruleCardQueryCondition());
        }else if ("diffruletab".equals(tabKey)){
            this.loaddiffrule(this.ruleCardQueryCondition());
        }else if("taxdeductiontab".equals(tabKey)){
            this.loadDeductionRule(this.ruleCardQueryCondition());
        }else if("perpreruletab".equals(tabKey)){
            this.loadPerpreRule(this.ruleCardQueryCondition());
        }else if("mdtsruletab".equals(tabKey)){
            this.loadMdtsRule(this.ruleCardQueryCondition());
        }
    }

    @Override
    public List<QFilter> ruleCardQueryCondition() {
        // Starts from the base filters and appends one taxpayer-type filter. Example: with
        // existTypeChange cached as "false" and taxpayertype as "xgmnsr", the filter is
        // taxpayertype = xgmnsr. A cached "true" widens it to taxpayertype in (ybnsr, xgmnsr), so
        // rules of both types are listed.
        List<QFilter> filters = super.ruleCardQueryCondition();
        boolean existTypeChange = false;
        if (null != getPageCache().get("existTypeChange")){
            existTypeChange = "true".equals(getPageCache().get("existTypeChange"));
        }else {
            // With no cached flag, the change record is queried directly, using node "0" when no
            // node has been accepted yet.
            existTypeChange = RuleService.loadTaxPayerTypeChangeRecord(getPageCache().get("CURRENT_NODE")==null?"0":(String)getPageCache().get("CURRENT_NODE"),getPageCache().get("ruleType"));
        }
        QFilter taxPayerTypeFilter = existTypeChange ?
                new QFilter("taxpayertype", "in", Arrays.asList("ybnsr", "xgmnsr")): new QFilter("taxpayertype", "=", getPageCache().get("taxpayertype"));
        filters.add(taxPayerTypeFilter);
        return filters;
    }
    @Override
    public  String getNewRuleFormId ( String currentTab){
        // Income is the default, so a null or unrecognized tab yields the income form id.
        String formId = ENTITY_INCOMERULE;
        if ("incomeruletab".equals(currentTab)) {
            formId = ENTITY_INCOMERULE;
        }else if ("deductruletab".equals(currentTab)){
            formId = ENTITY_DEDUCT;
        }else if ("rolloutruletab".equals(currentTab)){
            formId = ENTITY_ROLLOUT;
        }else  if("taxdeductiontab".equals(currentTab)){
            formId = ENTITY_DEDUCTION;
        }else if ("diffruletab".equals(currentTab)){
            formId = ENTITY_DIFF;
        }else if ("perpreruletab".equals(currentTab)){
            formId = ENTITY_PERPRE;
        }else if ("mdtsruletab".equals(currentTab)){
            formId = ENTITY_MDTS;
        }
        return formId;
    }
    private void loadincomerule(List<QFilter> filters) {
        // Logs the whole serialized data entity at info level before the entry is rebuilt.
        logger.info(SerializationUtils.toJsonString(this.getModel().getDataEntity(true)));
        // Each loader does nothing when the form has no entry property of that name.
        if (this.getModel().getDataEntityType().getProperty("incomeentity") != null) {
            // Existing rows are cleared first, so a repeated load replaces the list instead of
            // appending to it.
            this.getModel().deleteEntryData("incomeentity");
            // jzjtMap turns the stored jzjt combo value into its display text. A value missing
            // from the map leaves the jzjt field null.
            Map<String, String> jzjtMap = MetadataUtil.getComboItemsMap(ENTITY_INCOMERULE,"jzjt");
            // Rules come back sorted by ruletype descending, and rows are created in that order.
            DynamicObjectCollection rules = QueryServiceHelper.query(ENTITY_INCOMERULE, "id,org.name as org,org.status as status,ruletype,enable,name,modifytime,jzjt,taxrate.number as taxrate,taxation.name as taxation, taxpayertype,rulepurpose", filters.toArray(new QFilter[0]),"ruletype desc");
            CardEntry incomeentity = (CardEntry) this.getControl("incomeentity");
            // Rows are filled between beginInit and endInit; updateView then pushes the rebuilt
            // entry to the client.
            this.getModel().beginInit();
            for (DynamicObject rule : rules) {

                int row = this.getModel().createNewEntryRow("incomeentity");

                this.getModel().setValue("incomeid", rule.get("id"), row);
                this.getModel().setValue("incomerulename", rule.getString("name"), row);
                this.getModel().setValue("incomemodifydate", rule.get("modifytime"), row);
                this.getModel().setValue("incomeenable", rule.get("enable"), row);
                this.getModel().setValue("ruletaxation", rule.get("taxation"), row);
                String ruletype=rule.getString("ruletype");

                this.getModel().setValue("incomeruletype", ruletype, row);
                this.getModel().setValue("taxrate", rule.get("taxrate"), row);
                this.getModel().setValue("jzjt", jzjtMap.get(rule.get("jzjt")), row);
                this.getModel().setValue("incomerulepurpose",ruleService.getRulePurposeName(ENTITY_INCOMERULE,rule.getString("rulepurpose")),row);
                // For small-scale rules, this row's cardflexpanelap4 child is hidden and the
                // small-scale label text is shown.
                if("xgmnsr".equals(rule.getString("taxpayertype"))){
                    incomeentity.setChildVisible(false, row, "cardflexpanelap4");
                    this.getModel().setValue("income_label1",ResManager.loadKDString("小规模", "RuleConfigsPlugin_17", "taxc-tcvat", new Object[0]), row);
                }
                // Applied after the row's values are set. The "income" prefix targets income_flex,
                // income_image and income_bc inside incomeentity.
                setBackgroundAndImage( row,"income",rule.getString("taxpayertype"));
            }
            this.getModel().endInit();
            this.getView().updateView("incomeentity");
        }
    }
    private void loaddeductrule(List<QFilter> filters) {
        logger.info(SerializationUtils.toJsonString(this.getModel().getDataEntity(true)));
        if (this.getModel().getDataEntityType().getProperty("deductentity") != null) {
            this.getModel().deleteEntryData("deductentity");
            Map<String, String> jzjtMap = MetadataUtil.getComboItemsMap(ENTITY_DEDUCT,"jzjt");
            // Sorted by enable descending, then issystem descending. issystem is stored per row so
            // click can pass it on when opening a deduct rule.
            DynamicObjectCollection rules = QueryServiceHelper.query(ENTITY_DEDUCT, "id,org.name as org,org.status as status,ruletype,enable,name,modifytime,jzjt, taxpayertype,deducttype.name as deductname,issystem,rulepurpose",filters.toArray(new QFilter[0]),"enable desc, issystem desc");
            this.getModel().beginInit();
            for (DynamicObject rule : rules) {

                int row = this.getModel().createNewEntryRow("deductentity");

                this.getModel().setValue("deductid", rule.get("id"), row);
                this.getModel().setValue("deductrulename", rule.getString("name"), row);
                this.getModel().setValue("deductmodifydate", rule.get("modifytime"), row);
                this.getModel().setValue("ruleissystem", rule.get("issystem"), row);
                this.getModel().setValue("deductenable", rule.get("enable"), row);
                String ruletype=rule.getString("ruletype");

                this.getModel().setValue("deductruletype", ruletype, row);
                this.getModel().setValue("deducttype", rule.getString("deductname"), row);
                this.getModel().setValue("deductjzjt", jzjtMap.get(rule.getString("jzjt")), row);
                this.getModel().setValue("deductrulepurpose",ruleService.getRulePurposeName(ENTITY_DEDUCT,rule.getString("rulepurpose")),row);
                setBackgroundAndImage( row,"deduct",rule.getString("taxpayertype"));


            }
            this.getModel().endInit();
            this.getView().updateView("deductentity");
        }
    }
    private void loadrolloutrule(List<QFilter> filters) {
        if (this.getModel().getDataEntityType().getProperty("rolloutentity") != null) {
            this.getModel().deleteEntryData("rolloutentity");
            Map<String, String> jzjtMap = MetadataUtil.getComboItemsMap(ENTITY_ROLLOUT,"jzjt");
            // rollouttype is read from its value subfield and shown as-is. jzjt goes through
            // jzjtMap like the other loaders.
            String fields="id,org.name as org,org.status as status,ruletype,enable,name,modifytime,jzjt,rollouttype.value as rollouttype,taxpayertype,rulepurpose";
            DynamicObjectCollection rules = QueryServiceHelper.query(ENTITY_ROLLOUT,fields , filters.toArray(new QFilter[0]),"ruletype desc");
            this.getModel().beginInit();
            for (DynamicObject rule : rules) {

                int row = this.getModel().createNewEntryRow("rolloutentity");

                this.getModel().setValue("rolloutid", rule.get("id"), row);
                this.getModel().setValue("rolloutrulename", rule.getString("name"), row);
                this.getModel().setValue("rolloutmodifydate", rule.get("modifytime"), row);
                String ruletype=rule.getString("ruletype");

                this.getModel().setValue("rolloutruletype", ruletype, row);
                this.getModel().setValue("rollouttype", rule.getString("rollouttype"), row);
                this.getModel().setValue("rolloutenable", rule.getString("enable"), row);
                this.getModel().setValue("jzjt1", jzjtMap.get(rule.get("jzjt")), row);
                this.getModel().setValue("rolloutrulepurpose",ruleService.getRulePurposeName(ENTITY_ROLLOUT,rule.getString("rulepurpose")),row);
                setBackgroundAndImage( row,"rollout",rule.getString("taxpayertype"));
                // Rollout rows get only the small-scale label; no card panel is hidden.
                if("xgmnsr".equals(rule.getString("taxpayertype"))){
                    this.getModel().setValue("rollout_label1",ResManager.loadKDString("小规模", "RuleConfigsPlugin_17", "taxc-tcvat", new Object[0]), row);
                }
            }
            this.getModel().endInit();
            this.getView().updateView("rolloutentity");
        }
    }
    private void loaddiffrule(List<QFilter> filters) {
        if (this.getModel().getDataEntityType().getProperty("diffentity") != null) {
            this.getModel().deleteEntryData("diffentity");
            Map<String, String> jzjtMap = MetadataUtil.getComboItemsMap(ENTITY_DIFF,"jzjt");
            // difftype is read from its value subfield. The diff card entry is fetched so
            // small-scale rows can hide a child panel.
            String fields = "id,org.name as org,org.status as status,ruletype,enable,name,modifytime,jzjt,difftype.value as difftype,taxpayertype,rulepurpose";
            DynamicObjectCollection rules=QueryServiceHelper.query(ENTITY_DIFF,fields,filters.toArray(new QFilter[0]),"ruletype desc");
            CardEntry diffentity = (CardEntry) this.getControl("diffentity");
            this.getModel().beginInit();
            for (DynamicObject rule : rules) {
                int row = this.getModel().createNewEntryRow("diffentity");
                this.getModel().setValue("diffid", rule.get("id"), row);
                this.getModel().setValue("diffrulename", rule.getString("name"), row);
                this.getModel().setValue("diffmodifydate", rule.get("modifytime"), row);
                String ruletype=rule.getString("ruletype");
                this.getModel().setValue("diffruletype", ruletype, row);
                this.getModel().setValue("difftype", rule.getString("difftype"), row);
                this.getModel().setValue("diffenable", rule.getString("enable"), row);
                this.getModel().setValue("jzjt2", jzjtMap.get(rule.get("jzjt")), row);
                this.getModel().setValue("diffrulepurpose",ruleService.getRulePurposeName(ENTITY_DIFF,rule.getString("rulepurpose")),row);
                if("xgmnsr".equals(rule.getString("taxpayertype"))){
                    // Small-scale rows hide cardflexpanelap42 for that row only.
                    diffentity.setChildVisible(false, row, "cardflexpanelap42");
                    this.getModel().setValue("diff_label1",ResManager.loadKDString("小规模", "RuleConfigsPlugin_17", "taxc-tcvat", new Object[0]), row);


                }
                setBackgroundAndImage( row,"diff",rule.getString("taxpayertype"));
            }
            this.getModel().endInit();
            this.getView().updateView("diffentity");
            // After the refresh, a cached small-scale taxpayer type hides the control
            // cardflexpanelap4 at view level rather than per row.
            if("xgmnsr".equals(getPageCache().get("taxpayertype"))){
                getView().setVisible(Boolean.FALSE,new String[]{"cardflexpanelap4"}); //小规模纳税人隐藏该面板
            }
        }
    }
    private  void  loadDeductionRule(List<QFilter> filters){
        if (this.getModel().getDataEntityType().getProperty("deductionentity") != null) {
            this.getModel().deleteEntryData("deductionentity");
            // No jzjt lookup here. reductiontype is written directly into deductiontype.
            String fields= "id,org.name as org,org.status as status,ruletype,enable,name,modifytime,reductiontype,taxpayertype,rulepurpose";
            DynamicObjectCollection rules=QueryServiceHelper.query(ENTITY_DEDUCTION,fields,filters.toArray(new QFilter[0]),"ruletype desc");
            // The variable named diffentity holds the deduction card entry. Small-scale rows hide
            // its cardflexpanelap421 child.
            CardEntry diffentity = (CardEntry) this.getControl("deductionentity");
            this.getModel().beginInit();
            for (DynamicObject rule : rules) {
                int row = this.getModel().createNewEntryRow("deductionentity");
                this.getModel().setValue("deductionid", rule.get("id"), row);
                this.getModel().setValue("deductionrulename", rule.getString("name"), row);
                this.getModel().setValue("deductionmodifydate", rule.get("modifytime"), row);
                String ruletype=rule.getString("ruletype");
                this.getModel().setValue("deductionruletype", ruletype, row);
                this.getModel().setValue("deductiontype", rule.getString("reductiontype"), row);
                this.getModel().setValue("deductionenable", rule.getString("enable"), row);
                this.getModel().setValue("deductionrulepurpose",ruleService.getRulePurposeName(ENTITY_DEDUCTION,rule.getString("rulepurpose")),row);
                if("xgmnsr".equals(rule.getString("taxpayertype"))){
                    diffentity.setChildVisible(false, row, "cardflexpanelap421");
                    this.getModel().setValue("deduction_label1",ResManager.loadKDString("小规模", "RuleConfigsPlugin_17", "taxc-tcvat", new Object[0]), row);
                }
                setBackgroundAndImage( row,"deduction",rule.getString("taxpayertype"));
            }
            this.getModel().endInit();
            this.getView().updateView("deductionentity");
            if("xgmnsr".equals(getPageCache().get("taxpayertype"))){
                getView().setVisible(Boolean.FALSE,new String[]{"cardflexpanelap4"}); //小规模纳税人隐藏该面板
            }
        }
    }
    private void loadPerpreRule(List<QFilter> filters) {
        if (this.getModel().getDataEntityType().getProperty("perpreentity") != null) {
            this.getModel().deleteEntryData("perpreentity");
            // issystem is copied into prepayissystem so click can forward it when opening a perpre
            // rule. perpreproduct comes from its value subfield.
            String fields= "id,ruletype,enable,name,modifytime,perpreproduct.value as perpreproduct,taxpayertype,rulepurpose,issystem";
            DynamicObjectCollection rules=QueryServiceHelper.query(ENTITY_PERPRE,fields,filters.toArray(new QFilter[0]),"ruletype desc");
            this.getModel().beginInit();
            for (DynamicObject rule : rules) {
                int row = this.getModel().createNewEntryRow("perpreentity");
                this.getModel().setValue("perpreid", rule.get("id"), row);
                this.getModel().setValue("perprerulename", rule.getString("name"), row);
                this.getModel().setValue("perpremodifydate", rule.get("modifytime"), row);
                String ruletype=rule.getString("ruletype");
                this.getModel().setValue("perpreruletype", ruletype, row);
                this.getModel().setValue("perprerulepurpose",ruleService.getRulePurposeName(ENTITY_PERPRE,rule.getString("rulepurpose")),row);
                this.getModel().setValue("perpreproject", rule.get("perpreproduct"), row);
                this.getModel().setValue("perpreenable", rule.getString("enable"), row);
                this.getModel().setValue("prepayissystem", rule.get("issystem"), row);
                if("xgmnsr".equals(rule.getString("taxpayertype"))){
                    this.getModel().setValue("perpre_label1",ResManager.loadKDString("小规模", "RuleConfigsPlugin_17", "taxc-tcvat", new Object[0]), row);
                }
               setBackgroundAndImage(row, "perpre", rule.getString("taxpayertype"));
            }
            this.getModel().endInit();
            this.getView().updateView("perpreentity");
        }
    }



    private void loadMdtsRule(List<QFilter> filters) {
        if (this.getModel().getDataEntityType().getProperty("mdtsentity") != null) {
            this.getModel().deleteEntryData("mdtsentity");
            String fields= "id,ruletype,enable,name,modifytime,mdtype,taxpayertype,rulepurpose";
            DynamicObjectCollection rules=QueryServiceHelper.query(ENTITY_MDTS,fields,filters.toArray(new QFilter[0]),"ruletype desc");
            // The mdtype combo property is fetched from metadata once per load. Each row's stored
            // mdtype is passed through its getItemByName before being set.
            ComboProp mdTypeProp =  (ComboProp)MetadataServiceHelper.getDataEntityType(ENTITY_MDTS).getProperty("mdtype");

            this.getModel().beginInit();
            for (DynamicObject rule : rules) {
                int row = this.getModel().createNewEntryRow("mdtsentity");
                this.getModel().setValue("mdtsid", rule.get("id"), row);
                this.getModel().setValue("mdtsrulename", rule.getString("name"), row);
                this.getModel().setValue("mdtsmodifydate", rule.get("modifytime"), row);
                String ruletype=rule.getString("ruletype");
                this.getModel().setValue("mdtsruletype", ruletype, row);
                this.getModel().setValue("mdtsrulepurpose",ruleService.getRulePurposeName(ENTITY_MDTS,rule.getString("rulepurpose")),row);
                this.getModel().setValue("mdtype",mdTypeProp.getItemByName(rule.getString("mdtype")),row);
                this.getModel().setValue("mdtsenable", rule.getString("enable"), row);
                if("xgmnsr".equals(rule.getString("taxpayertype"))){
                    this.getModel().setValue("mdts_label1",ResManager.loadKDString("小规模", "RuleConfigsPlugin_17", "taxc-tcvat", new Object[0]), row);
                }
                setBackgroundAndImage( row,"mdts",rule.getString("taxpayertype"));
            }
            this.getModel().endInit();
            this.getView().updateView("mdtsentity");
        }
    }

    /**
     * Sends per-row card styling to the client: orange tones for "xgmnsr", blue for any other or
     * null taxpayer type.
     */
    private void setBackgroundAndImage(int row, String type,String taxPayerType) {
        Map<String, Object> propertiesMap = new HashMap<>(16);
        Map<String, Object> propertiesMap1 = new HashMap<>(16);
        Map<String,Object> pmap = new HashMap<>(16);
        if("xgmnsr".equals(taxPayerType)){
            propertiesMap.put("bc","rgba(255,246,239,1)");
            propertiesMap1.put("bgik","linear-gradient(337deg,rgba(250,201,134,0.15) 0%,rgba(245,145,64,0.15) 100%)");
            propertiesMap1.put("fc","#FF903D");
        }else{
            propertiesMap.put("bc","rgba(241,247,255,1)");
            propertiesMap1.put("bgik","linear-gradient(327deg,rgba(100,171,255,0.15) 0%,rgba(52,140,242,0.15) 100%)");
            propertiesMap1.put("fc","#55A0F5");
        }

        // Keys are built from type, so type must match the control naming. For example, "diff"
        // targets diff_flex, diff_image and diff_bc inside diffentity. The flex and image controls
        // share one background map.
        pmap.put(type+"_flex", propertiesMap);
        pmap.put(type+"_image", propertiesMap);
        pmap.put(type+"_bc", propertiesMap1);
        // Takes the view's IClientViewProxy service as a ClientViewProxy and calls
        // setCustomProperties on the card entry for the given row index.
        ClientViewProxy client=(ClientViewProxy) this.getView().getService(IClientViewProxy.class);
        client.invokeControlMethod(type+"entity","setCustomProperties",new Object[]{row,pmap});
    }
}
