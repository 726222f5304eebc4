// Stand-in for the tax base module's step page of a draft/declaration wizard: the form shown at that step and its name.
package kd.taxc.bdtaxr.common.taxdeclare;

public class DeclarePageType {

    private final String pageId;
    private final String name;

    public DeclarePageType(String pageId, String name) {
        this.pageId = pageId;
        this.name = name;
    }

    public String getPageId() {
        return pageId;
    }

    public String getName() {
        return name;
    }
}
