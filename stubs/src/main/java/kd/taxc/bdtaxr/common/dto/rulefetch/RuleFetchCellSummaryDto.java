// Stand-in for the tax base module's rule fetch summary of one declaration cell: rule entity and item, the report cell
// it fills, fetched and original amounts, the entry it was fetched for, and the rule cards.
package kd.taxc.bdtaxr.common.dto.rulefetch;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class RuleFetchCellSummaryDto implements Serializable {

    private String ruleEntity;
    private String ruleItem;
    private String ruleItemName;
    private String reportItem;
    private BigDecimal amount;
    private BigDecimal originAmount;
    private String fetchEntryentity;
    private List<RuleFetchCardDto> ruleFetchCardList = new ArrayList<>();

    public RuleFetchCellSummaryDto(String ruleEntity, String ruleItem, String ruleItemName, String reportItem,
                                   BigDecimal amount, BigDecimal originAmount, String fetchEntryentity) {
        this.ruleEntity = ruleEntity;
        this.ruleItem = ruleItem;
        this.ruleItemName = ruleItemName;
        this.reportItem = reportItem;
        this.amount = amount;
        this.originAmount = originAmount;
        this.fetchEntryentity = fetchEntryentity;
    }

    public String getRuleEntity() {
        return ruleEntity;
    }

    public String getRuleItem() {
        return ruleItem;
    }

    public String getReportItem() {
        return reportItem;
    }

    public void setReportItem(String reportItem) {
        this.reportItem = reportItem;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public BigDecimal getOriginAmount() {
        return originAmount;
    }

    public String getFetchEntryentity() {
        return fetchEntryentity;
    }

    // Names under which the fetch trace is stored (entity name, cell key, entry name, fetched amount).
    public String getEntityName() {
        return ruleEntity;
    }

    public BigDecimal getFetchAmount() {
        return amount;
    }

    public List<RuleFetchCardDto> getRuleFetchCardList() {
        return ruleFetchCardList;
    }
}
