/*
 * Builds the rows of the agricultural-product quantity-method dynamic list, one row per private,
 * enabled rule from tcvat_ncp_product_rule for the organisation. buildRuleFilter narrows rules to
 * the requested purpose and to products listed in standards valid for the period, and
 * getFetchItems loads the private rules. dealWithRuleFetchMainDtoExtend adds zero summaries for
 * rules with no entryentity1 result. getDynListMapByDynRowNo then reads each rule's summaries of
 * the three entries as sales total, purchased quantity and revenue. It also stamps each matching
 * summary with the report cell key of that rule's row.
 */
package kd.taxc.tcvat.business.dynamicrow.ncp.hyncpsl.hyncpsl;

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
import kd.bos.dataentity.utils.ArrayUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.rule.impl.AbstractRuleCalculateService;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCellSummaryDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.rule.dto.RuleEngineParamDto;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.tcvat.business.dynamicrow.rulefetch.AbstractGeneralDynamicRowListFetchPlugin;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 农产品-数量法-动态列表取数插件
 *
 */
public class TcvatHyncpQuantityFetchDataPlugin extends AbstractGeneralDynamicRowListFetchPlugin {

    private final static Log logger = LogFactory.getLog(TcvatHyncpQuantityFetchDataPlugin.class);

    /**
     * Used only to obtain the enable conditions added to private rule queries.
     */
    private TcvatNcpDraftAccessConfigBusiness tcvatNcpDraftAccessConfigBusiness=new TcvatNcpDraftAccessConfigBusiness();
    @Override
    protected AbstractRuleCalculateService getDraftDynCalculateService() {
        // A new calculation service is created on every call.
        return new TcvatNcpDraftDynCalculateBusiness();
    }

    @Override
    protected QFilter buildRuleFilter(Map<String, Object> extendParams, Object draftpurpose, Long orgId, Date startDate,
                                      Date endDate) {

        // Standards are looked up for the organisation and for the product whose id arrives as a
        // numeric string under hyncpmcid; a missing or non-numeric value makes Long.valueOf throw.
        QFilter orgFilter = new QFilter("useorg", "=",orgId);
        QFilter hyncpmcFilter = new QFilter("hyncpmc", "=", Long.valueOf((String)extendParams.get("hyncpmcid")));
        // A standard applies only when it covers the whole period: it starts on or before the
        // period start and either ends on or after the period end or has no end date.
        QFilter dateFilter = new QFilter("startdate", "<=", startDate)
                .and(new QFilter("enddate", ">=", endDate).or(
                        new QFilter("enddate", "is null",null)));

        DynamicObjectCollection ncpkcStand = QueryServiceHelper.query("tcvat_ncpkc_standard", "cpmc",
                new QFilter[]{orgFilter, hyncpmcFilter, dateFilter});

        // Product ids of every matching standard, duplicates kept.
        List<Long> cpmcidList = ncpkcStand.stream().map(n -> n.getLong("cpmc")).collect(Collectors.toList());


        // The purpose is matched as a substring of rulepurpose, and only rules whose cpmc is one
        // of the standards' products pass.
        return new QFilter("rulepurpose", "like", "%" + draftpurpose + "%").and(new QFilter("cpmc", "in", cpmcidList));
    }

    @Override
    protected Map<String, String> getDynRowBizTypeMap() {
        Map<String, String> dynRowBizTypeMap = new HashMap<>(8);
        //规则类型
        dynRowBizTypeMap.put("hyncpsldth#1", "");
        return dynRowBizTypeMap;
    }

    private List<DynamicObject> getPrivateRuleList(String tableName, String selectFields,Long orgId,QFilter accessWhereFilter) {
        List<DynamicObject> list = new ArrayList<>(16);
        QFilter orgQ = new QFilter("org", "=", orgId);
        // The engine's access filter and each enable condition are joined onto the org condition,
        // while the private rule type goes in as a second filter of the array.
        if(ObjectUtils.isNotEmpty(accessWhereFilter)) {
            orgQ.and(accessWhereFilter);
        }
        QFilter privateFilter = new QFilter("ruletype", "=", "private");
        List<QFilter> enableQList=tcvatNcpDraftAccessConfigBusiness.buildEnableQfilter(tableName);
        enableQList.stream().forEach(o->orgQ.and(o));
        DynamicObject[] privateAccessConfigList = BusinessDataServiceHelper.load(
                tableName,
                selectFields,
                new QFilter[]{orgQ,privateFilter}
        );
        // No matching rules give an empty list, never null.
        if (ArrayUtils.isNotEmpty(privateAccessConfigList)) {
            Collections.addAll(list, privateAccessConfigList);
        }
        return list;
    }

    @Override
    protected List<DynamicObject> getFetchItems(BussinessParamsVo bussinessParamsVo, Map<String, String> dynRowBizTypeMap) {
        // The engine parameters are built only to obtain their access filter.
        RuleEngineParamDto paramDto = getRuleEngineParamDto(bussinessParamsVo, null);
        // The select list covers the header fields plus the columns of entryentity, entryentity1
        // and entryentity2, each column suffixed with its entry's number.
        return getPrivateRuleList( "tcvat_ncp_product_rule",
                "number,name,status,creator,modifier,enable,createtime,modifytime,ruletype,org,rulepurpose,issystem,cpmc,dhzsfs,slsjzb,entryentity.datadirection,entryentity.bizname,entryentity.datatype,entryentity.conditionjson,entryentity.filtercondition,entryentity.amountfield,entryentity.table,entryentity.absolute,entryentity1.bizname1,entryentity1.table1,entryentity1.amountfield1,entryentity1.absolute1,entryentity1.datatype1,entryentity1.datadirection1,entryentity1.filtercondition1,entryentity1.conditionjson1,entryentity2.bizname2,entryentity2.table2,entryentity2.amountfield2,entryentity2.absolute2,entryentity2.datatype2,entryentity2.datadirection2,entryentity2.filtercondition2,entryentity2.conditionjson2,id,entryentity.id,entryentity.seq,entryentity1.id,entryentity1.seq,entryentity2.id,entryentity2.seq",
                Long.valueOf(bussinessParamsVo.getOrgId()), paramDto.getAccessWhereFilter());
    }

    @Override
    public List<Map<String, Object>>  getDynListMapByDynRowNo(BussinessParamsVo bussinessParamsVo, String dynRowNo,
                                                              List<DynamicObject> fetchItemsByBizType,
                                                              RuleFetchMainDto ruleFetchMainDto,
                                                              Map<String, Map<String, Object>> extenResultMap) {
        //设置报表项
        List<Map<String, Object>> mapList = new ArrayList<>(16);
        //赋值动态列表单元格取数结果
        List<RuleFetchCellSummaryDto> ruleFetchCellSummaryList = ruleFetchMainDto.getRuleFetchCellSummaryList();
        // Three lookups keyed by rule item, holding the amount as text: entryentity feeds sales
        // totals, entryentity1 purchased quantities and entryentity2 revenue. Cells without cards
        // are skipped, and a later cell for the same rule and entry overwrites an earlier one.
        Map<String, String> totalSalesResultMap = new HashMap<>(8);
        Map<String, String> outBuyQuantityResultMap = new HashMap<>(8);
        Map<String, String> incomeResultMap = new HashMap<>(8);
        ruleFetchCellSummaryList.stream().forEach(cell -> {
            //农产品销售总量
            if (!kd.bos.dataentity.utils.ObjectUtils.isEmpty(cell.getFetchEntryentity())
                    && "entryentity".equalsIgnoreCase(cell.getFetchEntryentity())
                    && !kd.bos.dataentity.utils.ObjectUtils.isEmpty(cell.getRuleFetchCardList())
            ) {
                totalSalesResultMap.put(cell.getRuleItem(), cell.getAmount().toString());
            }
            //外购农产品销售数量
            if (!kd.bos.dataentity.utils.ObjectUtils.isEmpty(cell.getFetchEntryentity())
                    && "entryentity1".equalsIgnoreCase(cell.getFetchEntryentity())
                    && !kd.bos.dataentity.utils.ObjectUtils.isEmpty(cell.getRuleFetchCardList())
            ) {
                outBuyQuantityResultMap.put(cell.getRuleItem(), cell.getAmount().toString());
            }
            //收入总额
            if (!kd.bos.dataentity.utils.ObjectUtils.isEmpty(cell.getFetchEntryentity())
                    && "entryentity2".equalsIgnoreCase(cell.getFetchEntryentity())
                    && !kd.bos.dataentity.utils.ObjectUtils.isEmpty(cell.getRuleFetchCardList())
            ) {
                incomeResultMap.put(cell.getRuleItem(), cell.getAmount().toString());
            }
        });
        // Row numbers start at 1 and follow the order of fetchItemsByBizType.
        int i = 1;
        for (DynamicObject fetchItem : fetchItemsByBizType) {
            HashMap<String, Object> map = new HashMap<>(8);
            // The prefix is the key before #, so hyncpsldth#1 gives keys such as
            // hyncpsldth#hy_name and hyncpsldth#seq.
            String prefix = dynRowNo.split("#")[0];
            map.put(prefix + "#seq", i++);
            map.put(prefix + "#hy_name", fetchItem.getString("name"));

            // Each rule needs its cpmc set, or this call fails; only the product id is written.
            map.put(prefix + "#hy_productname", fetchItem.getDynamicObject("cpmc").getLong("id"));
            map.put(prefix + "#hy_hyncp_name", bussinessParamsVo.getExtendParams().get("hyncpmcid"));
            // A rule with no result gets BigDecimal.ZERO; otherwise it gets the amount string from
            // the lookup.
            map.put(prefix + "#hy_actual_goods_sale_count", null == totalSalesResultMap.get(fetchItem.getString("id")) ?
                    BigDecimal.ZERO : totalSalesResultMap.get(fetchItem.getString("id")));
            // setReportItem runs before this row is added to mapList, so mapList.size() + 1 is
            // this row's position. For the third rule it writes
            // hyncpsldth#3#hy_actual_goods_sale_count onto that rule's entryentity summaries.
            setReportItem(fetchItem.getLong("id"), mapList, prefix, "#hy_actual_goods_sale_count", "entryentity", ruleFetchMainDto);
            map.put(prefix + "#hy_purch_sale_goods_count", null == outBuyQuantityResultMap.get(fetchItem.getString("id")) ?
                    BigDecimal.ZERO : outBuyQuantityResultMap.get(fetchItem.getString("id")));
            setReportItem(fetchItem.getLong("id"), mapList, prefix, "#hy_purch_sale_goods_count", "entryentity1", ruleFetchMainDto);
            map.put(prefix + "#hy_sales_revenue", null == incomeResultMap.get(fetchItem.getString("id")) ?
                    BigDecimal.ZERO : incomeResultMap.get(fetchItem.getString("id")));
            setReportItem(fetchItem.getLong("id"), mapList, prefix, "#hy_sales_revenue", "entryentity2", ruleFetchMainDto);
            // These two values fill the columns that TcvatHyncpHideServiceImpl hides.
            map.put(prefix + "#hy_slsjzb", fetchItem.getBigDecimal("slsjzb"));
            map.put(prefix + "#hy_dhzsfs", fetchItem.getString("dhzsfs"));
            mapList.add(map);
        }
        return mapList;
    }

    @Override
    protected Map<String, Map<String, Object>> getExtendResultMap(BussinessParamsVo bussinessParamsVo,
                                                                  DynamicObjectCollection fetchItems) {
        // No extension results are supplied.
        return null;
    }

    @Override
    protected void dealWithRuleFetchMainDtoExtend(RuleFetchMainDto ruleFetchMainDto,
                                                  DynamicObjectCollection fetchItems) {
        // Unlike getDynListMapByDynRowNo, cards are not checked here, so any entryentity1 summary,
        // even one without cards, counts as a result for its rule.
        List<String> fetchItemIds = fetchItems.stream().map(o -> o.getString("id")).collect(Collectors.toList());
        Map<String, String> taxResultMap = new HashMap<>(8);
        ruleFetchMainDto.getRuleFetchCellSummaryList().stream().forEach(cell -> {
            if (!kd.bos.dataentity.utils.ObjectUtils.isEmpty(cell.getFetchEntryentity())
                    && "entryentity1".equalsIgnoreCase(cell.getFetchEntryentity())) {
                taxResultMap.put(cell.getRuleItem(), cell.getAmount().toString());
            }
        });
        //不需要补齐entryentity1取数结果的规则
        List<String> entrytity1ExcludeItems = getEntrytity1ExcludeItems(fetchItems);
        fetchItemIds.stream().forEach(access -> {
            if (!taxResultMap.containsKey(access)
                    && !entrytity1ExcludeItems.contains(access)) {
                // The padded summary has zero amounts and no cards. The card check therefore skips
                // it when rows are built and the row shows zero, but setReportItem still assigns
                // it a report cell.
                RuleFetchCellSummaryDto cellSummaryDto = new RuleFetchCellSummaryDto(
                        "tcvat_ncp_product_rule",
                        access, access, null, BigDecimal.ZERO, BigDecimal.ZERO,
                        "entryentity1");
                ruleFetchMainDto.getRuleFetchCellSummaryList().add(cellSummaryDto);
            }
        });



    }

    /**
     * Hook returning an empty list, so by default every rule without an entryentity1 result is
     * padded; a subclass can override it to exempt rules by id.
     */
    protected List<String> getEntrytity1ExcludeItems(DynamicObjectCollection fetchItems) {
        return new ArrayList<>(2);
    }
    // 通过规则ID设置报表项
    private void setReportItem(Long xmId, List<Map<String, Object>> mapList, String prefix, String suffix, String entryentity,
                               RuleFetchMainDto fetchMainDto) {
        // Without a main DTO or summary list, no report item is assigned.
        if (fetchMainDto == null) {
            return;
        }
        List<RuleFetchCellSummaryDto> ruleFetchCellSummaryList = fetchMainDto.getRuleFetchCellSummaryList();
        if (ruleFetchCellSummaryList == null) {
            return;
        }

        for (RuleFetchCellSummaryDto summaryDto : ruleFetchCellSummaryList) {
            // Each summary needs a non-null rule item and fetch entry name. Every summary matching
            // both the rule id and the entry, ignoring case, gets the same report cell key.
            if (!summaryDto.getRuleItem().equalsIgnoreCase(xmId.toString())) {
                continue;
            }
            if (summaryDto.getFetchEntryentity().equalsIgnoreCase(entryentity)) {
                summaryDto.setReportItem(prefix + "#" + (mapList.size() + 1) + suffix);
            }
        }
    }




}
