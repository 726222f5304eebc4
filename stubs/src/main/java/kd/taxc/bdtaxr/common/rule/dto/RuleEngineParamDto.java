// Stand-in for the tax base module's rule engine request: tax org, period, template, the access rule filters and
// extra parameters.
package kd.taxc.bdtaxr.common.rule.dto;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.orm.query.QFilter;

public class RuleEngineParamDto {

    private final Long taxOrgId;
    private final Date skssqq;
    private final Date skssqz;
    private final Long templateId;
    private final QFilter accessWhereFilter;
    private final QFilter sharingPlanWhereFilter;
    private final Map<String, Object> extendParams;

    public RuleEngineParamDto(Long taxOrgId, Date skssqq, Date skssqz, Long templateId, QFilter accessWhereFilter,
                              QFilter sharingPlanWhereFilter, Map<String, Object> extendParams) {
        this.taxOrgId = taxOrgId;
        this.skssqq = skssqq;
        this.skssqz = skssqz;
        this.templateId = templateId;
        this.accessWhereFilter = accessWhereFilter;
        this.sharingPlanWhereFilter = sharingPlanWhereFilter;
        this.extendParams = extendParams == null ? new HashMap<>() : extendParams;
    }

    public Long getTaxOrgId() {
        return taxOrgId;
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

    public QFilter getAccessWhereFilter() {
        return accessWhereFilter;
    }

    public QFilter getSharingPlanWhereFilter() {
        return sharingPlanWhereFilter;
    }

    public Map<String, Object> getExtendParams() {
        return extendParams;
    }
}
