// Stand-in for the platform's business-app home page plugin: a click on a menu node opens the form of that menu.
package kd.bos.portal.plugin;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class BizAppHomePlugin extends AbstractFormPlugin implements TreeNodeClickListener {

    protected static final Log logger = LogFactory.getLog(BizAppHomePlugin.class);

    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        treeMenuClick(evt);
    }

    public void treeMenuClick(TreeNodeEvent evt) {
        String appId = (String) getView().getFormShowParameter().getCustomParam("appid");
        AppMenuInfo menu = AppMetadataCache.getAppMenuInfo(appId, evt.getNodeId().toString());
        if (menu == null) {
            getView().showTipNotification(String.format(ResManager.loadKDString("菜单%s未配置打开的页面。",
                    "BizAppHomePlugin_0", "bos-portal-plugin"), evt.getNodeId()));
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(menu.getFormId());
        parameter.setAppId(appId);
        parameter.setCaption(menu.getName());
        parameter.setCustomParam("appid", appId);
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        getView().showForm(parameter);
    }
}
