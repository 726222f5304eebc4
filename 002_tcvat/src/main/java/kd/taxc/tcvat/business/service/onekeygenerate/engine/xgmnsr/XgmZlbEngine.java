/*
 * Fills the zzsxgmnsr draft report from its template formulas and, for the sjjt draft purpose,
 * keeps the stored jtynse value in step. deleteData removes the report for the org and period, and
 * for sjjt resets jtynse to zero. runEngine evaluates the template formulas and, for sjjt, writes
 * their summed result through ZlbService.updateJtynse.
 */
package kd.taxc.tcvat.business.service.onekeygenerate.engine.xgmnsr;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.taxc.bdtaxr.common.formula.biz.FormulaService;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.zlb.ZlbService;

public class XgmZlbEngine implements IEngine<TcvatEngineModel> {

    @Override
    public void deleteData(TcvatEngineModel engineModel) {
        Date startDate = DateUtils.stringToDate(engineModel.getStartDate());
        Date endDate = DateUtils.stringToDate(engineModel.getEndDate());
        String draftpurpose = (String) engineModel.getCustom().get("draftpurpose");
        // For example, draftpurpose sjjt gives draft_zzsxgmnsr_sjjt, while null or any other value
        // gives draft_zzsxgmnsr. The constant is the receiver of equals, so a null purpose cannot
        // throw here.
        String templateType = "sjjt".equals(draftpurpose) ? "draft_zzsxgmnsr_sjjt" : "draft_zzsxgmnsr";
        TemplateUtils.deleteReport(Long.parseLong(engineModel.getOrgId()), templateType, startDate, endDate, null);
        if ("sjjt".equals(draftpurpose)) {
            String orgid = engineModel.getOrgId();
            String skssqq = engineModel.getStartDate();
            String skssqz = engineModel.getEndDate();
            // Reset to zero so no value computed from the just-deleted report remains.
            ZlbService.updateJtynse(draftpurpose, templateType, BigDecimal.ZERO, orgid, skssqq, skssqz);
        }
    }

    @Override
    public void runEngine(TcvatEngineModel engineModel) {
        String draftpurpose = (String) engineModel.getCustomValue("draftpurpose");
        // Same template choice as in deleteData, so both methods act on the same report type.
        String templateType = "sjjt".equals(draftpurpose) ? "draft_zzsxgmnsr_sjjt" : "draft_zzsxgmnsr";

        //按模板公式取数
        Map<String, String> resultMap = FormulaService.query(engineModel.getPageCache(), templateType,
                engineModel.getOrgId(), engineModel.getStartDate(), engineModel.getEndDate(), true);

        // Only sjjt uses the formula results in this method. Other purposes stop after the query.
        if ("sjjt".equals(draftpurpose)) {
            // ZlbService reduces the formula result map to one summed value, which then replaces
            // the stored jtynse for this org and period.
            BigDecimal jtynsesum = ZlbService.calcXgmSjjtYnseSum(resultMap);

            String orgid = engineModel.getOrgId();
            String skssqq = engineModel.getStartDate();
            String skssqz = engineModel.getEndDate();
            ZlbService.updateJtynse(draftpurpose, templateType, jtynsesum, orgid, skssqq, skssqz);
        }
    }
}
