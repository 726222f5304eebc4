/*
 * Extends the parent list plugin's operation handling. Before deletedata runs, it checks the
 * selection in billlistap; if nothing is selected, it shows a tip and cancels. Other operations
 * pass through unchanged.
 */
package kd.taxc.tcvat.formplugin.taxrefund;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;

/**
 * 留抵退税初始化数据列表的基类：按行操作前须选择数据
 */
public abstract class AbstractRefundInitListPlugin extends AbstractRefundListPlugin {

    private static final String DELETE_DATA = "deletedata";

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Only form operations carry an operation key, so other sources are left alone.
        if (!(args.getSource() instanceof FormOperate)) {
            return;
        }
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        if (DELETE_DATA.equals(operateKey)) {
            ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
            if (selectedRows == null || selectedRows.isEmpty()) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "AbstractRefundInitListPlugin_0", "taxc-tcvat", new Object[0]));
                // Cancelling stops the operation, so nothing runs without a selection.
                args.setCancel(true);
            }
        }
    }
}
