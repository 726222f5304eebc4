/*
 * Drives a tabbed account-selection page. On creation it hides tabs according to a
 * policy-confirmation record matched by org, reporting period, taxpayer qualification and draft
 * purpose. It then renders the current tab through AccountSelectFormService and writes that tab's
 * name into the parent view's page cache. Each tab switch adjusts the fast-setting controls,
 * re-renders the page and rewrites the cache. The fast-setting button opens the rule configuration
 * form in a new main tab, with a preselected sub-tab derived from the current tab.
 */
package kd.taxc.tcvat.formplugin.account;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.tcvat.business.service.account.AccountSelectFormService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.common.enums.TaxdataTabEnum;

/**
 * @Description tab页切换
 */
public class SmallScaleAccountSelectFormPlugin extends AbstractFormPlugin implements TabSelectListener {

	/**
	 * Key of the tab container; listener registration, the fast-setting lookup and the initial
	 * render all read it.
	 */
	private static final String TABAP = "tabap";
	private static final String BTN_FASTSETTING = "btnfastsetting";
	
	@Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //tab页切换事件
        this.addTabSelectListener(this, TABAP);
		this.addClickListeners(BTN_FASTSETTING);
    }

	@Override
	public void click(EventObject evt) {
		if (evt.getSource() instanceof Button) {
			if (((Button) evt.getSource()).getKey().equals(BTN_FASTSETTING)) {
				// The org id is forwarded unchanged to the rule configuration form.
				Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
				Tab tab = this.getControl(TABAP);
				String tabKey = tab.getCurrentTab();

				Map<String,Object> customParams = new HashMap<>();
				customParams.put("orgid",params.get("orgid"));
				customParams.put("ruletype","private");
				// Maps the current tab key to a sub-tab of the rule form; any tab key other than
				// income, diff or taxreduction leaves CURRENT_TAB unset.
				if("income".equals(tabKey)){
					customParams.put("CURRENT_TAB","incomeruletab");
				}
				if("diff".equals(tabKey)){
					customParams.put("CURRENT_TAB","diffruletab");
				}
				if("taxreduction".equals(tabKey)){
					customParams.put("CURRENT_TAB","taxdeductiontab");
				}

				PageShowCommon.showForm(ShowType.MainNewTabPage, "tcvat_rule_configs", this.getView(), customParams, this);
			}
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// Tabs are hidden before the current tab is read and rendered.
		setTabVisible(customParams);
		Tab tab = (Tab) getControl(TABAP);
		// When no tabap control exists, nothing is rendered and the parent cache is not written.
		if (null != tab) {
			AccountSelectFormService.showPage("SmallScaleAccountSelectFormPlugin",getView(), this.getPageCache(), tab.getCurrentTab());
			setParenCache(tab.getCurrentTab());
		}
	}

	private void setTabVisible(Map<String, Object> customParams) {
		// orgid must be a numeric String custom parameter; a missing or non-numeric value makes
		// parsing throw.
		QFilter orgidFilter = new QFilter("orgid", "=", Long.parseLong((String) customParams.get("orgid")));
		// The record's report period must lie between the values DateUtils.getDayFirst and
		// getDayLast derive from the skssqq and skssqz strings.
		QFilter reportPeriodFilter = new QFilter("reportperiod",">=",DateUtils.getDayFirst(DateUtils.stringToDate((String) customParams.get("skssqq"))))
				.and(new QFilter("reportperiod","<=",DateUtils.getDayLast(DateUtils.stringToDate((String) customParams.get("skssqz")))));
		QFilter taxPayerTypeFilter = new QFilter("taxplayeraptitude", "=", "zzsxgmnsr");
		// 草稿用途
		DraftMetaDataDTO metaDataDTO = DraftMetaDataDTO.getMetaDataByCustomParam(customParams);
		QFilter draftPurposeFilter = new QFilter("draftpurpose","=",metaDataDTO.getDraftPurpose());
		// Yields one matching record's ruledata_tag, or null when no record matches all four
		// filters.
		DynamicObject polciyConfirm = QueryServiceHelper.queryOne("tcvat_xgm_policy_confirm", "ruledata_tag", new QFilter[] { orgidFilter,reportPeriodFilter,taxPayerTypeFilter,draftPurposeFilter});
		if(null == polciyConfirm) {
            // Without a matching record, the diff, rollout, taxreduction and deductionrate
            // controls are all hidden.
            getView().setVisible(false,"diff","rollout","taxreduction","deductionrate");
			return;
		}
		String ruledata_tag = polciyConfirm.getString("ruledata_tag");
		JSONObject object = JSONObject.parseObject(ruledata_tag);
		// A tag that parses to null hides diff and decrease instead.
		if (null == object) {
            getView().setVisible(false,"diff","decrease");
			return;
		}
		// Each array is keyed by a RuleTypeEnum name, and its tab shows only when the array has at
		// least one element.
		JSONArray diffs = object.getJSONArray(RuleTypeEnum.DIFF.name());
        getView().setVisible(diffs.size()>0,"diff");
        JSONArray deducts = object.getJSONArray(RuleTypeEnum.REDUCE.name());
        getView().setVisible(deducts.size()>0,"taxreduction");
	}

	/**
	 * Attaches the listener to every named control that resolves to a Tab; names with no control
	 * are skipped.
	 */
	public void addTabSelectListener(TabSelectListener form, String... tabName) {
		for (int i = 0; i < tabName.length; i++) {
			Tab tab = this.getControl(tabName[i]);
			if (tab != null) {
				tab.addTabSelectListener(form);
			}
		}
	}

	@Override
	public void tabSelected(TabSelectEvent evt) {
		// 处理界面控件的显示
		AccountSelectFormService.setVisibleForFastSetting(getView(),evt.getTabKey());
		//页面处理
		AccountSelectFormService.showPage("SmallScaleAccountSelectFormPlugin",getView(), this.getPageCache(), evt.getTabKey());
		// Runs after rendering so the parent cache names the tab now shown.
		setParenCache(evt.getTabKey());
	}

	/**
	 * 存入父视图cache
	 * @param sheetName
	 */
	private void setParenCache(String sheetName) {
		IFormView parentView = this.getView().getParentView();
		if (parentView != null) {
			IPageCache parentPageCache = parentView.getService(IPageCache.class);
			if (parentPageCache != null) {
				// The raw tab key is translated through TaxdataTabEnum before being stored under
				// sheetName.
				parentPageCache.put("sheetName", TaxdataTabEnum.getNameByValue(sheetName));
			}
		}
	}
}
