// Stand-in for the platform's AppMenuInfo: one menu node of an app and the form it opens.
package kd.bos.entity;

public class AppMenuInfo {
    private final String id;
    private final String formId;
    private final String name;

    public AppMenuInfo(String id, String formId, String name) {
        this.id = id;
        this.formId = formId;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getFormId() {
        return formId;
    }

    public String getName() {
        return name;
    }
}
