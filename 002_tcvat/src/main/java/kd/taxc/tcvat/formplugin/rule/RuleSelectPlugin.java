/*
 * Dialog for picking rules across several tabs, where each tab holds a rule list whose key is the
 * tab key with tab swapped for list. On initialize, every list is filtered to enabled public rules
 * of the org and taxpayer type passed by the caller. After new data, the rules in the caller's
 * ruleentity array are pre-selected per tab, the requested tab is activated, and tabs are hidden
 * depending on the parameters and the parent form. Pressing btnok gathers the selected ids per tab
 * into a map keyed by the tab's type and returns it to the parent, unless nothing is selected.
 */
package kd.taxc.tcvat.formplugin.rule;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.property.ComboProp;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.orm.query.QFilter;

/**
 * 取数规则选择
 */
@Deprecated
public class RuleSelectPlugin extends AbstractFormPlugin implements TabSelectListener {

    private static final String CURRENT_TAB = "current_tab";

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok");
        // The tab select listener is registered, but tabSelected is empty, so switching tabs does
        // nothing here.
        Tab tab = this.getView().getControl("tabap");
        tab.addTabSelectListener(this);
    }

    @Override
    public void tabSelected(TabSelectEvent tabSelectEvent) {
    }

    @Override
    public void initialize() {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The org param must be a JSON object with an id, and a missing param throws here before
        // any list is filtered.
        JSONObject org = (JSONObject) customParams.get("org");
        QFilter q1 = new QFilter("org", "=", org.getLong("id"));
        QFilter q2 = new QFilter("ruletype", "=", "public");
        QFilter q3 = new QFilter("enable", "=", Boolean.TRUE);
        QFilter q4 = new QFilter("taxpayertype", "=", customParams.get("taxpayertype"));
        List<Control> tabList = ((Tab) this.getControl("tabap")).getItems();
        for (Control tab : tabList) {
            String key = tab.getKey();
            // String.replace swaps every occurrence, so for example incometab becomes incomelist,
            // and the same four filters go onto each list.
            setFilter(key.replace("tab", "list"), q1, q2, q3, q4);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        JSONArray ruleentity = (JSONArray) customParams.get("ruleentity");
        Tab tabap = this.getControl("tabap");
        List<Control> tabList = tabap.getItems();
        for (Control tab : tabList) {
            String key = tab.getKey();
            // Stripping tab gives the type; for example, rollouttab gives rollout. That type is
            // matched against each ruleentity entry's type and yields the list key rolloutlist.
            key = key.replace("tab", "");
            selectRules(ruleentity, key + "list", key);
        }
        // The current_tab param must be present, because toString is called on it directly.
        tabap.activeTab(customParams.get(CURRENT_TAB).toString());
        //按参数隐藏转出相关的tab页
        if (Boolean.TRUE.equals(customParams.get("hideRollType"))) {
            this.getView().setVisible(false, "rollouttab", "deducttab", "mdtstab");
        }
        // Under the tz sharing plan parent, the fetch-rule tabs are hidden. Elsewhere, the
        // apportion and wkpsr tabs are hidden instead.
        if ("tcvat_tz_sharingplan".equals(this.getView().getFormShowParameter().getParentFormId())) {
            //分摊方案不展示取数规则
            this.getView().setVisible(false, "incometab", "rollouttab", "deducttab", "difftab", "deductiontab","mdtstab","perpretab");
        } else {
            //隐藏按比例分摊方案、销售规则分摊方案的tab页
            this.getView().setVisible(false, "apportiontab", "wkpsrtab");
        }
    }

    /**
     * 根据传入的ruleentity回显选择的规则
     */
    private void selectRules(JSONArray ruleentity, String billList, String type) {
        BillList list = (BillList) getControl(billList);
        // For the wkpsr list only, the name column shows the display text of the jzjt combo value
        // held on the row's rulename object rather than the stored value.
        if ("wkpsrlist".equals(billList)) {
            list.addPackageDataListener(evt -> {
                AbstractColumnDesc columnDesc = (AbstractColumnDesc)evt.getSource();
                DynamicObject rowData = evt.getRowData();
                String key = columnDesc.getKey();
                if ("name".equals(key)) {
                    DynamicObject rulename = rowData.getDynamicObject("rulename");
                    ComboProp property = (ComboProp) rulename.getDynamicObjectType().getProperty("jzjt");
                    String itemByName = property.getItemByName(rulename.getString("jzjt"));
                    evt.setFormatValue(itemByName);
                }
            });
        }
        ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
        for (int i = 0; i < ruleentity.size(); i++) {
            JSONObject jsonObject = ruleentity.getJSONObject(i);
            String type1 = jsonObject.getString("type");
            // Only entries whose type equals this tab's type become selected rows for its list.
            if (type.equals(type1)) {
                Long ruleid = jsonObject.getLong("ruleid");
                listSelectedRowCollection.add(new ListSelectedRow(ruleid));
            }
        }
        list.putSelectedRows(listSelectedRowCollection);
    }

    /**
     * 设置过滤条件
     */
    private void setFilter(String billList, QFilter... filters) {
        BillList list = (BillList) getControl(billList);
        ListFilterParameter filterParameter = new ListFilterParameter();
        for (QFilter filter : filters) {
            filterParameter.getQFilters().add(filter);
        }
        list.setFilterParameter(filterParameter);
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Button && "btnok".equals(((Button) source).getKey())) {
            // The map is keyed by type, which is the tab key without tab. Every tab gets an entry,
            // possibly an empty array, including tabs hidden in afterCreateNewData.
            Map<String, Object[]> result = new HashMap<>(16);
            List<Control> tabList = ((Tab) this.getControl("tabap")).getItems();
            for (Control tab : tabList) {
                String key = tab.getKey();
                key = key.replace("tab", "");
                BillList list = (BillList) this.getControl(key + "list");
                // 取已选择的数据
                ListSelectedRowCollection rows = list.getSelectedRows();
                Object[] ids = rows.getPrimaryKeyValues();
                result.put(key, ids);
            }
            // 为空返回弹框
            if (result.isEmpty() || result.values().stream().allMatch(o -> o.length == 0)) {
                this.getView().showErrorNotification(ResManager.loadKDString("请选择至少一条规则。", "RuleSelectPlugin_0", "taxc-tcvat"));
                return;
            }
            // The type-to-ids map is handed to the parent before the dialog closes, so on the
            // error path above the dialog stays open.
            this.getView().returnDataToParent(result);
            this.getView().close();
        }
    }
}
