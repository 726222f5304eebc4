/*
 * Bridges the shared engine handler to this module by replacing its engine model with a
 * TcvatEngineModel that carries the same custom parameters plus the draft metadata. getEngineList
 * and getStatus return null here; XgmnsrHandler and YbhzHandler supply real values.
 */
package kd.taxc.tcvat.business.service.onekeygenerate.handler;

import java.util.Date;
import java.util.List;

import kd.taxc.bdtaxr.common.onekeygenerate.AbstractEngineHandler;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @description: 适配器，适配 AbstractEngineHandler 引擎
 */
public class AbstractEngineHandlerAdapter extends AbstractEngineHandler {

	/**
	 * 将旧版引擎的EngineModel转换为TcvatEngineModel，并复制其自定义参数
	 */
	@Override
	public EngineModel getEngineModel(String templatetype, String declareType, String orgId, Date startdate,
			Date enddate, String skssqq, String skssqz) {
		EngineModel engineModel = super.getEngineModel(templatetype, declareType, orgId, startdate, enddate, skssqq, skssqz);
		// Template types containing "sjjt" force that draft purpose, which then selects the
		// metadata below.
		if(ObjectUtils.isNotEmpty(templatetype) && templatetype.contains("sjjt"))
			engineModel.getCustom().put("draftpurpose", "sjjt");
		
		// Built from the string period bounds skssqq and skssqz; the Date arguments are passed
		// only to the parent.
		TcvatEngineModel tcvatEngineModel = new TcvatEngineModel(orgId,skssqq,skssqz);
		tcvatEngineModel.getCustom().putAll(engineModel.getCustom());
		tcvatEngineModel.setDraftMetaDataDTO(DraftMetaDataDTO.getMetaData((String)engineModel.getCustom().get("draftpurpose"), declareType));
		 
		return tcvatEngineModel;
	}
	
	public List<IEngine> getEngineList() {
		return null;
	}

	protected String getStatus() {
		return null;
	}
}
