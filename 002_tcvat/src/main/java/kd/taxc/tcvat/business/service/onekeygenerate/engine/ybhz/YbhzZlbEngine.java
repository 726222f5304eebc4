/*
 * Generates or clears the summary VAT draft report for a period, choosing the template
 * `draft_zzsybnsr_ybhz_sjjt` when the draft purpose is `sjjt` and `draft_zzsybnsr_ybhz` otherwise.
 * `runEngine` queries formula data for that template and runs the summary tax calculation on it.
 * It then runs the strategy picked from the custom tax payer type and pre-levy rate, and finally
 * writes the payable tax total via `ZlbService`. `deleteData` zeroes that total for `sjjt`,
 * deletes the report, and for `nssb` also deletes the calculation service's data.
 */
package kd.taxc.tcvat.business.service.onekeygenerate.engine.ybhz;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.formula.biz.FormulaService;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.draft.TcvatDraftService;
import kd.taxc.tcvat.business.service.draft.strategy.TcvatStrategy;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.zlb.YbhzTaxCalculateService;
import kd.taxc.tcvat.business.service.zlb.YbhzZlbCalculateService;
import kd.taxc.tcvat.business.service.zlb.ZlbService;

public class YbhzZlbEngine implements IEngine<TcvatEngineModel> {
    @Override
    public void deleteData(TcvatEngineModel model) {

        Date startDate = DateUtils.stringToDate(model.getStartDate());
        Date endDate = DateUtils.stringToDate(model.getEndDate());
        String draftPurpose = model.getDraftMetaDataDTO().getDraftPurpose();
        String templateType = "draft_zzsybnsr_ybhz";
        if ("sjjt".equals(draftPurpose)){
            templateType = "draft_zzsybnsr_ybhz_sjjt";
            // 将应纳税额合计清零
            String orgid = model.getOrgId();
            String skssqq = model.getStartDate();
            String skssqz = model.getEndDate();
            // For `sjjt` the stored total is reset to zero before the report is deleted, using the
            // metadata purpose and the `sjjt` template.
            ZlbService.updateJtynse(draftPurpose, templateType, BigDecimal.ZERO, orgid, skssqq, skssqz);
        }

        TemplateUtils.deleteReport(Long.valueOf(Long.parseLong(model.getOrgId())), templateType, startDate, endDate, null);
        // The calculation service's data is deleted only for purpose `nssb`. Other purposes keep
        // it.
        if ("nssb".equals(draftPurpose)){
            YbhzZlbCalculateService.deleteData(Long.parseLong(model.getOrgId()), startDate, endDate);
        }
    }

    @Override
    public void runEngine(TcvatEngineModel model) {
        String declareType = model.getDeclareType();
        String draftPurpose = model.getDraftMetaDataDTO().getDraftPurpose();
        String templateType = "draft_zzsybnsr_ybhz";
        if ("sjjt".equals(draftPurpose)){
            templateType = "draft_zzsybnsr_ybhz_sjjt";
        }

        String orgId = model.getOrgId();
        String startDate = model.getStartDate();
        String endDate = model.getEndDate();

        // 模板类型，取自自定义参数
        String templatetype = (String) model.getCustom().get("templatetype");

        // The purpose passed to the final update comes from the custom map and defaults to `nssb`.
        // The choice of sum method below uses the metadata purpose.
        String draftpurpose = (String) model.getCustom().getOrDefault("draftpurpose", "nssb");

        Map<String,String> dataMap = FormulaService.query(model.getPageCache(), templateType, orgId, startDate, endDate, true);
        TemplateEnum templateEnum = TemplateEnum.getEnumByDeclareType(declareType);
        // Calculation works on the same `dataMap` that the payable sum reads afterwards.
        YbhzTaxCalculateService.calculate(dataMap, orgId,  startDate, endDate,templateEnum.getDraftType());

        String taxPayerType = (String) model.getCustom().get("taxPayerType");
        String prelevyrate = (String) model.getCustom().get("prelevyrate");
        // The strategy is chosen by the custom `taxPayerType` and `prelevyrate` and computes
        // against the custom `templatetype`.
        TcvatStrategy strategy = TcvatDraftService.getStrategy(taxPayerType, prelevyrate);
        strategy.calculate(orgId, startDate, endDate, templatetype, model.getPageCache());

        // 计算应纳税额合计
        BigDecimal jtynsesum;
        // The metadata purpose decides which sum is taken from `dataMap`: the `sjjt` variant or
        // the general one.
        if ("sjjt".equals(draftPurpose)){
            jtynsesum = ZlbService.calcHzSjjtYnseSum(dataMap);
        }else {
            jtynsesum = ZlbService.calcHzjsYnseSum(dataMap);
        }

        // 更新应纳税额合计
        ZlbService.updateJtynse(draftpurpose, templatetype, jtynsesum, orgId, startDate, endDate);

    }

}
