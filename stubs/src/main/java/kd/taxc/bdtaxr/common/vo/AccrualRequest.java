// Stand-in for the tax base module's accrual request (JSON body of the accrual service).
package kd.taxc.bdtaxr.common.vo;

import java.util.Date;

public class AccrualRequest implements java.io.Serializable {

    private String orgId;
    private Date accrualDate;

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public Date getAccrualDate() {
        return accrualDate;
    }

    public void setAccrualDate(Date accrualDate) {
        this.accrualDate = accrualDate;
    }
}
