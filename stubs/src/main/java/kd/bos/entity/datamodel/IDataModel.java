// Stand-in for the platform's IDataModel: the form's data entity and its entry rows.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

    Object getValue(String key);

    Object getValue(String key, int rowIndex);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int rowIndex);

    void setValue(String key, Object value, int rowIndex, int parentRowIndex);

    Object getValue(String key, int rowIndex, int parentRowIndex);

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject[] getEntryEntity(String entryKey, int startRowIndex, int rowCount);

    DynamicObject getEntryRowEntity(String entryKey, int rowIndex);

    int getEntryRowCount(String entryKey);

    int createNewEntryRow(String entryKey);

    int createNewEntryRow(String entryKey, DynamicObject rowData);

    int[] batchCreateNewEntryRow(String entryKey, int rowCount);

    int[] batchCreateNewEntryRow(String entryKey, TableValueSetter valueSetter);

    void deleteEntryRow(String entryKey, int rowIndex);

    void deleteEntryRows(String entryKey, int[] rowIndexes);

    void deleteEntryData(String entryKey);

    void clearNoDataRow();

    void setEntryCurrentRowIndex(String entryKey, int rowIndex);

    int getEntryCurrentRowIndex(String entryKey);

    void createNewData();

    void setDataChanged(boolean changed);

    void beginInit();

    void endInit();

    void updateCache();

    Object getContextVariable(String key);

}
