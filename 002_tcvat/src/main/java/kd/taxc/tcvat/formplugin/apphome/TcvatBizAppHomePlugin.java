/*
 * Blocks menu clicks that would open invoice forms, those whose form id starts with "rim" or
 * "sim", unless a probe call to the invoice service succeeds, and shows a tip notification
 * instead. The clicked node id and the "appid" custom parameter locate the menu entry. Form ids in
 * the exclusion set, and all other forms, go straight to the base class handling.
 */
package kd.taxc.tcvat.formplugin.apphome;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.portal.plugin.BizAppHomePlugin;
import kd.bos.servicehelper.DispatchServiceHelper;

public class TcvatBizAppHomePlugin extends BizAppHomePlugin {

    /**
     * Form ids listed here open without the service probe, even though they start with "sim".
     */
    private Set<String> excloudMenuSet = new HashSet<String>(10) {{
        add("sim_vatinvoice_output_sig");
    }};

    @Override
    public void treeMenuClick(TreeNodeEvent evt) {
        String checkedNodeID = evt.getNodeId().toString();
        String appID = (String)getView().getFormShowParameter().getCustomParam("appid");
        AppMenuInfo menu = AppMetadataCache.getAppMenuInfo(appID, checkedNodeID);
        String formId = menu.getFormId();
        if (excloudMenuSet.contains(formId))
            super.treeMenuClick(evt);
        else if (formId.startsWith("rim") || formId.startsWith("sim")) {
            // 判断补丁包安装
            if (!exists())
                getView().showTipNotification(ResManager.loadKDString("系统缺少发票补丁包，请先完成补丁包部署。", "TcvatBizAppHomePlugin_0", "taxc-tcvat", new Object[0]));
            else
                super.treeMenuClick(evt);

        }else {
            super.treeMenuClick(evt);
        }
    }

    public boolean exists() {
        boolean exists = false;
        try {
            // The query result is ignored. Only whether the call throws matters, so any failure
            // counts as a missing patch, not just an absent service.
            DispatchServiceHelper.invokeBizService("imc", "sim", "TitleServiceImpl", "queryTitle", new Object[]{""});
            exists = true;
        }
        catch (Exception e) {
            logger.error(e);
        }

        return exists;
    }
}
