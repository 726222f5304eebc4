// Stand-in for the tax base module's provision rules found for one org and template type.
package kd.taxc.bdtaxr.common.dto;

import kd.bos.dataentity.entity.DynamicObject;

import java.util.ArrayList;
import java.util.List;

public class ProvisionRuleResultDto implements java.io.Serializable {

    private Long orgId;
    private String templateType;
    private List<DynamicObject> rules = new ArrayList<>();
    private List<Long> ruleIds = new ArrayList<>();

    public Long getOrgId() {
        return orgId;
    }

    public void setOrgId(Long orgId) {
        this.orgId = orgId;
    }

    public String getTemplateType() {
        return templateType;
    }

    public void setTemplateType(String templateType) {
        this.templateType = templateType;
    }

    public List<DynamicObject> getRules() {
        return rules;
    }

    public void setRules(List<DynamicObject> rules) {
        this.rules = rules;
    }

    public List<Long> getRuleIds() {
        return ruleIds;
    }

    public void setRuleIds(List<Long> ruleIds) {
        this.ruleIds = ruleIds;
    }
}
