/*
 * Builds the rows of the dynamic-row sections of a tax form from rule-engine fetch results,
 * leaving the choice of rows, rules, filter and calculation service to subclasses. Both entry
 * points, query and globalDynrowQuery, go through batchFetchDynRowList. That method validates the
 * parameters, gets the row-number map and the rule items from hooks, and runs the rule engine. It
 * then pads missing results with zero cells, lets the subclass build each row list, and finally
 * hands the fetch results to RuleFetchServiceImpl.addCellData. Subclasses can label cells with
 * setReportItem while rows are being built, because the cell data is passed on only after that
 * step.
 */
package kd.taxc.tcvat.business.dynamicrow.rulefetch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.util.ExceptionUtils;
import kd.taxc.bdtaxr.business.rule.impl.AbstractRuleCalculateService;
import kd.taxc.bdtaxr.business.rulefetch.RuleFetchServiceImpl;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCellSummaryDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.rule.dto.RuleEngineParamDto;
import kd.taxc.bdtaxr.common.tctb.common.util.ObjectUtils;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

import org.apache.commons.collections.CollectionUtils;

/**
 * 动态行取数通用类
 *
 */
public abstract class AbstractGeneralDynamicRowListFetchPlugin extends AbstractDynamicListBasePlugin {

    private static final Log logger = LogFactory.getLog(AbstractGeneralDynamicRowListFetchPlugin.class);
    /**
     * Key in the business params' extend map under which the template id is stored as a Long; it
     * is cast directly, so another type there fails with ClassCastException.
     */
    protected static final String TEMPLATE_ID = "templateId";

    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        logger.info("start AbstractGeneralDynamicRowListFetchPlugin query");
        Map<String, List<Map<String, Object>>> fetchItemListMap = this.batchFetchDynRowList(bussinessParamsVo);
        if (fetchItemListMap == null) {
            return new ArrayList<>();
        }
        String dynRowNo = bussinessParamsVo.getExtendParams().get("dynRowNo").toString();
        return fetchItemListMap.get(dynRowNo) == null ? new ArrayList<>() : fetchItemListMap.get(dynRowNo);
    }

    @Override
    public List<DynamicRowModel> globalDynrowQuery(BussinessParamsVo bussinessParamsVo) {
        logger.info("start AbstractGeneralDynamicRowListFetchPlugin globalDynrowQuery");
        Map<String, Object> extendParams = bussinessParamsVo.getExtendParams();
        Long templateId = (Long) extendParams.get(TEMPLATE_ID);
        Map<String, List<Map<String, Object>>> fetchItemListMap = this.batchFetchDynRowList(bussinessParamsVo);
        return this.buildGlobalDynRow(templateId, fetchItemListMap);
    }

    /**
     * A null map (no row types or no fetch items upstream) gives an empty list, matching how query
     * treats null.
     */
    private List<DynamicRowModel> buildGlobalDynRow(Long templateId, Map<String, List<Map<String, Object>>> fetchItemListMap) {
        List<DynamicRowModel> list = new ArrayList<>(8);
        if (null == fetchItemListMap) {
            return list;
        }
        for (Map.Entry<String, List<Map<String, Object>>> entry : fetchItemListMap.entrySet()) {
            DynamicRowModel dynamicRowModel = new DynamicRowModel();
            dynamicRowModel.setTemplateId(templateId);
            dynamicRowModel.setDynRowNo(entry.getKey());
            List<Map<String, String>> rowList = new ArrayList<>(8);
            // Each cell value is converted to a string with ObjectUtils.getStringByType, because
            // the model holds string-valued rows while the fetch results hold objects.
            entry.getValue().stream().forEach(row -> {
                rowList.add(new HashMap<String, String>() {
                    {
                        for (Map.Entry<String, Object> rowEntry : row.entrySet()) {
                            this.put(rowEntry.getKey(), ObjectUtils.getStringByType(rowEntry.getValue()));
                        }
                    }
                });
            });
            dynamicRowModel.setRowList(rowList);
            list.add(dynamicRowModel);
        }
        return list;
    }

    /**
     * The two empty outcomes differ: missing dates, template id or org give an empty map, while an
     * empty row-type map or no fetch items give null; both callers treat null as no rows.
     */
    private Map<String, List<Map<String, Object>>> batchFetchDynRowList(BussinessParamsVo bussinessParamsVo) {
        // 返回结果
        Map<String, List<Map<String, Object>>> result = new HashMap<>(8);
        Map<String, Object> extendParams = bussinessParamsVo.getExtendParams();
        logger.info("start AbstractGeneralDynamicRowListFetchPlugin batchFetchDynRowList");
        if ((bussinessParamsVo.getStartDate() == null || bussinessParamsVo.getEndDate() == null) || extendParams.get(TEMPLATE_ID) == null || bussinessParamsVo.getOrgId() == null) {
            return result;
        }
        logger.info("start AbstractGeneralDynamicRowListFetchPlugin bussinessParamsVo");
        //获取该动态行号的业务类类型（用于map分类）
        Map<String, String> dynRowBizTypeMap = this.getDynRowBizTypeMapByCondition(bussinessParamsVo);
        if (null == dynRowBizTypeMap || kd.bos.dataentity.utils.ObjectUtils.isEmpty(dynRowBizTypeMap)) {
            return null;
        }
        //获取子规则信息
        List<DynamicObject> ruleList = this.getFetchItems(bussinessParamsVo, dynRowBizTypeMap);
        // Copies the plain list into a DynamicObjectCollection, the type the later steps expect;
        // with the default getFetchItems the list is empty, so the method returns null.
        DynamicObjectCollection fetchItems = ruleList.stream().collect(Collectors.toCollection(DynamicObjectCollection::new));
        if (null == fetchItems || kd.bos.dataentity.utils.ObjectUtils.isEmpty(fetchItems)) {
            return null;
        }
        logger.info("start AbstractGeneralDynamicRowListFetchPlugin fetchItems" + fetchItems.size());
        // 获取规则取数结果
        RuleFetchMainDto ruleFetchMainDto = this.calculateRuleAccess(bussinessParamsVo, fetchItems);
        logger.info("得到取数计算结果：{}", ruleFetchMainDto.getRuleFetchCellSummaryList() == null ? 0 : ruleFetchMainDto.getRuleFetchCellSummaryList().size());
        // 整理取数结果
        this.dealWithRuleFetchMainDto(ruleFetchMainDto, fetchItems);
        buildFetchDynRowList(bussinessParamsVo, result, dynRowBizTypeMap, fetchItems, ruleFetchMainDto);
        // Cell data is passed on only when there are summary cells, after row building, so any
        // report items assigned through setReportItem are included.
        if (!kd.bos.dataentity.utils.ObjectUtils.isEmpty(ruleFetchMainDto) && !kd.bos.dataentity.utils.ObjectUtils.isEmpty(ruleFetchMainDto.getRuleFetchCellSummaryList())) {
            RuleFetchServiceImpl ruleFetchService = new RuleFetchServiceImpl();
            ruleFetchService.addCellData(ruleFetchMainDto);
        }
        return result;

    }

    protected void buildFetchDynRowList(BussinessParamsVo bussinessParamsVo, Map<String, List<Map<String, Object>>> result, Map<String, String> dynRowBizTypeMap, DynamicObjectCollection fetchItems, RuleFetchMainDto ruleFetchMainDto) {
        // Collects the numbers of rows that got an empty list, logged together after the loop.
        List<String> infos = new ArrayList<>(16);
        //计算每个动态行的值
        for (Map.Entry<String, String> entry : dynRowBizTypeMap.entrySet()) {
            //得到动态行号
            String dynRowNo = entry.getKey();
            // Every row number receives a copy of the full fetch item collection; it is not
            // narrowed by the map's value.
            List<DynamicObject> fetchItemsByBizType = fetchItems.stream().collect(Collectors.toList());
            if (CollectionUtils.isEmpty(fetchItemsByBizType)) {
                result.put(dynRowNo, new ArrayList<>());
                infos.add("buildFetchDynRowList sign zero number is:" + dynRowNo);
                continue;
            }
            // Recomputed for each row with identical arguments; the default returns null.
            Map<String, Map<String, Object>> extendResultMap = getExtendResultMap(bussinessParamsVo, fetchItems);
            List<Map<String, Object>> mapList = this.getDynListMapByDynRowNo(bussinessParamsVo, dynRowNo, fetchItemsByBizType, ruleFetchMainDto, extendResultMap);
            result.put(dynRowNo, mapList);
        }
        logger.info(infos.toString());
    }

    /*
     * @Description 整理取数结果。
     **/
    protected void dealWithRuleFetchMainDto(RuleFetchMainDto ruleFetchMainDto, DynamicObjectCollection fetchItems) {
        //rule fetch result.
        List<String> fetchItemIds = fetchItems.stream().map(o -> o.getString("id")).collect(Collectors.toList());
        Map<String, String> amountResultMap = new HashMap<>(8);
        // Only cells whose fetch entry is "entryentity" (case-insensitive) count as having a
        // result.
        ruleFetchMainDto.getRuleFetchCellSummaryList().stream().forEach(cell -> {
            if (!kd.bos.dataentity.utils.ObjectUtils.isEmpty(cell.getFetchEntryentity())
                    && "entryentity".equalsIgnoreCase(cell.getFetchEntryentity())) {
                amountResultMap.put(cell.getRuleItem(), cell.getAmount().toString());
            }
        });
        List<String> entrytityexcludeItems = getEntrytityExcludeItems(fetchItems);
        //计算没分录取数结果为0.
        fetchItemIds.stream().forEach(access -> {
            // Example: items 101 and 102 with an "entryentity" cell only for 101 add a zero cell
            // for 102, unless a subclass lists 102 as excluded.
            if (!amountResultMap.containsKey(access) && !entrytityexcludeItems.contains(access)) {
                // The zero cell carries the item id in two positions, two zero amounts and the
                // "entryentity" marker, so it looks like a real entry-level result.
                RuleFetchCellSummaryDto cellSummaryDto = new RuleFetchCellSummaryDto(
                        "tcvat_ncp_product_rule",
                        access,
                        access,
                        null,
                        BigDecimal.ZERO,
                        BigDecimal.ZERO,
                        "entryentity");
                ruleFetchMainDto.getRuleFetchCellSummaryList().add(cellSummaryDto);
            }
        });
        dealWithRuleFetchMainDtoExtend(ruleFetchMainDto, fetchItems);
    }

    /**
     * Hook run after zero-padding for subclass-specific adjustments of the results; does nothing
     * by default.
     */
    protected void dealWithRuleFetchMainDtoExtend(RuleFetchMainDto ruleFetchMainDto, DynamicObjectCollection fetchItems) {
    }

    /**
     * Ids returned here get no zero cell; the default excludes nothing.
     */
    protected List<String> getEntrytityExcludeItems(DynamicObjectCollection fetchItems) {
        return new ArrayList<>(2);
    }

    /**
     * Lets a subclass pick the row-number map from the parameters; by default it ignores them and
     * uses the fixed map.
     */
    protected Map<String, String> getDynRowBizTypeMapByCondition(BussinessParamsVo bussinessParamsVo) {
        return this.getDynRowBizTypeMap();
    }

    protected Map<String, Map<String, Object>> getExtendResultMap(BussinessParamsVo bussinessParamsVo, DynamicObjectCollection fetchItems) {
        return null;
    }

    /**
     * @Description build the row list of the given dynamic row number.
     */
    public abstract List<Map<String, Object>> getDynListMapByDynRowNo(BussinessParamsVo bussinessParamsVo, String dynRowNo, List<DynamicObject> fetchItemsByBizType, RuleFetchMainDto ruleFetchMainDto, Map<String, Map<String, Object>> extendResultMap);

    /**
     * @Description get BizType Map. Needs to be implemented.
     */
    protected abstract Map<String, String> getDynRowBizTypeMap();

    /**
     * Default returns no rule items, which makes the batch return null; subclasses override it to
     * load their rules.
     */
    protected List<DynamicObject> getFetchItems(BussinessParamsVo bussinessParamsVo, Map<String, String> dynRowBizTypeMap) {
        List<DynamicObject> ruleList = new ArrayList<>(10);
        return ruleList;
    }

    /**
     * @Description calculate the rule.
     */
    private RuleFetchMainDto calculateRuleAccess(BussinessParamsVo bussinessParamsVo, DynamicObjectCollection fetchItems) {
        RuleFetchMainDto ruleFetchMainDto = new RuleFetchMainDto();
        // An empty collection skips the engine entirely.
        if (CollectionUtils.isEmpty(fetchItems)) {
            return ruleFetchMainDto;
        }
        // A set, so duplicate item ids are sent once.
        Set<Long> ids = fetchItems.stream().map(m -> m.getLong("id")).collect(Collectors.toSet());
        // Built before the try block, so a parse failure of the org id propagates instead of being
        // logged.
        RuleEngineParamDto paramDto = getRuleEngineParamDto(bussinessParamsVo, ids);
        try {
            // A null param dto (no "draftpurpose" in the extend params) means no calculation and
            // an empty result.
            if (kd.bos.dataentity.utils.ObjectUtils.isEmpty(paramDto)) {
                return ruleFetchMainDto;
            }
            //计算公式
            AbstractRuleCalculateService service = getDraftDynCalculateService();
            List<RuleFetchMainDto> ruleFetchMainDtoList = service.calculateRuleAccess(paramDto);
            // Only the first dto returned by the service is used.
            return ruleFetchMainDtoList.get(0);
        } catch (Exception e) {
            String exceptionStackTraceMessage = ExceptionUtils.getExceptionStackTraceMessage(e);
            logger.error("动态行取数报错:{}", exceptionStackTraceMessage);
            return ruleFetchMainDto;
        }
    }

    protected abstract AbstractRuleCalculateService getDraftDynCalculateService();

    /**
     * Returns null when "draftpurpose" is empty, which calculateRuleAccess treats as nothing to
     * calculate.
     */
    protected RuleEngineParamDto getRuleEngineParamDto(BussinessParamsVo bussinessParamsVo, Set<Long> ids) {
        Map<String, Object> extendParams = bussinessParamsVo.getExtendParams();
        Object draftpurpose = extendParams.get("draftpurpose");
        if (kd.bos.dataentity.utils.ObjectUtils.isEmpty(draftpurpose)) {
            return null;
        }
        Long templateId = (Long) extendParams.get(TEMPLATE_ID);
        // The org id arrives as a string and must parse as a long.
        Long orgId = Long.parseLong(bussinessParamsVo.getOrgId());
        Date startDate = bussinessParamsVo.getStartDate();
        Date endDate = bussinessParamsVo.getEndDate();
        QFilter accessWhereFilter = buildRuleFilter(extendParams, draftpurpose, orgId, startDate, endDate);
        // Writes the start date into the caller's extend map, which is also the map passed to the
        // engine, so the change is visible to later steps and to the caller.
        extendParams.put("originalSkssqq", startDate);
        return new RuleEngineParamDto(orgId, startDate, endDate, templateId, accessWhereFilter, null, extendParams);
    }

    protected abstract QFilter buildRuleFilter(Map<String, Object> extendParams, Object draftpurpose, Long orgId, Date startDate, Date endDate);

    /**
     * Labels every summary cell whose rule item equals xmId (ignoring case) as prefix#n#suffix,
     * where n is the list size plus one. Called before a row is appended, this is that row's
     * 1-based position: with prefix "p", suffix "s" and two rows already present the label is
     * "p#3#s".
     */
    protected void setReportItem(Long xmId, List<Map<String, Object>> mapList, String prefix, String suffix, RuleFetchMainDto fetchMainDto) {
        if (fetchMainDto == null) {
            return;
        }
        List<RuleFetchCellSummaryDto> ruleFetchCellSummaryList = fetchMainDto.getRuleFetchCellSummaryList();
        if (ruleFetchCellSummaryList == null) {
            return;
        }
        for (RuleFetchCellSummaryDto summaryDto : ruleFetchCellSummaryList) {
            if (summaryDto.getRuleItem().equalsIgnoreCase(xmId.toString())) {
                summaryDto.setReportItem(prefix + "#" + (mapList.size() + 1) + "#" + suffix);
            }
        }
    }

}
