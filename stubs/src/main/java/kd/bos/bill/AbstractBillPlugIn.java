// Stand-in for the platform's AbstractBillPlugIn: base of bill form plugins.
package kd.bos.bill;

import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractBillPlugIn extends AbstractFormPlugin {
}
