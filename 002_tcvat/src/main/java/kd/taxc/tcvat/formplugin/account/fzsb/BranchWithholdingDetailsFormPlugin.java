/*
 * Deprecated form plugin that fills entryentity rows when new data is created. It copies
 * withholding tax records from tdm_withholding_tax for the orgid and yyyy-MM period custom
 * parameters. Only withholding items of tax type zzs match. The office name and item fields are
 * pulled through dotted paths and renamed with aliases.
 */
package kd.taxc.tcvat.formplugin.account.fzsb;

import java.util.Date;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

/**
 * 台账-代扣代缴明细
 */
@Deprecated
public class BranchWithholdingDetailsFormPlugin extends AbstractFormPlugin {

  @Override
  public void afterCreateNewData(EventObject e) {
    // 获取参数
    Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
    // 组织、期间、税种
    QFilter orgFilter = new QFilter("org", QCP.equals, customParams.get("orgid"));
    QFilter periodFilter = new QFilter("period", QCP.equals, DateUtils.stringToDate(String.valueOf(customParams.get("period")),"yyyy-MM"));
    // Both the filter and the selected fields go through the withholdingitems entry, so the
    // results are per item rather than per record.
    QFilter taxTypeFilter = new QFilter("withholdingitems.taxtype", QCP.equals, "zzs");
    IDataModel model = this.getModel();
    // 查询代扣代缴数据
    DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tdm_withholding_tax",
        // 税款所属期,征收品目代码,扣缴义务人（纳税人识别号-全称）,征收品目名称,本期申报缴纳（扣缴）税额
        "period,taxcode,officetax.name as officetax,withholdingitems.itemname as itemname,withholdingitems.actualpayment as actualpayment",
        new QFilter[]{orgFilter, periodFilter, taxTypeFilter});
    // 为明细单据数据实体批量添加分录行
    if (dynamicObjects.size() > 0) {
      // Rows are created in one batch and filled by index inside beginInit and endInit, then the
      // grid is refreshed once.
      model.beginInit();
      model.batchCreateNewEntryRow("entryentity", dynamicObjects.size());
      // 设置缺省字段的属性值
      int rowIndex = 0;
      for (DynamicObject dynamicObject : dynamicObjects) {
        model.setValue("period", DateUtils.format((Date) dynamicObject.get("period"), "yyyy-MM"), rowIndex);
        model.setValue("taxcode", dynamicObject.get("taxcode"), rowIndex);
        // The officetax alias from the query fills the taxoffice field.
        model.setValue("taxoffice", dynamicObject.get("officetax"), rowIndex);
        model.setValue("itemname", dynamicObject.get("itemname"), rowIndex);
        model.setValue("actualpayment", dynamicObject.get("actualpayment"), rowIndex);
        rowIndex++;
      }
      model.endInit();
      this.getView().updateView("entryentity");
    }
  }

}
