/*
 * Deprecated form plugin that, when new data is created, queries tcvat_fz_income_invoice for the
 * rows carrying the taxaccountserialno custom parameter. It writes nothing to the model or the
 * view.
 */
package kd.taxc.tcvat.formplugin.account.fzsb;

import java.text.DecimalFormat;
import java.util.EventObject;
import java.util.Map;

import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

@Deprecated
public class FzInvoiceDetailsFormPlugin extends AbstractFormPlugin implements EntryGridBindDataListener {

    /**
     * The "#%" pattern multiplies by 100 and shows no decimals, so 0.13 formats as "13%".
     */
    private static DecimalFormat format = new DecimalFormat("#%");

    @Override
    public void afterCreateNewData(EventObject e) {
        // 获取参数
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 申报序列号
        QFilter qFilter = new QFilter("taxaccountserialno", QCP.equals, customParams.get("taxaccountserialno"));
        this.getModel();
        // 查询发票数据
        QueryServiceHelper.query("tcvat_fz_income_invoice",
                //期间,金额,税率,税额,过滤条件
                "startdate,invoiceamount,taxrate,taxamount,filtercondition",
                new QFilter[]{qFilter});
    }

}
