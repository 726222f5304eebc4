/*
 * Deprecated form plugin that fills the entryentity grid when new data is created. It loads the
 * tcvat_fz_deduction_detail rows carrying the taxaccountserialno custom parameter. Each row's
 * baseinvoicetype id is replaced by that invoice type's number, taken from a map built from the
 * system invoice types in bd_invoicetype. The other fields are copied over as they are.
 */
package kd.taxc.tcvat.formplugin.account.fzsb;

import java.util.Arrays;
import java.util.EventObject;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 台账-分支机构抵扣明细
 */
@Deprecated
public class BranchDeductionDetailsFormPlugin extends AbstractFormPlugin {

  @Override
  public void afterCreateNewData(EventObject e) {
    // 获取参数
    Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
    // 申报序列号
    QFilter qFilter = new QFilter("taxaccountserialno", QCP.equals, customParams.get("taxaccountserialno"));
    // Nothing is written to the model unless the detail query returns at least one row.
    IDataModel model = this.getModel();

    // 查询发票分类表
    DynamicObject[] invoicetypes = BusinessDataServiceHelper.load("bd_invoicetype", "id,name,number", new QFilter[]{
        new QFilter("issystem", QCP.equals, "1")
    });
    // 构造map
    Map<String, String> invoiceTypeMap = Arrays.stream(invoicetypes)
        .collect(Collectors.toMap(o -> o.getString("id"), o -> o.getString("number")));
    // 查询发票数据
    DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tcvat_fz_deduction_detail",
        //期间,发票种类,发票代码,凭证编号,货物名称,金额,税额,有效税额
        " startdate,baseinvoicetype,invoicecode,voucherno,goodsname, amount,taxamount,effectivetaxamount",
        new QFilter[]{qFilter});
    // 为明细单据数据实体批量添加分录行
    if (dynamicObjects.size() > 0) {
      // All rows are created in one batch and then filled by index inside beginInit and endInit.
      // updateView redraws the grid once afterwards.
      model.beginInit();
      model.batchCreateNewEntryRow("entryentity", dynamicObjects.size());
      // 设置缺省字段的属性值
      int rowIndex = 0;
      for (DynamicObject dynamicObject : dynamicObjects) {
        // startdate is shown in taxperiod as yyyy-MM text.
        model.setValue("taxperiod", DateUtils.format(dynamicObject.getDate("startdate"), "yyyy-MM"), rowIndex);
        // The map is keyed by the invoice type id as a string. An id that is not a system invoice
        // type gets null from the lookup.
        model.setValue("type", invoiceTypeMap.get(dynamicObject.getString("baseinvoicetype")), rowIndex);
        model.setValue("invoicecode", dynamicObject.get("invoicecode"), rowIndex);
        model.setValue("voucherno", dynamicObject.get("voucherno"), rowIndex);
        model.setValue("goodsname", dynamicObject.get("goodsname"), rowIndex);
        model.setValue("amount", dynamicObject.get("amount"), rowIndex);
        model.setValue("taxamount", dynamicObject.get("taxamount"), rowIndex);
        model.setValue("effectivetaxamount", dynamicObject.get("effectivetaxamount"), rowIndex);
        rowIndex++;
      }
      model.endInit();
      this.getView().updateView("entryentity");
    }
  }

}
