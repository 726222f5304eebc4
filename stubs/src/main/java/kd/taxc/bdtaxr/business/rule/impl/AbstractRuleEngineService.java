// Stand-in for the tax base module's rule engine base: finds the access rules matching each org, turns each rule's
// entry rows into fetch details (subclass), fetches every detail's amount from its data source (the data source's
// entity, org and date fields from RuleConfigUtils, the row's filter JSON), and hands the summary on.
package kd.taxc.bdtaxr.business.rule.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.rule.RuleAccessConfigService;
import kd.taxc.bdtaxr.business.rule.RuleEngineService;
import kd.taxc.bdtaxr.business.rulefetch.RuleFetchServiceImpl;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.rule.dto.RuleAccessDetailDto;
import kd.taxc.bdtaxr.common.rule.dto.RuleEngineParamDto;
import kd.taxc.bdtaxr.common.util.FilterBuilderUtils;
import kd.taxc.bdtaxr.common.util.RuleConfigUtils;

public abstract class AbstractRuleEngineService implements RuleEngineService {

    protected static final String entryentity = "entryentity";
    protected static final String bizname = "bizname";
    protected static final String amountfield = "amountfield";
    protected static final String datadirection = "datadirection";
    protected static final String absolute = "absolute";
    protected static final String filtercondition = "filtercondition";
    protected static final String datatype = "datatype";
    protected static final String ftable = "table";
    protected static final String conditionjson = "conditionjson";
    protected static final String vatrate = "vatrate";

    protected String accessConfigEntityName;

    protected abstract RuleAccessConfigService registerRuleAccessConfigService();

    protected abstract Map<String, List<RuleAccessDetailDto>> handleBuildRuleAccessDetailDto(Long orgId,
            RuleEngineParamDto engineParamDto, DynamicObject accessConfig);

    protected abstract RuleFetchMainDto handleBuildRuleFetchMainDto(RuleEngineParamDto engineParamDto,
            List<Map<Long, List<Map<String, List<RuleAccessDetailDto>>>>> allOrgAccessResult);

    protected void saveOrDelDraftData(RuleFetchMainDto ruleFetchMainDto) {
        new RuleFetchServiceImpl().addCellData(ruleFetchMainDto);
    }

    public Map<Long, List<DynamicObject>> getAllOrgMatchAccessConfigMap(RuleEngineParamDto engineParamDto) {
        Map<Long, List<DynamicObject>> map = new LinkedHashMap<>();
        map.put(engineParamDto.getTaxOrgId(), registerRuleAccessConfigService().queryMatchAccessConfig(
                engineParamDto.getTaxOrgId(), engineParamDto.getAccessWhereFilter(), engineParamDto.getSharingPlanWhereFilter()));
        return map;
    }

    protected List<Map<Long, List<Map<String, List<RuleAccessDetailDto>>>>> getAllOrgAccessAmount(
            RuleEngineParamDto engineParamDto, Map<Long, List<DynamicObject>> orgMatchAccessConfigMap) {
        List<Map<Long, List<Map<String, List<RuleAccessDetailDto>>>>> result = new ArrayList<>();
        for (Map.Entry<Long, List<DynamicObject>> org : orgMatchAccessConfigMap.entrySet()) {
            List<Map<String, List<RuleAccessDetailDto>>> configs = new ArrayList<>();
            for (DynamicObject accessConfig : org.getValue()) {
                Map<String, List<RuleAccessDetailDto>> details = handleBuildRuleAccessDetailDto(org.getKey(), engineParamDto, accessConfig);
                details.values().forEach(list -> list.forEach(this::fetchAmount));
                configs.add(details);
            }
            Map<Long, List<Map<String, List<RuleAccessDetailDto>>>> one = new HashMap<>();
            one.put(org.getKey(), configs);
            result.add(one);
        }
        return result;
    }

    protected void fetchAmount(RuleAccessDetailDto detail) {
        Map<String, String> fieldMap = RuleConfigUtils.get(Long.valueOf(detail.getDataSource()));
        DynamicObject source = QueryServiceHelper.queryOne("tctb_custom_datasource", "entityname",
                new QFilter[]{new QFilter("id", "=", Long.valueOf(detail.getDataSource()))});
        String entity = source == null ? detail.getAmountFieldEntity() : source.getString("entityname");
        String field = entity.equals(detail.getAmountFieldEntity()) || detail.getAmountFieldEntity() == null
                ? detail.getAmountFieldNum() : detail.getAmountFieldEntity() + "." + detail.getAmountFieldNum();
        List<QFilter> filters = new ArrayList<>();
        if (fieldMap != null && fieldMap.get("orgstate") != null) {
            filters.add(new QFilter(fieldMap.get("orgstate"), "=", detail.getOrgId()));
        }
        if (fieldMap != null && fieldMap.get("datastate") != null) {
            filters.add(new QFilter(fieldMap.get("datastate"), ">=", detail.getSkssqq()));
            filters.add(new QFilter(fieldMap.get("datastate"), "<=", detail.getSkssqz()));
        }
        if (detail.getConditionJson() != null && !detail.getConditionJson().trim().isEmpty()) {
            QFilter condition = FilterBuilderUtils.buildFilter(detail.getConditionJson(), entity);
            if (condition != null) {
                filters.add(condition);
            }
        }
        BigDecimal origin = BigDecimal.ZERO;
        for (DynamicObject row : QueryServiceHelper.query(entity, field + " as amount", filters.toArray(new QFilter[0]))) {
            origin = origin.add(row.getBigDecimal("amount"));
        }
        BigDecimal amount = origin;
        if ("1".equals(detail.getAbsolute()) || "true".equalsIgnoreCase(detail.getAbsolute())) {
            amount = amount.abs();
        }
        if ("-1".equals(detail.getFetchDirection()) || "2".equals(detail.getFetchDirection())) {
            amount = amount.negate();
        }
        detail.setOriginAmount(origin);
        detail.setFetchAmount(amount);
    }

    protected long callRuleFetchService(RuleFetchMainDto ruleFetchMainDto) {
        return ruleFetchMainDto.getRuleFetchCellSummaryList() == null ? 0L : ruleFetchMainDto.getRuleFetchCellSummaryList().size();
    }
}
