/*
 * Builds the dynamic rows of the purchase-sales tax calculation list by overriding hooks of
 * AbstractGeneralDynamicRowListFetchPlugin. getFetchItems loads the org's private, enabled
 * tcvat_ncp_product_rule rules. buildRuleFilter narrows rules to products whose standard covers
 * the chosen industry agricultural product and period. getDynListMapByDynRowNo turns each rule
 * into a row map with converted declaration names. dealWithRuleFetchMainDtoExtend pads the summary
 * list with zero entryentity1 cells. Both buildRuleFilter and the row builder read the same
 * "hyncpmcid" from the extend params, so it must be a numeric string there.
 */
package kd.taxc.tcvat.business.dynamicrow.ncp.hyncpsl.jxsejsdg;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.rule.impl.AbstractRuleCalculateService;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCellSummaryDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.helper.ttc.ValueRulesServiceHelper;
import kd.taxc.bdtaxr.common.rule.dto.RuleEngineParamDto;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.tcvat.business.dynamicrow.ncp.hyncpsl.hyncpsl.TcvatNcpDraftDynCalculateBusiness;
import kd.taxc.tcvat.business.dynamicrow.rulefetch.AbstractGeneralDynamicRowListFetchPlugin;
import kd.taxc.tcvat.common.util.TcvatCommonUtil;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 进销税额计算-代购单动态行取数插件
 */
public class TcvatJxsejsFetchDataPlugin  extends AbstractGeneralDynamicRowListFetchPlugin {

    /**
     * Supplies a new TcvatNcpDraftDynCalculateBusiness on each call as the draft calculation
     * service.
     */
    @Override
    protected AbstractRuleCalculateService getDraftDynCalculateService() {
        return new TcvatNcpDraftDynCalculateBusiness();
    }

    /**
     * Looks up product standards first and then limits rules to their products. Example: for a
     * Jan–Mar period, a standard starting in December with a null enddate qualifies, while one
     * ending in February does not, because enddate must be on or after endDate.
     */
    @Override
    protected QFilter buildRuleFilter(Map<String, Object> extendParams, Object draftpurpose, Long orgId, Date startDate, Date endDate) {
        // 使用组织
        QFilter orgFilter = new QFilter("useorg", QCP.equals, orgId);
        // 行业农产品名称
        QFilter hyncpmcFilter = new QFilter("hyncpmc", QCP.equals, Long.valueOf((String) extendParams.get("hyncpmcid")));
        // 税额生效日期
        QFilter dateFilter = new QFilter("startdate", QCP.less_than_or_equals, startDate)
                .and(new QFilter("enddate", QCP.large_than_or_equals, endDate)
                        .or(new QFilter("enddate", QCP.is_null, null)));
        // Only the cpmc column is read; each matching standard contributes one product id, and
        // duplicates are kept.
        DynamicObjectCollection ncpkcStand = QueryServiceHelper.query(
                "tcvat_ncpkc_standard", "cpmc", new QFilter[]{orgFilter, hyncpmcFilter, dateFilter});
        List<Long> cpmcidList = ncpkcStand.stream().map(n -> n.getLong("cpmc")).collect(Collectors.toList());

        // rulepurpose is matched as a substring, so a rule whose purpose text contains
        // draftpurpose anywhere passes; cpmc must be one of the ids found above.
        return new QFilter("rulepurpose", QCP.like, "%" + draftpurpose + "%")
                .and(new QFilter("cpmc", QCP.in, cpmcidList));
    }

    @Override
    protected Map<String, String> getDynRowBizTypeMap() {
        // A single dynamic row key, jxsejsdgdth#1, with an empty business type, so every rule
        // feeds that one row group.
        Map<String, String> dynRowBizTypeMap = new HashMap<>(8);
        // jxsejsdgdth#1
        dynRowBizTypeMap.put("jxsejsdgdth#1", "");
        return dynRowBizTypeMap;
    }

    /**
     * Loads private rules of the org: the org condition is extended with the access filter (only
     * when non-empty) and with the enable/status conditions, and ruletype is passed as a separate
     * filter.
     */
    private List<DynamicObject> getPrivateRuleList(String tableName, String selectFields, Long orgId, QFilter accessWhereFilter) {
        List<DynamicObject> list = new ArrayList<>(16);
        QFilter orgQ = new QFilter("org", QCP.equals, orgId);
        if (ObjectUtils.isNotEmpty(accessWhereFilter)) {
            orgQ.and(accessWhereFilter);
        }
        QFilter privateFilter = new QFilter("ruletype", QCP.equals, "private");
        // Enable conditions are always derived from tcvat_ncp_product_rule metadata, whatever
        // tableName is passed.
        List<QFilter> enableQList = buildEnableQfilter("tcvat_ncp_product_rule");
        enableQList.stream().forEach(o -> orgQ.and(o));

        // An empty load result leaves the returned list empty rather than null.
        DynamicObject[] privateAccessConfigList = BusinessDataServiceHelper.load(tableName, selectFields, new QFilter[]{orgQ, privateFilter});
        if (ObjectUtils.isNotEmpty(privateAccessConfigList)) {
            Collections.addAll(list, privateAccessConfigList);
        }
        return list;
    }

    /**
     * 按实体上存在的字段构造启用及状态过滤条件
     */
    protected List<QFilter> buildEnableQfilter(String entityNumber) {
        // A condition is added only when the entity has the property and it has a non-blank alias.
        // Example: an entity with enable and status but no billstatus yields two filters.
        List<QFilter> list = new ArrayList<>(2);
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        IDataEntityProperty enableProperty = mainEntityType.findProperty("enable");
        IDataEntityProperty statusProperty = mainEntityType.findProperty("status");
        IDataEntityProperty billstatusProperty = mainEntityType.findProperty("billstatus");
        // 启用
        if (ObjectUtils.isNotEmpty(enableProperty) && StringUtil.isNotBlank(enableProperty.getAlias())) {
            // enable is compared with the char '1', while status and billstatus use the String
            // "A".
            list.add(new QFilter("enable", QCP.equals, '1'));
        }
        // 状态为A
        if (ObjectUtils.isNotEmpty(statusProperty) && StringUtil.isNotBlank(statusProperty.getAlias())) {
            list.add(new QFilter("status", QCP.equals, "A"));
        }
        // 单据状态为A
        if (ObjectUtils.isNotEmpty(billstatusProperty) && StringUtil.isNotBlank(billstatusProperty.getAlias())) {
            list.add(new QFilter("billstatus", QCP.equals, "A"));
        }
        return list;
    }

    @Override
    protected List<DynamicObject> getFetchItems(BussinessParamsVo bussinessParamsVo, Map<String, String> dynRowBizTypeMap) {
        // The rule-engine parameters are built only to obtain the access filter; the field list
        // below loads all three entry entities so their amount, table and condition settings are
        // available on each rule.
        RuleEngineParamDto paramDto = getRuleEngineParamDto(bussinessParamsVo, null);
        return this.getPrivateRuleList("tcvat_ncp_product_rule",
                "number,name,status,creator,modifier,enable,createtime,modifytime,ruletype,org,rulepurpose," +
                        "issystem,cpmc,dhzsfs,slsjzb,entryentity.datadirection,entryentity.bizname,entryentity.datatype," +
                        "entryentity.conditionjson,entryentity.filtercondition,entryentity.amountfield,entryentity.table," +
                        "entryentity.absolute,entryentity1.bizname1,entryentity1.table1,entryentity1.amountfield1," +
                        "entryentity1.absolute1,entryentity1.datatype1,entryentity1.datadirection1,entryentity1.filtercondition1," +
                        "entryentity1.conditionjson1,entryentity2.bizname2,entryentity2.table2,entryentity2.amountfield2," +
                        "entryentity2.absolute2,entryentity2.datatype2,entryentity2.datadirection2,entryentity2.filtercondition2," +
                        "entryentity2.conditionjson2,id,entryentity.id,entryentity.seq,entryentity1.id,entryentity1.seq," +
                        "entryentity2.id,entryentity2.seq", Long.valueOf(bussinessParamsVo.getOrgId()), paramDto.getAccessWhereFilter());
    }


    @Override
    public List<Map<String, Object>> getDynListMapByDynRowNo(BussinessParamsVo bussinessParamsVo, String dynRowNo,
                                                             List<DynamicObject> fetchItemsByBizType,
                                                             RuleFetchMainDto ruleFetchMainDto,
                                                             Map<String, Map<String, Object>> extenResultMap) {
        // Returns one map per rule, keyed by prefix#field.
        List<Map<String, Object>> mapList = new ArrayList(16);
        List<RuleFetchCellSummaryDto> ruleFetchCellSummaryList = ruleFetchMainDto.getRuleFetchCellSummaryList();
        Map<String, String> totalSalesResultMap = new HashMap<>(8);
        Map<String, String> outBuyQuantityResultMap = new HashMap<>(8);
        Map<String, String> incomeResultMap = new HashMap<>(8);
        // Sorts summary cells by their fetch entry entity (entryentity, entryentity1,
        // entryentity2) into maps keyed by rule item. A cell is taken only if its entry entity is
        // set and its card list is non-empty.
        ruleFetchCellSummaryList.stream().forEach((cell) -> {
            if (!kd.bos.dataentity.utils.ObjectUtils.isEmpty(cell.getFetchEntryentity()) && "entryentity".equalsIgnoreCase(cell.getFetchEntryentity())
                    && !kd.bos.dataentity.utils.ObjectUtils.isEmpty(cell.getRuleFetchCardList())) {
                totalSalesResultMap.put(cell.getRuleItem(), cell.getAmount().toString());
            }
            if (!kd.bos.dataentity.utils.ObjectUtils.isEmpty(cell.getFetchEntryentity()) && "entryentity1".equalsIgnoreCase(cell.getFetchEntryentity())
                    && !kd.bos.dataentity.utils.ObjectUtils.isEmpty(cell.getRuleFetchCardList())) {
                outBuyQuantityResultMap.put(cell.getRuleItem(), cell.getAmount().toString());
            }
            if (!kd.bos.dataentity.utils.ObjectUtils.isEmpty(cell.getFetchEntryentity()) && "entryentity2".equalsIgnoreCase(cell.getFetchEntryentity())
                    && !kd.bos.dataentity.utils.ObjectUtils.isEmpty(cell.getRuleFetchCardList())) {
                incomeResultMap.put(cell.getRuleItem(), cell.getAmount().toString());
            }
        });
        // 农产品名称
        List<String> cpmcList = fetchItemsByBizType.stream().filter(fetchItem1 -> null != fetchItem1.getDynamicObject("cpmc")).map(fetchItem1 -> fetchItem1.getDynamicObject("cpmc").getString("id")).distinct().collect(Collectors.toList());
        // （增值税申报系统）产品名称-获取转换结果 jxsejsdgdth#jxse_sbcpmc
        TaxResult<Map<String, Map<String, Map<String, List<String>>>>> ncpmcValueConvertResult = ValueRulesServiceHelper.queryTargetValueBySourceValue(Long.valueOf(bussinessParamsVo.getOrgId()), 1L, 1721132123538063360L, cpmcList);
        // Conversion runs once for the distinct, non-null product ids of all rules; each row then
        // looks its id up in this map.
        Map<String, Map<String, Map<String, List<String>>>> ncpmcValueConvertMap = ncpmcValueConvertResult.getData();
        // （增值税申报系统）行业农产品名称-获取转换结果 jxsejsdgdth#jxse_sbhyncpmc 只会选一个行业农产品
        String hyncpmcid = (String) bussinessParamsVo.getExtendParams().get("hyncpmcid");
        // Only one industry agricultural product is selected, so one conversion covers every row,
        // and the same id is written into each map below.
        TaxResult<Map<String, Map<String, Map<String, List<String>>>>> hyncpmcValueConvertResult = ValueRulesServiceHelper.queryTargetValueBySourceValue(Long.valueOf(bussinessParamsVo.getOrgId()), 1L, 1721131947033362432L, Collections.singletonList(hyncpmcid));
        Map<String, Map<String, Map<String, List<String>>>> hyncpmcValueConvertMap = hyncpmcValueConvertResult.getData();

        // A rule without a product gets id 0, and its converted name is looked up under the key
        // "0".
        for (DynamicObject fetchItem : fetchItemsByBizType) {
            HashMap<String, Object> map = new HashMap<>(8);
            // The prefix is the text before '#', e.g. "jxsejsdgdth#1" gives
            // "jxsejsdgdth#jxse_ywmc" for the business name key.
            String prefix = dynRowNo.split("#")[0];
            // 产品名称为空时取0
            long ncpmcid = null == fetchItem.getDynamicObject("cpmc") ? 0L : fetchItem.getDynamicObject("cpmc").getLong("id");
            // 业务名称
            map.put(prefix + "#jxse_ywmc", fetchItem.getString("name"));
            // 产品名称
            map.put(prefix + "#jxse_cpmc", ncpmcid);
            // 行业农产品名称 只会选一个行业农产品
            map.put(prefix + "#jxse_hyncpmc", Long.valueOf(hyncpmcid));

            // （增值税申报系统）产品名称
            map.put(prefix + "#jxse_sbcpmc", TcvatCommonUtil.parseValueConvert(ncpmcValueConvertMap, String.valueOf(ncpmcid)));
            // （增值税申报系统）行业农产品名称
            map.put(prefix + "#jxse_sbhyncpmc", TcvatCommonUtil.parseValueConvert(hyncpmcValueConvertMap, hyncpmcid));

            mapList.add(map);
        }
        return mapList;
    }

    /**
     * 处理ruleFetchMainDto成果
     *
     * @param ruleFetchMainDto 结合规则配置的取数结果对象
     * @param fetchItems       规则
     */
    @Override
    protected void dealWithRuleFetchMainDtoExtend(RuleFetchMainDto ruleFetchMainDto, DynamicObjectCollection fetchItems) {
        // Ensures every rule has an entryentity1 summary. Example: for rules 11 and 12 where only
        // 11 has an entryentity1 cell, a cell with ruleItem 12, both amounts zero and entry entity
        // entryentity1 is appended.
        List<String> fetchItemIds = fetchItems.stream().map(o -> o.getString("id")).collect(Collectors.toList());
        Map<String, String> taxResultMap = new HashMap<>(8);
        ruleFetchMainDto.getRuleFetchCellSummaryList().stream().forEach((cell) -> {
            // Unlike the row builder, an entryentity1 cell counts here even when its card list is
            // empty.
            if (!kd.bos.dataentity.utils.ObjectUtils.isEmpty(cell.getFetchEntryentity()) && "entryentity1".equalsIgnoreCase(cell.getFetchEntryentity())) {
                taxResultMap.put(cell.getRuleItem(), cell.getAmount().toString());
            }
        });
        List<String> entrytity1ExcludeItems = getEntrytity1ExcludeItems(fetchItems);
        fetchItemIds.stream().forEach((access) -> {
            if (!taxResultMap.containsKey(access) && !entrytity1ExcludeItems.contains(access)) {
                // The rule id is passed in both id positions of the cell, and the cell is appended
                // to the live summary list of ruleFetchMainDto.
                RuleFetchCellSummaryDto cellSummaryDto = new RuleFetchCellSummaryDto("tcvat_ncp_product_rule", access, access, null, BigDecimal.ZERO, BigDecimal.ZERO, "entryentity1");
                ruleFetchMainDto.getRuleFetchCellSummaryList().add(cellSummaryDto);
            }
        });

    }

    /**
     * An overridable hook; here it returns an empty list, so no rule is exempt from padding.
     */
    protected List<String> getEntrytity1ExcludeItems(DynamicObjectCollection fetchItems) {
        return new ArrayList<>(2);
    }

}
