// Stand-in for the platform's FormConfig: the form's metadata summary.
package kd.bos.form;

public class FormConfig {

    private String appId = "tcvat";

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }
}
