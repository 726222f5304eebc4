/*
 * Fills "entryentity" with branch tax-paid summary rows from tcvat_hz_fzjg_taxpay_sum for the
 * organization and the exact tax period given in the custom parameters, sorted by suborg in
 * descending order.
 */
package kd.taxc.tcvat.formplugin.account.hzsb;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 已缴税额
 */
@Deprecated
public class HzTaxpayFormPlugin extends AbstractFormPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Object orgid = customParams.get("orgid");
		Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
		Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
		
		// orgid must be present and numeric; startdate and enddate must equal the parameter dates
		// exactly.
		QFilter orgFilter = new QFilter("org", QCP.equals, Long.parseLong(orgid.toString()));
		QFilter SkssqFilter = new QFilter("startdate", QCP.equals, skssqq).and(new QFilter("enddate", QCP.equals, skssqz));
		DynamicObject[] genericObjects = BusinessDataServiceHelper.load("tcvat_hz_fzjg_taxpay_sum",
				"suborg,salesamount,taxrate,taxpayamount",
				new QFilter[] {orgFilter,SkssqFilter}, "suborg desc");
		// When there are no rows, the grid is left untouched.
		if(genericObjects.length > 0) {
			IDataModel model = this.getModel();
			model.beginInit();
			model.batchCreateNewEntryRow("entryentity", genericObjects.length);
			
			int rowIndex = 0;
			for (DynamicObject dynamicObject : genericObjects) {
				
				model.setValue("suborg", dynamicObject.getDynamicObject("suborg").get("id"), rowIndex);
				// setScale(2, 4) rounds half up to two decimals, so 10.005 becomes 10.01 and
				// 10.004 becomes 10.00.
				model.setValue("salesamount", dynamicObject.getBigDecimal("salesamount").setScale(2,4), rowIndex);
				// The tax rate is copied as a string without rounding.
				model.setValue("taxrate", dynamicObject.getString("taxrate"), rowIndex);
				model.setValue("taxpayamount", dynamicObject.getBigDecimal("taxpayamount").setScale(2,4), rowIndex);
				
				rowIndex ++;
			}
			model.endInit();
			this.getView().updateView("entryentity");
		}
		
	}
	
}
