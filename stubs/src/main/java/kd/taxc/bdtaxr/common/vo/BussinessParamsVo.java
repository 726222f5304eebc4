// Stand-in for the tax base module's business parameters handed to declaration fetch plugins.
package kd.taxc.bdtaxr.common.vo;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class BussinessParamsVo implements java.io.Serializable {

    private String orgId;
    private Date startDate;
    private Date endDate;
    private String templateType;
    private Map<String, Object> extendParams = new HashMap<>();

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public Map<String, Object> getExtendParams() {
        return extendParams;
    }

    public void setExtendParams(Map<String, Object> extendParams) {
        this.extendParams = extendParams;
    }
}
