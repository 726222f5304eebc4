// Stand-in for the tax base module's rule fetch detail line: where an amount came from and how it was taken.
package kd.taxc.bdtaxr.common.dto.rulefetch;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;

public class RuleFetchDetailDto implements Serializable {

    private Date skssqq;
    private Date skssqz;
    private String bizName;
    private String dataSource;
    private String amountField;
    private String fetchType;
    private String fetchDirection;
    private BigDecimal fetchAmount;
    private BigDecimal originAmount;
    private Object absolute;
    private String filterCondition;

    public RuleFetchDetailDto(Date skssqq, Date skssqz, String bizName, String dataSource, String amountField,
                              String fetchType, String fetchDirection, BigDecimal fetchAmount, BigDecimal originAmount,
                              Object absolute, String filterCondition) {
        this.skssqq = skssqq;
        this.skssqz = skssqz;
        this.bizName = bizName;
        this.dataSource = dataSource;
        this.amountField = amountField;
        this.fetchType = fetchType;
        this.fetchDirection = fetchDirection;
        this.fetchAmount = fetchAmount;
        this.originAmount = originAmount;
        this.absolute = absolute;
        this.filterCondition = filterCondition;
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

    public String getFetchType() {
        return fetchType;
    }

    public String getFetchDirection() {
        return fetchDirection;
    }

    public BigDecimal getFetchAmount() {
        return fetchAmount;
    }

    public BigDecimal getOriginAmount() {
        return originAmount;
    }

    public Object getAbsolute() {
        return absolute;
    }

    public String getFilterCondition() {
        return filterCondition;
    }
}
