/*
 * Builds dynamic rows for a draft sheet from the rules stored in tcvat_ncp_rule. The rules used
 * are the organisation's private rules, filtered by purpose, by ylfl "zjxs" and by the chosen
 * hyncp. Each rule becomes one row under either of two row numbers, gjzjxsdygdth#1 and
 * gjzjxsdegdth#1. Row amounts come from the cell summaries in a RuleFetchMainDto, matched to a
 * rule by its id and by the entry the summary was fetched from. dealWithRuleFetchMainDtoExtend
 * adds zero-valued entryentity1 summaries for rules that lack one, which gives setReportItem an
 * entryentity1 summary to stamp for those rules.
 */
package kd.taxc.tcvat.business.dynamicrow.ncp.hyncpsl.gjzjxsdg;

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
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.business.rule.impl.AbstractRuleCalculateService;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCellSummaryDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.rule.dto.RuleEngineParamDto;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.tcvat.business.dynamicrow.rulefetch.AbstractGeneralDynamicRowListFetchPlugin;

import org.apache.commons.lang3.ObjectUtils;

public class TcvatGjzjxsdgFetchDataPlugin extends AbstractGeneralDynamicRowListFetchPlugin {

    private static final String TCVAT_NCP_RULE = "tcvat_ncp_rule";
    /**
     * Field list for loading a rule: the header fields, then each of the four entries' fields
     * carrying that entry's digit suffix (none for entryentity), then every entry's id and seq.
     */
    private static final String TCVAT_NCP_RULE_ALL_FIELDS = "number,name,status,creator,modifier,enable,createtime,modifytime,ruletype," +
            "org,rulepurpose,issystem,hyncp,ylfl," +
            "entryentity.datadirection," +
            "entryentity.bizname," +
            "entryentity.datatype," +
            "entryentity.conditionjson," +
            "entryentity.filtercondition," +
            "entryentity.amountfield," +
            "entryentity.table," +
            "entryentity.absolute," +

            "entryentity1.bizname1," +
            "entryentity1.table1," +
            "entryentity1.amountfield1," +
            "entryentity1.absolute1," +
            "entryentity1.datatype1," +
            "entryentity1.datadirection1," +
            "entryentity1.filtercondition1," +
            "entryentity1.conditionjson1," +

            "entryentity2.bizname2," +
            "entryentity2.table2," +
            "entryentity2.amountfield2," +
            "entryentity2.absolute2," +
            "entryentity2.datatype2," +
            "entryentity2.datadirection2," +
            "entryentity2.filtercondition2," +
            "entryentity2.conditionjson2," +

            "entryentity3.bizname3," +
            "entryentity3.table3," +
            "entryentity3.amountfield3," +
            "entryentity3.absolute3," +
            "entryentity3.datatype3," +
            "entryentity3.datadirection3," +
            "entryentity3.filtercondition3," +
            "entryentity3.conditionjson3," +
            "id,entryentity.id,entryentity.seq,entryentity1.id,entryentity1.seq,entryentity2.id,entryentity2.seq,entryentity3.id,entryentity3.seq";

    /**
     * Supplies the enable filters that getPrivateRuleList joins to its rule query.
     */
    TcvatNcpGjzjxsDraftAccessConfigBusiness tcvatNcpGjzjxsDraftAccessConfigBusiness = new TcvatNcpGjzjxsDraftAccessConfigBusiness();

    @Override
    protected AbstractRuleCalculateService getDraftDynCalculateService() {
        // A new calculation service on each call; it registers a single rule engine.
        return new TcvatNcpGjzjxsDraftDynCalculateBusiness();
    }

    @Override
    protected QFilter buildRuleFilter(Map<String, Object> extendParams, Object draftpurpose, Long orgId, Date startDate, Date endDate) {
        // The purpose only has to appear somewhere inside rulepurpose, e.g. a purpose "A" also
        // matches a stored value "A,B".
        QFilter draftPurposeFilter = new QFilter("rulepurpose", "like", "%" + draftpurpose + "%");
        //来源分类
        QFilter lyflFilter = new QFilter("ylfl", "=", "zjxs");
        //所选农产品
        QFilter hyncpFilter = new QFilter("hyncp", "=", Long.valueOf((String) extendParams.get("hyncpmcid")));
        // All three conditions must hold. hyncpmcid must be a String holding a number: a missing
        // key gives null and a non-numeric text fails, and both make Long.valueOf throw
        // NumberFormatException.
        return draftPurposeFilter.and(lyflFilter).and(hyncpFilter);
    }

    @Override
    protected Map<String, String> getDynRowBizTypeMap() {
        // Two dynamic rows, each with an empty value; getDynListMapByDynRowNo treats
        // gjzjxsdegdth#1 as the sales row and any other number as the purchase row.
        Map<String, String> dynRowBizTypeMap = new HashMap<>(8);
        // 本期采购取值
        dynRowBizTypeMap.put("gjzjxsdygdth#1", "");
        // 本期销售取值
        dynRowBizTypeMap.put("gjzjxsdegdth#1", "");
        return dynRowBizTypeMap;
    }

    /**
     * Loads the private rules of one organisation from tableName, narrowed by the optional access
     * filter and the enable filters; the returned list is mutable and empty when nothing matches.
     */
    private List<DynamicObject> getPrivateRuleList(String tableName, String selectFields, Long orgId, QFilter accessWhereFilter) {
        List<DynamicObject> list = new ArrayList<>(16);
        QFilter orgQ = new QFilter("org", "=", orgId);
        if (ObjectUtils.isNotEmpty(accessWhereFilter)) {
            orgQ.and(accessWhereFilter);
        }
        QFilter privateFilter = new QFilter("ruletype", "=", "private");

        List<QFilter> enableQList = tcvatNcpGjzjxsDraftAccessConfigBusiness.buildEnableQfilter(tableName);
        // The enable filters are joined onto the org filter, so the load receives just two
        // filters: the combined org filter and the private one.
        enableQList.stream().forEach(o->{orgQ.and(o);});
        DynamicObject[] privateAccessConfigList = BusinessDataServiceHelper.load(tableName,
                selectFields, new QFilter[]{orgQ, privateFilter});
        if (ObjectUtils.isNotEmpty(privateAccessConfigList)) {
            Collections.addAll(list, privateAccessConfigList);
        }
        return list;
    }

    @Override
    protected List<DynamicObject> getFetchItems(BussinessParamsVo bussinessParamsVo, Map<String, String> dynRowBizTypeMap) {
        // Only the access filter of this parameter DTO is used here.
        RuleEngineParamDto paramDto = getRuleEngineParamDto(bussinessParamsVo, null);
        // Loads the rules of the caller's organisation with every field that the row building
        // later reads, such as name and id.
        return this.getPrivateRuleList(TCVAT_NCP_RULE, TCVAT_NCP_RULE_ALL_FIELDS, Long.valueOf(bussinessParamsVo.getOrgId()), paramDto.getAccessWhereFilter());
    }

    @Override
    public List<Map<String, Object>> getDynListMapByDynRowNo(BussinessParamsVo bussinessParamsVo, String dynRowNo, List<DynamicObject> fetchItemsByBizType, RuleFetchMainDto ruleFetchMainDto, Map<String, Map<String, Object>> extenResultMap) {
        List<Map<String, Object>> mapList = new ArrayList<>(16);
        List<RuleFetchCellSummaryDto> ruleFetchCellSummaryList = ruleFetchMainDto.getRuleFetchCellSummaryList();
        Map<String,String> totalSalesResultMap = new HashMap<>(8);
        Map<String,String> jehjResultMap = new HashMap<>(8);
        // Collects two amounts per rule id, as strings: quantities into totalSalesResultMap and
        // totals into jehjResultMap. For the sales row gjzjxsdegdth#1 these come from entryentity2
        // and entryentity3; for any other row they come from entryentity and entryentity2. Cells
        // without an entry name or with an empty card list are skipped, and a later cell for the
        // same rule overwrites an earlier one.
        ruleFetchCellSummaryList.stream().forEach(cell->{
            if(!kd.bos.dataentity.utils.ObjectUtils.isEmpty(cell.getFetchEntryentity())
                && (dynRowNo.equals("gjzjxsdegdth#1")?"entryentity2":"entryentity").equalsIgnoreCase(cell.getFetchEntryentity())
                && !kd.bos.dataentity.utils.ObjectUtils.isEmpty(cell.getRuleFetchCardList())){
                totalSalesResultMap.put(cell.getRuleItem(),cell.getAmount().toString());
            }
            if(!kd.bos.dataentity.utils.ObjectUtils.isEmpty(cell.getFetchEntryentity())
                && (dynRowNo.equals("gjzjxsdegdth#1")?"entryentity3":"entryentity2").equalsIgnoreCase(cell.getFetchEntryentity())
                && !kd.bos.dataentity.utils.ObjectUtils.isEmpty(cell.getRuleFetchCardList())){
                jehjResultMap.put(cell.getRuleItem(),cell.getAmount().toString());
            }

        });
        // The row prefix is the part before '#', e.g. "gjzjxsdegdth#1" gives "gjzjxsdegdth"; every
        // column key is prefix followed by the column suffix.
        String prefix = dynRowNo.split("#")[0];
        // Localised label placed before each rule name in the gjzj_sx column.
        String sxPreFix = dynRowNo.equals("gjzjxsdegdth#1")?ResManager.loadKDString("本期销售: ","TcvatGjzjxsdgFetchDataPlugin_0","taxc-tcvat", new Object[0]):ResManager.loadKDString("本期采购: ","TcvatGjzjxsdgFetchDataPlugin_1","taxc-tcvat", new Object[0]);
        // One row per rule, in list order.
        for (DynamicObject fetchItem : fetchItemsByBizType) {
            HashMap<String, Object> map = new HashMap<>(8);
            map.put(prefix + "#gjzj_sx", sxPreFix + fetchItem.getString("name"));
            // A rule without a summary gets BigDecimal.ZERO, otherwise the amount's string form,
            // so this column can hold either type.
            map.put(prefix + "#gjzj_sl",
                    null == totalSalesResultMap.get(fetchItem.getString("id"))
                            ? BigDecimal.ZERO : totalSalesResultMap.get(fetchItem.getString("id")));
            // Runs before mapList.add, so mapList.size() + 1 is this row's 1-based number; the
            // first rule stamps prefix#1#gjzj_sl. The entry names passed here and below are
            // entryentity and entryentity1 whatever the row number.
            this.setReportItem(fetchItem.getLong("id"), mapList, prefix, "#gjzj_sl", "entryentity", ruleFetchMainDto);
            // 金额合计：#gjzj_jehj
            map.put(prefix + "#gjzj_jehj",
                    null == jehjResultMap.get(fetchItem.getString("id"))
                            ? BigDecimal.ZERO : jehjResultMap.get(fetchItem.getString("id")));
            this.setReportItem(fetchItem.getLong("id"), mapList, prefix, "#gjzj_jehj", "entryentity1", ruleFetchMainDto);
            // Reads the same quantity map as gjzj_sl, so both columns get the same value.
            map.put(prefix + "#gjzj_dqmj",
                    null == totalSalesResultMap.get(fetchItem.getString("id"))
                            ? BigDecimal.ZERO : totalSalesResultMap.get(fetchItem.getString("id")));
            // 平均购买单价：#gjzj_pjgmdj
            map.put(prefix + "#gjzj_pjgmdj", BigDecimal.ZERO);
            mapList.add(map);
        }
        return mapList;
    }

    @Override
    protected Map<String, Map<String, Object>> getExtendResultMap(BussinessParamsVo bussinessParamsVo, DynamicObjectCollection fetchItems) {
        // No extended results; getDynListMapByDynRowNo here never reads extenResultMap.
        return null;
    }

    @Override
    protected void dealWithRuleFetchMainDtoExtend(RuleFetchMainDto ruleFetchMainDto, DynamicObjectCollection fetchItems) {
        List<String> fetchItemIds = fetchItems.stream().map(o -> o.getString("id")).collect(Collectors.toList());
        Map<String,String> taxResultMap = new HashMap<>(8);
        // Keys are the rule ids that already have an entryentity1 summary; only the keys are read
        // afterwards.
        ruleFetchMainDto.getRuleFetchCellSummaryList().stream().forEach(cell->{
            if(!kd.bos.dataentity.utils.ObjectUtils.isEmpty(cell.getFetchEntryentity())
                && "entryentity1".equalsIgnoreCase(cell.getFetchEntryentity())){
                taxResultMap.put(cell.getRuleItem(),cell.getAmount().toString());
            }
        });
        List<String> entrytity1ExcludeItems = getEntrytity1ExcludeItems(fetchItems);
        fetchItemIds.stream().forEach(access->{
            // A rule without an entryentity1 summary, and not returned by
            // getEntrytity1ExcludeItems, gets one with zero amounts. setReportItem can then stamp
            // a gjzj_jehj report cell for it. This needs the summary list to accept additions.
            if (!taxResultMap.containsKey(access) && !entrytity1ExcludeItems.contains(access)){
                RuleFetchCellSummaryDto cellSummaryDto = new RuleFetchCellSummaryDto("tcvat_ncp_product_rule", access, access,
                        null, BigDecimal.ZERO, BigDecimal.ZERO, "entryentity1");
                ruleFetchMainDto.getRuleFetchCellSummaryList().add(cellSummaryDto);
            }
        });
    }

    /**
     * Empty here, so no rule is left out of the padding; a subclass can override it to return rule
     * ids to skip.
     */
    protected List<String> getEntrytity1ExcludeItems(DynamicObjectCollection fetchItems) {
        List<String> entrytity1ExcludeItems = new ArrayList<>(2);
        return entrytity1ExcludeItems;
    }

    /**
     * 设置报表行次
     */
    private void setReportItem(Long xmId, List<Map<String, Object>> mapList, String prefix, String suffix, String entryentity,
                               RuleFetchMainDto fetchMainDto) {
        // A null DTO or summary list leaves nothing to stamp.
        if (fetchMainDto == null) return;
        List<RuleFetchCellSummaryDto> ruleFetchCellSummaryList = fetchMainDto.getRuleFetchCellSummaryList();
        if (ruleFetchCellSummaryList == null) return;
        for (RuleFetchCellSummaryDto summaryDto : ruleFetchCellSummaryList) {
            // Matches on rule id and entry name, ignoring case, and every match gets the same
            // report item. For example, prefix "gjzjxsdygdth", second row and suffix "#gjzj_jehj"
            // give "gjzjxsdygdth#2#gjzj_jehj".
            if (summaryDto.getRuleItem().equalsIgnoreCase(xmId.toString())
                    && summaryDto.getFetchEntryentity().equalsIgnoreCase(entryentity)) {
                summaryDto.setReportItem(prefix + "#" + (mapList.size() + 1) + suffix);
            }
        }
    }
}
