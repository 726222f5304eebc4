/*
 * Handles the "deletedata" operation on a list of initial refund amount records. The selected
 * primary keys are first checked for organizations that have refund application records, and any
 * hit blocks the delete with a message. Otherwise the keys are checked for organizations whose
 * data the ledger references, which only changes the wording of the confirmation. Either
 * confirmation registers this plugin under callback id "deletedata", so the user's answer arrives
 * in confirmCallBack, which deletes through the same helper and refreshes the list.
 */
package kd.taxc.tcvat.formplugin.taxrefund;

import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.orm.util.CollectionUtils;
import kd.taxc.tcvat.business.service.taxrefund.AccountServiceHelper;

/**
 *    初始化退税额数据插件
 */
public class TaxTotalDataListPlugin extends AbstractRefundInitListPlugin {
    /**
     * Shared helper that both checks the selection in afterDoOperation and deletes it in
     * confirmCallBack.
     */
    AccountServiceHelper accountServiceHelper = new AccountServiceHelper();
    public void afterDoOperation(final AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String key = args.getOperateKey();
        BillList billList = (BillList) this.getControl("billlistap");
        if ("deletedata".equals(key))
        {
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("deletedata",
                this);
            Object[] primaryKeyValues = billList.getSelectedRows().getPrimaryKeyValues();
            // Any organization returned here blocks the delete outright: no confirmation is shown,
            // so confirmCallBack never runs for this selection.
            Set<String> conflictOrgName = accountServiceHelper.checkTaxRefundApply(primaryKeyValues);
            if (!CollectionUtils.isEmpty(conflictOrgName))
            {
                // Names are joined with CRLF so each organization sits on its own line of the
                // message.
                String orgName = String.join("\r\n", conflictOrgName);
                String msg = String.format(ResManager.loadKDString("组织 %s 存在退税申请记录,无法直接删除。", "TaxTotalDataListPlugin_0","taxc-tcvat",new Object[0]), orgName);
                this.getView().showMessage(msg);
            }
            else
            {
                // Reached only when there are no refund application conflicts; a non-empty result
                // means ledger data is deleted too, so the prompt lists those organizations.
                conflictOrgName = accountServiceHelper.conflictOrgName(primaryKeyValues);
                if (!CollectionUtils.isEmpty(conflictOrgName))
                {
                    String orgName = String.join("\r\n", conflictOrgName);
                    String msg1 = ResManager.loadKDString("该初始化数据已被台账引用，\r\n将同步删除台账数据，确定删除吗？", "TaxTotalDataListPlugin_5","taxc-tcvat",new Object[0]);
                    String msg2 = String.format(ResManager.loadKDString("\r\n 已被引用的组织:\r\n%s", "TaxTotalDataListPlugin_6","taxc-tcvat",new Object[0]), orgName);
                    this.getView().showConfirm(msg1+msg2, MessageBoxOptions.OKCancel, confirmCallBacks);
                }
                else
                {
                    if (CollectionUtils.isEmpty(conflictOrgName))
                    {
                        // The count is primaryKeyValues.length, so three selected rows give
                        // "删除选中的3条记录…".
                        String msg1 = String.format(ResManager.loadKDString("删除选中的%s条记录后将无法恢复，\r\n确定要删除该记录吗？", "TaxTotalDataListPlugin_7","taxc-tcvat",new Object[0]), primaryKeyValues.length);
                        this.getView().showConfirm(msg1, MessageBoxOptions.OKCancel, confirmCallBacks);
                    }
                }
            }
        }
    }

    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Only the OK answer ("Yes") deletes anything; Cancel leaves the data untouched.
        if ("Yes".equals(evt.getResultValue())) {
            BillList billList = (BillList)this.getControl("billlistap");
            // The selection is read again when the callback runs rather than carried over from
            // afterDoOperation.
            Object[] primaryKeyValues = billList.getSelectedRows().getPrimaryKeyValues();
            accountServiceHelper.deleteAllData(primaryKeyValues);
            this.getView().showSuccessNotification(ResManager.loadKDString("删除成功。", "TaxTotalDataListPlugin_4","taxc-tcvat",new Object[0]));
            // Refresh so the deleted rows disappear from the list.
            billList.refresh();
        }

    }
}
