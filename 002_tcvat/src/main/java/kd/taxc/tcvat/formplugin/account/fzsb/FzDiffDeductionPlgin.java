/*
 * Deprecated plugin on AbstractAccountingPlugin that listens for hyperlink clicks. Its handler
 * does nothing, leaving only the inherited behavior.
 */
package kd.taxc.tcvat.formplugin.account.fzsb;

import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.taxc.tcvat.formplugin.account.AbstractAccountingPlugin;

@Deprecated
public class FzDiffDeductionPlgin extends AbstractAccountingPlugin implements HyperLinkClickListener {
    /**
     * 连接被点击事件
     * @param hyperLinkClickEvent 连接被点击事件
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
    }
}
