// Stand-in for the tax base module's multi-language text holder used by enums.
package kd.taxc.bdtaxr.common.i18n;

import java.io.Serializable;

public class MultiLangEnumBridge implements Serializable {

    private final String description;
    private final String resourceID;
    private final String systemType;

    public MultiLangEnumBridge(String description, String resourceID, String systemType) {
        this.description = description;
        this.resourceID = resourceID;
        this.systemType = systemType;
    }

    public String getDescription() {
        return description;
    }

    // The text in the current language (the description given is the text here).
    public String loadKDString() {
        return description;
    }
}
