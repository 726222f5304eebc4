/*
 * Rule engine for "tcvat_ncp_product_rule" configurations, getting its access configurations from
 * a single shared TcvatNcpDraftAccessConfigBusiness. businessHandler runs three steps in order:
 * match configurations per org, gather their amounts per org, and fold those amounts into a
 * RuleFetchMainDto. handleBuildRuleAccessDetailDto turns one configuration's entry rows into
 * detail DTOs keyed by entry name. handleBuildRuleFetchMainDto builds one cell summary per entry,
 * each holding one card with that entry's detail lines and summed amounts. The fetch service
 * result then decides whether the filled DTO or an empty one is returned.
 */
package kd.taxc.tcvat.business.dynamicrow.ncp.hyncpsl.hyncpsl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.property.EntryProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.taxc.bdtaxr.business.rule.RuleAccessConfigService;
import kd.taxc.bdtaxr.business.rule.impl.AbstractRuleEngineService;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCardDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchCellSummaryDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchDetailDto;
import kd.taxc.bdtaxr.common.dto.rulefetch.RuleFetchMainDto;
import kd.taxc.bdtaxr.common.rule.dto.RuleAccessDetailDto;
import kd.taxc.bdtaxr.common.rule.dto.RuleEngineParamDto;

import org.apache.commons.lang3.ObjectUtils;

public class TcvatNcpDraftDynRuleEngineBusiness extends AbstractRuleEngineService {
    /**
     * The logger is created for AbstractRuleEngineService, so this class's log lines appear under
     * the base class's category.
     */
    private static Log logger = LogFactory.getLog(AbstractRuleEngineService.class);

    public TcvatNcpDraftDynRuleEngineBusiness() {
        this.accessConfigEntityName = "tcvat_ncp_product_rule";
    }

    protected RuleAccessConfigService registerRuleAccessConfigService() {
        // Every engine instance returns the same access config service, taken from the holder
        // class below.
        return getRuleFetchBusiness();
    }

    public static RuleAccessConfigService getRuleFetchBusiness() {
        return TcvatNcpDraftDynRuleEngineBusiness.RuleAccessConfigServiceInner.ruleFetchBusiness;
    }

    /**
     * Step order matters: amounts need the matched configurations, and the main DTO needs the
     * amounts.
     */
    public RuleFetchMainDto businessHandler(RuleEngineParamDto engineParamDto) {
        Map<Long, List<DynamicObject>> orgMatchAccessConfigMap = this.getAllOrgMatchAccessConfigMap(engineParamDto);
        List<Map<Long, List<Map<String, List<RuleAccessDetailDto>>>>> allOrgAccessAmount = this.getAllOrgAccessAmount(engineParamDto, orgMatchAccessConfigMap);
        RuleFetchMainDto ruleFetchMainDto = this.handleBuildRuleFetchMainDto(engineParamDto, allOrgAccessAmount);
        // When the fetch service returns 0, an empty DTO carrying only org, period and template is
        // returned instead of the built one, and no draft handling is called.
        if (0L == this.callRuleFetchService(ruleFetchMainDto)) {
            return new RuleFetchMainDto(engineParamDto.getTaxOrgId(), engineParamDto.getSkssqq(), engineParamDto.getSkssqz(), engineParamDto.getTemplateId());
        } else {
            this.saveOrDelDraftData(ruleFetchMainDto);
            return ruleFetchMainDto;
        }
    }

    /**
     * Only the result for the engine's own tax org is used. Summaries are built from entry names
     * that start with entryentity; other keys are ignored.
     */
    protected RuleFetchMainDto handleBuildRuleFetchMainDto(RuleEngineParamDto engineParamDto, List<Map<Long, List<Map<String, List<RuleAccessDetailDto>>>>> allOrgAccessResult) {
        logger.info("start handleBuildRuleFetchMainDto");
        RuleFetchMainDto ruleFetchMainDto = new RuleFetchMainDto(engineParamDto.getTaxOrgId(), engineParamDto.getSkssqq(), engineParamDto.getSkssqz(), engineParamDto.getTemplateId());
        // The first map containing the tax org id is taken; if none does, an empty map is used and
        // the DTO comes back with no summaries.
        Map<Long, List<Map<String, List<RuleAccessDetailDto>>>> orgAccessResult = (Map)allOrgAccessResult.stream().filter((o) -> {
            return o.containsKey(engineParamDto.getTaxOrgId());
        }).findFirst().orElseGet(HashMap::new);
        Iterator orgResultIterator = orgAccessResult.entrySet().iterator();

        while(orgResultIterator.hasNext()) {
            Map.Entry<Long, List<Map<String, List<RuleAccessDetailDto>>>> singleOrgAccessResult = (Map.Entry)orgResultIterator.next();
            List<Map<String, List<RuleAccessDetailDto>>> allAccessConfigResultList = (List)singleOrgAccessResult.getValue();
            List<RuleFetchCellSummaryDto> ruleFetchCellSummaryList = new ArrayList();
            // The list is still empty when it is added here; rows reach the main DTO through
            // setRuleFetchCellSummaryList inside the loop, which points the DTO at this list.
            ruleFetchMainDto.getRuleFetchCellSummaryList().addAll(ruleFetchCellSummaryList);
            Iterator configResultIterator = allAccessConfigResultList.iterator();

            while(configResultIterator.hasNext()) {
                Map<String, List<RuleAccessDetailDto>> singleAccessConfigResultMap = (Map)configResultIterator.next();
                singleAccessConfigResultMap.entrySet().stream().filter((entry) -> {
                    return ((String)entry.getKey()).startsWith(entryentity);
                }).forEach((entry) -> {
                    String entryName = (String)entry.getKey();
                    List<RuleAccessDetailDto> accessDetailDtoList = (List)entry.getValue();
                    List<RuleFetchDetailDto> ruleFetchDetailDtoList = new ArrayList(accessDetailDtoList.size());
                    BigDecimal sumFetchAmount = BigDecimal.ZERO;
                    BigDecimal sumOriginAmount = BigDecimal.ZERO;
                    DynamicObject accessConfigObject = null;

                    for (RuleAccessDetailDto accessDetailDto : accessDetailDtoList) {
                        // The rule id and name come from the first detail that carries a
                        // configuration object; later details do not change them.
                        if (ObjectUtils.isEmpty(accessConfigObject)) {
                            accessConfigObject = accessDetailDto.getAccessConfigObject();
                        }

                        RuleFetchDetailDto fetchDetailDto = new RuleFetchDetailDto(accessDetailDto.getSkssqq(), accessDetailDto.getSkssqz(), accessDetailDto.getBizName(), accessDetailDto.getDataSource(), accessDetailDto.getAmountField(), accessDetailDto.getFetchType(), accessDetailDto.getFetchDirection(), accessDetailDto.getFetchAmount(), accessDetailDto.getOriginAmount(), accessDetailDto.getAbsolute(), accessDetailDto.getFilterCondition());
                        ruleFetchDetailDtoList.add(fetchDetailDto);
                        // Both amounts are plain sums over the entry's details; for example, two
                        // details fetching 100 and 50 give a card and cell amount of 150.
                        sumFetchAmount = sumFetchAmount.add(accessDetailDto.getFetchAmount());
                        sumOriginAmount = sumOriginAmount.add(accessDetailDto.getOriginAmount());
                    }

                    String ruleId = "";
                    String ruleName = "";
                    // An entry with no details leaves the configuration null, so the id and name
                    // stay empty strings and both sums stay zero.
                    if (null != accessConfigObject) {
                        ruleId = accessConfigObject.getString("id");
                        ruleName = accessConfigObject.getString("name");
                    }

                    // The rule name fills both the first and third constructor arguments, and the
                    // card amount is the summed fetch amount.
                    RuleFetchCardDto cardDto = new RuleFetchCardDto(ruleName, ruleId, ruleName, engineParamDto.getTaxOrgId(), sumFetchAmount);
                    cardDto.getRuleFetchDetailList().addAll(ruleFetchDetailDtoList);
                    List<RuleFetchCardDto> ruleFetchCardList = new ArrayList();
                    ruleFetchCardList.add(cardDto);
                    // One cell summary is made per entry, keyed by the config entity name and rule
                    // id and tagged with the entry name. It holds exactly one card.
                    RuleFetchCellSummaryDto cellSummaryDto = new RuleFetchCellSummaryDto(this.accessConfigEntityName, ruleId, ruleId, null, sumFetchAmount, sumOriginAmount, entryName);
                    cellSummaryDto.getRuleFetchCardList().addAll(ruleFetchCardList);
                    ruleFetchCellSummaryList.add(cellSummaryDto);
                    ruleFetchMainDto.setRuleFetchCellSummaryList(ruleFetchCellSummaryList);
                });
            }
        }

        logger.info("finish handleBuildRuleFetchMainDto");
        return ruleFetchMainDto;
    }

    /**
     * Returns a map from each entry property name of the configuration to one detail DTO per row
     * of that entry. A configuration with no entry properties yields an empty map.
     */
    protected Map<String, List<RuleAccessDetailDto>> handleBuildRuleAccessDetailDto(Long orgId, RuleEngineParamDto engineParamDto, DynamicObject accessConfig) {
        Map<String, List<RuleAccessDetailDto>> map = new HashMap(1);
        Date skssqq = engineParamDto.getSkssqq();
        Date skssqz = engineParamDto.getSkssqz();
        DataEntityPropertyCollection properties = accessConfig.getDataEntityType().getProperties();
        properties.stream().forEach((property) -> {
            if (property instanceof EntryProp) {
                String name = property.getName();
                // The suffix is whatever follows the entryentity prefix in the entry name. Each
                // row field is then read under its base name plus that suffix, so every entry
                // keeps its own set of columns.
                String suffix = name.substring(entryentity.length());
                DynamicObjectCollection collection = accessConfig.getDynamicObjectCollection(name);
                List<RuleAccessDetailDto> list = new ArrayList(8);
                // The VAT rate is read only if the configuration entity defines the vatrate
                // property; otherwise every detail gets a null rate.
                IDataEntityProperty vatRateProperty = MetadataServiceHelper.getDataEntityType(this.accessConfigEntityName).findProperty(vatrate);
                Iterator rowIterator = collection.iterator();

                while(rowIterator.hasNext()) {
                    DynamicObject row = (DynamicObject)rowIterator.next();
                    String bizName = row.getString(bizname + suffix);
                    // The amount field reference supplies three values: its sub-entity name, its
                    // field name and its id.
                    String amountFieldEntity = row.getDynamicObject(amountfield + suffix).getString("fieldsubname");
                    String amountFieldNum = row.getDynamicObject(amountfield + suffix).getString("fieldname");
                    Long amountFieldId = row.getDynamicObject(amountfield + suffix).getLong("id");
                    String dataDirection = row.getString(datadirection + suffix);
                    String absoluteB = row.getString(absolute + suffix);
                    String filterCondition = row.getString(filtercondition + suffix);
                    String dataType = row.getString(datatype + suffix);
                    Long dataSourceId = row.getDynamicObject(ftable + suffix).getLong("id");
                    String conditionJsonS = row.getString(conditionjson + suffix);
                    BigDecimal vatRate = null != vatRateProperty ? row.getBigDecimal(vatrate + suffix) : null;
                    // Both the period dates and the org id passed in are copied onto every detail,
                    // together with the configuration object itself.
                    RuleAccessDetailDto detailDto = new RuleAccessDetailDto(accessConfig, orgId, skssqq, skssqz, bizName, dataSourceId, amountFieldId, dataDirection, absoluteB, filterCondition, dataType, null, conditionJsonS, null, amountFieldEntity, amountFieldNum, vatRate);
                    list.add(detailDto);
                }

                map.put(name, list);
            }

        });
        return map;
    }

    protected void saveOrDelDraftData(RuleFetchMainDto ruleFetchMainList) {
    }

    @Override
    public Map<Long, List<DynamicObject>> getAllOrgMatchAccessConfigMap(RuleEngineParamDto engineParamDto) {
        return super.getAllOrgMatchAccessConfigMap(engineParamDto);
    }

    /**
     * Holder class: the single TcvatNcpDraftAccessConfigBusiness is created when
     * getRuleFetchBusiness first touches this class, and all engine instances then share it.
     */
    private static class RuleAccessConfigServiceInner {
        private static final RuleAccessConfigService ruleFetchBusiness = new TcvatNcpDraftAccessConfigBusiness();

        private RuleAccessConfigServiceInner() {
        }
    }
}
