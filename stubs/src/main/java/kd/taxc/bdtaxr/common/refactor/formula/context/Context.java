// Stand-in for the tax base module's formula context: the org, period, template and the cell values computed so far.
package kd.taxc.bdtaxr.common.refactor.formula.context;

import java.util.HashMap;
import java.util.Map;

public class Context {

    private final String orgId;
    private final String startDate;
    private final String endDate;
    private final Long templateId;
    private final Map<String, String> cellValues;
    private final Map<String, Object> params;

    public Context(String orgId, String startDate, String endDate, Long templateId, Map<String, String> cellValues,
                   Map<String, Object> params) {
        this.orgId = orgId;
        this.startDate = startDate;
        this.endDate = endDate;
        this.templateId = templateId;
        this.cellValues = cellValues;
        this.params = params == null ? new HashMap<>() : params;
    }

    public String getOrgId() {
        return orgId;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public Long getTemplateId() {
        return templateId;
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
