/*
 * Handles attachment operations on a jzjt_tssqb declaration form, using the TSD001 declare main
 * table. The saveattachment operation stores attachments under the sbbid held in the page cache
 * and logs any exception rather than rethrowing it. The showattachment operation displays them,
 * falling back to sbbid "0" and operation "edit" when the cache lacks those entries.
 */
package kd.taxc.tcvat.formplugin.jzjt;

import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.constant.TaxAppEnum;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.taxdeclare.AbstractTaxDeclarePluginNew;

public class TssqbAttachmentPlugin extends AbstractTaxDeclarePluginNew {
    private static final Log LOGGER = LogFactory.getLog(TssqbAttachmentPlugin.class);
    public  TssqbAttachmentPlugin(){}

    @Override
    public String getAttachmentFieldName() {
        return "attachmentpanelap";
    }

    @Override
    public String getAttachmentPanelName() {
        return "attachmentflex";
    }

    /**
     * The empty body replaces the parent's initialize without calling super, so no initialization
     * runs here.
     */
    @Override
    public void initialize() {

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        if ("saveattachment".equals(operateKey)) {
            try {
                // The cached sbbid may be null here; it is passed to saveAttachment unchanged.
                String ssbId = this.getPageCache().get("sbbid");
                saveAttachment(getMainTable(), ssbId, "jzjt_tssqb", TaxAppEnum.TCVAT.getAppid());
            } catch (Exception e) {
                LOGGER.error("save attachments error", e);
            }
        } else if ("showattachment".equals(operateKey)) {
            String sbbid = this.getPageCache().get("sbbid") == null ? "0" : this.getPageCache().get("sbbid");
            String operation = this.getPageCache().get("operation") == null ? "edit" : this.getPageCache().get("operation");
            AttachmentPanel attachmentPanel = (AttachmentPanel) getControl(getAttachmentFieldName());
            showAttachment(getMainTable(), sbbid, operation, "jzjt_tssqb");
        }
    }

    @Override
    public String getMainTable() {
        return MultiTableEnum.TSD001.getDeclareMainTable();
    }
}
