/*
 * Runs the agricultural-product rule fetch for one tax organisation and period. businessHandler
 * gets the matching access-config rules per organisation, queries their amounts, and hands the
 * per-organisation results to handleBuildRuleFetchMainDto. That method sums them into one cell
 * summary per entry. handleBuildRuleAccessDetailDto turns one config's entry rows into detail
 * DTOs, keyed by entry property name. The assembled result goes to callRuleFetchService. A zero
 * return yields an empty result; otherwise the built DTO is returned after saveOrDelDraftData,
 * which does nothing here. Every instance shares one TcvatNcpGjzjxsDraftAccessConfigBusiness held
 * in a lazily initialised nested holder.
 */
package kd.taxc.tcvat.business.dynamicrow.ncp.hyncpsl.gjzjxsdg;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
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

/**
 * 农产品规则引擎
 *
 */
public class TcvatNcpGjzjxsDraftDynRuleEngineBusiness extends AbstractRuleEngineService {

    /**
     * The logger is created with the base class as its category, so these messages appear under
     * AbstractRuleEngineService rather than under this class.
     */
    private static Log logger = LogFactory.getLog(AbstractRuleEngineService.class);

    public TcvatNcpGjzjxsDraftDynRuleEngineBusiness() {
        // The inherited accessConfigEntityName is fixed to the rule entity here;
        // handleBuildRuleFetchMainDto writes it into every cell summary and
        // handleBuildRuleAccessDetailDto uses it to look up entity metadata.
        accessConfigEntityName = "tcvat_ncp_rule";
    }


    /**
     * Every engine instance hands back the same shared config service from the holder below
     * instead of creating its own.
     */
    protected RuleAccessConfigService registerRuleAccessConfigService() {
        return TcvatNcpGjzjxsDraftDynRuleEngineBusiness.getRuleFetchBusiness();
    }

    /**
     * Initialization-on-demand holder: the nested class is only initialised on the first
     * getRuleFetchBusiness call, and class initialisation guarantees the service is created once
     * even under concurrent first access.
     */
    private static class RuleAccessConfigServiceInner {
        private final static RuleAccessConfigService ruleFetchBusiness = new TcvatNcpGjzjxsDraftAccessConfigBusiness();
    }

    public static RuleAccessConfigService getRuleFetchBusiness() {
        return TcvatNcpGjzjxsDraftDynRuleEngineBusiness.RuleAccessConfigServiceInner.ruleFetchBusiness;
    }


    /**
     * The steps depend on each other in order: matched configs feed the amount query, whose
     * per-organisation results feed the DTO build, and only a non-zero callRuleFetchService result
     * lets the built DTO through to draft handling.
     */
    public RuleFetchMainDto businessHandler(RuleEngineParamDto engineParamDto) {
        //获取参与取数的所有的组织对应的取数规则.
        Map<Long, List<DynamicObject>> orgMatchAccessConfigMap = getAllOrgMatchAccessConfigMap(engineParamDto);
        //根据规则类型，主体，通过规则查询对应的金额，并进行组装
        List<Map<Long, List<Map<String, List<RuleAccessDetailDto>>>>> allOrgAccessAmount = getAllOrgAccessAmount(
                engineParamDto,orgMatchAccessConfigMap
        );
        //数据抽取及封装
        RuleFetchMainDto ruleFetchMainDto = handleBuildRuleFetchMainDto(engineParamDto, allOrgAccessAmount);

        // A zero result discards the assembled summaries and returns a main DTO carrying only org,
        // period and template, and draft handling is skipped.
        if (0L == callRuleFetchService(ruleFetchMainDto)) {
            return new RuleFetchMainDto(engineParamDto.getTaxOrgId(),engineParamDto.getSkssqq(),
                    engineParamDto.getSkssqz(),engineParamDto.getTemplateId());
        }
        //处理草稿数据
        saveOrDelDraftData(ruleFetchMainDto);
        return ruleFetchMainDto;
    }

    protected RuleFetchMainDto handleBuildRuleFetchMainDto(RuleEngineParamDto engineParamDto,
                                                           List<Map<Long, List<Map<String, List<RuleAccessDetailDto>>>>> allOrgAccessResult){
        logger.info("start handleBuildRuleFetchMainDto");

        // Only the first result map that contains the current tax org id is used; if none does, an
        // empty map is used and the DTO is returned with no summaries.
        RuleFetchMainDto ruleFetchMainDto = new RuleFetchMainDto(
                engineParamDto.getTaxOrgId(),engineParamDto.getSkssqq(),
                engineParamDto.getSkssqz(),engineParamDto.getTemplateId());

        //取当前税务组织的取数结果.
        Map<Long, List<Map<String, List<RuleAccessDetailDto>>>> orgAccessResult
                = allOrgAccessResult.stream().filter(o -> o.containsKey(engineParamDto.getTaxOrgId())).findFirst().orElseGet(() -> new HashMap<>());
        //每个单位的取数结果.
        for (Map.Entry<Long, List<Map<String, List<RuleAccessDetailDto>>>> singleOrgAccessResult : orgAccessResult.entrySet()) {
            // The value is a list of maps, each keyed by entry property name with that entry's
            // fetched details.
            List<Map<String, List<RuleAccessDetailDto>>> allAccessConfigResultList = singleOrgAccessResult.getValue();
            List<RuleFetchCellSummaryDto> ruleFetchCellSummaryList = new ArrayList<>();
            // The list added here is still empty; summaries created below reach the main DTO
            // through setRuleFetchCellSummaryList after each entry.
            ruleFetchMainDto.getRuleFetchCellSummaryList().addAll(ruleFetchCellSummaryList);
            //单个单位下的所有规则,多个entryentity统计合计(可能有entryentity1,entryentity2...)
            for (Map<String, List<RuleAccessDetailDto>> singleAccessConfigResultMap : allAccessConfigResultList) {
                // Only keys beginning with the entryentity prefix become summaries, and each
                // matching entry yields exactly one summary holding one card.
                singleAccessConfigResultMap.entrySet().stream().filter(entry -> entry.getKey().startsWith(entryentity)).forEach(entry -> {
                    String entryName = entry.getKey();//entryentity
                    List<RuleAccessDetailDto> accessDetailDtoList = entry.getValue();
                    List<RuleFetchDetailDto> ruleFetchDetailDtoList = new ArrayList<>(accessDetailDtoList.size());

                    BigDecimal sumFetchAmount = BigDecimal.ZERO;
                    BigDecimal sumOriginAmount = BigDecimal.ZERO;
                    // The rule's config object comes from the first detail whose config is
                    // non-empty; later details do not change it.
                    DynamicObject accessConfigObject = null;
                    for (RuleAccessDetailDto accessDetailDto : accessDetailDtoList) {
                        if (ObjectUtils.isEmpty(accessConfigObject)) {
                            accessConfigObject = accessDetailDto.getAccessConfigObject();
                        }
                        RuleFetchDetailDto fetchDetailDto = new RuleFetchDetailDto(
                                accessDetailDto.getSkssqq(),
                                accessDetailDto.getSkssqz(),
                                accessDetailDto.getBizName(),
                                accessDetailDto.getDataSource(),
                                accessDetailDto.getAmountField(),
                                accessDetailDto.getFetchType(),
                                accessDetailDto.getFetchDirection(),
                                accessDetailDto.getFetchAmount(),
                                accessDetailDto.getOriginAmount(),
                                accessDetailDto.getAbsolute(),
                                accessDetailDto.getFilterCondition());
                        ruleFetchDetailDtoList.add(fetchDetailDto);
                        // Both sums run over every detail of the entry, so details fetching 120
                        // and 30 give a card and summary amount of 150; a null amount would make
                        // add throw.
                        sumFetchAmount = sumFetchAmount.add(accessDetailDto.getFetchAmount());
                        sumOriginAmount = sumOriginAmount.add(accessDetailDto.getOriginAmount());
                    }
                    // With no details, or none carrying a config, ruleId and ruleName stay empty
                    // strings while both sums stay zero.
                    String ruleId = "";
                    String ruleName = "";
                    if (null != accessConfigObject) {
                        ruleId = accessConfigObject.getString("id");
                        ruleName = accessConfigObject.getString("name");
                    }
                    // The card repeats the rule name in two arguments and carries only the fetch
                    // sum; the origin sum is kept only on the cell summary.
                    RuleFetchCardDto cardDto = new RuleFetchCardDto(
                            ruleName,
                            ruleId,
                            ruleName,
                            engineParamDto.getTaxOrgId(),
                            sumFetchAmount
                    );
                    //将取数记录封装进入Card
                    cardDto.getRuleFetchDetailList().addAll(ruleFetchDetailDtoList);
                    List<RuleFetchCardDto> ruleFetchCardList = new ArrayList<>();
                    ruleFetchCardList.add(cardDto);

                    //最终的封装
                    RuleFetchCellSummaryDto cellSummaryDto = new RuleFetchCellSummaryDto(
                            accessConfigEntityName,
                            ruleId, ruleId, null, sumFetchAmount, sumOriginAmount, entryName);
                    //Summary包含了一个规则单元格下的所有的小单据取数记录
                    cellSummaryDto.getRuleFetchCardList().addAll(ruleFetchCardList);
                    // The summary records the entry name, so consumers can tell whether its totals
                    // came from entryentity, entryentity1 or another numbered entry.
                    ruleFetchCellSummaryList.add(cellSummaryDto);
                    //赋值
                    ruleFetchMainDto.setRuleFetchCellSummaryList(ruleFetchCellSummaryList);
                });
            }
        }
        logger.info("finish handleBuildRuleFetchMainDto");
        return ruleFetchMainDto;
    }


    /**
     * 根据通用取数规则构建规则信息
     *
     * @param orgId
     * @param engineParamDto
     * @param accessConfig
     * @return Map
     */
    protected Map<String, List<RuleAccessDetailDto>> handleBuildRuleAccessDetailDto(Long orgId, RuleEngineParamDto engineParamDto, DynamicObject accessConfig) {
        // One list per entry property of the config, keyed by property name; every row of that
        // entry becomes one detail that shares the engine's period.
        Map<String, List<RuleAccessDetailDto>> map = new HashMap<>(1);
        Date skssqq = engineParamDto.getSkssqq();
        Date skssqz = engineParamDto.getSkssqz();
        DataEntityPropertyCollection properties = accessConfig.getDataEntityType().getProperties();
        properties.stream().forEach(property -> {
            if (property instanceof EntryProp) {
                String name = property.getName();
                // The suffix is the property name with the entryentity prefix cut off, appended to
                // each inherited column name so that an entry's own numbered columns (such as
                // bizname1 in entryentity1) are read.
                String suffix = name.substring(entryentity.length());

                DynamicObjectCollection collection = accessConfig.getDynamicObjectCollection(name);
                List<RuleAccessDetailDto> list = new ArrayList<>(8);

                // The rate column is read only when the config entity's metadata defines vatrate;
                // otherwise vatRate stays null instead of reading a field that does not exist.
                IDataEntityProperty vatRateProperty = MetadataServiceHelper.getDataEntityType(accessConfigEntityName).findProperty(vatrate);
                for (DynamicObject row : collection) {
                    String bizName = row.getString(bizname + suffix);
                    // Every row must have its amount-field reference set, or these lookups fail;
                    // its sub-name, name and id are passed on separately.
                    String amountFieldEntity = row.getDynamicObject(amountfield + suffix).getString("fieldsubname");
                    String amountFieldNum = row.getDynamicObject(amountfield + suffix).getString("fieldname");
                    Long amountFieldId = row.getDynamicObject(amountfield + suffix).getLong("id");

                    String dataDirection = row.getString(datadirection + suffix);
                    String absoluteB = row.getString(absolute + suffix);
                    String filterCondition = row.getString(filtercondition + suffix);
                    String dataType = row.getString(datatype + suffix);
                    // The data source reference must also be set; only its id is kept.
                    Long dataSourceId = row.getDynamicObject(ftable + suffix).getLong("id");
                    String conditionJsonS = row.getString(conditionjson + suffix);
                    // 增值税率
                    BigDecimal vatRate = null != vatRateProperty ? row.getBigDecimal(vatrate + suffix) : null;

                    // Each detail stores the orgId passed in, not the engine's tax org, together
                    // with the whole config object.
                    RuleAccessDetailDto detailDto = new RuleAccessDetailDto(accessConfig, orgId, skssqq, skssqz, bizName, dataSourceId, amountFieldId, dataDirection, absoluteB,
                            filterCondition, dataType, null, conditionJsonS, null, amountFieldEntity, amountFieldNum, vatRate);
                    list.add(detailDto);
                }
                map.put(name, list);
            }
        });
        return map;
    }

    //草稿数据
    protected void saveOrDelDraftData(RuleFetchMainDto ruleFetchMainList) {
        // 不保存草稿数据
        return;
    }

    /**
     * Delegates to the base implementation unchanged, so per-organisation config matching is
     * exactly the inherited behaviour.
     */
    @Override
    public Map<Long, List<DynamicObject>> getAllOrgMatchAccessConfigMap(RuleEngineParamDto engineParamDto) {
        return super.getAllOrgMatchAccessConfigMap(engineParamDto);
    }
}
