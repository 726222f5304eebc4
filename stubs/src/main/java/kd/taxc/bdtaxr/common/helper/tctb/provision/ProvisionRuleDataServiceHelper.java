// Stand-in for the tax base module's provision rule helper: provision rules (itp_proviston_rule) from the store and
// their amounts, summed from the rule's source entity over the period.
package kd.taxc.bdtaxr.common.helper.tctb.provision;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.ProvisionRuleAmountDto;
import kd.taxc.bdtaxr.common.dto.ProvisionRuleFetchDto;
import kd.taxc.bdtaxr.common.dto.ProvisionRuleQueryDto;
import kd.taxc.bdtaxr.common.dto.ProvisionRuleResultDto;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class ProvisionRuleDataServiceHelper {

    public static final String ENTITY = "itp_proviston_rule";

    public static TaxResult<List<ProvisionRuleResultDto>> getProvisionRules(List<ProvisionRuleQueryDto> queries) {
        List<ProvisionRuleResultDto> list = new ArrayList<>();
        for (ProvisionRuleQueryDto query : queries) {
            QFilter filter = new QFilter("org", "=", query.getOrgId())
                    .and(new QFilter("taxtype", "=", query.getTaxtype()))
                    .and(new QFilter("templatetype", "=", query.getTemplateType()))
                    .and(new QFilter("enable", "=", "1"));
            DynamicObject[] rules = BusinessDataServiceHelper.load(ENTITY,
                    "id,org,taxtype,templatetype,provistonitem,generatecondition,entityname,amountfield,datefield",
                    new QFilter[]{filter});
            if (rules.length == 0) {
                continue;
            }
            List<DynamicObject> ruleList = new ArrayList<>();
            for (DynamicObject rule : rules) {
                ruleList.add(rule);
            }
            ProvisionRuleResultDto dto = new ProvisionRuleResultDto();
            dto.setOrgId(query.getOrgId());
            dto.setTemplateType(query.getTemplateType());
            dto.setRules(ruleList);
            dto.setRuleIds(ruleList.stream().map(r -> r.getLong("id")).collect(Collectors.toList()));
            list.add(dto);
        }
        return ok(list);
    }

    public static TaxResult<List<ProvisionRuleAmountDto>> getProvisionRuleAmount(List<ProvisionRuleFetchDto> fetches) {
        List<ProvisionRuleAmountDto> list = new ArrayList<>();
        for (ProvisionRuleFetchDto fetch : fetches) {
            DynamicObject rule = BusinessDataServiceHelper.loadSingle(fetch.getRuleId(), ENTITY);
            BigDecimal amount = BigDecimal.ZERO;
            String entity = rule.getString("entityname");
            String field = rule.getString("amountfield");
            if (entity != null && !entity.isEmpty() && field != null && !field.isEmpty()) {
                String dateField = rule.getString("datefield") == null || rule.getString("datefield").isEmpty()
                        ? "skssqq" : rule.getString("datefield");
                QFilter filter = new QFilter("org", "=", fetch.getOrgId())
                        .and(new QFilter(dateField, ">=", fetch.getStartDate()))
                        .and(new QFilter(dateField, "<=", fetch.getEndDate()));
                for (DynamicObject row : QueryServiceHelper.query(entity, field + " as amount", new QFilter[]{filter})) {
                    amount = amount.add(row.getBigDecimal("amount"));
                }
            }
            ProvisionRuleAmountDto dto = new ProvisionRuleAmountDto();
            dto.setId(fetch.getId());
            dto.setRuleId(fetch.getRuleId());
            dto.setFetchAmount(amount);
            list.add(dto);
        }
        return ok(list);
    }

    private static <T> TaxResult<T> ok(T data) {
        TaxResult<T> result = new TaxResult<>();
        result.setSuccess(true);
        result.setData(data);
        return result;
    }
}
