/*
 * Fills a popup grid of input-tax deduction invoices and returns the rows the user ticks to the
 * calling form. afterCreateNewData reads id lists from the show parameters and loads the invoices
 * named by the special, ordinary and electric lists. It then appends the history invoices that
 * were not already loaded, and setDeductEntry writes one entryentity row per invoice. On btnok,
 * click splits the selected rows' invoice ids into three lists by invoice type number, returns
 * them to the parent under fixed keys and closes the view.
 */
package kd.taxc.tcvat.formplugin.prepay.application;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.taxc.tcvat.business.service.prepay.application.PrepayApplicationService;

/**
 * 预缴申报单-进项抵减信息（弹窗）
 *
 **/
public class PrepayDeductDetailPlugin extends AbstractFormPlugin {

    /**
     * Instance used only for the history query; the main query goes through a static method of the
     * same service class.
     */
    private PrepayApplicationService prepayApplicationService=new PrepayApplicationService();
    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Casts are unchecked: the parent form must put Long id lists under these four keys.
        List<Long> historyIdList = (List<Long>) customParams.get("historyIdList");
        List<Long> specialIdList = (List<Long>) customParams.get("specialIdList");
        List<Long> ordinaryIdList = (List<Long>) customParams.get("ordinaryIdList");
        List<Long> electricIdList = (List<Long>) customParams.get("electricIdList");
        DynamicObjectCollection invoiceCollection = PrepayApplicationService.queryDeductEntryData(specialIdList, ordinaryIdList, electricIdList);
        // Ids already loaded from the three current lists, used to avoid duplicate rows.
        List<Long> collect = invoiceCollection.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        // Keeps only history ids not yet loaded; e.g. loaded [5, 6] and history [6, 7] give [7].
        List<Long> historyCollect = historyIdList.stream().filter(o -> !collect.contains(o)).collect(Collectors.toList());
        // The filtered history ids are passed as all three id arguments.
        DynamicObjectCollection historyCollection = prepayApplicationService.queryInvoiceData(historyCollect, historyCollect, historyCollect);
        invoiceCollection.addAll(historyCollection);
        // The billno parameter is handed on but not read by setDeductEntry.
        setDeductEntry(invoiceCollection,(String) customParams.get("billno"));
    }

    private void setDeductEntry(DynamicObjectCollection invoiceCollection, String billno) {
        IDataModel model = this.getModel();
        // Row creation and value sets run between beginInit and endInit, so the whole fill happens
        // in the model's init mode.
        model.beginInit();
        for (DynamicObject object : invoiceCollection) {
            // Each invoice gets a fresh row, and every setValue below targets that row's index.
            int index = model.createNewEntryRow("entryentity");
            model.setValue("invoiceid", object.getLong("id"), index);
            model.setValue("baseinvoicetype", object.getDynamicObject("invoice_type").getLong("id"), index);
            // For invoice type numbers 26 or 27 the code cell is left null; all other types copy
            // invoice_code.
            if ("26".equals(object.getDynamicObject("invoice_type").getString("number")) || "27".equals(object.getDynamicObject("invoice_type").getString("number"))) {
                model.setValue("invoicecode", null, index);
            } else {
                model.setValue("invoicecode", object.getString("invoice_code"), index);
            }
            model.setValue("invoiceno", object.getString("invoice_no"), index);
            model.setValue("invoicedate", object.getDate("invoice_date"), index);
            model.setValue("salername", object.getString("saler_name"), index);
            model.setValue("maingoodsname", object.getString("main_goods_name"), index);
            model.setValue("invoiceamount", object.getBigDecimal("invoice_amount"), index);
            model.setValue("totaltaxamount", object.getBigDecimal("total_tax_amount"), index);
            model.setValue("totalamount", object.getBigDecimal("total_amount"), index);
            model.setValue("dtotaldeduct", object.getBigDecimal("total_deduct"), index);
            model.setValue("davaildeduct", object.getBigDecimal("avail_deduct"), index);
            model.setValue("dremaindeduct", object.getBigDecimal("remain_deduct"), index);
            model.setValue("remark", object.getString("remark"), index);
        }
        model.endInit();
        // The grid is refreshed only after endInit, so rows filled in init mode become visible.
        this.getView().updateView("entryentity");

        this.getView().getModel().updateCache();
    }

    @Override
    public void click(EventObject evt) {
        Object source = evt.getSource();
        if (source instanceof Button) {
            Button btn = (Button) source;
            if (btn.getKey().equals("btnok")) {
                List<Long> specialList = new ArrayList<>();
                List<Long> ordinaryList = new ArrayList<>();
                List<Long> electricList = new ArrayList<>();
                DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
                // Selected row indexes from the grid are used as positions in the entry collection
                // read above.
                EntryGrid entry = (EntryGrid)this.getControl("entryentity");
                int[] selectRows = entry.getSelectRows();
                for (int selectRow : selectRows) {
                    DynamicObject object = (DynamicObject) entryentity.get(selectRow);
                    // A type number of 2 or 4 goes to the special list, 1 or 3 to ordinary, 26 or
                    // 27 to electric. A row with any other number is left out of all three lists.
                    if ("2".equals(object.getDynamicObject("baseinvoicetype").getString("number")) || "4".equals(object.getDynamicObject("baseinvoicetype").getString("number"))) {
                        specialList.add(object.getLong("invoiceid"));
                    }
                    if ("1".equals(object.getDynamicObject("baseinvoicetype").getString("number")) || "3".equals(object.getDynamicObject("baseinvoicetype").getString("number"))) {
                        ordinaryList.add(object.getLong("invoiceid"));
                    }
                    if ("26".equals(object.getDynamicObject("baseinvoicetype").getString("number")) || "27".equals(object.getDynamicObject("baseinvoicetype").getString("number"))) {
                        electricList.add(object.getLong("invoiceid"));
                    }
                }
                // The parent reads the three lists under these keys. A list is empty when no
                // selected row matched its types, and all three are empty when nothing was
                // selected.
                Map<String, List<Long>> result = new HashMap<>();
                result.put("specialList", specialList);
                result.put("ordinaryList", ordinaryList);
                result.put("electricList", electricList);

                this.getView().returnDataToParent(result);
                this.getView().close();
            }
        }
    }
}
