// Stand-in for the platform's ListSelectedRow: one selected row of a list (primary key and display data).
package kd.bos.entity.datamodel;

import java.io.Serializable;

public class ListSelectedRow implements Serializable {

    private Object primaryKeyValue;
    private String billNo;
    private String number;
    private String name;
    private String billStatus;
    private Object mainOrgId;
    private int rowKey;

    public ListSelectedRow() {
    }

    public ListSelectedRow(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public Object getPrimaryKeyValue() {
        return primaryKeyValue;
    }

    public void setPrimaryKeyValue(Object primaryKeyValue) {
        this.primaryKeyValue = primaryKeyValue;
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }

    public Object getMainOrgId() {
        return mainOrgId;
    }

    public void setMainOrgId(Object mainOrgId) {
        this.mainOrgId = mainOrgId;
    }

    public void setRowKey(int rowKey) {
        this.rowKey = rowKey;
    }

    @Override
    public String toString() {
        return String.valueOf(primaryKeyValue);
    }
}
