/*
 * Runs one-key generation for drafts whose taxpayer qualification is zzsybnsr: it fixes the engine
 * sequence, checks prerequisites before generation, and shows any validation failure as a confirm
 * dialog. validate asks for an earlier tcvat_policy_confirm record with a filled-in deduction rate
 * and for a default bqsfsyjzzc value, and gathers whatever is missing into one exception; only
 * when both exist does it call validateDeductionRate. That method checks the latest rate against a
 * validity window through validateRateDate. Every query uses the draft purpose from the model's
 * custom map, or "nssb" when none is set.
 */
package kd.taxc.tcvat.business.service.onekeygenerate.handler;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.bdtaxr.common.taxdeclare.TaxStepsConstant;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.utils.string.StringUtil;
import kd.taxc.tcvat.business.service.account.PolicyConfirmService;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.onekeygenerate.engine.ybnsr.AccountingEngine;
import kd.taxc.tcvat.business.service.onekeygenerate.engine.ybnsr.PolicyEngine;
import kd.taxc.tcvat.business.service.onekeygenerate.engine.ybnsr.ZlbEngine;

public class YbnsrHandler extends AbstractEngineHandlerAdapter{

    /**
     * Engines are kept in a fixed order: policy, accounting, then zlb. The list is static, so
     * every handler instance shares it, and getEngineList returns it as is.
     */
    private static final List<IEngine> engineList = new ArrayList<IEngine>() {
        {
            add(new PolicyEngine()); //优惠政策
            add(new AccountingEngine());
            add(new ZlbEngine()); //增量表
        }
    };

    @Override
    public List<IEngine> getEngineList() {
        return engineList;
    }

    public void validate(EngineModel engineModel) throws KDBizException {
        //校验优惠政策勾选的必填项是否存在
        String orgId = engineModel.getOrgId();
        String startDate = engineModel.getStartDate();
        String declareType = engineModel.getDeclareType();
        String draftpurpose = (String) engineModel.getCustom().getOrDefault("draftpurpose","nssb");
        QFilter q1 = new QFilter("orgid", "=", Long.parseLong(orgId));
        QFilter q2 = new QFilter("reportperiod", "<", DateUtils.stringToDate(startDate));
        QFilter q3 = new QFilter("taxplayeraptitude", "=", "zzsybnsr");
        // Leaves out rows whose deductionrate is empty, a single space or null, so exists is true
        // only when an earlier period has a rate filled in.
        QFilter q4 = new QFilter("deductionrate", "!=", "").and("deductionrate","!="," ").and(QFilter.isNotNull("deductionrate"));
        QFilter q5 = new QFilter("draftpurpose", "=", draftpurpose);
        boolean exists = QueryServiceHelper.exists("tcvat_policy_confirm", new QFilter[]{q1, q2, q3, q4, q5});
        // The previous tax period's bounds are used only to build preDateFilter for the
        // default-value lookup.
        Map<String, Date> map = PeriodService.preTaxPeriod(orgId, DateUtils.stringToDate(startDate));
        Date preStart = map.get("startDate");
        Date preEnd = map.get("endDate");
        QFilter preDateFilter = new QFilter("reportperiod", ">=", preStart).and(new QFilter("reportperiod", "<=", preEnd)).and(new QFilter("draftpurpose", "=", draftpurpose));
        String bqsfsyjzzc =  PolicyConfirmService.queryBqsfsyjzzcDefaultValue(draftpurpose, "tcvat_policy_confirm", Long.parseLong(orgId),
                startDate, engineModel.getEndDate(), preDateFilter);
        StringBuilder tips = new StringBuilder();

        if (!exists)
        {
            tips.append(ResManager.loadKDString("加计抵减比例、","YbnsrHandler_3", "taxc-tcvat"));
        }
        if (StringUtil.isBlank(bqsfsyjzzc))
        {
            tips.append(ResManager.loadKDString("适用小微企业“六税两费”减免政策、","YbnsrHandler_4", "taxc-tcvat"));
        }
        if (StringUtil.isNotBlank(tips.toString()))
        {
            // Each appended label ends with the "、" separator. Dropping the last character removes
            // the trailing one, so when both items are missing the message lists two labels with
            // one separator between them.
            String result = tips.substring(0, tips.length() -1);
            throw new KDBizException(String.format(ResManager.loadKDString("未找到【%s】，请前往底稿编制页面新增。","YbnsrHandler_5", "taxc-tcvat"), result));
        }
        // The rate window is checked only after both presence checks pass.
        validateDeductionRate(engineModel);
    }
    public void validateDeductionRate(EngineModel engineModel){
        String orgId = engineModel.getOrgId();
        Date startDate = DateUtils.stringToDate(engineModel.getStartDate());
        Date endDate = DateUtils.stringToDate(engineModel.getEndDate());
        String draftpurpose = (String) engineModel.getCustom().getOrDefault("draftpurpose","nssb");
        QFilter q1 = new QFilter("orgid", "=", Long.parseLong(orgId));
        QFilter q2 = new QFilter("reportperiod", "<", startDate);
        QFilter q3 = new QFilter("taxplayeraptitude", "=", "zzsybnsr");
        QFilter q4 = new QFilter("draftpurpose", "=", draftpurpose);
        // Sorted by reportperiod descending, so get(0) is the most recent record before the start
        // date. Unlike validate, this query does not filter out blank rates.
        DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tcvat_policy_confirm", "id,deductionrate", new QFilter[]{q1, q2, q3, q4},"reportperiod desc");
        if(dynamicObjects == null || dynamicObjects.size() <= 0){
            return;
        }

        String deductionrate = dynamicObjects.get(0).getString("deductionrate");
        // A rate without "%" is not checked any further.
        if(!deductionrate.contains("%")){
            return;
        }

        // Turns a percentage into the stored decimal form. For example, "10%" becomes 10/100, then
        // 0.10 at scale 2, and the next step trims it to "0.1". "15%" stays "0.15", and "5%" stays
        // "0.05". Only one trailing zero is removed, so "100%" ends as "1.0".
        deductionrate = BigDecimalUtil.toBigDecimal(deductionrate.replace("%","")).divide(new BigDecimal(100)).setScale(2).toString();
        if(deductionrate.endsWith("0")){
            deductionrate = deductionrate.substring(0,deductionrate.length()-1);
        }
        if(!this.validateRateDate(startDate, endDate, deductionrate)){
            throw new KDBizException(ResManager.loadKDString("未找到【加计抵减比例】，请前往底稿编制页面新增。","YbnsrHandler_0", "taxc-tcvat"));
        }
    }



    /**
     * 加计扣减比例是否含在系统维护的日期内才合规
     */
    public boolean validateRateDate(Date startDate,Date endDate,String deductionrate){
        // Finds the entry in assist record 0001_01 whose fvalue1 equals the rate string exactly,
        // so the formatting above must match how the values are stored.
        QFilter numberFilter = new QFilter("number","=","0001_01");
        QFilter deductionrateFilter =new QFilter("entryentity.fvalue1","=",deductionrate);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("tpo_tcvat_assist", "entryentity.startdate,entryentity.enddate", new QFilter[] { numberFilter,deductionrateFilter });
        if (dynamicObject != null) {
            Date validStartdate = dynamicObject.getDate("entryentity.startdate");
            Date validEnddate = dynamicObject.getDate("entryentity.enddate");
            // The start is valid if it equals the window start or DateUtils.isEffectiveDate places
            // it inside the window.
            boolean isValidStartDate = startDate.equals(validStartdate)?true:DateUtils.isEffectiveDate(startDate,validStartdate,validEnddate);
            // A null window end means the window is open-ended, so the end check passes. Otherwise
            // the end date must equal the window start or fall inside the window.
            boolean isValidEndDate = validEnddate==null?true:(endDate.equals(validStartdate)?true:DateUtils.isEffectiveDate(endDate,validStartdate,validEnddate)) ;
            if(isValidStartDate && isValidEndDate){
                return true;
            }else {
               return false;
            }
        } else {
            // When no assist entry has this rate, the result is false and validateDeductionRate
            // throws.
            return false;
        }

    }

    /**
     * Shows the exception text in an OK/Cancel confirm. The user's answer goes back to the plugin
     * under the callback id "handle_onekey_generate_exception".
     */
    public void handleException(KDBizException exception, IFormView view, IFormPlugin plugin) {
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(
                "handle_onekey_generate_exception", plugin);
        view.showConfirm(exception.getMessage(),
                "", MessageBoxOptions.OKCancel, ConfirmTypes.Wait, confirmCallBacks);
    }

    @Override
    protected String getStatus() {
        // The status is the number of steps in the ybnsr draft step list, returned as a string.
        int size = TaxStepsConstant.getTcvatDraftYbnsr().size();
        return String.valueOf(size);
    }
}
