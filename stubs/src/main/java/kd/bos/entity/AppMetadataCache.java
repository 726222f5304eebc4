// Stand-in for the platform's AppMetadataCache: app menus from the app registry ("menu.<nodeId>" = formId).
package kd.bos.entity;

import kd.bos.host.AppRegistry;

public class AppMetadataCache {
    public static AppMenuInfo getAppMenuInfo(String appId, String menuId) {
        String formId = AppRegistry.get("menu." + menuId);
        return formId == null ? null : new AppMenuInfo(menuId, formId, formId);
    }
}
