/*
 * Deprecated accounting plugin built on AbstractAccountingPlugin. It registers as both a
 * hyperlink-click and a tree-node-query listener but leaves both handlers empty, so only the
 * behavior inherited from the base class remains.
 */
package kd.taxc.tcvat.formplugin.account.fzsb;

import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.taxc.tcvat.formplugin.account.AbstractAccountingPlugin;

@Deprecated
public class BranchRolloutFormPlugin extends AbstractAccountingPlugin implements HyperLinkClickListener, TreeNodeQueryListener {
    /**
     * 连接被点击事件
     * @param hyperLinkClickEvent 连接被点击事件
     */
    @Override
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
    }

    /**
     * tree 树形控件 查询子节点的接口
     * @param treeNodeEvent tree事件
     */
    @Override
    public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent)
    {
    }
}
