// Stand-in for the tax base module's rule access detail: one fetch row of an access rule (data source, amount field,
// direction, filter) for an org and period, with the amount it fetched (fetch item, sharing plan and rate are
// accepted from the caller but not used by this fetch).
package kd.taxc.bdtaxr.common.rule.dto;

import java.math.BigDecimal;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;

public class RuleAccessDetailDto {

    private final DynamicObject accessConfigObject;
    private final Long orgId;
    private final Date skssqq;
    private final Date skssqz;
    private final String bizName;
    private final String dataSource;
    private final String amountField;
    private final String fetchDirection;
    private final String absolute;
    private final String filterCondition;
    private final String fetchType;
    private final String conditionJson;
    private final String amountFieldEntity;
    private final String amountFieldNum;
    private BigDecimal fetchAmount = BigDecimal.ZERO;
    private BigDecimal originAmount = BigDecimal.ZERO;

    public RuleAccessDetailDto(DynamicObject accessConfigObject, Long orgId, Date skssqq, Date skssqz, String bizName,
                               Long dataSource, Long amountField, String fetchDirection, String absolute,
                               String filterCondition, String fetchType, String fetchItem, String conditionJson,
                               String sharingPlanId, String amountFieldEntity, String amountFieldNum, BigDecimal vatRate) {
        this.accessConfigObject = accessConfigObject;
        this.orgId = orgId;
        this.skssqq = skssqq;
        this.skssqz = skssqz;
        this.bizName = bizName;
        this.dataSource = dataSource == null ? null : String.valueOf(dataSource);
        this.amountField = amountField == null ? null : String.valueOf(amountField);
        this.fetchDirection = fetchDirection;
        this.absolute = absolute;
        this.filterCondition = filterCondition;
        this.fetchType = fetchType;
        this.conditionJson = conditionJson;
        this.amountFieldEntity = amountFieldEntity;
        this.amountFieldNum = amountFieldNum;
    }

    public DynamicObject getAccessConfigObject() {
        return accessConfigObject;
    }

    public Long getOrgId() {
        return orgId;
    }

    public Date getSkssqq() {
        return skssqq;
    }

    public Date getSkssqz() {
        return skssqz;
    }

    public String getBizName() {
        return bizName;
    }

    public String getDataSource() {
        return dataSource;
    }

    public String getAmountField() {
        return amountField;
    }

    public String getFetchDirection() {
        return fetchDirection;
    }

    public String getAbsolute() {
        return absolute;
    }

    public String getFilterCondition() {
        return filterCondition;
    }

    public String getFetchType() {
        return fetchType;
    }


    public String getConditionJson() {
        return conditionJson;
    }


    public String getAmountFieldEntity() {
        return amountFieldEntity;
    }

    public String getAmountFieldNum() {
        return amountFieldNum;
    }


    public BigDecimal getFetchAmount() {
        return fetchAmount;
    }

    public void setFetchAmount(BigDecimal fetchAmount) {
        this.fetchAmount = fetchAmount;
    }

    public BigDecimal getOriginAmount() {
        return originAmount;
    }

    public void setOriginAmount(BigDecimal originAmount) {
        this.originAmount = originAmount;
    }
}
