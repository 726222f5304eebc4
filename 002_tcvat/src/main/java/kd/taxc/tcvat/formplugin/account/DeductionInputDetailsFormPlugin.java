/*
 * Shows the billlistap list limited to the caller's taxaccountserialno and changes how three
 * columns are displayed, depending on each row's consumertype. The list control loads the data
 * itself, so queryRightList is empty. registerListener is overridden with no body, so the base
 * class's listener registration does not run.
 */
package kd.taxc.tcvat.formplugin.account;

import java.text.DecimalFormat;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.list.BillList;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;

/**
 * 进项抵扣明细表
 */
public class DeductionInputDetailsFormPlugin extends AbstractEditPopFormPlugin {

	@Override
	public void initialize() {
		BillList billlist = this.getControl("billlistap");
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		QFilter qFilter = new QFilter("taxaccountserialno", QCP.equals, customParams.get("taxaccountserialno"));
		billlist.setFilter(qFilter);
		// The listener runs for every cell that the list formats, so packageData checks the column
		// key first.
		billlist.addPackageDataListener(event -> packageData(event));
	}

	@Override
	public void registerListener(EventObject e) {
	}

	public void packageData(PackageDataEvent e) {
		AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
		DynamicObject d = e.getRowData();
		if (columnDesc.getKey().equals("jzjtxse") || columnDesc.getKey().equals("xsehe")
				|| columnDesc.getKey().equals("hfbl")) {
			String consumertype = d.getString("consumertype");
			// For consumertype 4, all three columns show "--" in place of their values.
			if ("4".equals(consumertype)) {
				e.setFormatValue("--");
			} else if ("5".equals(consumertype)) {
				// For consumertype 5, only hfbl changes: the stored fraction is multiplied by 100
				// and shown with two decimals. For example, 0.1234 becomes "12.34%". Other types
				// keep the default display.
				if (columnDesc.getKey().equals("hfbl")) {
					DecimalFormat df = new DecimalFormat("#0.00");
					String str= df.format(Double.parseDouble(d.getString("hfbl")) * 100);
					e.setFormatValue(str+"%");
				}
			}

		}
	}

	@Override
	protected void queryRightList(Map<String, Object> customParams) {}

	@Override
	protected boolean check(Map<String, Object> customParams) {
		return super.check(customParams);
	}
}
