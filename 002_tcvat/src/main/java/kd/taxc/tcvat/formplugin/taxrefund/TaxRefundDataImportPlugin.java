/*
 * Validates each imported row of opening data before it is saved. The org number is resolved to an
 * id first; if that fails, one message is added and the period check is skipped. Otherwise the org
 * id, both period dates and the target entity name go to StateInitDataService.doVerifyValid, and
 * any non-empty result is added. Each message ends with a newline so several rows' errors stay
 * separate.
 */
package kd.taxc.tcvat.formplugin.taxrefund;

import java.util.Date;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcvat.business.service.taxrefund.StateInitDataService;
import kd.taxc.tcvat.formplugin.AbstractDataImportPlugin;

/**
 * 期初数据导入
 *
 */
public class TaxRefundDataImportPlugin extends AbstractDataImportPlugin {

	@Override
	protected void validBillData(ImportBillData data, StringBuilder message) {
		String orgNumber = data.getData().getJSONObject("org").getString("number");
		Long orgId = StateInitDataService.getOrgIdByOrgNumber(orgNumber);
		if (null == orgId) {
			message.append(ResManager.loadKDString("此税务组织不存在，请检查组织编码是否正确。", "TaxRefundDataImportPlugin_0", "taxc-tcvat")).append("\n");
			return;
		}
		Date skssqq = data.getData().getDate("skssqq");
		Date skssqz = data.getData().getDate("skssqz");
		DynamicObjectType entityType = data.getEntityMapping().getEntityType();
		String msg = StateInitDataService.doVerifyValid(orgId, skssqq, skssqz, entityType.getName());
		if (!StringUtil.isEmpty(msg)) {
			message.append(msg).append("\n");
		}
	}
}
