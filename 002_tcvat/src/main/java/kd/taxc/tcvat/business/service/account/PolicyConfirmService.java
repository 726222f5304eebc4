/*
 * Supplies data and actions for a policy-confirmation form. setDeductionRateSelectValue builds the
 * deduction-rate combo options from assist parameters. It calls setRateDefaultValue only for a
 * form opened without a stored record. queryBqsfsyjzzcDefaultValue picks a default for bqsfsyjzzc:
 * it chains querySbbid and queryQysdsWlqy, and falls back to an earlier record of the same org and
 * draft purpose. resetDraftData updates the draft status and then has deleteDraftData clear the
 * engines' data.
 */
package kd.taxc.tcvat.business.service.account;

import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.assist.AssistService;
import kd.taxc.bdtaxr.common.onekeygenerate.EngineHandler;
import kd.taxc.bdtaxr.common.onekeygenerate.EngineHandlerFactory;
import kd.taxc.bdtaxr.common.util.TaxBaseDataUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;

public class PolicyConfirmService {
    private static Log LOGGER = LogFactory.getLog(PolicyConfirmService.class);
    private static final String ORGID_KEY = "orgid";
    public static final String ASSIST_DEDUCTION_RATE_CODE = "0001_01";
    private static final String DEDUCTION_RATE = "deductionrate";
    private static final String BQSFSYJZZC = "bqsfsyjzzc";
    private static final int FIRSTHALFYEAR = 6;
    /**
     * Declaration type codes that querySbbid accepts when it looks for a declared annual return.
     */
    private static final Set<String> QYSDSNB = Sets.newHashSet("qysdsnb", "qysdsnb_fzjg", "qysds_hdzs_nb");

    /**
     * Returns the combo items with the "N" option first, followed by one option per assist
     * parameter valid for the skssqq–skssqz period of the org passed as the form's orgid custom
     * parameter.
     */
    public static ArrayList<ComboItem> setDeductionRateSelectValue(String draftpurpose, Map<String, Object> customParams, IFormView formView, IDataModel model, IPageCache pageCache, QFilter preDateFilter) {
        ArrayList<ComboItem> items = new ArrayList<>();
        items.add(new ComboItem(new LocaleString(ResManager.loadKDString("不适用","PolicyConfirmService_0", "taxc-tcvat", new Object[0])),"N"));
        BillShowParameter formShowParameter = (BillShowParameter) formView.getFormShowParameter();
        String orgId = (String) formShowParameter.getCustomParam(ORGID_KEY);
        String startDate = (String) customParams.get("skssqq");
        String endDate = (String) customParams.get("skssqz");
        List<String> deductionRateList = AssistService.queryAssistParams(PolicyConfirmService.ASSIST_DEDUCTION_RATE_CODE, orgId, startDate, endDate);
        for (String deductionRate : deductionRateList) {
            // The rate is scaled to a percentage and cast to int, which drops any fractional part:
            // "0.25" gives 25.0 and then "25%", used as both label and value.
            double rate = Double.parseDouble(deductionRate) * 100;
            items.add(new ComboItem(new LocaleString((int) rate + "%"), (int) rate + "%"));
        }
        // Defaults are filled only when the form has no primary key (null or 0), so the saved
        // value of an existing record is not overwritten.
        if (formShowParameter.getPkId() == null || formShowParameter.getPkId().equals(0)) {
            setRateDefaultValue(draftpurpose,customParams, orgId, model, pageCache, preDateFilter);
        }
        return items;
    }

    /**
     * Reads deductionrate from the entity named by customParams "page", matching org,
     * preDateFilter and draft purpose. On a match it writes the value to both the page cache and
     * the model; with no match neither is touched. orgId must parse as a long.
     */
    public static void setRateDefaultValue(String draftpurpose,Map<String, Object> customParams, String orgId, IDataModel model, IPageCache pageCache, QFilter preDateFilter) {
        QFilter q1 = new QFilter(ORGID_KEY, "=", Long.parseLong(orgId));
        QFilter q2 = new QFilter("draftpurpose", "=", draftpurpose);
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(String.valueOf(customParams.get("page")), DEDUCTION_RATE, new QFilter[]{q1,preDateFilter,q2});
        if (dynamicObject == null) {
            return;
        }
        String deductionRate = dynamicObject.getString(DEDUCTION_RATE);
        pageCache.put(DEDUCTION_RATE, deductionRate);
        model.setValue(DEDUCTION_RATE, deductionRate);
    }

    /**
     * Returns "1" when the relief policy type is gtgsh, ignoring case. Otherwise it uses xxwlqy
     * from a declared annual return of an earlier year, and falls back to the bqsfsyjzzc stored on
     * entityName. It may return null.
     */
    public static String queryBqsfsyjzzcDefaultValue(String draftpurpose,String entityName, long orgId, String startDate, String endDate,QFilter preDateFilter) {
        Date start = DateUtils.stringToDate(startDate);
        String reliefPolicyType = TaxBaseDataUtils.getReliefPolicyType(orgId,start, DateUtils.stringToDate(endDate),false);
        String bqsfsyjzzc = null;
        if ("gtgsh".equalsIgnoreCase(reliefPolicyType)) {
            bqsfsyjzzc = "1";
        } else {
            int monthOfDate = DateUtils.getMonthOfDate(start);
            Date firstDateOfYear = DateUtils.getFirstDateOfYear(start);
            DynamicObject xxwl=null;
            DynamicObjectCollection sbb;
            // If the period starts in January–June, the return from two years back is used;
            // otherwise the one from the year before. For a start in March of year Y, the lookup
            // uses 1 January of Y-2; for a start in August, 1 January of Y-1.
            if (monthOfDate <=FIRSTHALFYEAR) {
                sbb =querySbbid(DateUtils.addYear(firstDateOfYear,-2),orgId);
            }else{
                sbb =querySbbid(DateUtils.addYear(firstDateOfYear,-1),orgId);
            }
            if (CollectionUtils.isNotEmpty(sbb)){
                // Only the first returned row is used; the query sets no order.
                Long sbbId = sbb.get(0).getLong("id");
                xxwl = queryQysdsWlqy(sbbId);
                if (!Objects.isNull(xxwl)){
                    bqsfsyjzzc = xxwl.getString("xxwlqy");
                }
                LOGGER.info("根据申报表id{}查询出109小型微利企业的数据为{}",sbbId,xxwl);
            }
            // The fallback runs when no return or no xxwlqy row was found. For a July start it
            // returns at once, which is null here, because bqsfsyjzzc is only set from xxwl.
            if (CollectionUtils.isEmpty(sbb)||Objects.isNull(xxwl)) {
                if (Objects.equals(monthOfDate,7)){
                    return bqsfsyjzzc;
                }
                QFilter orgFilter = new QFilter(ORGID_KEY, "=", orgId);
                QFilter q2 = new QFilter("draftpurpose", "=", draftpurpose);
                DynamicObject dgObject = QueryServiceHelper.queryOne(entityName, BQSFSYJZZC, new QFilter[]{orgFilter,preDateFilter,q2});
                if (dgObject != null) {
                    bqsfsyjzzc = dgObject.getString(BQSFSYJZZC);
                }
            }
        }
        return bqsfsyjzzc;
    }

    /**
     * Returns the first xxwlqy row whose sbbid equals the id written as a string, or null.
     */
    public static DynamicObject queryQysdsWlqy(Long sbbId) {
        QFilter filter = new QFilter("sbbid", "=", String.valueOf(sbbId));
        return QueryServiceHelper.queryOne("tccit_qysds_a000000", "xxwlqy", new QFilter[]{filter});
    }
    /**
     * Finds declared returns of the org whose skssqq exactly equals the given date and whose type
     * is in QYSDSNB.
     */
    public static DynamicObjectCollection querySbbid(Date skssqq, Long orgId) {
        QFilter filter = new QFilter("org", "=", orgId).and("skssqq", "=", skssqq)
                .and("type", "in", QYSDSNB).and("declarestatus", "=", "declared");
        return QueryServiceHelper.query("tcvat_nsrxx", "id,sbbid", new QFilter[]{filter});
    }

    public static void controlEdit(Map<String, Object> customParams, IFormView formView) {
        // customParams must hold a Boolean under "readonly"; unboxing a missing value throws.
        boolean readonly = (Boolean) customParams.get("readonly");
        if (readonly) {
            IFormView view = formView;
            view.setEnable(Boolean.FALSE, new String[]{"isapplicableplus","applicablediffer", DEDUCTION_RATE, "entryentity"});
        }
    }

    /**
     * Marks the draft status first, then builds an engine model from the same org, period,
     * taxpayer type and draft purpose, and deletes that model's draft data.
     */
    public static void resetDraftData(Map<String, Object> customParams) {
        TaxDeclareHelper.updateDraftStatus(customParams);
        String orgid = (String) customParams.get("orgid");
        String startdate = (String) customParams.get("skssqq");
        String enddate = (String) customParams.get("skssqz");
        String taxPayerType = (String) customParams.get("taxPayerType");
        String draftpurpose = (String) customParams.get("draftpurpose");
        TcvatEngineModel engineModel = TaxDeclareHelper.buildEngineModel(orgid, startdate, enddate, taxPayerType, null, draftpurpose);
        deleteDraftData(engineModel);

    }

    /**
     * Every engine of the declare type whose class name does not contain "PolicyEngine" deletes
     * its data, so policy data survives a reset.
     */
    public static void deleteDraftData(TcvatEngineModel engineModel) {
        EngineHandler handler = EngineHandlerFactory.createHandler(engineModel.getDeclareType());
        handler.getEngineList().stream()
                .filter(e -> !e.getClass().getName().contains("PolicyEngine"))
                .forEach(e -> e.deleteData(engineModel));
    }
}
