/*
 * Collects result-set column names and data types in two parallel lists. addField appends to both,
 * so position i in one list matches position i in the other, as long as callers add through
 * addField rather than through the returned lists.
 */
package kd.taxc.tcvat.business.service.subplugin.inputjzjztag.args;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataType;

/**
 * 结果集的列名与列类型（顺序一致）
 */
public class BeforeQuerySetFieldsAndDataTypesArgs {

    private final List<String> fieldNameList = new ArrayList<>();
    private final List<DataType> dataTypeList = new ArrayList<>();

    public List<String> getFieldNameList() {
        return fieldNameList;
    }

    public List<DataType> getDataTypeList() {
        return dataTypeList;
    }

    public void addField(String fieldName, DataType dataType) {
        fieldNameList.add(fieldName);
        dataTypeList.add(dataType);
    }
}
