// Stand-in for the tax base module's rule fetch card: one rule's fetched amount for an org and its detail lines.
package kd.taxc.bdtaxr.common.dto.rulefetch;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class RuleFetchCardDto implements Serializable {

    private String ruleName;
    private String ruleId;
    private String title;
    private Long orgId;
    private BigDecimal fetchAmount;
    private List<RuleFetchDetailDto> ruleFetchDetailList = new ArrayList<>();

    public RuleFetchCardDto(String ruleName, String ruleId, String title, Long orgId, BigDecimal fetchAmount) {
        this.ruleName = ruleName;
        this.ruleId = ruleId;
        this.title = title;
        this.orgId = orgId;
        this.fetchAmount = fetchAmount;
    }

    public String getRuleId() {
        return ruleId;
    }

    public String getTitle() {
        return title;
    }

    public Long getOrgId() {
        return orgId;
    }

    public BigDecimal getFetchAmount() {
        return fetchAmount;
    }

    public List<RuleFetchDetailDto> getRuleFetchDetailList() {
        return ruleFetchDetailList;
    }
}
