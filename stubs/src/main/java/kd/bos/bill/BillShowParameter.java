// Stand-in for the platform's BillShowParameter: opens a bill form, new or by primary key.
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {

    private Object pkId;
    private BillOperationStatus billStatus = BillOperationStatus.ADDNEW;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public BillOperationStatus getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(BillOperationStatus billStatus) {
        this.billStatus = billStatus;
        setStatus(billStatus == BillOperationStatus.ADDNEW ? OperationStatus.ADDNEW
                : billStatus == BillOperationStatus.EDIT ? OperationStatus.EDIT : OperationStatus.VIEW);
    }
}
