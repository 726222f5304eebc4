/*
 * Shows a bill list of output VAT invoices for one prepay project and returns the primary keys of
 * the ticked rows to the parent form. initialize narrows the list to the allowed invoice ids. On
 * btnok, click sends the selected keys back under "pkid" and closes the view.
 */
package kd.taxc.tcvat.formplugin.prepay.application;

import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 预缴申报单表-增值税发票弹窗
 *
 **/
public class PrepayTaxSalesDetailPlugin extends AbstractFormPlugin {

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok");
    }

    @Override
    public void initialize() {
        super.initialize();
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // The project id comes from the parent; when it is null a notification is shown, but the
        // filter below is still built.
        Long project = (Long) customParams.get("project");
        if(null == project){
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择预缴项目编码","PrepayTaxSalesDetailPlugin_0","taxc-tcvat"));
        }
        // 勾选的增值税发票
        List<Long> invoiceIdList = (List<Long>) customParams.get("invoiceIdList");
        // 已存在的发票
        List<Long> existDataIdList = (List<Long>) customParams.get("existData");
        QFilter q1 = new QFilter("project", "=", project);
        // Matches a status of "20", a single space or null.
        QFilter q2 = new QFilter("advancepaymentstatus", "in", Arrays.asList("20", " ", null));
        // 排除已勾选的发票
        QFilter q3 = new QFilter("id", "not in", invoiceIdList);
        DynamicObjectCollection query = QueryServiceHelper.query("sim_vatinvoice_output_sig", "id", new QFilter[]{q1, q2, q3});
        List<Long> noPrepayIdList = query.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        // The allowed ids are the existing ids plus the unprepaid query hits, minus the ticked
        // ids. For example, existData {1, 2}, query hits {3} and ticked {2} give {1, 3}.
        HashSet<Long> result = new HashSet<>();
        result.addAll(existDataIdList);
        result.addAll(noPrepayIdList);
        // Ticked ids are removed again because they may also appear in existData.
        result.removeAll(invoiceIdList);
        BillList billList = ((BillList)getControl("billlistap"));
        billList.getFilterParameter().setFilter(new QFilter("id", "in", result));
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button btn = (Button) source;
            if (btn.getKey().equals("btnok")) {
                BillList billlist = (BillList)this.getControl("billlistap");
                ListSelectedRowCollection list=billlist.getSelectedRows();
                // With no row selected the view closes without returning data to the parent.
                if(list.size() > 0){
                    Object[] primaryKeyValues = list.getPrimaryKeyValues();
                    Map<String, Object[]> result = new HashMap<>();
                    result.put("pkid", primaryKeyValues);
                    this.getView().returnDataToParent(result);
                }
                this.getView().close();
            }
        }
    }
}
