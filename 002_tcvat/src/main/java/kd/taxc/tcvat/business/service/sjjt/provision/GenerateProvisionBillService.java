/*
 * Turns tax accrual drafts into provision bill requests and sends them to a remote tax provision
 * service. createRequestParam loads the drafts and looks up provision rules by organization,
 * template type and tax type. It then fetches rule amounts for each draft's tax period and totals
 * them per draft and provision item. createParamsMap turns each total into one request map,
 * starting from an extension plugin's map and adding draft fields. The service's reply lists the
 * bill numbers that succeeded, and draftMap, filled while the requests are built, maps them back
 * to draft ids.
 */
package kd.taxc.tcvat.business.service.sjjt.provision;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.extplugin.PluginProxy;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.taxc.bdtaxr.business.subplugin.provision.IProvisionFieldSubPlugin;
import kd.taxc.bdtaxr.business.subplugin.provision.args.ProvisionFieldBeforeArgs;
import kd.taxc.bdtaxr.business.subplugin.provision.impl.DefaultProvisionFieldSubPlugin;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.dto.ProvisionRuleAmountDto;
import kd.taxc.bdtaxr.common.dto.ProvisionRuleFetchDto;
import kd.taxc.bdtaxr.common.dto.ProvisionRuleQueryDto;
import kd.taxc.bdtaxr.common.dto.ProvisionRuleResultDto;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.TaxationSysEnum;
import kd.taxc.bdtaxr.common.helper.ProvisionOpHelper;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.provision.ProvisionRuleDataServiceHelper;
import kd.taxc.tcvat.business.service.sjjt.provisionitem.ProvisionItemStrategy;
import kd.taxc.tcvat.business.service.sjjt.provisionitem.ProvisionItemStrategyFactory;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

public class GenerateProvisionBillService {
    /**
     * 预提项
     */
    public static final String ITP_PROVISTON_ITEM = "itp_proviston_item";
    /**
     * 税金计提底稿
     */
    public static final String TCVAT_SJJT_DRAFT_QUERY = "tcvat_sjjt_draft_query";
    /**
     * 申报表主单
     */
    public static final String TPO_DECLARE_MAIN_TSD = "tpo_declare_main_tsd";

    private static final Log LOGGER = LogFactory.getLog(GenerateProvisionBillService.class);

    /**
     * Returns a map keyed true and false, each holding draft ids. Only the true map gets entries,
     * and their values are empty strings.
     */
    public Map<Boolean, Map<Long, String>> generateProvisionBill(List<Long> draftIdList) {
        ArrayList<Object> requestParamList = new ArrayList<>(12);
        Map<Boolean, Map<Long, String>> responseMap = new HashMap<>();
        Map<Long, String> successMap = new HashMap<>();
        Map<Long, String> failMap = new HashMap<>();
        responseMap.put(true, successMap);
        responseMap.put(false, failMap);
        // On null or empty input, both maps come back empty and the remote service is not called.
        if (ObjectUtils.isEmpty(draftIdList)) {
            return responseMap;
        }
        Map<String, Long> draftMap = new HashMap<>(12);
        // Both requestParamList and draftMap are filled here as output arguments, and both must be
        // ready before the call and the reply below.
        createRequestParam(draftIdList, requestParamList, draftMap);
        // Sends all requests in one JSON string, so every draft goes in a single remote call. The
        // call still goes out if no request was built.
        String responseList = (String) DispatchServiceHelper.invokeBizService("taxc", "tctb", "TaxprovisionService", "createTaxprovision", new Object[]{SerializationUtils.toJsonString(requestParamList)});
        BaseResult data = SerializationUtils.fromJsonString(responseList, BaseResult.class);
        // If the code is not OK, both maps stay empty and no per-draft result is read.
        if (data.getCode().equals(BaseResult.OK)) {
            List<Map<String, String>> responses = (List<Map<String, String>>) data.getData();
            responses.stream().forEach(rowMap -> {
                for (Map.Entry<String, String> entry : rowMap.entrySet()) {
                    String draftBillNo = entry.getKey();
                    // Each key in a reply row is a draft bill number, and draftMap turns it back
                    // into the draft id.
                    successMap.put(draftMap.get(draftBillNo), "");
                }
            });
        }
        return responseMap;
    }

    /**
     * Works in two stages: rules are found from query DTOs, then amounts from fetch DTOs. If
     * either stage returns no data, nothing is added to requestParamList.
     */
    private void createRequestParam(List<Long> draftIdList, ArrayList<Object> requestParamList, Map<String, Long> draftMap) {
        DynamicObject[] draftObjects = BusinessDataServiceHelper.load(draftIdList.toArray(), MetadataServiceHelper.getDataEntityType(TCVAT_SJJT_DRAFT_QUERY));
        List<ProvisionRuleQueryDto> queryDtoList = new ArrayList<>(draftObjects.length);
        for (DynamicObject draftObject : draftObjects) {
            // Builds one query per tax type id for every draft, so each draft yields four rule
            // queries.
            List<Long> taxTypeIds = getTaxTypeIds();
            for (Long taxTypeId : taxTypeIds) {
                ProvisionRuleQueryDto dto = new ProvisionRuleQueryDto();
                dto.setOrgId(draftObject.getDynamicObject("org").getLong("id"));
                dto.setTaxationsysId(TaxationSysEnum.CHAIN_MAINLAND.getId());
                dto.setTaxtype(taxTypeId);
                dto.setTemplateType(draftObject.getString("templatetype"));
                queryDtoList.add(dto);
            }
            // Bill number to id, used later to match the service reply. If two drafts share a bill
            // number, the later draft wins.
            draftMap.put(draftObject.getString("billno"), draftObject.getLong("id"));
        }
        TaxResult<List<ProvisionRuleResultDto>> provisionRules = ProvisionRuleDataServiceHelper.getProvisionRules(queryDtoList);
        List<ProvisionRuleResultDto> data = provisionRules.getData();
        if (CollectionUtils.isNotEmpty(data)) {
            // Groups rule results by "orgId_templateType", the same key built for each draft
            // below.
            Map<String, List<ProvisionRuleResultDto>> ruleMaps = data.stream().collect(Collectors.groupingBy(o -> o.getOrgId() + "_" + o.getTemplateType()));
            // Indexes every rule object by id. When several results return the same rule, the
            // first one is kept.
            Map<Long, DynamicObject> ruleIdMap = data.stream().map(ProvisionRuleResultDto::getRules).flatMap(Collection::stream).collect(Collectors.toMap(o -> o.getLong("id"), o -> o, (o1, o2) -> o1));
            List<ProvisionRuleFetchDto> fetchDtoList = new ArrayList<>();
            Map<Long, DynamicObject> draftIdMap = new HashMap<>(draftObjects.length);
            for (DynamicObject draftObject : draftObjects) {
                draftIdMap.put(draftObject.getLong("id"), draftObject);
                String key = draftObject.getDynamicObject("org").getLong("id") + "_" + draftObject.getString("templatetype");
                // A draft with no matching rule group adds no fetch request and so gets no
                // provision bill.
                List<ProvisionRuleResultDto> ruleResultDtoList = ruleMaps.get(key);
                if (CollectionUtils.isNotEmpty(ruleResultDtoList)) {
                    for (ProvisionRuleResultDto ruleResultDto : ruleResultDtoList) {
                        List<Long> ruleIds = ruleResultDto.getRuleIds();
                        // One fetch request per rule, tied to the draft id and its period from
                        // skssqq to skssqz.
                        for (Long ruleId : ruleIds) {
                            ProvisionRuleFetchDto fetchDto = new ProvisionRuleFetchDto();
                            fetchDto.setId(draftObject.getLong("id"));
                            fetchDto.setOrgId(draftObject.getDynamicObject("org").getLong("id"));
                            fetchDto.setStartDate(draftObject.getDate("skssqq"));
                            fetchDto.setEndDate(draftObject.getDate("skssqz"));
                            fetchDto.setRuleId(ruleId);
                            fetchDtoList.add(fetchDto);
                        }
                    }
                }
            }
            TaxResult<List<ProvisionRuleAmountDto>> amountResultList = ProvisionRuleDataServiceHelper.getProvisionRuleAmount(fetchDtoList);
            List<ProvisionRuleAmountDto> resultList = amountResultList.getData();
            if (CollectionUtils.isNotEmpty(resultList)) {
                Map<String, BigDecimal> amountMap = new HashMap<>();
                Map<Long, DynamicObject> itemMap = new HashMap<>();
                for (ProvisionRuleAmountDto amountDto : resultList) {
                    DynamicObject rule = ruleIdMap.get(amountDto.getRuleId());
                    // Amounts whose rule is unknown, or whose rule has no provision item, are
                    // skipped.
                    if (rule == null || rule.get("provistonitem") == null) {
                        continue;
                    }
                    DynamicObject item = rule.getDynamicObject("provistonitem");
                    long itemId = item.getLong("id");
                    itemMap.put(itemId, item);
                    Long draftId = amountDto.getId();
                    // The key "draftId_itemId" gathers all rules that point to the same item on
                    // the same draft, for example 100 and 50 from two rules becoming 150.
                    String key = draftId + "_" + itemId;
                    BigDecimal total = amountMap.getOrDefault(key, BigDecimal.ZERO);
                    // 预提项有策略时，金额取自底稿数据
                    ProvisionItemStrategy strategy = ProvisionItemStrategyFactory.getStrategy(draftIdMap.get(draftId).getString("templatetype"), item.getString("number"));
                    // With a strategy, the amount comes from calculateTotalTax on the draft rather
                    // than from the fetched rule amount.
                    BigDecimal fetchAmount = strategy == null ? amountDto.getFetchAmount() : strategy.calculateTotalTax(draftId);
                    // Under the NTE-ZERO condition a zero amount is dropped before it is stored. A
                    // key that only ever gets zeros never enters amountMap, so no bill is built
                    // for it.
                    if ("NTE-ZERO".equals(rule.getString("generatecondition")) && BigDecimal.ZERO.compareTo(fetchAmount) == 0) {
                        continue;
                    }
                    // Without a strategy, amounts add up. With one, each pass replaces the total,
                    // because the strategy already returns the whole draft-level amount; adding
                    // would count it again for each rule.
                    total = strategy == null ? total.add(fetchAmount) : fetchAmount;
                    amountMap.put(key, total);
                }
                for (Map.Entry<String, BigDecimal> entry : amountMap.entrySet()) {
                    String key = entry.getKey();
                    String[] split = key.split("_");
                    // Both parts are numeric ids, so a well-formed key splits into exactly two
                    // parts.
                    if (split.length == 2) {
                        long draftId = Long.parseLong(split[0]);
                        long itemId = Long.parseLong(split[1]);
                        BigDecimal amount = entry.getValue();
                        // itemMap is filled for every item that reaches amountMap, so the lookup
                        // finds the item whose tax type goes into slot 1.
                        Long[] provisionItemArray = {itemId, itemMap.get(itemId).getLong("taxtype.id")};
                        DynamicObject draft = draftIdMap.get(draftId);
                        // Only drafts loaded at the start are turned into requests.
                        if (draft != null) {
                            requestParamList.add(createParamsMap(provisionItemArray, amount, draft));
                        }
                    }
                }
            }
        }
    }


    /**
     * 涉及的税种
     */
    private List<Long> getTaxTypeIds() {
        return Arrays.asList(1L, 6L, 19L, 20L);
    }

    /**
     * 创建预提请求参数
     *
     * @param provisionItemArray 预提项信息数组 0:id, 1:tax_type_id
     * @param amount             计提金额
     * @param draftDynmicObject  计提底稿DynamicObject
     * @return 创建预提请求参数map
     */
    private Map<String, Object> createParamsMap(Long[] provisionItemArray, BigDecimal amount, DynamicObject draftDynmicObject) {
        Map<String, Object> map = new HashMap<>(16);
        if (draftDynmicObject == null) {
            return map;
        }
        // The plugin proxy uses the default field sub-plugin unless an extension replaces it.
        PluginProxy<IProvisionFieldSubPlugin> pluginProxy = PluginProxy.create(new DefaultProvisionFieldSubPlugin(), IProvisionFieldSubPlugin.class, "kd.taxc.bdtaxr.business.subplugin.provision.IProvisionFieldSubPlugin", null);
        ProvisionFieldBeforeArgs args = new ProvisionFieldBeforeArgs();
        args.setId(draftDynmicObject.getLong("id"));
        args.setDraftEntity(draftDynmicObject.getDynamicObjectType().getName());
        // If the plugin returns maps, the first one becomes the base, and the fields set below
        // overwrite any keys it shares with them.
        List<Map<String, Object>> list = pluginProxy.callReplaceIfPresent(plugin -> plugin.beforeSave(args));
        if (list != null && list.size() > 0) {
            map = list.get(0);
        }
        map.put("coins", 1);
        // 预提项id
        map.put("provistonitem", provisionItemArray[0]);
        // 税务组织
        map.put("taxorg", draftDynmicObject.getLong("org.id"));
        // 税制
        map.put("taxsystem", draftDynmicObject.getLong("taxsystem.id"));
        // 税种
        map.put("taxtype", provisionItemArray[1]);
        // 开始日期
        map.put("startdate", draftDynmicObject.get("skssqq"));
        // 结束日期
        map.put("enddate", draftDynmicObject.get("skssqz"));
        // 源单编号
        map.put("entitynumber", draftDynmicObject.getString("billno"));
        // 账套类型
        map.put("accountsettype", "");
        // 源底稿类型
        String templatetype = draftDynmicObject.getString("templatetype");
        // The raw template type is converted by ProvisionOpHelper before it is stored as the
        // source draft type.
        map.put("sourcedrafttype", ProvisionOpHelper.getTemplateType(templatetype));
        // 源单实体
        map.put("entitytype", TPO_DECLARE_MAIN_TSD);
        // 核算组织
        TaxResult<Long> orgId = OrgRelationDataServiceHelper.getDefaultAccountingOrgIdByTaxcOrgId(draftDynmicObject.getLong("org.id"));
        map.put("accountorg", orgId.getData());
        // 计提日期
        map.put("entrydate", draftDynmicObject.getDate("skssqz"));
        // This is the per draft and per item total built in createRequestParam.
        map.put("total", amount);
        // Creator and modifier are both the user of the current request.
        map.put("creator", RequestContext.get().getCurrUserId());
        map.put("modifier", RequestContext.get().getCurrUserId());
        return map;
    }
}
