/*
 * Maintains the summed tax payable (jtynse) kept for the main and attached VAT returns. deleteData
 * removes the report data of the metadata's template type for the org and period and, for the
 * "sjjt" draft purpose, resets the stored sum to zero. runEngine evaluates the template's formulas
 * for the period, sums the payable through ZlbService and stores the result under the template
 * type taken from the custom map.
 */
package kd.taxc.tcvat.business.service.onekeygenerate.engine.ybnsr;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;

import kd.taxc.bdtaxr.common.formula.biz.FormulaService;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.bdtaxr.common.refactor.template.TemplateUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.zlb.ZlbService;

public class ZlbEngine implements IEngine<TcvatEngineModel> {

	@Override
	public void deleteData(TcvatEngineModel engineModel) {
		// Draft purpose and taxpayer type fall back to "nssb" and "zzsybnsr" when they are absent
		// from the custom map.
		DraftMetaDataDTO metaData = DraftMetaDataDTO.getMetaData((String)engineModel.getCustom().getOrDefault("draftpurpose","nssb"),
				(String)engineModel.getCustom().getOrDefault("taxpayertype","zzsybnsr"));
		 Date startDate = DateUtils.stringToDate(engineModel.getStartDate());
         Date endDate = DateUtils.stringToDate(engineModel.getEndDate());
         // 删除主附表报表数据
		TemplateUtils.deleteReport((Long.valueOf(Long.parseLong(engineModel.getOrgId()))), metaData.getTemplateType(), startDate, endDate, null);
		// Read without a default, so a missing purpose skips the reset below.
		String draftpurpose = (String) engineModel.getCustom().get("draftpurpose");
		if ("sjjt".equals(draftpurpose)) {
			String orgid = engineModel.getOrgId();
			String skssqq = engineModel.getStartDate();
			String skssqz = engineModel.getEndDate();
			ZlbService.updateJtynse(draftpurpose, metaData.getTemplateType(), BigDecimal.ZERO, orgid, skssqq, skssqz);
		}

	}

	@Override
	public void runEngine(TcvatEngineModel engineModel) {
		String draftpurpose = (String) engineModel.getCustom().getOrDefault("draftpurpose", "nssb");
		String orgid = engineModel.getOrgId();
		String skssqq = engineModel.getStartDate();
		String skssqz = engineModel.getEndDate();
		String templatetype = (String) engineModel.getCustomValue("templatetype");
		// 主表模板
		DraftMetaDataDTO metaData = DraftMetaDataDTO.getMetaData(draftpurpose,
				(String) engineModel.getCustom().getOrDefault("taxpayertype", "zzsybnsr"));
		// The formula results for the template and period, keyed by string, are the only input to
		// the sum below.
		Map<String, String> resultMap = FormulaService.query(engineModel.getPageCache(), metaData.getTemplateType(),
				engineModel.getOrgId(), engineModel.getStartDate(), engineModel.getEndDate(), true);
		// 汇总应纳税额
		BigDecimal jtynsesum = ZlbService.calcYbnsrSjjtYnseSum(resultMap);
		// 保存为zlb最新数据
		ZlbService.updateJtynse(draftpurpose, templatetype, jtynsesum, orgid, skssqq, skssqz);

	}
}
