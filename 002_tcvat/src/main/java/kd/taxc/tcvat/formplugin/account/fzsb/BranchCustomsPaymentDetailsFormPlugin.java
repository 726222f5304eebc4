/*
 * Deprecated form plugin that fills the entryentity grid when new data is created. It reads
 * customs payment records from tdm_customs_payment for the orgid and period given in the form's
 * custom parameters. Only VAT (zzs) records with verifystatus true and cometermstatus yesverify
 * are taken. Each record becomes one row, with its period date written back as yyyy-MM text.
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
 * 台账-海关缴款明细
 */
@Deprecated
public class BranchCustomsPaymentDetailsFormPlugin extends AbstractFormPlugin {

  @Override
  public void afterCreateNewData(EventObject e) {
    // 获取参数
    Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
    // 组织、期间、税种
    QFilter orgFilter = new QFilter("org", QCP.equals,customParams.get("orgid"));
    // The period parameter is turned into a string and parsed with the yyyy-MM pattern. The
    // resulting date must equal the stored period for a record to match.
    QFilter periodFilter = new QFilter("period", QCP.equals, DateUtils.stringToDate(String.valueOf(customParams.get("period")),"yyyy-MM"));
    QFilter taxTypeFilter = new QFilter("type", QCP.equals, "zzs");
    // 稽核结果 合格
    QFilter verifystatusFilter = new QFilter("verifystatus", QCP.equals, "true");
    // 已抵扣
    QFilter cometermstatus = new QFilter("cometermstatus", QCP.equals, "yesverify");
    IDataModel model = this.getModel();
    // 查询海关缴款数据
    DynamicObjectCollection dynamicObjects = QueryServiceHelper.query("tdm_customs_payment",
        // 税款所属期,营改增征收品目注释,缴款单位（纳税人识别号-全称）,实缴税额,本期进项抵扣金额
        "period,specialtaxcode,unitname,taxtotal,yxdkskje",
        new QFilter[]{orgFilter, periodFilter, taxTypeFilter, verifystatusFilter, cometermstatus});
    // 为明细单据数据实体批量添加分录行
    if (dynamicObjects.size() > 0) {
      // Row creation and value setting are wrapped in beginInit and endInit, so the model takes
      // them as initial data. updateView then redraws the grid once at the end.
      model.beginInit();
      model.batchCreateNewEntryRow("entryentity", dynamicObjects.size());
      // 设置缺省字段的属性值
      int rowIndex = 0;
      // rowIndex follows the query order, so each record fills the row created for it in the batch
      // above.
      for (DynamicObject dynamicObject : dynamicObjects) {
        model.setValue("period", DateUtils.format((Date) dynamicObject.get("period"), "yyyy-MM"), rowIndex);
        model.setValue("specialtaxcode", dynamicObject.get("specialtaxcode"), rowIndex);
        model.setValue("unitname", dynamicObject.get("unitname"), rowIndex);
        model.setValue("taxtotal", dynamicObject.get("taxtotal"), rowIndex);
        model.setValue("yxdkskje", dynamicObject.get("yxdkskje"), rowIndex);
        rowIndex++;
      }
      model.endInit();
      this.getView().updateView("entryentity");
    }
  }

}
