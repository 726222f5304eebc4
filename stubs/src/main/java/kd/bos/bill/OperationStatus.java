// Stand-in for the platform's OperationStatus: whether a form is adding, editing or only viewing its data.
package kd.bos.bill;

public enum OperationStatus {
    ADDNEW, EDIT, VIEW
}
