// Stand-in for the platform's ConfirmCallBackListener: callback id and plugin answered when a confirm box closes.
package kd.bos.form;

import kd.bos.form.plugin.IFormPlugin;

public class ConfirmCallBackListener {

    private String callBackId;
    private IFormPlugin plugin;

    public ConfirmCallBackListener() {
    }

    public ConfirmCallBackListener(String callBackId) {
        this.callBackId = callBackId;
    }

    public ConfirmCallBackListener(String callBackId, IFormPlugin plugin) {
        this.callBackId = callBackId;
        this.plugin = plugin;
    }

    public String getCallBackId() {
        return callBackId;
    }

    public IFormPlugin getPlugin() {
        return plugin;
    }
}
