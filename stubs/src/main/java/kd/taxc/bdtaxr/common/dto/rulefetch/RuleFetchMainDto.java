// Stand-in for the tax base module's rule fetch trace of one declaration: org, period, template and the cell summaries.
package kd.taxc.bdtaxr.common.dto.rulefetch;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class RuleFetchMainDto implements Serializable {

    private Long orgId;
    private Date skssqq;
    private Date skssqz;
    private Long templateId;
    private List<RuleFetchCellSummaryDto> ruleFetchCellSummaryList = new ArrayList<>();

    public RuleFetchMainDto() {
    }

    public RuleFetchMainDto(Long orgId, Date skssqq, Date skssqz, Long templateId) {
        this.orgId = orgId;
        this.skssqq = skssqq;
        this.skssqz = skssqz;
        this.templateId = templateId;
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

    public Long getTemplateId() {
        return templateId;
    }

    public List<RuleFetchCellSummaryDto> getRuleFetchCellSummaryList() {
        return ruleFetchCellSummaryList;
    }

    public void setRuleFetchCellSummaryList(List<RuleFetchCellSummaryDto> ruleFetchCellSummaryList) {
        this.ruleFetchCellSummaryList = ruleFetchCellSummaryList;
    }
}
