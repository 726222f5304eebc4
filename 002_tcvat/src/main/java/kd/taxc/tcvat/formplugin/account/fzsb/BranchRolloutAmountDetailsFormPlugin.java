/*
 * Deprecated form plugin that fills the entryentity grid when new data is created. It reads the
 * entity named by the entry custom parameter, filtered by taxaccountserialno, and copies each
 * record into a row. The jzjt parameter picks the mode. "0" loads nothing, and "1" puts "--" in
 * the three ratio-related text columns. Any other value formats those columns from the record:
 * amounts to two places and hfbl as a percentage.
 */
package kd.taxc.tcvat.formplugin.account.fzsb;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.EventObject;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 台账-转出金额明细
 */
@Deprecated
public class BranchRolloutAmountDetailsFormPlugin extends AbstractFormPlugin {

    //公共字段
    private static final String COMMON_FIELDS = "startdate,table,amountfield,datatype,datadirection,fetchamount,amount,filtercondition,jzjtxse,xsehe,hfbl,jzjtrolloutamount";

    /**
     * Placeholder text put in the jzjtxsetxt, xsehetxt and hfbl columns when jzjt is "1".
     */
    private static final String NULL_DATA_STRING = "--";

    @Override
    public void afterCreateNewData(EventObject e) {
        // 获取参数
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // 申报序列号
        QFilter qFilter = new QFilter("taxaccountserialno", QCP.equals, customParams.get("taxaccountserialno"));
        IDataModel model = this.getModel();
        // entry names the entity to query, so one form can serve several detail tables. Whatever
        // entity it names must provide every field listed in COMMON_FIELDS.
        String entityName = (String) customParams.get("entry");
        String jzjt = (String)customParams.get("jzjt");
        if (!StringUtils.equals("0", jzjt)) {
            // 查询明细数据
            DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(entityName,
                    COMMON_FIELDS,
                    new QFilter[]{qFilter});
            // 为明细单据数据实体批量添加分录行
            if (dynamicObjects.size() > 0) {
                // Row creation and filling happen inside beginInit and endInit. The grid is
                // refreshed once, after endInit.
                model.beginInit();
                model.batchCreateNewEntryRow("entryentity", dynamicObjects.size());
                // 设置缺省字段的属性值
                int rowIndex = 0;
                for (DynamicObject dynamicObject : dynamicObjects) {
                    model.setValue("taxperiod", dynamicObject.get("startdate"), rowIndex);
                    model.setValue("table", dynamicObject.get("table"), rowIndex);
                    model.setValue("amountfield", dynamicObject.get("amountfield"), rowIndex);
                    model.setValue("datatype", dynamicObject.get("datatype"), rowIndex);
                    model.setValue("datadirection", dynamicObject.get("datadirection"), rowIndex);
                    model.setValue("fetchamount", dynamicObject.get("fetchamount"), rowIndex);
                    model.setValue("amount", dynamicObject.get("amount"), rowIndex);
                    model.setValue("filtercondition", dynamicObject.get("filtercondition"), rowIndex);
                    // jzjt 为 1 时以下列显示为 --
                    if ("1".equals(jzjt)) {
                        model.setValue("jzjtxsetxt", NULL_DATA_STRING, rowIndex);
                        model.setValue("xsehetxt", NULL_DATA_STRING, rowIndex);
                        model.setValue("hfbl", NULL_DATA_STRING, rowIndex);
                    } else {
                        // Amounts are rounded half-up to two places. For example, 12.345 becomes
                        // 12.35.
                        model.setValue("jzjtxsetxt", dynamicObject.getBigDecimal("jzjtxse").setScale(2, RoundingMode.HALF_UP), rowIndex);
                        model.setValue("xsehetxt", dynamicObject.getBigDecimal("xsehe").setScale(2, RoundingMode.HALF_UP), rowIndex);
                        // hfbl is stored as a fraction and shown as a percentage string. For
                        // example, 0.12345 × 100 = 12.345, which rounds half-up to 12.35 and is
                        // shown as "12.35%".
                        model.setValue("hfbl", dynamicObject.getBigDecimal("hfbl").multiply(new BigDecimal(100)).setScale(2, RoundingMode.HALF_UP).toString()+"%", rowIndex);
                    }
                    model.setValue("jzjtrolloutamount", dynamicObject.get("jzjtrolloutamount"), rowIndex);
                    rowIndex++;
                }
                model.endInit();
                this.getView().updateView("entryentity");
            }
        }
    }
}
