/*
 * Drives the tabbed account-selection pages: it toggles the fast-setting buttons, opens or
 * refreshes the form embedded in a tab, and runs lookups for policy confirmation and deduction
 * tabs. showPage and showPopPage map a plugin type and a tab key to a form id through
 * SelectTabConstant, then hand off to showFormInnerTabPage. That method caches each embedded
 * form's page id under "loadtb-" plus the container key, so the first call opens the form and
 * later calls reuse it. The embedded form receives the parent's custom parameters, copied key by
 * key or wholesale depending on the plugin type.
 */
package kd.taxc.tcvat.business.service.account;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.Date;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.common.constant.SelectTabConstant;

public class AccountSelectFormService {

    private static final String BTN_FASTSETTING="btnfastsetting";
    private static final String BTN_FASTSETTING_AP="vectorap";

    /**
     * 设置向量化辅助核算和快速设置按钮显示与否
     *
     * @param view
     * @param tabKey
     */
    public static void setVisibleForFastSetting(IFormView view, String tabKey) {
        Map<String, Object> customParams = view.getFormShowParameter().getCustomParams();
        Object from = customParams.get("from");
        // The readonly parameter is cast to Boolean and unboxed, so it must be present; a missing
        // value throws NullPointerException.
        boolean readonly = (Boolean) customParams.get("readonly");
        // Read-only is checked before the from parameter, and either one hides the buttons before
        // the tab key is considered.
        if (readonly) {
            //只读状态不显示
            view.setVisible(Boolean.FALSE, new String[]{BTN_FASTSETTING,BTN_FASTSETTING_AP});
            return;
        }
        if (from != null) {
            //数据溯源时不显示
            view.setVisible(Boolean.FALSE, new String[]{BTN_FASTSETTING,BTN_FASTSETTING_AP});
            return;
        }else {
            // Only these eight tab keys show the two buttons; any other key, including null, hides
            // them.
            if("ybhz_income".equals(tabKey) || "income".equals(tabKey) || "rollout".equals(tabKey)
                    || "diff".equals(tabKey) || "taxreduction".equals(tabKey) || "fzprepay".equals(tabKey)
                    || "waitdeduction".equals(tabKey) || "perpre".equals(tabKey)){
                view.setVisible(Boolean.TRUE, new String[]{BTN_FASTSETTING,BTN_FASTSETTING_AP});
            }else {
                view.setVisible(Boolean.FALSE, new String[]{BTN_FASTSETTING,BTN_FASTSETTING_AP});
            }
        }
    }
    public static void showPage(String type, IFormView view, IPageCache pageCache, String tabKey) {
        Map<String, String> selectPageTypeMap = SelectTabConstant.getBranchPluginTab().get(type);
        // The form id comes from a two-level lookup, first by plugin type and then by tab key. A
        // type missing from the map leaves selectPageTypeMap null, and this line throws
        // NullPointerException.
        String targetPage = selectPageTypeMap.get(tabKey);
        showFormInnerTabPage(type, view, pageCache, targetPage, tabKey);
    }
    public static void showPopPage(String type, IFormView view, IPageCache pageCache, String tabKey) {
        Map<String, String> selectPageTypeMap = SelectTabConstant.getBranchPluginTab().get(type);
        String targetPage = selectPageTypeMap.get(tabKey);
        //弹窗 页面分录id 固定为detail
        showFormInnerTabPage(type, view, pageCache, targetPage, "record".equals(tabKey) ? tabKey : "detail");
    }

    private static void showFormInnerTabPage(String type, IFormView view, IPageCache pageCache, String pageName, String tbName) {
        // The cache key depends only on the container key, so the cached page id is kept per
        // container, not per form. For popups, every tab except record uses "detail".
        String flag = "loadtb-" + tbName;
        String id = pageCache.get(flag);
        if (id == null) {
            FormShowParameter parameter = new FormShowParameter();
            // The page id is taken from the new parameter and cached after showForm, so later
            // calls can reach this same embedded view.
            String pageId = parameter.getPageId();
            parameter.setFormId(pageName);
            parameter.getOpenStyle().setShowType(ShowType.InContainer);
            parameter.getOpenStyle().setTargetKey(tbName);
            // 传递服务参数
            FormShowParameter upStepParameter = view.getFormShowParameter();
            // 通用
            parameter.setCustomParam("orgid", upStepParameter.getCustomParam("orgid"));
            parameter.setCustomParam("readonly", upStepParameter.getCustomParam("readonly"));
            parameter.setCustomParam("status", upStepParameter.getCustomParam("status"));
            parameter.setCustomParam("billstatus", upStepParameter.getCustomParam("billstatus"));
            parameter.setCustomParam("deadLine", upStepParameter.getCustomParam("deadLine"));
            String skssqq = (String) upStepParameter.getCustomParam("skssqq");
            parameter.setCustomParam("skssqq", skssqq);
            String skssqz = (String) upStepParameter.getCustomParam("skssqz");
            parameter.setCustomParam("skssqz", skssqz);
            parameter.setCustomParam("draftpurpose", upStepParameter.getCustomParam("draftpurpose"));
            // The parent's taxPayerType is passed on under the lower-case key taxpayertype.
            parameter.setCustomParam("taxpayertype", upStepParameter.getCustomParam("taxPayerType"));
            if ("AccountSelectFormPlugin".equals(type) || "BranchAccountSelectFormPlugin".equals(type) || "HzAccountSelectFormPlugin".equals(type) || "SmallScaleAccountSelectFormPlugin".equals(type)) {
                parameter.setCustomParam("declaremap", upStepParameter.getCustomParam("declaremap"));
                // When no draft number was passed in, it is looked up by org, by a date range that
                // contains the start date skssqq, and by the template type "draft_" plus the
                // taxpayer type. The billno found is written back into the parent's parameters, so
                // later tab loads reuse it without another query. orgid must be a numeric string
                // here.
                if(null == upStepParameter.getCustomParam("draftnumber")){
                    QFilter filterList = new QFilter("org", "=", Long.valueOf((String) upStepParameter.getCustomParam("orgid"))).and(new QFilter("startdate", "<=", DateUtils.stringToDate(skssqq))).and(new QFilter("enddate", ">=", DateUtils.stringToDate(skssqq))).and(new QFilter("templatetype","=","draft_"+upStepParameter.getCustomParam("taxPayerType")));
                    DynamicObject object = QueryServiceHelper.queryOne("tcvat_query_ybnsr", "billno", new QFilter[]{filterList});
                    if (null != object){
                        upStepParameter.getCustomParams().put("draftnumber",object.getString("billno"));
                    }
                }
                parameter.setCustomParam("draftnumber", upStepParameter.getCustomParam("draftnumber"));
                parameter.setCustomParam("drafttype",pageName);
                parameter.setCustomParam("taxperiod",upStepParameter.getCustomParam("taxperiod"));
                parameter.setCustomParam("startDate",upStepParameter.getCustomParam("skssqq"));
                parameter.setCustomParam("endDate",upStepParameter.getCustomParam("skssqz"));
            }else if ("EditSelectFormPlugin".equals(type) || "Hz_EditSelectFormPlugin".equals(type) || "Small_EditSelectFormPlugin".equals(type) || "Yjskb_EditSelectFormPlugin".equals(type)) {
                // 校准
                parameter.setCustomParams(upStepParameter.getCustomParams());
            }else {
                parameter.setCustomParam("taxperiod",upStepParameter.getCustomParam("taxperiod"));
                parameter.setCustomParam("startDate",upStepParameter.getCustomParam("skssqq"));
                parameter.setCustomParam("endDate",upStepParameter.getCustomParam("skssqz"));
            }
            view.showForm(parameter);
            pageCache.put(flag, pageId);
        } else {
            // On reuse, every type except the four edit-type plugins refreshes the embedded view
            // first; sendFormAction is then called for that view in all cases.
            if (!("EditSelectFormPlugin".equals(type)) && !("Hz_EditSelectFormPlugin".equals(type)) && !("Small_EditSelectFormPlugin".equals(type)) && !("Yjskb_EditSelectFormPlugin".equals(type))) {
                view.getView(id).invokeOperation("refresh");
            }
            view.sendFormAction(view.getView(id));
        }
    }

    public DynamicObject queryPolicyConfirm(Map<String, Object> customParams, DraftMetaDataDTO metaDataDTO) {
        // This overload fixes the taxpayer aptitude to "zzsybnsr" and takes the entity name from
        // the policy confirmation entry of the draft metadata.
        return this.queryPolicyConfirm(
                (String) customParams.get("orgid"),(String) customParams.get("skssqq"),(String) customParams.get("skssqz"),
                metaDataDTO.getDraftPurpose(),"zzsybnsr",metaDataDTO.getPolicyConfirm().getAccountMetaDataName()
        );
    }

    public DynamicObject queryPolicyConfirm( String  orgId,String  skssqq,String  skssqz,String draftPurpose,String taxplayeraptitude,String policyConfirmMetaName ){
        // orgId must be a numeric string, because Long.parseLong throws otherwise.
        QFilter orgidFilter = new QFilter("orgid", "=",  Long.parseLong(orgId));
        Date lastMonthLastDay  = DateUtils.stringToDate(skssqz);
        Date lastMonthFirstDay  = DateUtils.stringToDate(skssqq);
        // The report period must fall between skssqq and skssqz, with both ends included.
        // loadSingle then reads every field of the named entity.
        QFilter reportPeriodFilter = new QFilter("reportperiod", ">=", lastMonthFirstDay).and(new QFilter("reportperiod", "<=", lastMonthLastDay));
        /**草稿目的对应纳税人性质**/
        QFilter taxPayerTypeFilter=new QFilter("taxplayeraptitude","=",taxplayeraptitude);
        /**草稿目的**/
        QFilter draftPurposeFilter =new QFilter("draftpurpose","=", draftPurpose);
        return  BusinessDataServiceHelper.loadSingle(policyConfirmMetaName, MetadataUtil.getAllFieldToQuery(policyConfirmMetaName), new QFilter[] {orgidFilter, reportPeriodFilter, taxPayerTypeFilter, draftPurposeFilter});
    }

    /**
     * 是否显示抵扣tab
     * @param deduct
     * @return
     */
    public boolean isVisibleDeductTab(JSONArray deduct){
        if (null == deduct){
            return false;
        }
        // Any element whose deducttype number begins with VAT_JXDK_DDK_ makes the tab visible. An
        // element without deducttype throws NullPointerException.
        return deduct.stream().filter(o -> ((JSONObject)o).getJSONObject("deducttype").getString("number").startsWith("VAT_JXDK_DDK_")).count() > 0;
    }

    /**
     * 适配所有抵扣除了进项税金抵扣 -- 抵扣界面唯一标识
     * @param customParams
     * @return
     */
    public String adapt(Map<String, Object> customParams){
        String fieldName = (String) customParams.get("fieldName");
        Object deductiontype = customParams.get("deductiontype");
        // The key is the field name, with the deduction type's text appended when one is given:
        // fieldName "amount" with deductiontype 2 gives "amount2".
        return deductiontype == null ? fieldName : fieldName.concat(deductiontype.toString());
    }
}
