// Stand-in for the platform's BillOperationStatus: the status a bill form is opened in.
package kd.bos.bill;

public enum BillOperationStatus {
    ADDNEW, EDIT, VIEW, SUBMIT, AUDIT
}
