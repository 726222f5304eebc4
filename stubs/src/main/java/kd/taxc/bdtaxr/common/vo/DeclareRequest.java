// Stand-in for the tax base module's declaration engine request (JSON body of the declare service).
package kd.taxc.bdtaxr.common.vo;

import java.io.Serializable;
import java.util.Date;

public class DeclareRequest implements Serializable, Cloneable {

    private String orgId;
    private Date executeTime;
    private Date startDate;
    private Date endDate;

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public Date getExecuteTime() {
        return executeTime;
    }

    public void setExecuteTime(Date executeTime) {
        this.executeTime = executeTime;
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

    @Override
    public DeclareRequest clone() {
        try {
            return (DeclareRequest) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
