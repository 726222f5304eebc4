/*
 * Implements the list query sub-plugin with the standard column set. Before the query it registers
 * twenty-two field names with their data types, unless columns are already present. After the
 * query it leaves each row's display data untouched.
 */
package kd.taxc.tcvat.business.service.subplugin.inputjzjztag.impl;

import kd.bos.algo.DataType;
import kd.taxc.tcvat.business.service.subplugin.inputjzjztag.IInputJzjtTagListQuerySubPlugin;
import kd.taxc.tcvat.business.service.subplugin.inputjzjztag.args.AfterQueryDataSetFieldDataArgs;
import kd.taxc.tcvat.business.service.subplugin.inputjzjztag.args.BeforeQuerySetFieldsAndDataTypesArgs;

/**
 * 标准列：与查询服务组装的每行数据一一对应
 */
public class DefaultInputJzjtTagListQuerySubPlugin implements IInputJzjtTagListQuerySubPlugin {

    /**
     * Order matters: each position here pairs with the same position in DATATYPES and with the
     * value order of each assembled row.
     */
    private static final String[] FIELDS = {"id", "org", "orgname", "invoicetype", "invoicecode", "invoiceno", "delete", "certstatus",
            "selectresult", "taxperiod", "salername", "goodsname", "totalamount", "invoiceamount", "taxamount", "effectivetaxamount",
            "avaliabletaxamount", "signedtaxamount", "consumertype", "refundabletaxamount", "undistinguishtaxamount", "createtime"};

    /**
     * Parallel to FIELDS by index: id is a long, the amount fields are decimals, createtime is a
     * date, and the rest are strings. A new column must be inserted at the same position in both
     * arrays.
     */
    private static final DataType[] DATATYPES = {DataType.LongType, DataType.StringType, DataType.StringType, DataType.StringType,
            DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType, DataType.StringType,
            DataType.StringType, DataType.StringType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType,
            DataType.BigDecimalType, DataType.BigDecimalType, DataType.BigDecimalType, DataType.StringType, DataType.BigDecimalType,
            DataType.BigDecimalType, DataType.DateType};

    @Override
    public void beforeQuerySetFieldsAndDataTypes(BeforeQuerySetFieldsAndDataTypesArgs args) {
        // When the list already holds any column, nothing is added, so the standard set is never
        // appended after columns registered earlier.
        if (!args.getFieldNameList().isEmpty()) {
            return;
        }
        for (int i = 0; i < FIELDS.length; i++) {
            args.addField(FIELDS[i], DATATYPES[i]);
        }
    }

    @Override
    public void afterQueryDataSetFieldData(AfterQueryDataSetFieldDataArgs args) {
        // 标准列的数据已由查询服务按列顺序组装
    }
}
