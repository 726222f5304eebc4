/*
 * Backs the refund rule configuration page: it captions the page, turns clicks on refund controls
 * into opening the refund rule form, and fills the "refundentity" grid from a query on the refund
 * rule entity. The current tab is kept in the page cache under "CURRENT_TAB", set to the refund
 * tab on new data and updated on each tab switch. Opening a rule form and clicking an organization
 * tree node both pass through checkXgmnsr, which can refuse the action for an organization.
 */
package kd.taxc.tcvat.formplugin.rules;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.tree.SearchUtil;

public class RefundRuleConfigPlugin extends AbstractRuleConfigPlugin{
    private static Log logger = LogFactory.getLog(RefundRuleConfigPlugin.class);

    /**
     * Each key here is registered for clicks, and any click on one of them ends in opening the
     * refund rule form.
     */
    private Set<String> refundKeys = new HashSet<>(Arrays.asList("refundadd", "refundup", "refunddown",
            "refundlabel", "cardflexpanelap2", "cardflexpanelap3", "cardflexpanelap4", "cardflexpanelap7","refund_image","labelap_modifydate","labelap_refundtype","labelap_enable","labelap_disable"));

    /**
     * Also used as a prefix for control keys: "refund" gives "refundentity", "refund_flex" and
     * "refund_image" in setBackgroundAndImage.
     */
    private static final String RULE_TYPE_REFUND = "refund";
    /**
     * 留抵退税规则
     */
    private static final String ENTITY_REFUNDRULE = "tcvat_rule_refund";



    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(refundKeys.toArray(new String[0]));

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Stores the same cache key that tabSelected overwrites, so the refund tab counts as
        // current before any tab is picked.
        getPageCache().put("CURRENT_TAB","refundruletab");
    }

    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        FormShowParameter showParameter = (FormShowParameter) e.getSource();
        String ruleType = (String) showParameter.getCustomParams().get("ruletype");
        // Only the exact value "public" gives the shared caption; any other value, including a
        // missing parameter, gives the plain caption.
        String pageName =  "public".equals(ruleType) ? ResManager.loadKDString("留抵退税规则配置（共享）","RefundRuleConfigPlugin_1","taxc-tcvat") : ResManager.loadKDString("留抵退税规则配置","RefundRuleConfigPlugin_2","taxc-tcvat");
        showParameter.setCaption(pageName);
    }



    public void tabSelected(TabSelectEvent evt) {
        String tabKey = evt.getTabKey();
        getPageCache().put("CURRENT_TAB", tabKey);

        if ("refundruletab".equals(tabKey)) {
            // Other tabs only update the cache; only the refund tab reloads the grid.
            loadrefundrule(ruleCardQueryCondition());
        }

    }

    @Override
    public void click(EventObject evt) {
        String key = ((Control)evt.getSource()).getKey();


        //留抵退税规则
        if (refundKeys.contains(key)) {
            EntryGrid apportionentity = this.getControl("refundentity");
            int[] selectRows = apportionentity.getSelectRows();
            // Takes the rule id from the first selected row, or null when nothing is selected.
            Object pkid = selectRows.length > 0 ? getModel().getValue("refundid", selectRows[0]):null;
            // Keys containing "refund" open an empty form, except "refund_image" and
            // "labelap_refundtype". For example, "refundadd" passes null, "refund_image" keeps the
            // selected id, and "labelap_enable" keeps it because it lacks "refund".
            if(key.contains("refund") && !"refund_image".equals(key) && !"labelap_refundtype".equals(key)){
                pkid=null;
            }
            String formId = ENTITY_REFUNDRULE;
            openRuleForm(formId,pkid,RULE_TYPE_REFUND);
        }

        if ("searchbefore".equals(key) || "searchnext".equals(key)) {
            String[] btns = new String[] {"searchbefore", "searchnext"};
            // Both search buttons are handed to SearchUtil with the org tree, which steps left or
            // right from the pressed key.
            SearchUtil.getLeftOrRight(getPageCache(), getView(), key, (TreeView) this.getControl(TREE_ORG), btns, TREE_ORG);
        }

    }


    @Override
    public String getNewRuleFormId(String currentTab) {
        // Every tab yields the refund rule entity; the tab check does not change the result.
        String formId=ENTITY_REFUNDRULE;
        if("refundruletab".equals(currentTab)){
            formId = ENTITY_REFUNDRULE;
        }
        return formId;
    }

    @Override
    public boolean checkBeforeOpenRuleForm(String ruletype,String orgId) {
        return checkXgmnsr(orgId);
    }

    @Override
    public boolean checkbeforeTreeNodeClick(String nodeId) {
        return checkXgmnsr(nodeId);
    }

    public boolean  checkXgmnsr(String nodeId){
        // Long.valueOf throws for a non-numeric node id.
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(Collections.singletonList(Long.valueOf(nodeId)));
        // Returns true only when data exists and the first record's first category entry has a
        // taxpayer type other than "xgmnsr". Missing data or entries return false without any
        // notification; only the "xgmnsr" case shows the error.
        if(EmptyCheckUtils.isNotEmpty(result.getData())){
            if(EmptyCheckUtils.isNotEmpty(result.getData().get(0).getDynamicObjectCollection("categoryentryentity"))){
                DynamicObject object = result.getData().get(0).getDynamicObjectCollection("categoryentryentity").get(0);
                String taxpayertype= object.getString("taxpayertype");
                //如果是小规模纳税人 提示 不适用
                if("xgmnsr".equals(taxpayertype)){
                    getView().showErrorNotification(ResManager.loadKDString("当前税务组织为小规模纳税人，不适用留抵退税，无法执行当前操作。","RefundRuleConfigPlugin_0","taxc-tcvat"));
                    return false;
                }else{
                    return true;
                }
            }
            return false;
        }
        return false;

    }


    @Override
    public void loadTab(String tab) {
        // A null tab is treated like the refund tab, so the grid is still loaded.
        if(null!=tab){
            if("refundruletab".equals(tab)){
                loadrefundrule(ruleCardQueryCondition());
            }
        }else{
            loadrefundrule(ruleCardQueryCondition());
        }
    }



    /**
     * 查询留抵退税规则
     */
    public void loadrefundrule(List<QFilter> filters){
        // Logs the whole form data entity as JSON at info level on every load.
        logger.info(SerializationUtils.toJsonString(getModel().getDataEntity(true)));
        // Forms without a "refundentity" grid are left untouched.
        if (getModel().getDataEntityType().getProperty("refundentity") != null) {
            // Existing rows are removed first so a reload does not append duplicates.
            getModel().deleteEntryData("refundentity");
            String columns = "id,org.name as org,org.status as status,ruletype,enable,name,modifytime,refundtype.name refundtype";
            // Rules come back sorted by rule type, descending.
            DynamicObjectCollection rules = QueryServiceHelper.query(ENTITY_REFUNDRULE, columns, filters.toArray(new QFilter[0]), "ruletype desc");
            // Rows are filled between beginInit and endInit, and the grid is sent to the client
            // once afterwards with updateView.
            getModel().beginInit();
            for (DynamicObject rule : rules) {
                int row = getModel().createNewEntryRow("refundentity");
                getModel().setValue("refundid", rule.get("id"), row);
                getModel().setValue("refundrulename", rule.getString("name"), row);
                getModel().setValue("refundmodifydate", rule.get("modifytime"), row);
                getModel().setValue("refundenable", rule.get("enable"), row);
                getModel().setValue("refundtype", rule.getString("refundtype"), row);

                String ruletype=rule.getString("ruletype");
                getModel().setValue("refundruletype", ruletype, row);
                // The style is always "private" here; the ruletype just read does not choose it.
                setBackgroundAndImage(row, RULE_TYPE_REFUND, "private");
            }
            getModel().endInit();
            getView().updateView("refundentity");
        }

    }
    /**
     * Sends one style map for a grid row to the client. With type "refund" and "private", the keys
     * "refund_flex" and "refund_image" both get the orange background and the private icon, and
     * the call goes to control "refundentity".
     */
    private void setBackgroundAndImage(int row, String type, String ruletype) {
        Map<String, Object> propertiesMap = new HashMap<>(16);
        Map<String, Object> pmap = new HashMap<>(16);
        if ("private".equals(ruletype)) {
            propertiesMap.put("bc", "#FFF2E9");
            propertiesMap.put("src", "/icons/pc/label/swy_zy_61_61.png");
        } else {
            propertiesMap.put("bc", "#E7F0FF");
            propertiesMap.put("src", "/icons/pc/label/swy_fp_61_61.png");
        }

        pmap.put(type + "_flex", propertiesMap);
        pmap.put(type + "_image", propertiesMap);
        ClientViewProxy client = ((ClientViewProxy) getView().getService(IClientViewProxy.class));
        client.invokeControlMethod(type + "entity", "setCustomProperties", new Object[]{row, pmap});
    }
}
