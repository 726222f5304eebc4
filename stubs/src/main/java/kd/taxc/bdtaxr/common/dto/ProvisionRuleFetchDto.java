// Stand-in for the tax base module's provision fetch request: which rule to fetch for which draft, org and period.
package kd.taxc.bdtaxr.common.dto;

import java.util.Date;

public class ProvisionRuleFetchDto implements java.io.Serializable {

    private Long id;
    private Long orgId;
    private Date startDate;
    private Date endDate;
    private Long ruleId;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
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

    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }
}
