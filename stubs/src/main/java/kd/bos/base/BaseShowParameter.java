// Stand-in for the platform's BaseShowParameter: opens a base-data form, new or by primary key.
package kd.bos.base;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;

public class BaseShowParameter extends BillShowParameter {

    public FormShowParameter getShowParameter() {
        return this;
    }
}
