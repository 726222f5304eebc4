/*
 * Dynamic form that shows one stored refund account record, chosen by the "id" custom parameter,
 * above a bill list of related records. afterCreateNewData fills the header fields from the
 * record, and initialize filters the list to the same org up to the record's period and hooks
 * per-cell formatting. The toolbar button rebuilds the record through TaxRefundCal and saves it.
 * Changing the enterprise type asks for confirmation and then recomputes the dependent amounts in
 * confirmCallBack, while changing actualfundallowed is saved at once. Each handler reloads the
 * record from storage by id, so stored values, not the form model, are the basis for comparisons
 * and updates.
 */
package kd.taxc.tcvat.formplugin.taxrefund;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.events.SetFilterListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tcvat.business.service.taxrefund.TaxRefundCal;

import org.apache.commons.lang3.StringUtils;

/**
 * 退税计算 动态表单插件
 *
 */
@Deprecated
public class TaxRefundInfoPlugin extends AbstractFormPlugin {

	/**
	 * Entity key of the stored records loaded by the "id" custom parameter in every handler.
	 */
	private static final String REFUND_ACCOUNT = "tcvat_tax_refund_account";

	@Override
	public void registerListener(EventObject e) {
		// Without this registration itemClick is never called for the toolbar.
		addItemClickListeners("toolbarap");
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		if (evt.getItemKey().equals("baritemap")) {
			Object o = getModel().getValue("org");
			// The org field holds a base data object, and its id is read as a Long.
			Long org = (Long)((DynamicObject)o).get("id");
			Date taxrefundperiod = (Date) getModel().getValue("taxrefundperiod");
			Object id = this.getView().getFormShowParameter().getCustomParam("id");
			DynamicObject object = BusinessDataServiceHelper.loadSingle(id, REFUND_ACCOUNT);
			// Recalculation runs only when the stored refundstatus is "2"; any other status shows
			// an error and nothing is saved.
			if ("2".equals(object.getString("refundstatus"))) {
				// The new record is built from the current id, the org id as text, the period
				// shown on the form and the status argument "C", and is then saved.
				DynamicObject newDy = TaxRefundCal.createObject(id + "", org.toString(), taxrefundperiod, "C");
				SaveServiceHelper.save(new DynamicObject[]{newDy});
				this.getView().showSuccessNotification(ResManager.loadKDString("重新计算成功", "TaxRefundInfoPlugin_0", "taxc-tcvat"));
				// The header is refilled from the new record so it matches what was just saved.
				setValue(newDy);
				this.getView().updateView("billlistap");
			} else {
				this.getView().showErrorNotification(ResManager.loadKDString("已确认的数据不能重新计算", "TaxRefundInfoPlugin_1", "taxc-tcvat"));
			}
		}
	}

	@Override
	public void initialize() {
		Object id = getView().getFormShowParameter().getCustomParam("id");
		// Without an id the list gets neither the filter nor the cell formatting.
		if (null != id) {
			DynamicObject object = BusinessDataServiceHelper.loadSingle(id,REFUND_ACCOUNT);
			BillList billList = (BillList) getControl("billlistap");
			// The listener captures the record loaded here, so the filter keeps using the org and
			// period it had when the form opened.
			billList.addSetFilterListener(new SetFilterListener() {
				@Override
				public void setFilter(SetFilterEvent filterEvent) {
					QFilter org = new QFilter("org","=",object.getDynamicObject("org").get("id"));
					QFilter taxrefundperiod = new QFilter("taxrefundperiod","<=",object.get("taxrefundperiod"));
					QFilter billstatus = new QFilter("billstatus","=","C");
					filterEvent.setOrderBy("taxrefundperiod");
					// Rows are limited to the same org, periods up to and including this record's
					// period and billstatus "C", ordered by period.
					filterEvent.getQFilters().add(org.and(taxrefundperiod).and(billstatus));
				}
			});

			// packageData is called for each cell the list renders.
			billList.addPackageDataListener(event -> packageData(event));
		}
	}

	/**
	 * Replaces a cell's shown text with "--" according to the row's period prefix, enterprise type
	 * and taxrebatesjudge, and shows the input ratio as a percentage.
	 */
	public void packageData(PackageDataEvent e) {
		AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
		DynamicObject d = e.getRowData();

		// For these five columns, type "A" hides values only for the first hard-coded period
		// prefix and type "B" for three prefixes; rows of any other type keep their values.
		if (columnDesc.getKey().equals("taxrebatesjudge") || columnDesc.getKey().equals("incrementamount")
				|| columnDesc.getKey().equals("thantaxperiod") || columnDesc.getKey().equals("taxspecialtickets")
				|| columnDesc.getKey().equals("allspecialtickets")) {
			String taxrefundperiod = d.getString("taxrefundperiod");
			String taxrefundenterprise = d.getString("taxrefundenterprise");
			// A类企业
			if ("A".equals(taxrefundenterprise)) {
				if (StringUtils.isNotEmpty(taxrefundperiod)) {
					if (taxrefundperiod.startsWith("2019-03")) {
						e.setFormatValue("--");
					}
				}
				// B类企业
			} else if ("B".equals(taxrefundenterprise)) {
				if (StringUtils.isNotEmpty(taxrefundperiod)) {
					if (taxrefundperiod.startsWith("2019-03") || taxrefundperiod.startsWith("2019-04")
							|| taxrefundperiod.startsWith("2019-05")) {
						e.setFormatValue("--");
					}
				}
			}

		} else if (columnDesc.getKey().equals("taxrefundallowed")
				|| columnDesc.getKey().equals("actualfundallowed")) {
			String taxrefundperiod = d.getString("taxrefundperiod");
			if (StringUtils.isNotEmpty(taxrefundperiod)) {
				if (taxrefundperiod.startsWith("2019-03")) {
					e.setFormatValue("--");
				}
			}
			// This check runs after the period check, so either condition alone is enough to show
			// "--".
			String taxrebatesjudge = d.getString("taxrebatesjudge");
			if (!taxrebatesjudge.equals("1")) {
				e.setFormatValue("--");
			}
		} else if (columnDesc.getKey().equals("inputisproportional")) {
			String taxrefundperiod = d.getString("taxrefundperiod");
			// A row matching the first period prefix shows "--" without reading taxrebatesjudge.
			if (StringUtils.isNotEmpty(taxrefundperiod) && taxrefundperiod.startsWith("2019-03")) {
				e.setFormatValue("--");
			} else {
				String taxrebatesjudge = d.getString("taxrebatesjudge");
				if (!taxrebatesjudge.equals("1")) {
					e.setFormatValue("--");
				} else {
					// The stored ratio is multiplied by 100 and given two decimals, for example
					// 0.1234 becomes "12.34%".
					DecimalFormat df = new DecimalFormat("#0.00");
					String format = df.format(Double.parseDouble(d.getString("inputisproportional")) * 100);
					e.setFormatValue(format + "%");
				}
			}
		}
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		Object id = getView().getFormShowParameter().getCustomParam("id");
		if (null != id) {
			DynamicObject object = BusinessDataServiceHelper.loadSingle(id,REFUND_ACCOUNT);
			setValue(object);
		}

	}

	/**
	 * Copies seven stored fields into the form model and then sets which parts of the form are
	 * visible and editable.
	 */
	private void setValue(DynamicObject object) {
		getModel().setValue("org", object.get("org"));
		getModel().setValue("taxrefundperiod", object.get("taxrefundperiod"));
		getModel().setValue("taxrefundallowed", object.get("taxrefundallowed"));
		getModel().setValue("taxcreditrating", object.get("taxcreditrating"));
		getModel().setValue("taxrebatesjudge", object.get("taxrebatesjudge"));
		getModel().setValue("actualfundallowed", object.get("actualfundallowed"));
		getModel().setValue("taxrefundenterprise", object.get("taxrefundenterprise"));
		String taxrebatesjudge = (String) getModel().getValue("taxrebatesjudge");
		// Both panels are shown only when taxrebatesjudge is "1", read back from the model after
		// it was set.
		getView().setVisible("1".equals(taxrebatesjudge), "flexpanelap18" ,"flexpanelap20");
		// Enterprise type and actual allowed amount are locked when the stored refundstatus is "1"
		// and editable otherwise.
		getView().setEnable("1".equals(object.getString("refundstatus"))? false : true,"taxrefundenterprise","actualfundallowed");
	}

	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		if ("taxrefundenterprise".equals(name)) {
			Object id = getView().getFormShowParameter().getCustomParam("id");
			// The record is reloaded so the new value is compared with the stored type, not with
			// the model's earlier value.
			DynamicObject object = BusinessDataServiceHelper.loadSingle(id,REFUND_ACCOUNT);
			String taxrefundenterprise  = (String) getModel().getValue("taxrefundenterprise");
			ChangeData[] data = e.getChangeSet();
			// A cleared type is ignored and no confirmation is asked.
			if(StringUtils.isEmpty(taxrefundenterprise)){
				return;
			}
			// Only a value that differs from the stored type opens the confirmation, and
			// confirmCallBack takes no action when the user picks cancel.
			if (!taxrefundenterprise.equals(object.getString("taxrefundenterprise"))) {
				ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("taxrefundenterprise", this);
				Map<Integer, String> btnNameMaps = new HashMap<>();
				btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("不变更", "TaxRefundInfoPlugin_3", "taxc-tcvat"));
				btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认变更", "TaxRefundInfoPlugin_4", "taxc-tcvat"));
				MessageBoxOptions options = MessageBoxOptions.OKCancel;
				String msg = ResManager.loadKDString("请确认是否变更期末留抵退税企业类型，如变更，将从本属期开始按变更后类型进行期末留抵退税核算。","TaxRefundInfoPlugin_5","taxc-tcvat");
				Map<String,Object> value = new HashMap<>();
				// The first change entry's old and new values are sent as JSON in the dialog's
				// custom value so confirmCallBack can read them back.
				value.put("new",data[0].getNewValue());
				value.put("old",data[0].getOldValue());
				this.getView().showConfirm(msg, "", options,
						ConfirmTypes.Save, confirmCallBacks, btnNameMaps,SerializationUtils.toJsonString(value));
			}
		}else if("actualfundallowed".equals(name)){
			// The actual allowed amount goes straight to the stored record without confirmation,
			// and the list is refreshed to show it.
			Object id = getView().getFormShowParameter().getCustomParam("id");
			DynamicObject object = BusinessDataServiceHelper.loadSingle(id,REFUND_ACCOUNT);
			object.set("actualfundallowed",getModel().getValue("actualfundallowed"));
			SaveServiceHelper.save(new DynamicObject[] {object});
			this.getView().showSuccessNotification(ResManager.loadKDString("保存成功","TaxRefundInfoPlugin_6","taxc-tcvat"));
			this.getView().updateView("billlistap");
		}
	}

	public void confirmCallBack(MessageBoxClosedEvent event) {
		if ("taxrefundenterprise".equals(event.getCallBackId())) {
			// The custom value is the JSON map built in propertyChanged, holding the "new" and
			// "old" type.
			Map<String,Object> map = (Map<String, Object>) SerializationUtils.fromJsonString(event.getCustomVaule(),Map.class);
			if (event.getResult() == MessageBoxResult.Yes) {
				Object id = getView().getFormShowParameter().getCustomParam("id");
				DynamicObject object = BusinessDataServiceHelper.loadSingle(id,REFUND_ACCOUNT);
				// The new type is written to both the model and the stored record before anything
				// is recomputed.
				getModel().setValue("taxrefundenterprise",map.get("new"));
				object.set("taxrefundenterprise",map.get("new"));
				// The amounts are recomputed in a fixed order, each step using the result of the
				// one before: taxrebatesjudge, then the input ratio, then the allowed amount.
				String taxrebatesjudge = TaxRefundCal.getTaxrebatesjudge(object.getDynamicObject("org").getString("id"),object.getDate("taxrefundperiod"),object.getString("taxrefundenterprise"),object.getString("taxcreditrating"),object.getBigDecimal("incrementamount").doubleValue());
				object.set("taxrebatesjudge",taxrebatesjudge);
				double inputisproportional = TaxRefundCal.getInputisproportional(object.getDynamicObject("org").getString("id"),object.getDate("taxrefundperiod"),taxrebatesjudge,object.getBigDecimal("taxspecialtickets").doubleValue(),object.getBigDecimal("allspecialtickets").doubleValue());
				object.set("inputisproportional",inputisproportional);
				// The ratio is read back from the record after being set, so the stored value
				// rather than the local double is used here.
				double taxrefundallowed = TaxRefundCal.getTaxrefundallowed(object.getString("taxrefundenterprise"),object.getString("taxrebatesjudge"),object.getBigDecimal("incrementamount").doubleValue(),object.getBigDecimal("inputisproportional").doubleValue());
				object.set("taxrefundallowed",taxrefundallowed);
				// The actual allowed amount is reset to zero after a type change.
				object.set("actualfundallowed","0");
				SaveServiceHelper.save(new DynamicObject[] {object});
				// setValue refreshes the header and recomputes panel visibility from the new
				// taxrebatesjudge.
				setValue(object);
				this.getView().updateView("billlistap");
			}

		}
	}
}
