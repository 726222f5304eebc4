/*
 * Fills the card-style entries of a policy-rules form from a JSON string, `ruledata`, passed in
 * the form's custom show parameters. Each rule category has its own tab, and a tab's rows are
 * built lazily the first time that tab is selected. A page-cache flag per tab key records which
 * tabs are already loaded. Every loader reads one array from `ruledata`, keyed by a `RuleTypeEnum`
 * name, and writes one entry row per rule inside a `beginInit`/`endInit` bracket. It then calls
 * `setBackgroundAndImage` to colour that row by taxpayer type.
 */
package kd.taxc.tcvat.formplugin.draft;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcvat.business.service.rule.RuleService;

import org.apache.commons.lang3.StringUtils;

/**
 *@description:政策规则tab页
 */
public class TcvatPolicyRulesPlugin extends AbstractFormPlugin implements TabSelectListener{
    /**
     * Tab keys as sent in `TabSelectEvent.getTabKey()`; each value is matched in the `tabSelected`
     * switch to pick the loader for that tab.
     */
    private static final String INCOME_RULE_TAB = "incomeruletab" ;
    private static final String ROLLOUT_RULE_TAB = "rolloutruletab";
    private static final String INPUT_DEDUCT_RULE_TAB = "inputdeductrulelab";
    private static final String JZJTJXSE_TAB = "jzjtjxsetab";
    private static final String DIFF_RULE_TAB = "diffruletab";
    private static final String PERPRE_RULE_TAB = "perpreruletab";
    private static final String DEDUCT_RULE_TAB = "deductruletab";
    private static final String MDTS_RULE_TAB = "mdtsruletab";
    /**
     * Form id of the immediate-levy-and-refund input-tax rule, used both for its `jzjtlx` combo
     * items and for looking up the rule purpose name.
     */
    private static final String TCVAT_RULE_JZJT_JXSE = "tcvat_rule_jzjt_jxse";

    /**
     * Shared by most loaders to turn a rule's `rulepurpose` code into a display name;
     * `loadperprerules` and `loadmdtsrules` create their own instance instead.
     */
    private RuleService ruleService = new RuleService();

    /**
     * The `tabap` tab container must exist on the form, otherwise `getControl` gives nothing to
     * attach this listener to.
     */
    @Override
    public void registerListener(EventObject e) {
        Tab tabap = this.getControl("tabap");
        tabap.addTabSelectListener(this);
    }

    /**
     * The income tab is filled eagerly here, but its `loadtb-` flag is not set. A later select of
     * that tab reloads it, and the `deleteEntryData` at the start of `loadincomerules` keeps rows
     * from doubling.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        //主表隐藏小规模纳税人不支持的页签
        getView().setVisible(!"xgmnsr".equals(params.get("taxpayertype")), new String[]{"rolloutruletab", "inputdeductrulelab", "jzjtjxsetab", "perpreruletab", "mdtsruletab"});
        // `ruledata` is a JSON object whose keys are `RuleTypeEnum` names (INCOME, ROLL_OUT,
        // DEDUCT, JZJTSE, DIFF, PERPRE, REDUCE, MDTS), each holding an array of rule objects; a
        // blank value leaves every entry empty.
        String datas = (String)params.get("ruledata");
        if(StringUtils.isNotBlank(datas)) {
            JSONObject ruledata = JSONObject.parseObject(datas);
            loadincomerules(ruledata);
        }
    }

    /**
     * Called by the tab container for every tab switch, and dispatches to at most one loader per
     * tab key per page.
     */
    public void tabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();
        // 每个页签只加载一次
        if (StringUtils.isEmpty(tabKey) || isLoaded(tabKey)) {
            // An empty key or one already flagged in the page cache means nothing to do. Selecting
            // the same tab twice does not re-run its loader or duplicate its rows.
            return;
        }
        // 标记为已执行
        String flag = "loadtb-" + tabKey;
        // The flag is written before the data is parsed. If `ruledata` is blank, the tab still
        // counts as loaded and stays empty on later selects.
        getPageCache().put(flag, tabKey);

        Map<String, Object> params = getView().getFormShowParameter().getCustomParams();
        String datas = (String)params.get("ruledata");
        if(StringUtil.isNotBlank(datas)) {
            JSONObject ruledata = JSON.parseObject(datas);
            // Unknown tab keys fall through to `default` and are only flagged, never loaded.
            switch (tabKey) {
                case INCOME_RULE_TAB: // 收入政策规则
                    loadincomerules(ruledata);
                    break;
                case ROLLOUT_RULE_TAB: // 转出政策规则
                    loadrolloutrules(ruledata);
                    break;
                case INPUT_DEDUCT_RULE_TAB: // 进项抵扣政策规则
                    loaddeductrule(ruledata);
                    break;
                case JZJTJXSE_TAB: // 即征即退进项税额政策规则
                    loadJzjtJxserule(ruledata);
                    break;
                case DIFF_RULE_TAB: // 差额政策规则
                    loaddiffrules(ruledata);
                    break;
                case PERPRE_RULE_TAB: // 预缴政策规则
                    loadperprerules(ruledata);
                    break;
                case DEDUCT_RULE_TAB: // 减免政策规则
                    loaddeductrules(ruledata);
                    break;
                case MDTS_RULE_TAB: // 免抵退税政策规则
                    loadmdtsrules(ruledata);
                    break;
                default:break;
            }
        }
    }

    /**
     * @Description 即征即退进项税额规则加载
     * @Params: [ruledata]
     * @Return void
     */
    private void loadJzjtJxserule(JSONObject ruledata) {
        // The whole load is skipped when the form model has no `jzjtseentity` property. This lets
        // the plugin serve form layouts that lack this entry.
        String jzjtseentity = "jzjtseentity";
        if(getModel().getDataEntityType().getProperty(jzjtseentity) != null) {
            getModel().beginInit();
            //清空分录中的数据
            getModel().deleteEntryData(jzjtseentity);
            // Maps the stored `jzjtlx` code to its combo display text. A code absent from the map
            // yields null, which is written as an empty field.
            Map<String, String> jzjtMap = MetadataUtil.getComboItemsMap(TCVAT_RULE_JZJT_JXSE, "jzjtlx");
            // `ruledata` must hold a `JZJTSE` array, even an empty one. For a missing key,
            // fastjson's `getJSONArray` returns null and `rules.size()` would throw.
            JSONArray rules = ruledata.getJSONArray(RuleTypeEnum.JZJTSE.name());
            for(int i=0; i < rules.size(); i++) {
                JSONObject rule = rules.getJSONObject(i);
                int row = getModel().createNewEntryRow(jzjtseentity);
                getModel().setValue("jzjtseid", rule.get("id"), row);
                // Each rule's `name` is a localized object, and only its `zh_CN` text is shown;
                // the `name` object must be present for every rule.
                getModel().setValue("jzjtserulename",rule.getJSONObject("name").getString("zh_CN"), row);
                getModel().setValue("jzjtsemodifydate",rule.get("modifytime"),row);
                getModel().setValue("jzjtseenable", rule.get("enable"), row);
                String ruletype = rule.getString("ruletype");
                getModel().setValue("jzjtseruletype", ruletype, row);
                getModel().setValue("jzjtlx",jzjtMap.get(rule.getString("jzjtlx")),row);
                getModel().setValue("jzjtserulepurpose", ruleService.getRulePurposeName(TCVAT_RULE_JZJT_JXSE, rule.getString("rulepurpose")), row);
                // The prefix `jzjtse` makes `setBackgroundAndImage` target the control
                // `jzjtseentity` and its child keys `jzjtse_flex`, `jzjtse_image` and `jzjtse_bc`.
                setBackgroundAndImage(row, "jzjtse", rule.getString("taxpayertype"));
            }
            getModel().endInit();
            getView().updateView(jzjtseentity);
        }
    }

    /**
     * Unlike the other card loaders, this one clears `incomeentity` first. That is what makes the
     * double call from `afterCreateNewData` and `tabSelected` safe.
     */
    private void loadincomerules(JSONObject ruledata) {
        //清空分录中的数据
        getModel().deleteEntryData("incomeentity");
        JSONArray rules = ruledata.getJSONArray(RuleTypeEnum.INCOME.name());
        // The `incomeimage` control is shown only when there are no income rules and hidden
        // otherwise. For example, 0 rules makes it visible, and 3 rules hides it.
        getView().setVisible(0 == rules.size(), new String[]{"incomeimage"});
        Map<String, String> jzjtMap = MetadataUtil.getComboItemsMap("tcvat_rule_income", "jzjt");
        // The card-entry control is needed, not just the model, because hiding a child panel is
        // done per row on the client control.
        CardEntry incomeentity = this.getControl("incomeentity");
        getModel().beginInit();
        for(int i=0; i < rules.size(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            int row = getModel().createNewEntryRow("incomeentity");
            getModel().setValue("incomerulename",rule.getJSONObject("name").getString("zh_CN"), row);
            getModel().setValue("incomemodifydate",rule.getDate("modifytime"),row);
            getModel().setValue("jzjt",jzjtMap.get(rule.getString("jzjt")),row);
            // The `taxrate` and `taxation` fields are nested base-data objects. The shown text is
            // `taxrate.name.zh_CN` and `taxation.name.zh_CN`, so both objects must exist in each
            // rule.
            getModel().setValue("taxrate", rule.getJSONObject("taxrate").getJSONObject("name").getString("zh_CN"), row);
            getModel().setValue("ruletaxation", rule.getJSONObject("taxation").getJSONObject("name").getString("zh_CN"), row);
            getModel().setValue("incomerulepurpose", ruleService.getRulePurposeName("tcvat_rule_income", rule.getString("rulepurpose")), row);
            // For a rule whose taxpayer type is `xgmnsr`, panel `cardflexpanelap4` is hidden in
            // that row only, and the row is labelled with the localized 小规模 text. Other rows keep
            // the panel.
            if("xgmnsr".equals(rule.getString("taxpayertype"))){
                //单据体隐藏小规模纳税人不支持的栏位
                incomeentity.setChildVisible(false,row,new String[]{"cardflexpanelap4"});
                getModel().setValue("income_label1", ResManager.loadKDString("小规模","TcvatPolicyRulesPlugin_0","taxc-tcvat",new Object[0]),row);
            }
            // Runs for every row, whatever the taxpayer type, so each card gets either the
            // `xgmnsr` palette or the default one.
            setBackgroundAndImage(row, "income", rule.getString("taxpayertype"));
        }

        getModel().endInit();
        getView().updateView("incomeentity");
    }

    private void loaddeductrule(JSONObject ruledata) {
        String deductentity = "deductentity";
        // Skipped entirely when the model has no `deductentity` property, the same guard as the
        // JZJTSE loader.
        if(getModel().getDataEntityType().getProperty(deductentity) != null) {
            getModel().beginInit();
            //清空分录中的数据
            getModel().deleteEntryData(deductentity);
            Map<String, String> jzjtMap = MetadataUtil.getComboItemsMap("tcvat_rule_deduct", "jzjt");
            JSONArray rules = ruledata.getJSONArray(RuleTypeEnum.DEDUCT.name());
            for(int i=0; i < rules.size(); i++) {
                JSONObject rule = rules.getJSONObject(i);
                int row = getModel().createNewEntryRow(deductentity);
                getModel().setValue("deductid", rule.get("id"), row);
                getModel().setValue("deductrulename",rule.getJSONObject("name").getString("zh_CN"), row);
                getModel().setValue("deductmodifydate",rule.get("modifytime"),row);
                getModel().setValue("deductenable", rule.get("enable"), row);
                String ruletype = rule.getString("ruletype");
                getModel().setValue("deductruletype", ruletype, row);
                // `deducttype` arrives as a nested base-data object, and its `name.zh_CN` text is
                // what the row shows.
                getModel().setValue("deducttype",rule.getJSONObject("deducttype").getJSONObject("name").getString("zh_CN"),row);
                getModel().setValue("deductjzjt",jzjtMap.get(rule.getString("jzjt")),row);
                getModel().setValue("deductrulepurpose",
                        ruleService.getRulePurposeName("tcvat_rule_deduct", rule.getString("rulepurpose")), row);
                setBackgroundAndImage(row, "deduct", rule.getString("taxpayertype"));
            }
            getModel().endInit();
            getView().updateView(deductentity);
        }
    }


    /**
     * New rows are appended without first clearing `rolloutentity`. The one-time tab flag is what
     * keeps this from running twice in a page.
     */
    private void loadrolloutrules(JSONObject ruledata) {
        JSONArray rules = ruledata.getJSONArray(RuleTypeEnum.ROLL_OUT.name());
        // The `rolloutimage` control is visible only when the ROLL_OUT array is empty.
        getView().setVisible(0 == rules.size(), new String[]{"rolloutimage"});
        Map<String, String> jzjtMap = MetadataUtil.getComboItemsMap("tcvat_rule_rollout", "jzjt");
        getModel().beginInit();
        for(int i=0; i < rules.size(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            int row = getModel().createNewEntryRow("rolloutentity");
            getModel().setValue("rolloutrulename", rule.getJSONObject("name").getString("zh_CN"),row);
            getModel().setValue("rolloutmodifydate",rule.getDate("modifytime"),row);
            // `rollouttype` is read from the `value` member of its nested object rather than from
            // a localized name.
            getModel().setValue("rollouttype", rule.getJSONObject("rollouttype").getString("value"), row);
            getModel().setValue("jzjt1",jzjtMap.get(rule.getString("jzjt")),row);
            getModel().setValue("rolloutrulepurpose", ruleService.getRulePurposeName("tcvat_rule_rollout", rule.getString("rulepurpose")), row);
            setBackgroundAndImage(row, "rollout", rule.getString("taxpayertype"));
        }
        getModel().endInit();
        getView().updateView("rolloutentity");
    }

    /**
     * The DIFF loader follows the income pattern: it toggles the empty-state image, writes one
     * card per rule, and hides panel `cardflexpanelap42` for `xgmnsr` rows.
     */
    private void loaddiffrules(JSONObject ruledata) {
        JSONArray rules = ruledata.getJSONArray(RuleTypeEnum.DIFF.name());
        getView().setVisible(0 == rules.size(), new String[]{"diffimage"});
        Map<String, String> jzjtMap = MetadataUtil.getComboItemsMap("tcvat_rule_diff", "jzjt");
        CardEntry diffentity = this.getControl("diffentity");
        getModel().beginInit();
        for(int i=0; i < rules.size(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            int row = getModel().createNewEntryRow("diffentity");
            getModel().setValue("diffrulename",rule.getJSONObject("name").getString("zh_CN"), row);
            getModel().setValue("diffmodifydate",rule.getDate("modifytime"),row);
            // `difftype` is taken from the `value` member of its nested object.
            getModel().setValue("difftype",rule.getJSONObject("difftype").getString("value"),row);
            getModel().setValue("jzjt2",jzjtMap.get(rule.getString("jzjt")),row);
            getModel().setValue("diffrulepurpose",ruleService.getRulePurposeName("tcvat_rule_diff", rule.getString("rulepurpose")),row);
            if("xgmnsr".equals(rule.getString("taxpayertype"))){
                //单据体隐藏小规模纳税人不支持的栏位
                diffentity.setChildVisible(false,row,new String[]{"cardflexpanelap42"});
                getModel().setValue("diff_label1",ResManager.loadKDString("小规模","TcvatPolicyRulesPlugin_0","taxc-tcvat",new Object[0]),row);
            }
            setBackgroundAndImage(row,"diff", rule.getString("taxpayertype"));
        }
        getModel().endInit();
        getView().updateView("diffentity");
        // 小规模纳税人隐藏不支持的栏位
        if("xgmnsr".equals(this.getPageCache().get("taxpayertype"))){
            // Hides `cardflexpanelap4` at form level, across the whole view, when the page cache
            // holds taxpayer type `xgmnsr`. Unlike the per-row `setChildVisible` calls, this is
            // not limited to one card.
            getView().setVisible(Boolean.FALSE, new String[]{"cardflexpanelap4"});
        }
    }

    /**
     * PERPRE rules are written into `perpreentity` with no empty-state image toggle and no per-row
     * panel hiding.
     */
    private void loadperprerules(JSONObject ruledata) {
        RuleService ruleService = new RuleService();
            JSONArray rules = ruledata.getJSONArray(RuleTypeEnum.PERPRE.name());
            getModel().beginInit();
            for(int i=0; i < rules.size(); i++) {
                JSONObject rule = rules.getJSONObject(i);
                int row = getModel().createNewEntryRow("perpreentity");
                getModel().setValue("perprerulename", rule.getJSONObject("name").getString("zh_CN"),row);
                getModel().setValue("perpremodifydate",rule.getDate("modifytime"),row);
                // The shown project comes from the `value` member of the rule's `perpreproduct`
                // object.
                getModel().setValue("perpreproject", rule.getJSONObject("perpreproduct").getString("value"), row);
                getModel().setValue("perprerulepurpose", ruleService.getRulePurposeName("tcvat_rule_perpre", rule.getString("rulepurpose")), row);
                setBackgroundAndImage(row, "perpre", rule.getString("taxpayertype"));
            }
            getModel().endInit();
            getView().updateView("perpreentity");
    }

    /**
     * The loader for export exemption, credit and refund rules reads the MDTS array and fills
     * `mdtsentity`.
     */
    private void loadmdtsrules(JSONObject ruledata) {
        RuleService ruleService = new RuleService();
        JSONArray rules = ruledata.getJSONArray(RuleTypeEnum.MDTS.name());
        // The combo property is read from the `tcvat_rule_mdts` metadata. The rule's stored
        // `mdtype` name can then be resolved against that form's combo items rather than this
        // form's.
        ComboProp mdTypeProp = (ComboProp)MetadataServiceHelper.getDataEntityType("tcvat_rule_mdts").getProperty("mdtype");
        getModel().beginInit();
        for(int i=0; i < rules.size(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            int row = getModel().createNewEntryRow("mdtsentity");
            getModel().setValue("mdtsrulename",rule.getJSONObject("name").getString("zh_CN"),row);
            getModel().setValue("mdtsmodifydate", rule.getDate("modifytime"),row);
            // Writes whatever `getItemByName` returns for the rule's `mdtype`. A name that is not
            // among the combo items resolves to no item.
            getModel().setValue("mdtype",mdTypeProp.getItemByName(rule.getString("mdtype")),row);
            getModel().setValue("mdtsrulepurpose", ruleService.getRulePurposeName("tcvat_rule_mdts", rule.getString("rulepurpose")), row);
            setBackgroundAndImage(row, "mdts", rule.getString("taxpayertype"));
        }
        getModel().endInit();
        getView().updateView("mdtsentity");
    }

    /**
     * Reduction rules come from the REDUCE array but are shown in `deductionentity`, with the
     * `deductimage` control as the empty-state marker.
     */
    private void loaddeductrules(JSONObject ruledata) {
        JSONArray rules = ruledata.getJSONArray(RuleTypeEnum.REDUCE.name());
        getView().setVisible(0 == rules.size(), new String[]{"deductimage"});
        // The card control for `deductionentity` is held so that `xgmnsr` rows can hide panel
        // `cardflexpanelap421` individually.
        CardEntry deductentity = this.getControl("deductionentity");
        getModel().beginInit();
        for(int i=0; i < rules.size(); i++) {
            JSONObject rule = rules.getJSONObject(i);
            int row = getModel().createNewEntryRow("deductionentity");
            getModel().setValue("deductionrulename",rule.getJSONObject("name").getString("zh_CN"), row);
            getModel().setValue("deductionmodifydate",rule.getDate("modifytime"),row);
            // Unlike the other type fields, `reductiontype` is a plain string on the rule and is
            // written as-is.
            getModel().setValue("deductiontype",rule.getString("reductiontype"),row);
            getModel().setValue("deductionrulepurpose", ruleService.getRulePurposeName("tcvat_rule_deduction", rule.getString("rulepurpose")), row);
            if("xgmnsr".equals(rule.getString("taxpayertype"))){
                //单据体隐藏小规模纳税人不支持的栏位
                deductentity.setChildVisible(false,row,new String[]{"cardflexpanelap421"});
                getModel().setValue("deduction_label1",ResManager.loadKDString("小规模","TcvatPolicyRulesPlugin_0","taxc-tcvat",new Object[0]),row);
            }
            setBackgroundAndImage(row, "deduction", rule.getString("taxpayertype"));
        }
        getModel().endInit();
        getView().updateView("deductionentity");
        // 小规模纳税人隐藏不支持的栏位
        if("xgmnsr".equals(this.getPageCache().get("taxpayertype"))){
            getView().setVisible(Boolean.FALSE, new String[]{"cardflexpanelap4"});
        }
    }

    /**
     * 设置分录图标/背景色
     * @param row
     * @param type
     * @param taxPayerType
     */
    private void setBackgroundAndImage(int row, String type, String taxPayerType) {
        // Both branches fill the same three keys. The `bc` key goes into `propertiesMap`, and the
        // `bgik` and `fc` keys go into `propertiesMap1`; only the `xgmnsr` check chooses which
        // colour set is used.
        Map<String, Object> propertiesMap = new HashMap<>(16);
        Map<String, Object> propertiesMap1 = new HashMap<>(16);
        Map<String, Object> pmap = new HashMap<>(16);
        if ("xgmnsr".equals(taxPayerType)) {
            propertiesMap.put("bc", "rgba(255,246,239,1)");
            propertiesMap1.put("bgik", "linear-gradient(337deg,rgba(250,201,134,0.15) 0%,rgba(245,145,64,0.15) 100%)");
            propertiesMap1.put("fc", "#FF903D");
        } else {
            propertiesMap.put("bc", "rgba(241,247,255,1)");
            propertiesMap1.put("bgik", "linear-gradient(327deg,rgba(100,171,255,0.15) 0%,rgba(52,140,242,0.15) 100%)");
            propertiesMap1.put("fc", "#55A0F5");
        }
        // The flex panel and the image share one property map, so both get the same `bc` value.
        pmap.put(type + "_flex", propertiesMap);
        pmap.put(type + "_image", propertiesMap);
        // For example, type `income` builds `income_flex`, `income_image` and `income_bc`. These
        // are sent to control `incomeentity` for the given row.
        pmap.put(type + "_bc", propertiesMap1);
        // Custom client properties are pushed through the view's client proxy service, not through
        // the model. They change only how the row looks and never the row's data.
        ClientViewProxy client = (ClientViewProxy) getView().getService(IClientViewProxy.class);

        // The control key is the type plus `entity`. Each caller's type must therefore match its
        // entry key, as `deduction` does for `deductionentity` and `mdts` for `mdtsentity`.
        client.invokeControlMethod(type + "entity", "setCustomProperties", new Object[] { row, pmap });
    }

    /**
     * A tab counts as loaded once `tabSelected` has stored any value under `loadtb-` plus the tab
     * key. The flag lasts as long as the page cache.
     */
    private boolean isLoaded(String tabKey) {
        return null != getPageCache().get("loadtb-" + tabKey);
    }
}
