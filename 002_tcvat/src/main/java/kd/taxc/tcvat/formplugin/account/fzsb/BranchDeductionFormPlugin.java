/*
 * Deprecated form plugin that implements the hyperlink-click and tree-node-query listeners with
 * empty handlers. Neither a link click nor a tree expansion runs any code here.
 */
package kd.taxc.tcvat.formplugin.account.fzsb;

import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;

@Deprecated
public class BranchDeductionFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener, TreeNodeQueryListener {

    @Override
    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent)
    {
    }
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {}
}
