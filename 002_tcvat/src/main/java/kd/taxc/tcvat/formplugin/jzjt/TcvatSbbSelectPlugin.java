/*
 * A dialog that lists VAT returns for one organization, limited to the "zzsybnsr" type in status
 * "C". It sends the chosen return's key back to the page that opened it. The list filters and the
 * display of the type column are set up in initialize; the OK button's click handler checks the
 * first selected row before returning it. A return is refused when a refund calculation draft
 * other than the one being edited (custom param "pkId") already references it.
 */
package kd.taxc.tcvat.formplugin.jzjt;

import java.util.EventObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;
import kd.taxc.tcvat.business.service.jzjt.JzjtService;

public class TcvatSbbSelectPlugin extends AbstractFormPlugin {

    private JzjtService jzjtService = new JzjtService();

    @Override
    public void initialize() {
        super.initialize();
        // The filters and the type formatter are added only when the opener passes "orgId";
        // otherwise the list is left unfiltered. Long.parseLong throws if the value is not
        // numeric.
        String orgId = (String) getView().getFormShowParameter().getCustomParam("orgId");
        if(orgId != null) {
            long org = Long.parseLong(orgId);
            QFilter orgFilter = new QFilter("org", "=", org);
            QFilter templatetypeFilter = new QFilter("type", "=", "zzsybnsr");
            QFilter billstatusFilter = new QFilter("billstatus", "=", "C");
            BillList billList = this.getControl("billlistap");
            FilterParameter filterParameter = billList.getFilterParameter();
            filterParameter.getQFilters().add(orgFilter);
            filterParameter.getQFilters().add(templatetypeFilter);
            filterParameter.getQFilters().add(billstatusFilter);

            // Replaces the stored type code with its label from the type map, and only for the
            // "type" column; a code missing from the map displays as an empty string.
            billList.addPackageDataListener(evt -> {
                DynamicObject data = (DynamicObject) evt.getRowData();
                AbstractColumnDesc columnDesc = (AbstractColumnDesc) evt.getSource();
                String type = data.getString("type");
                if("type".equals(columnDesc.getKey())){
                    evt.setFormatValue(TemplateTypeConstant.getNsrtypemap().getOrDefault(type, ""));
                }
            });
        }
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners(new String[]{"btok"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button source = (Button)evt.getSource();
        if("btok".equals(source.getKey())){
            BillList list = (BillList) this.getControl("billlistap");
            Object[] primaryKeyValues = list.getSelectedRows().getPrimaryKeyValues();
            // With no row selected, nothing is returned and the dialog simply closes.
            if (primaryKeyValues.length > 0) {
                String pkId = (String) this.getView().getFormShowParameter().getCustomParams().get("pkId");
                // Only the first selected key is checked and returned; the cast assumes the list's
                // primary keys are Long values.
                DynamicObject exists = jzjtService.queryOneTsjsDraftBySbbId((Long) primaryKeyValues[0]);
                // A draft that references this return blocks the choice unless its id equals pkId,
                // so re-selecting the return already linked to the current draft still passes; on
                // error the dialog stays open.
                if(exists != null && !exists.getString("id").equals(pkId)){
                    getView().showErrorNotification(String.format(ResManager.loadKDString("操作失败。该增值税申报表已被编号为%s的退税计算底稿引用", "TcvatSbbSelectPlugin_0", "taxc-tcvat"),
                            exists.getString("billno")));
                    return;
                }
                // The data is returned before close() so the opener's close callback receives this
                // key.
                getView().returnDataToParent(primaryKeyValues[0]);
            }
            getView().close();
        }
    }
}
