/*
 * Serializable carrier for one prepayment declaration. The constructor sets org, project, period
 * and application id; tax org, taxpayer type and declaration serial number are filled later
 * through setters. Among the constructor values, only projectId can be changed afterwards.
 */
package kd.taxc.tcvat.business.service.dispatchservice.dto;

import java.io.Serializable;
import java.util.Date;

/**
 * 预缴申报：组织、预缴项目、属期、申请单与申报流水号
 */
public class PrepayDeclareDTO implements Serializable {

    /**
     * Explicit version id for Java serialization of this DTO.
     */
    private static final long serialVersionUID = 1L;

    private Long orgId;
    private Long projectId;
    private Date startDate;
    private Date endDate;
    private String applyid;
    /**
     * taxorg, taxPayerType and declareSerialno stay null until their setters are called.
     */
    private Long taxorg;
    private String taxPayerType;
    private String declareSerialno;

    public PrepayDeclareDTO(Long orgId, Long projectId, Date startDate, Date endDate, String applyid) {
        this.orgId = orgId;
        this.projectId = projectId;
        this.startDate = startDate;
        this.endDate = endDate;
        this.applyid = applyid;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Long getProjectId() {
        return projectId;
    }

    public void setProjectId(Long projectId) {
        this.projectId = projectId;
    }

    public Date getStartDate() {
        return startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public String getApplyid() {
        return applyid;
    }

    public Long getTaxorg() {
        return taxorg;
    }

    public void setTaxorg(Long taxorg) {
        this.taxorg = taxorg;
    }

    public String getTaxPayerType() {
        return taxPayerType;
    }

    public void setTaxPayerType(String taxPayerType) {
        this.taxPayerType = taxPayerType;
    }

    public String getDeclareSerialno() {
        return declareSerialno;
    }

    public void setDeclareSerialno(String declareSerialno) {
        this.declareSerialno = declareSerialno;
    }
}
