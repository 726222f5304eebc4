/*
 * Runs the sjg draft fetch for the tcvat_ncp_rule configuration. businessHandler first gets
 * matching configs per organization, then has the superclass compute amounts, then reshapes those
 * amounts into a RuleFetchMainDto of cell summaries. handleBuildRuleAccessDetailDto maps one
 * config's entries to fetch details, and handleBuildRuleFetchMainDto maps computed details to
 * cells, each holding one card. Config lookup goes through one shared
 * TcvatNcpSjgDraftAccessConfigBusiness created lazily. Results are draft only: the save-or-delete
 * step does nothing here.
 */
package kd.taxc.tcvat.business.dynamicrow.ncp.hyncpsl.sjgdg;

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
 * 农产品取数业务服务
 */
public class TcvatNcpSjgDraftDynRuleEngineBusiness extends AbstractRuleEngineService {
    /**
     * The logger is registered under the superclass's class, so these messages appear in that log
     * category.
     */
    private static Log logger = LogFactory.getLog(AbstractRuleEngineService.class);

    public TcvatNcpSjgDraftDynRuleEngineBusiness() {
        // Same config entity as the access-config service; cell summaries report it as their
        // entity name, and its metadata is checked for the vatrate field.
        this.accessConfigEntityName = "tcvat_ncp_rule";
    }

    /**
     * Hands the superclass the single shared access-config instance rather than a new one per
     * engine.
     */
    protected RuleAccessConfigService registerRuleAccessConfigService() {
        return getRuleFetchBusiness();
    }

    /**
     * Holder class: the JVM initializes it, and so creates the service, only on the first
     * getRuleFetchBusiness call, and class initialization runs once even under concurrent calls.
     */
    private static class RuleAccessConfigServiceInner {
        private static final RuleAccessConfigService ruleFetchBusiness = new TcvatNcpSjgDraftAccessConfigBusiness();
    }

    public static RuleAccessConfigService getRuleFetchBusiness() {
        return RuleAccessConfigServiceInner.ruleFetchBusiness;
    }

    /**
     * 调用规则引擎，进行取数
     */
    public RuleFetchMainDto businessHandler(RuleEngineParamDto engineParamDto) {
        /*
         * 组织查询匹配的引擎取数配置
         */
        Map<Long, List<DynamicObject>> orgMatchAccessConfigMap = this.getAllOrgMatchAccessConfigMap(engineParamDto);

        /*
         * 准备所有组织的取数结果
         */
        List<Map<Long, List<Map<String, List<RuleAccessDetailDto>>>>> allOrgAccessAmount = this.getAllOrgAccessAmount(engineParamDto, orgMatchAccessConfigMap);

        /*
         * 放入 返回对象
         */
        RuleFetchMainDto ruleFetchMainDto = this.handleBuildRuleFetchMainDto(engineParamDto, allOrgAccessAmount);

        // When callRuleFetchService returns 0, a DTO carrying only the tax org, period start,
        // period end and template is returned, and the draft step is skipped.
        if (0 == callRuleFetchService(ruleFetchMainDto)) {
            return new RuleFetchMainDto(engineParamDto.getTaxOrgId(), engineParamDto.getSkssqq(), engineParamDto.getSkssqz(), engineParamDto.getTemplateId());
        }

        /**
         * 保存或者删除草稿数据
         */
        this.saveOrDelDraftData(ruleFetchMainDto);

        /*
         * 最后返回
         */
        return ruleFetchMainDto;
    }

    /**
     * 转换为被调用方的返回参数(引擎取数结果转换为标准返回格式)
     */
    protected RuleFetchMainDto handleBuildRuleFetchMainDto(RuleEngineParamDto engineParamDto,
                                                           List<Map<Long, List<Map<String, List<RuleAccessDetailDto>>>>> allOrgAccessResult) {
        // Only the first per-organization map that contains the tax org's id is used. If none
        // does, an empty map stands in and the DTO comes back with no cell summaries. Every key of
        // the chosen map is processed, including other organizations held in the same map.
        logger.info("start handleBuildRuleFetchMainDto");
        /*
         * 组装规则取数返回的实体
         */
        RuleFetchMainDto ruleFetchMainDto = new RuleFetchMainDto(engineParamDto.getTaxOrgId(),
                engineParamDto.getSkssqq(),
                engineParamDto.getSkssqz(),
                engineParamDto.getTemplateId());

        /*
         * 填充主表每个单元格的取数金额
         */
        Map<Long, List<Map<String, List<RuleAccessDetailDto>>>> orgAccessResult = allOrgAccessResult.stream()
                .filter(o -> o.containsKey(engineParamDto.getTaxOrgId()))
                .findFirst()
                .orElseGet(() -> new HashMap<>());

        // A new list is made per organization entry; cells found below go into it and it is set as
        // the DTO's list after each cell, so after the loop the DTO holds the list of the entry
        // processed last.
        for (Map.Entry<Long, List<Map<String, List<RuleAccessDetailDto>>>> singleOrgAccessResult : orgAccessResult.entrySet()) {
            /*
             * 当前组织的取数配置结果
             */
            List<Map<String, List<RuleAccessDetailDto>>> allAccessConfigResultList = singleOrgAccessResult.getValue();

            //重置集合
            List<RuleFetchCellSummaryDto> ruleFetchCellSummaryList = new ArrayList<>();
            ruleFetchMainDto.getRuleFetchCellSummaryList().addAll(ruleFetchCellSummaryList);

            /*
             * 构建每个组织需要填充的项目配置
             */

            //封装主表每个单元格的金额和对应的取数明细
            for (Map<String, List<RuleAccessDetailDto>> singleAccessConfigResultMap : allAccessConfigResultList) {
                // Only result keys starting with the entryentity prefix become cells, and each
                // such entry name yields one cell summary holding one card.
                singleAccessConfigResultMap.entrySet()
                        .stream()
                        .filter(entry -> entry.getKey().startsWith(entryentity))
                        .forEach(entry -> {
                            //分类的名称
                            String entryName = entry.getKey();
                            List<RuleAccessDetailDto> accessDetailDtoList = entry.getValue();

                            /**
                             * 构建每个项目不同取数行的取数明细列表
                             */
                            List<RuleFetchDetailDto> ruleFetchDetailDtoList = new ArrayList<>(accessDetailDtoList.size());

                            // Both totals start at zero, so an entry with no detail rows gives a
                            // cell of 0 with empty rule id and name.
                            BigDecimal sumFetchAmount = BigDecimal.ZERO;

                            BigDecimal sumOriginAmount = BigDecimal.ZERO;

                            DynamicObject accessConfigObject = null;

                            for (RuleAccessDetailDto accessDetailDto : accessDetailDtoList) {
                                // Only the first detail that carries a config supplies the rule id
                                // and name.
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
                                        accessDetailDto.getFilterCondition()
                                );
                                ruleFetchDetailDtoList.add(fetchDetailDto);

                                // Example: details with fetch amounts 100 and -30 give a cell and
                                // card total of 70. Origin amounts are summed the same way but
                                // reach only the cell.
                                sumFetchAmount = sumFetchAmount.add(accessDetailDto.getFetchAmount());
                                sumOriginAmount = sumOriginAmount.add(accessDetailDto.getOriginAmount());
                            }

                            //取数配置单
                            String ruleId = "";
                            String ruleName = "";
                            if (null != accessConfigObject) {
                                ruleId = accessConfigObject.getString("id");
                                ruleName = accessConfigObject.getString("name");
                            }

                            /**
                             * 每个项目根据项目ID再构建一个取数卡核
                             * 封装取数卡片（固定为1个）
                             */
                            RuleFetchCardDto cardDto = new RuleFetchCardDto(ruleName, ruleId, ruleName, engineParamDto.getTaxOrgId(), sumFetchAmount);
                            // The card uses the rule name in both name positions and carries the
                            // org and the summed fetch amount; every detail row of the entry goes
                            // under it.
                            cardDto.getRuleFetchDetailList().addAll(ruleFetchDetailDtoList);
                            List<RuleFetchCardDto> ruleFetchCardList = new ArrayList<>();
                            ruleFetchCardList.add(cardDto);

                            //封装主表每个单元格的金额和对应的取数明细
                            RuleFetchCellSummaryDto cellSummaryDto = new RuleFetchCellSummaryDto(accessConfigEntityName,
                                    ruleId,
                                    ruleId,
                                    null,
                                    sumFetchAmount,
                                    sumOriginAmount,
                                    entryName);
                            // The cell is keyed by the config entity name, the rule id in two
                            // positions and the entry name, with a null in the fourth position.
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
     * 将引擎取数配置对象转换为标准取数配置明细
     */
    protected Map<String, List<RuleAccessDetailDto>> handleBuildRuleAccessDetailDto(Long orgId, RuleEngineParamDto engineParamDto,
                                                                                    DynamicObject accessConfig) {
        // Returns one list of details per entry of the config, keyed by entry name, with one
        // detail per entry row; a config with no entry properties gives an empty map.
        Map<String, List<RuleAccessDetailDto>> map = new HashMap<>(1);

        Date skssqq = engineParamDto.getSkssqq();
        Date skssqz = engineParamDto.getSkssqz();

        final DataEntityPropertyCollection properties = accessConfig.getDataEntityType().getProperties();

        properties.stream().forEach(property -> {
            if (property instanceof EntryProp) {
                final String name = property.getName();
                // Row field names are the base field name plus this suffix: for an entry named
                // with the entryentity prefix followed by 2, bizname is read as bizname + "2". An
                // entry name shorter than the prefix makes substring throw.
                final String suffix = name.substring(entryentity.length());

                DynamicObjectCollection collection = accessConfig.getDynamicObjectCollection(name);

                List<RuleAccessDetailDto> list = new ArrayList<>(8);

                // vatrate is checked by its base name on the config entity's metadata; when it is
                // absent, every detail gets a null rate and the row field is never read.
                IDataEntityProperty vatRateProperty = MetadataServiceHelper.getDataEntityType(this.accessConfigEntityName).findProperty(vatrate);
                for (DynamicObject row : collection) {
                    final String bizName = row.getString(bizname + suffix);
                    // The amount field and ftable references are dereferenced without null checks,
                    // so each row needs both set.
                    final String amountFieldEntity = row.getDynamicObject(amountfield + suffix).getString("fieldsubname");
                    final String amountFieldNum = row.getDynamicObject(amountfield + suffix).getString("fieldname");
                    final Long amountFieldId = row.getDynamicObject(amountfield + suffix).getLong("id");
                    final String dataDirection = row.getString(datadirection + suffix);
                    final String absoluteB = row.getString(absolute + suffix);
                    String filterCondition = row.getString(filtercondition + suffix);
                    String dataType = row.getString(datatype + suffix);
                    Long dataSourceId = row.getDynamicObject(ftable + suffix).getLong("id");

                    final String conditionJsonS = row.getString(conditionjson + suffix);

                    BigDecimal vatRate = null != vatRateProperty ? row.getBigDecimal(vatrate + suffix) : null;

                    // The config object travels inside every detail so handleBuildRuleFetchMainDto
                    // can later read its id and name.
                    RuleAccessDetailDto detailDto = new RuleAccessDetailDto(accessConfig,
                            orgId,
                            skssqq,
                            skssqz,
                            bizName,
                            dataSourceId,
                            amountFieldId,
                            dataDirection,
                            absoluteB,
                            filterCondition,
                            dataType,
                            null,
                            conditionJsonS,
                            null,
                            amountFieldEntity,
                            amountFieldNum,
                            vatRate);

                    list.add(detailDto);
                }

                // An entry with no rows still gets its key with an empty list, which later yields
                // a zero cell.
                map.put(name, list);
            }
        });

        return map;
    }

    /**
     * 草稿数据不做保存或删除
     */
    protected void saveOrDelDraftData(RuleFetchMainDto ruleFetchMainList) {

    }

    /**
     * 组织查询匹配的引擎取数配置
     */
    @Override
    public Map<Long, List<DynamicObject>> getAllOrgMatchAccessConfigMap(RuleEngineParamDto engineParamDto) {
        // Returns the superclass result unchanged: configs matched per organization id, which
        // businessHandler passes to getAllOrgAccessAmount.
        return super.getAllOrgMatchAccessConfigMap(engineParamDto);
    }
}
