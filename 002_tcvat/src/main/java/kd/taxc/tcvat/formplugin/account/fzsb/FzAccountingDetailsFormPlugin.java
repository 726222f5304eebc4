/*
 * Deprecated form plugin that runs when new data is created. It queries the entity named by the
 * entry custom parameter, filtered by taxaccountserialno. It then hides the exrate control unless
 * that entity is tcvat_fz_accdetail_income.
 */
package kd.taxc.tcvat.formplugin.account.fzsb;

import java.util.EventObject;
import java.util.Map;
import java.util.Objects;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 台账-分支机构核算明细
 */
@Deprecated
public class FzAccountingDetailsFormPlugin extends AbstractFormPlugin {

  private static final String DIFF_DETAIL_ENTITY = "tcvat_fz_accdetail_diff";
  private static final String ROLLOUT_DETAIL_ENTITY = "tcvat_fzaccdetail_rollout";
  private static final String INCOME_DETAIL_ENTITY = "tcvat_fz_accdetail_income";
  private static final String TAX_REDUCTION_DETAIL_ENTITY = "tcvat_fztaxreduce_detail";

  @Override
  public void afterCreateNewData(EventObject e) {
    // 获取参数
    Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
    // 申报序列号
    QFilter qFilter = new QFilter("taxaccountserialno", QCP.equals, customParams.get("taxaccountserialno"));
    this.getModel();
    // entry must name an entity that has every field in the select list below, because the query
    // reads them all.
    String entityName = (String) customParams.get("entry");
    // 查询明细数据
    QueryServiceHelper.query(entityName,
        "startdate,table,amountfield,datatype,datadirection,fetchamount,amount,filtercondition,absolute",
        new QFilter[]{qFilter});
    // 非收入明细时隐藏汇率
    if (!Objects.equals(INCOME_DETAIL_ENTITY, customParams.get("entry"))) {
      // Any entry other than the income detail entity hides exrate, and that includes a missing
      // entry, since Objects.equals treats null as unequal.
      this.getView().setVisible(Boolean.FALSE, "exrate");
    }
  }

}
