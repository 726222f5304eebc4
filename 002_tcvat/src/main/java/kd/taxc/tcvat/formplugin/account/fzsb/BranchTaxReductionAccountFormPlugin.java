/*
 * Deprecated plugin on AbstractAccountingPlugin whose hyperlink-click handler is empty, so link
 * clicks run no code here.
 */
package kd.taxc.tcvat.formplugin.account.fzsb;

import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.taxc.tcvat.formplugin.account.AbstractAccountingPlugin;

@Deprecated
public class BranchTaxReductionAccountFormPlugin extends AbstractAccountingPlugin implements HyperLinkClickListener {
    @Override
    public void hyperLinkClick(HyperLinkClickEvent evt) {}
}
