/*
 * Serializable carrier for a key id, an organization key of the same type K, and a period start
 * and end of the same date type D. The setters do no checks, so any field may be null.
 */
package kd.taxc.tcvat.common.dto.base;

import java.io.Serializable;

/**
 * dto基类：主键、组织、属期起止
 */
public class BaseDto<K, D> implements Serializable {

    private static final long serialVersionUID = 1L;

    private K id;
    private K orgId;
    private D startDate;
    private D endDate;

    public K getId() {
        return id;
    }

    public void setId(K id) {
        this.id = id;
    }

    public K getOrgId() {
        return orgId;
    }

    public void setOrgId(K orgId) {
        this.orgId = orgId;
    }

    public D getStartDate() {
        return startDate;
    }

    public void setStartDate(D startDate) {
        this.startDate = startDate;
    }

    public D getEndDate() {
        return endDate;
    }

    public void setEndDate(D endDate) {
        this.endDate = endDate;
    }
}
