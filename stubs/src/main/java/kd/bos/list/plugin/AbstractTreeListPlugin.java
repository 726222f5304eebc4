// Stand-in for the platform's AbstractTreeListPlugin: a list with a tree on its left; clicking a node filters the list.
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.IListView;
import kd.bos.mvc.list.TreeListModel;

public class AbstractTreeListPlugin extends AbstractListPlugin implements TreeNodeClickListener {

    private final TreeListModel treeModel = new TreeListModel();

    public TreeListModel getTreeModel() {
        return treeModel;
    }

    public void initTreeToolbar(EventObject e) {
    }

    public void refreshNode(RefreshNodeEvent e) {
    }

    @Override
    public void treeNodeClick(TreeNodeEvent e) {
        treeModel.setCurrentNodeId(e.getNodeId());
        if (getView() instanceof IListView) {
            ((IListView) getView()).refresh();
        }
    }
}
