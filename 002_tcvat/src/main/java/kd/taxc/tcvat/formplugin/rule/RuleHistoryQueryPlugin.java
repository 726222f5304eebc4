/*
 * Shows a read-only history of VAT rule settings for one organisation and tax period. Data flows
 * in one direction: on creation, the rules are fetched and parsed. Each rule's JSON goes into the
 * page cache, and summary rows are filled into three card entries (income, roll-out, difference).
 * When a card is selected, its detail JSON is read back from the cache by a prefixed id key. That
 * JSON then fills the account entry, and for income rules also the invoice entry. The page cache
 * is the only link between loading and selection, so loadHistory must run before any selection.
 */
package kd.taxc.tcvat.formplugin.rule;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.bdtaxr.common.history.BaseDataHistoryService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.tcvat.business.service.rule.RuleHistoryService;

import org.apache.commons.collections.CollectionUtils;

public class RuleHistoryQueryPlugin extends AbstractFormPlugin implements SelectRowsEventListener {
    private static final String INCOMEENTRY = "incomeentry";
    private static final String ROLLOUTENTRY = "rolloutentry";
    private static final String DIFFENTRY = "diffentry";
    private static final String ACCTENTRYENTITY = "acctentryentity";
    private static final String INVOICEENTRYENTITY = "invoiceentryentity";
    private static final String ORG = "orgid";
    private static final String TCVAT_N_ROLLOUTRULE = "tcvat_rule_rollout";

    /**
     * Registers this plugin on all three card entries so that a selection in any of them reaches
     * selectRowsChange.
     */
    @Override
    public void initialize() {
        CardEntry incomecardList = this.getView().getControl(INCOMEENTRY);
        incomecardList.addSelectRowsListener(this);
        CardEntry rolloutcardList = this.getView().getControl(ROLLOUTENTRY);
        rolloutcardList.addSelectRowsListener(this);
        CardEntry diffcardList = this.getView().getControl(DIFFENTRY);
        diffcardList.addSelectRowsListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // The history is loaded only when the caller passes a non-null "from" custom parameter;
        // otherwise the form opens with no data.
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (customParams.get("from") != null) {
            loadHistory();
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        // Selects the first row of the first non-empty card entry, checked in the order income,
        // roll-out, difference, so the detail panes open already filled.
        int count1 = this.getModel().getEntryRowCount(INCOMEENTRY);
        int count2 = this.getModel().getEntryRowCount(ROLLOUTENTRY);
        int count3 = this.getModel().getEntryRowCount(DIFFENTRY);
        if (count1 > 0) {
            initSelect(INCOMEENTRY, 0);
        } else if (count2 > 0) {
            initSelect(ROLLOUTENTRY, 0);
        } else if (count3 > 0) {
            initSelect(DIFFENTRY, 0);
        }
    }

    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
        CardEntry cardEntry = (CardEntry) evt.getSource();
        // Only the first newly selected row is used, and an empty selection changes nothing.
        List<Integer> rows = evt.getNewRows();
        if (CollectionUtils.isNotEmpty(rows)) {
            // The detail entries are cleared first so rows from the previous card do not pile up
            // under the new one.
            clearEntry(ACCTENTRYENTITY, INVOICEENTRYENTITY);
            // The id field name is built from the entry key, for example "incomeentry" becomes
            // "incomeentryid". This is the id that loadHistory wrote and used to build the cache
            // key.
            Object id = this.getModel().getValue(cardEntry.getEntryKey() + "id", rows.get(0));
            if (INCOMEENTRY.equals(cardEntry.getEntryKey())) {
                clearEntrySelectedStatus(ROLLOUTENTRY, DIFFENTRY);
                // A row whose id is 1001 reads the cache key "INCOME1001", which matches the key
                // stored for that rule in loadHistory.
                setInvoiceEntry("INCOME" + id);
                setAccEntry("INCOME" + id, ResManager.loadKDString("未开票收入取数规则", "RuleHistoryQueryPlugin_0", "taxc-tcvat"), true);
            } else if (ROLLOUTENTRY.equals(cardEntry.getEntryKey())) {
                clearEntrySelectedStatus(INCOMEENTRY, DIFFENTRY);
                // Roll-out and difference rules pass false, so the invoice pane is hidden for them
                // and only the account entry is filled.
                setAccEntry("ROLL_OUT" + id, ResManager.loadKDString("取数规则配置", "RuleHistoryQueryPlugin_1", "taxc-tcvat"), false);
            } else if (DIFFENTRY.equals(cardEntry.getEntryKey())) {
                clearEntrySelectedStatus(INCOMEENTRY, ROLLOUTENTRY);
                setAccEntry("DIFF" + id, ResManager.loadKDString("取数规则配置", "RuleHistoryQueryPlugin_1", "taxc-tcvat"), false);
            }
        }
    }

    /**
     * 设置发票信息明细
     */
    private void setInvoiceEntry(String key) {
        // A missing or blank cache entry leaves the invoice entry empty.
        String s = this.getPageCache().get(key);
        if (StringUtils.isNotBlank(s)) {
            JSONObject object = JSONObject.parseObject(s);
            JSONArray invoiceentity = object.getJSONArray("invoiceentity");
            // Rows are created between beginInit and endInit, and updateView afterwards is what
            // makes the new rows appear on the page.
            this.getModel().beginInit();
            for (int i = 0; i < invoiceentity.size(); i++) {
                int index = this.getModel().createNewEntryRow(INVOICEENTRYENTITY);
                JSONObject entry = invoiceentity.getJSONObject(i);
                String invoicebizname = entry.getString("invoicebizname");
                String invoicetaxrate = entry.getString("invoicetaxrate");
                String invoicefiltercondition = entry.getString("invoicefiltercondition");
                this.getModel().setValue("invoicebizname", invoicebizname, index);
                this.getModel().setValue("invoicetaxrate", invoicetaxrate, index);
                this.getModel().setValue("invoicefiltercondition", invoicefiltercondition, index);
            }
            this.getModel().endInit();
            this.getView().updateView(INVOICEENTRYENTITY);
        }
    }

    /**
     * 设置分录信息
     */
    private void setAccEntry(String key, String labelText, boolean showinvoiceentryflex) {
        // The label and the invoice pane's visibility are set before the cache lookup, so they
        // change even when no cached detail exists.
        Label labelap = this.getControl("labelap");
        labelap.setText(labelText);
        this.getView().setVisible(showinvoiceentryflex, "invoiceentryflex");
        String s = this.getPageCache().get(key);
        if (StringUtils.isNotBlank(s)) {
            JSONObject object = JSONObject.parseObject(s);
            // The account rows are filled by RuleHistoryService from the cached rule JSON.
            RuleHistoryService.setValue(this.getModel(), object, "entryentity", "", "acct");
        }
    }

    /**
     * 清除选中状态
     */
    private void clearEntrySelectedStatus(String... entrys) {
        for (String entry : entrys) {
            CardEntry cardEntry = this.getView().getControl(entry);
            // Selecting -1 clears the card selection, so only the card the user picked stays
            // highlighted.
            cardEntry.addSelectRowsListener(this);
            cardEntry.selectRows(-1);
        }
    }

    private void initSelect(String entry, int row) {
        List<Integer> newList = new ArrayList<>();
        newList.add(row);
        // The old selection is given as -1, meaning nothing was selected before, and the new
        // selection is the given row.
        List<Integer> oldList = new ArrayList<>();
        oldList.add(-1);
        CardEntry cardEntry = this.getView().getControl(entry);
        cardEntry.selectRowsChanged(newList, oldList);
        // selectCard also marks the card as selected in the view.
        cardEntry.selectCard(row);
    }

    /**
     * 载入规则数据
     */
    private void loadHistory() {
        // All five entries are emptied so a reload does not repeat rows.
        clearEntry(INCOMEENTRY, ROLLOUTENTRY, DIFFENTRY, ACCTENTRYENTITY, INVOICEENTRYENTITY);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        String skssqq = (String) customParams.get("skssqq");
        String skssqz = (String) customParams.get("skssqz");
        // The org id arrives as a string and must hold a valid long, or parseLong throws.
        long orgId = Long.parseLong((String) customParams.get(ORG));
        // The period bounds skssqq and skssqz are converted to dates to fetch the stored
        // "tcvat_rule" history for that org and span.
        String s1 = BaseDataHistoryService.queryBaseDataHistory(orgId, "tcvat_rule", DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz));
        if (!StringUtils.isEmpty(s1)) {
            JSONObject object = JSONObject.parseObject(s1);
            JSONArray incomeRules = object.getJSONArray("INCOME");
            // The "jzjt" combo items of the roll-out rule form are passed to the service, which
            // fills the roll-out and difference cards and their cache entries.
            Map<String, String> jzjtMap = MetadataUtil.getComboItemsMap(TCVAT_N_ROLLOUTRULE, "jzjt");
            //设置可转出规则
            RuleHistoryService.setTcvatRule(this.getModel(), this.getPageCache(), object, "roll_out", jzjtMap);
            //设置差额征税规則
            RuleHistoryService.setTcvatRule(this.getModel(), this.getPageCache(), object, "diff", jzjtMap);
            //设置未开票收入
            if (incomeRules != null && incomeRules.size() > 0) {
                this.getModel().beginInit();
                for (int i = 0; i < incomeRules.size(); i++) {
                    JSONObject jsonObject = incomeRules.getJSONObject(i);
                    // The full rule JSON is cached under "INCOME" plus its id, so setInvoiceEntry
                    // and setAccEntry can rebuild the details later without another query.
                    this.getPageCache().put("INCOME" + jsonObject.getString("id"), SerializationUtils.toJsonString(jsonObject));
                    int index = this.getModel().createNewEntryRow(INCOMEENTRY);
                    this.getModel().setValue("incomeentryid", jsonObject.getLong("id"), index);
                    // Display names are read from the Chinese ("zh_CN") text of each nested
                    // multilingual name object.
                    this.getModel().setValue("incomerulename", jsonObject.getJSONObject("name").getString("zh_CN"), index);
                    this.getModel().setValue("incomeruletaxation", jsonObject.getJSONObject("taxation").getJSONObject("name").getString("zh_CN"), index);
                    this.getModel().setValue("taxrate", jsonObject.getJSONObject("taxrate").getJSONObject("name").getString("zh_CN"), index);
                    this.getModel().setValue("incomeorg", jsonObject.getJSONObject("org").getString("name"), index);
                    this.getModel().setValue("incomeruletype", jsonObject.getString("ruletype"), index);
                    this.getModel().setValue("incomeenable", jsonObject.getString("enable"), index);
                }
                this.getModel().endInit();
                this.getView().updateView(INCOMEENTRY);
            }
        }
        //控制分录是否展示
        visibleEntry(INCOMEENTRY, ROLLOUTENTRY, DIFFENTRY);
    }

    /**
     * 分录是否展示
     */
    private void visibleEntry(String... entryNames) {
        for (String entry : entryNames) {
            // An entry is shown only when it has at least one row. For example, 0 difference rules
            // hides the difference card while the others stay visible.
            int count = this.getModel().getEntryRowCount(entry);
            if (count == 0) {
                this.getView().setVisible(false, entry);
            } else {
                this.getView().setVisible(true, entry);
            }
        }
    }

    /**
     * 清空单据体数据
     */
    private void clearEntry(String... entryNames) {
        for (String entry : entryNames) {
            this.getModel().deleteEntryData(entry);
        }
    }
}
