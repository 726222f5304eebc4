// Stand-in for the platform's AbstractBasePlugIn: base of base-data form plugins.
package kd.bos.base;

import kd.bos.bill.AbstractBillPlugIn;

public abstract class AbstractBasePlugIn extends AbstractBillPlugIn {
}
