// Stand-in for the tax base module's draft page parameters passed to a draft plugin.
package kd.taxc.bdtaxr.common.dto;


public class DraftPluginDto implements java.io.Serializable {

    private String orgId;
    private String startDate;
    private String endDate;
    private String status;
    private String focusPage;

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getStartDate() {
        return startDate;
    }

    public void setStartDate(String startDate) {
        this.startDate = startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getFocusPage() {
        return focusPage;
    }

    public void setFocusPage(String focusPage) {
        this.focusPage = focusPage;
    }
}
