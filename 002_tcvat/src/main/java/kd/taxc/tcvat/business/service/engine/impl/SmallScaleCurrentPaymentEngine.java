/*
 * Builds a tax draft by evaluating template formulas and saving the result. execute reads the
 * period bounds, deadline, draft purpose and page cache from the engine model and passes them to
 * createDraft. createDraft evaluates the template's formulas into a map of cell keys to values,
 * clearing the formula caches held in the page cache before and after that query.
 * handleSpecialValuePreSave then overwrites the period, org and label cells of that map in place.
 * Only after that is the previous draft deleted and the map written out, so the page cache and the
 * value map are the only state the steps share.
 */
package kd.taxc.tcvat.business.service.engine.impl;

import java.util.Date;
import java.util.Iterator;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.db.DataSaveService;
import kd.taxc.bdtaxr.common.formula.biz.FormulaService;
import kd.taxc.bdtaxr.common.formula.cache.CacheUtils;
import kd.taxc.bdtaxr.common.formula.service.CacheFormulaService;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.common.enums.DraftEngineEnum;

public class SmallScaleCurrentPaymentEngine extends EngineTask<TcvatEngineModel, DynamicObject> {

    private static Log logger = LogFactory.getLog(SmallScaleCurrentPaymentEngine.class);

    /**
     * Entry point run by the engine; every input comes from the model's custom map under the keys
     * read below, and customCache must be an IPageCache or the cast fails.
     */
    @Override
    protected DynamicObject execute() {
        logger.info("\u5f00\u59cb\u6267\u884c\u5c0f\u89c4\u6a21\u6267\u884c\u672c\u671f\u7f34\u7a0e\u60c5\u51b5\u8ba1\u7b97\u5f15\u64ce");
        long start = System.currentTimeMillis();
        TcvatEngineModel model = this.getEngineModel();
        String orgId = model.getOrgId();
        String startDate = (String) model.getCustom().get("skssqq");
        String endDate = (String) model.getCustom().get("skssqz");
        String deadLine = (String) model.getCustom().get("deadLine");
        String draftpurpose = (String) model.getCustom().get("draftpurpose");
        IPageCache customCache = (IPageCache) model.getCustom().get("customCache");

        createDraft(orgId, startDate, endDate, deadLine, draftpurpose, customCache);
        logger.info("\u7ed3\u675f\u6267\u884c\u672c\u671f\u7f34\u7a0e\u60c5\u51b5\u8ba1\u7b97\u5f15\u64ce\uff0c\u8017\u65f6\uff1a" + (System.currentTimeMillis() - start));
        // The draft is persisted as a side effect inside createDraft, so nothing is returned to
        // the engine.
        return null;
    }

    /**
     * Evaluates the current-payment template formulas and saves the result as a new draft.
     *
     * @param orgId
     * @param startDate
     * @param endDate
     * @param deadLine
     * @param draftpurpose
     * @param customCache
     */
    public void createDraft(String orgId, String startDate, String endDate, String deadLine, String draftpurpose, IPageCache customCache) {
        // The template chosen depends on both the deadline and the draft purpose, so the same
        // period can evaluate a different formula set.
        String templateType = TaxDeclareHelper.getXgmTemplateType(deadLine, draftpurpose);
        // clear formula caches before and after the query
        CacheFormulaService.deleteCache(customCache);
        CacheUtils.getInstance().deleteCache(customCache);
        // Resetting the cached data result as well as deleting the caches makes the query below
        // start with no stale values from an earlier run on this page cache.
        CacheUtils.getInstance().setDataResult(customCache, null);

        Map<String, String> valueMap = FormulaService.query(customCache, templateType, orgId, startDate, endDate, true);

        // Clearing again after the query leaves the page cache empty for whatever runs on it next,
        // since valueMap already holds the results.
        CacheFormulaService.deleteCache(customCache);
        CacheUtils.getInstance().deleteCache(customCache);
        CacheUtils.getInstance().setDataResult(customCache, null);

        // Must run before the save because it rewrites entries of valueMap in place rather than
        // returning a new map.
        handleSpecialValuePreSave(orgId, startDate, draftpurpose, valueMap);

        // A fresh model carrying only org, period, deadline and purpose is built for
        // deleteCurrentPay, which uses it to find the earlier draft.
        TcvatEngineModel model = new TcvatEngineModel(orgId, startDate, endDate);
        model.addCustom("skssqq", startDate);
        model.addCustom("skssqz", endDate);
        model.addCustom("deadLine", deadLine);
        model.addCustom("draftpurpose", draftpurpose);
        // remove the previous current-payment draft before saving
        DraftEngineEnum.XGMNSR.deleteCurrentPay(model);
        // Saving after the delete makes the new values replace the old draft instead of sitting
        // beside it.
        DataSaveService.mapToTable("tcvat_nsrxx", valueMap);
    }

    /**
     * Fills the tax period, org and row description cells of each month block before saving.
     */
    private void handleSpecialValuePreSave(String orgID, String startDate, String draftpurpose, Map<String, String> valueMap) {
        // startDate is parsed with the year-month pattern, so the three month blocks below are
        // offsets of 0, 1 and 2 months from the period's first month.
        Date date = DateUtils.stringToDate(startDate, "yyyy-MM");
        // Keys carry a table prefix that depends on the purpose: "nssb" selects one table, any
        // other value, null included, selects the other.
        String table = "nssb".equals(draftpurpose) ? "tcvat_xgm_current_payment" : "tcvat_xgm_current_pay_jt";
        for (Iterator<Map.Entry<String, String>> entries = valueMap.entrySet().iterator(); entries.hasNext(); ) {
            Map.Entry<String, String> entry = entries.next();
            // Stripping the prefix turns a key such as "tcvat_xgm_current_payment#9#taxperiod"
            // into "#9#taxperiod"; keys of any other table keep their prefix, match no case and
            // fall to default unchanged.
            String entryKey = entry.getKey().replace(table, "");
            // Only values change here, through Map.Entry.setValue, so the key set stays the same
            // and the iteration stays valid.
            switch (entryKey) {
                // first month
                case "#1#taxperiod":
                case "#2#taxperiod":
                case "#3#taxperiod":
                case "#4#taxperiod":
                case "#5#taxperiod":
                case "#6#taxperiod":
                case "#7#taxperiod":
                case "#8#taxperiod":
                    // Rows 1 to 8 get the start month itself, formatted back as year-month.
                    entry.setValue(DateUtils.format(date, "yyyy-MM"));
                    break;
                // second month
                case "#9#taxperiod":
                case "#10#taxperiod":
                case "#11#taxperiod":
                case "#12#taxperiod":
                case "#13#taxperiod":
                case "#14#taxperiod":
                case "#15#taxperiod":
                case "#16#taxperiod":
                    // Rows 9 to 16 get the month after the start; adding one month to the last
                    // month of a year rolls into the next year.
                    entry.setValue(DateUtils.format(DateUtils.addMonth(date, 1), "yyyy-MM"));
                    break;
                // third month and total
                case "#17#taxperiod":
                case "#18#taxperiod":
                case "#19#taxperiod":
                case "#20#taxperiod":
                case "#21#taxperiod":
                case "#22#taxperiod":
                case "#23#taxperiod":
                case "#24#taxperiod":
                case "#25#taxperiod":
                    // Rows 17 to 25 get the start month plus two, so the single total row 25 is
                    // dated with the third month.
                    entry.setValue(DateUtils.format(DateUtils.addMonth(date, 2), "yyyy-MM"));
                    break;
                // Every one of the 25 rows receives the caller's org id, whatever the formula
                // produced for that cell.
                case "#1#org_id":
                case "#2#org_id":
                case "#3#org_id":
                case "#4#org_id":
                case "#5#org_id":
                case "#6#org_id":
                case "#7#org_id":
                case "#8#org_id":
                case "#9#org_id":
                case "#10#org_id":
                case "#11#org_id":
                case "#12#org_id":
                case "#13#org_id":
                case "#14#org_id":
                case "#15#org_id":
                case "#16#org_id":
                case "#17#org_id":
                case "#18#org_id":
                case "#19#org_id":
                case "#20#org_id":
                case "#21#org_id":
                case "#22#org_id":
                case "#23#org_id":
                case "#24#org_id":
                case "#25#org_id":
                    entry.setValue(orgID);
                    break;
                // Labels repeat with a stride of 8: rows n, n+8 and n+16 get the same text, so
                // each month block has the same row layout; loadKDString looks the text up by
                // resource key in the taxc-tcvat project.
                case "#1#description":
                case "#9#description":
                case "#17#description":
                    entry.setValue(ResManager.loadKDString("3%\u8d27\u7269\u548c\u52b3\u52a1\u7c7b",
                            "SmallScaleCurrentPaymentEngine_0", "taxc-tcvat"));
                    break;
                case "#2#description":
                case "#10#description":
                case "#18#description":
                    entry.setValue(ResManager.loadKDString("3%\u670d\u52a1\u548c\u65e0\u5f62\u8d44\u4ea7\u7c7b",
                            "SmallScaleCurrentPaymentEngine_1", "taxc-tcvat"));
                    break;
                case "#3#description":
                case "#11#description":
                case "#19#description":
                    entry.setValue(ResManager.loadKDString("5%\u670d\u52a1\u7c7b\u548c\u4e0d\u52a8\u4ea7\u7c7b",
                            "SmallScaleCurrentPaymentEngine_2", "taxc-tcvat"));
                    break;
                case "#4#description":
                case "#12#description":
                case "#20#description":
                    entry.setValue(ResManager.loadKDString("  \u5176\u4e2d\uff1a\u4e0d\u52a8\u4ea7\u7c7b",
                            "SmallScaleCurrentPaymentEngine_9", "taxc-tcvat"));
                    break;
                case "#5#description":
                case "#13#description":
                case "#21#description":
                    entry.setValue(ResManager.loadKDString("\u9500\u552e\u5df2\u4f7f\u7528\u56fa\u5b9a\u8d44\u4ea7\u7c7b",
                            "SmallScaleCurrentPaymentEngine_5", "taxc-tcvat"));
                    break;
                case "#6#description":
                case "#14#description":
                case "#22#description":
                    entry.setValue(ResManager.loadKDString("\u5176\u4ed6\u514d\u7a0e\u9500\u552e\u989d",
                            "SmallScaleCurrentPaymentEngine_10", "taxc-tcvat"));
                    break;
                case "#7#description":
                case "#15#description":
                case "#23#description":
                    entry.setValue(ResManager.loadKDString("\u51fa\u53e3\u514d\u7a0e\u9500\u552e\u989d",
                            "SmallScaleCurrentPaymentEngine_11", "taxc-tcvat"));
                    break;
                // The eighth row of each block has its own label, distinct from the seven rows
                // above it.
                case "#8#description":
                case "#16#description":
                case "#24#description":
                    entry.setValue(ResManager.loadKDString("\u5c0f\u8ba1",
                            "SmallScaleCurrentPaymentEngine_7", "taxc-tcvat"));
                    break;
                // Row 25 appears in no month block and has a label used only once.
                case "#25#description":
                    entry.setValue(ResManager.loadKDString("\u5408\u8ba1",
                            "SmallScaleCurrentPaymentEngine_8", "taxc-tcvat"));
                    break;
                // Cells other than period, org and description keep the values the formulas
                // produced.
                default:
                    break;
            }

        }
    }
}
