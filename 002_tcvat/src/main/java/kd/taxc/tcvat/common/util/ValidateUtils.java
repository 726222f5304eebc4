/*
 * Checks value-added-tax rule records for configuration mistakes before they are saved and reports
 * each finding as a map with type, rule and msg entries. The list form of validate sorts the rules
 * and skips disabled ones. For each remaining rule it appends the results of the organisation
 * check, the zero-VAT-rate check, the duplicate-row check within the rule and, for prepaid rules,
 * the check against other rules of the same organisation. Row comparisons go through
 * compareAccounting or compareInvoice, which ask getErrorType whether a duplicate is an error or
 * only a warning. validateByDirector instead hands each rule to a validator chosen by its rule
 * type, and judgeRepetation compares filter-condition texts between rules.
 */
package kd.taxc.tcvat.common.util;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.EntryProp;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.impt.TcvatEntryEntityVatRateEnum;
import kd.taxc.bdtaxr.common.impt.TcvatRuleEntryEntityEnum;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.tcvat.business.service.rule.validator.RuleSaveValidateDirector;
import kd.taxc.tcvat.business.service.rule.validator.RuleSaveValidator;
import kd.taxc.tcvat.common.enums.RuleSaveValidatorEnum;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.SetUtils;

public class ValidateUtils {
    public static final String KEY_TYPE = "type";
    public static final String KEY_RULE = "rule";
    public static final String KEY_MSG = "msg";
    /**
     * Fields that must all match for two special-invoice rows of an income rule to count as
     * duplicates.
     */
    private static String[] FIELDS_INVOICE = {"invoicebizname","table12","invoicetaxrate","invoicefiltercondition"};

    /**
     * Base field names of a data-fetch row; callers append an entry suffix such as "1" or "11" so
     * the same list serves every numbered entry of a rule.
     */
    private static String[] FIELDS_SETTING= {"bizname","table","amountfield"
            ,"datatype","absolute","datadirection","filtercondition"};

    /**
     * Deduction counterpart of FIELDS_SETTING, kept in the same positional order because the
     * two-array compareAccounting pairs element i of one list with element i of the other, such as
     * bizname with deductionbizname.
     */
    private static String[] PREPAY_FIELDS_SETTING= {"deductionbizname","deductiontable","deductionamountfield"
            ,"deductiondatatype","deductionabsolute","deductiondatadirection","deductionfiltercondition"};

    /**
     * Entries of an income rule checked for duplicates; invoiceentity is compared on
     * FIELDS_INVOICE, the others on FIELDS_SETTING with the digits left after removing
     * "entryentity" as suffix.
     */
    private static List<String> INCOME_ENTITYS = Arrays.asList("invoiceentity","entryentity1","entryentity11"
            ,"entryentity","entryentity3","entryentity2");

    private static List<String> APPORTION_ENTITYS= Arrays.asList("entryentity","entryentity1","entryentity11","entryentity12");

    private static List<String> REFUND_ENTITYS= Arrays.asList("entryentity","entryentity1","entryentity2");

    /**
     * Message template whose two integer placeholders receive the seq values of the two duplicate
     * rows.
     */
    public static String getErrorFormatAccounting(){
        return ResManager.loadKDString("第%1$d行和%2$d行重复，请勿重复配置 ", "ValidateUtils_21", "taxc-tcvat", new Object[0]);
    }
    /**
     * Template taking an entry label and row for each side, used when rows from two different
     * entries clash.
     */
    private static String getTwoErrorFormatAccounting(){
        return ResManager.loadKDString("%1$s第%2$s行和%3$s第%4$s行重复，请勿重复配置", "ValidateUtils_15", "taxc-tcvat", new Object[0]);
    }
    private static String getErrorFormatInvoice(){
        return ResManager.loadKDString("增值税专用发票不含税收入第%1$d行和%2$d行重复，请勿重复配置","ValidateUtils_22","taxc-tcvat",new Object[0]);
    }
    /**
     * Template taking this row, the other rule's label and that rule's row, filled by
     * compareValue.
     */
    private static String getTwoErrorFormatJxxm(){
        return ResManager.loadKDString("第%1$s行配置与%2$s标识规则的第%3$s行配置内容重复，请修改。","ValidateUtils_23","taxc-tcvat",new Object[0]);
    }

    /**
     * 按规则标识和分录标识取分录的显示名称，未匹配时返回空串
     */
    private static String getEntityName(String ruleName, String entryname){
        // Only the rule-name prefix decides the table, so apportion and other rule types always
        // fall through to the empty string and their messages carry no entry label.
        if (ruleName.startsWith("tcvat_rule_income")) {
            switch (entryname) {
                case "entryentity1":
                    return ResManager.loadKDString("其他发票不含税收入","ValidateUtils_11","taxc-tcvat",new Object[0]);
                case "entryentity11":
                    return ResManager.loadKDString("其他发票税额","ValidateUtils_12","taxc-tcvat",new Object[0]);
                case "entryentity":
                    return ResManager.loadKDString("未开票不含税收入","ValidateUtils_13","taxc-tcvat",new Object[0]);
                case "entryentity3":
                    return ResManager.loadKDString("未开票税额","ValidateUtils_14","taxc-tcvat",new Object[0]);
                case "entryentity2":
                    return ResManager.loadKDString("增值税专用发票税额","ValidateUtils_30","taxc-tcvat",new Object[0]);
                default:
                    break;
            }
        } else if (ruleName.startsWith("tcvat_rule_refund")) {
            switch (entryname) {
                case "entryentity":
                    return ResManager.loadKDString("上年度末资产总额取数配置","ValidateUtils_17","taxc-tcvat",new Object[0]);
                case "entryentity1":
                    return ResManager.loadKDString("特定行业不含税销售额取数配置","ValidateUtils_18","taxc-tcvat",new Object[0]);
                case "entryentity2":
                    return ResManager.loadKDString("全部不含税销售额取数配置","ValidateUtils_19","taxc-tcvat",new Object[0]);
                default:
                    break;
            }
        }
        return "";
    }

    /**
     * Produces one BaseResult per rule, in input order. The single director is reused and only its
     * validator is swapped each pass, so each rule's result is read before the next validator is
     * set.
     */
    public static List<BaseResult> validateByDirector(List<DynamicObject> ruleList){
        List<BaseResult> baseResults=new ArrayList<>(4);
        RuleSaveValidateDirector ruleSaveValidateDirector=new RuleSaveValidateDirector();
        for (DynamicObject rule : ruleList) {
            // The rule type comes from the entity name of the record, not from a stored field.
            RuleTypeEnum ruleTypeEnum = RuleTypeEnum.valueOfEntry(rule.getDataEntityType().getName());
            RuleSaveValidator ruleSaveValidator = RuleSaveValidatorEnum.getValitorByType(ruleTypeEnum);
            ruleSaveValidator.setRule(rule);
            ruleSaveValidateDirector.setRuleSaveValidator(ruleSaveValidator);
            baseResults.add(ruleSaveValidateDirector.getValidateResult());
        }
        return baseResults;
    }

    /**
     * Sorts the caller's list in place by ruletype in descending string order before validating,
     * so the order of the returned messages follows that sort rather than the original order.
     */
    public static List<Map<String, Object>> validate(List<DynamicObject> ruleList){
        List<Map<String, Object>> result = new ArrayList<>();

        ruleList.sort((o1, o2) -> o2.getString("ruletype").compareTo(o1.getString("ruletype")));

        for (int i = 0; i < ruleList.size(); i++) {
            DynamicObject rule1 = ruleList.get(i);
            // A disabled rule contributes nothing at all, not even the organisation check.
            if(!rule1.getBoolean("enable")){
                continue;
            }
            result.addAll(checkOrg(rule1));
            result.addAll(checkVatrate(rule1));
            result.addAll(checkInOneRule(rule1));
            result.addAll(checkInOneOrg(rule1));
        }
        return result;
    }

    /**
     * 判断增值税率 税率非零税务类型增值税率为0时提示
     */
    public static List<Map<String, Object>> checkVatrate(DynamicObject rule){
        List<Map<String, Object>> msgList = new ArrayList<>();
        String ruleType = rule.getDataEntityType().getName();
        TcvatRuleEntryEntityEnum entryEnum = TcvatRuleEntryEntityEnum.match(ruleType);
        List<TcvatEntryEntityVatRateEnum> vatRateEnumList = entryEnum.getEntryList();
        // The entry list is fetched before this guard, so TcvatRuleEntryEntityEnum.match must
        // resolve every rule type passed in.
        if(!TcvatRuleEntryEntityEnum.isNeedCheckVatRateNot0(ruleType) || CollectionUtils.isEmpty(vatRateEnumList)){
            return msgList;
        }
        vatRateEnumList.forEach(t->{
            DynamicObjectCollection entryentity = rule.getDynamicObjectCollection(t.getEntryEntity());
            for (int i = 0;  i < entryentity.size() ; i++){
                DynamicObject e = entryentity.get(i);
                String dataType = e.getString(t.getDataTypeField());
                // Rows whose data type is "zjqs" have no rate requirement and are skipped.
                if(dataType.equals("zjqs")){
                    continue;
                }

                // compareTo is used instead of equals so that a rate stored as 0.00 is also
                // caught. BigDecimal.equals would treat 0.00 and 0 as different.
                if(BigDecimal.ZERO.compareTo(e.getBigDecimal(t.getVatRateField()))==0){
                    Map<String, Object> map = new HashMap<>();
                    map.put(KEY_TYPE, "error");
                    map.put(KEY_RULE, rule);
                    // The reported row number is the 1-based position, so the third row (i = 2) is
                    // shown as row 3.
                    map.put(KEY_MSG,t.getEntryEntityName().getDescription() + String.format(ResManager.loadKDString("第%d行增值税税率需大于0。","ValidateUtils_24","taxc-tcvat",new Object[0]),i+1));
                    msgList.add(map);
                }
            }
        });
        return msgList;
    }
    /**
     * Applies only to tcvat_rule_perpre. It looks for rows that already exist in other prepaid
     * rules for the same organisation and taxpayer type, excluding this rule by id.
     */
    private static List<Map<String, Object>> checkInOneOrg(DynamicObject rule) {
        String name = rule.getDataEntityType().getName();
        List<Map<String, Object>> msgList = new ArrayList<>();
        if ("tcvat_rule_perpre".equals(name)) {
            // Only the list stored under the PERPRE key is used below, and it is streamed without
            // a null check, so that key must be present in the returned map.
            Map<RuleTypeEnum, List<DynamicObject>> sharingAndOrgRules = RuleUtils.getSharingAndOrgRules(rule.getDynamicObject("org").getLong("id"), Collections.singletonList(rule.getLong("id")), RuleTypeEnum.PERPRE, rule.getString("taxpayertype"), null);
            List<DynamicObject> list = sharingAndOrgRules.get(RuleTypeEnum.valueOfEntry(name));
            DataEntityPropertyCollection properties = rule.getDynamicObjectType().getProperties();
            for (IDataEntityProperty property : properties) {
                if (!(property instanceof EntryProp)) {
                    continue;
                }
                String entityName = property.getName();
                DynamicObjectCollection entity = rule.getDynamicObjectCollection(entityName);
                for (int i = 0; i < entity.size(); i++) {
                    DynamicObject dynamicObject = entity.get(i);
                    // The unsuffixed FIELDS_SETTING names are compared for every entry, and all
                    // seven must be equal. Only the first matching rule is reported for each row,
                    // even if several rules contain it.
                    Optional<DynamicObject> first = list.stream().filter(d -> d.getDynamicObjectCollection(entityName).stream().anyMatch(e -> Arrays.stream(FIELDS_SETTING).allMatch(f -> e.get(f).equals(dynamicObject.get(f))))).findFirst();
                    if (first.isPresent()) {
                        DynamicObject errorDyo = first.get();
                        Map<String, Object> map = new HashMap<>();
                        map.put(KEY_TYPE,"error");
                        map.put(KEY_RULE, rule);
                        // The message names the entry by its display name and points to the other
                        // rule's organisation name and rule number.
                        map.put(KEY_MSG, String.format(ResManager.loadKDString("%1$s第%2$s行已在组织：%3$s 编码：%4$s 的规则中存在，请勿重复配置", "ValidateUtils_20", "taxc-tcvat", new Object[0]), property.getDisplayName().getLocaleValue(), (i+1), errorDyo.getDynamicObject("org").getString("name"), errorDyo.getString("number")));
                        msgList.add(map);
                    }
                }

            }
        }
        return msgList;
    }

    /**
     * Compares each unordered pair of rows within one entry exactly once (j starts at i + 1). An
     * entry of 4 rows therefore gives 6 comparisons, and a row duplicated three times yields three
     * messages.
     */
    private static List<Map<String, Object>> checkInOneRule(DynamicObject rule) {
        List<Map<String, Object>> msgList = new ArrayList<>();
        String name = rule.getDataEntityType().getName();
        if ("tcvat_rule_income".equals(name)) {
            for(String string : INCOME_ENTITYS){
                DynamicObjectCollection invoiceentity = rule.getDynamicObjectCollection(string);
                for (int i = 0; i < invoiceentity.size() ; i++) {
                    for (int j = i+1; j < invoiceentity.size(); j++) {
                        DynamicObject a1 = invoiceentity.get(i);
                        DynamicObject a2 = invoiceentity.get(j);
                        if("invoiceentity".equals(string)){
                            compareInvoice(rule, rule, msgList, a1, a2, j + 1);
                        }else {
                            // Turns the entry name into a field suffix. entryentity11 gives "11"
                            // and fields like bizname11 and table11, while plain entryentity gives
                            // "" and the base names.
                            String v = string.replace("entryentity", "");
                            List<String> collect = Arrays.stream(FIELDS_SETTING).map(e -> e + v).collect(Collectors.toList());
                            String[] fields = collect.toArray(new String[collect.size()]);
                            compareAccounting(rule, rule, msgList, a1, a2, j + 1, fields,getEntityName(name,string));
                        }
                    }
                }
            }
        } else if("tcvat_rule_apportion".equals(name) || "tcvat_rule_apportion_inh".equals(name) || "tcvat_rule_refund".equals(name)){
            // The entity list stays empty only if neither prefix matches, which the enclosing
            // condition rules out.
            List<String> entityList = Collections.emptyList();
            if(name.startsWith("tcvat_rule_apportion")){
                entityList =  APPORTION_ENTITYS;
            }else if(name.startsWith("tcvat_rule_refund")){
                entityList =  REFUND_ENTITYS;
            }
            for(String string : entityList){
                DynamicObjectCollection entity = rule.getDynamicObjectCollection(string);
                for (int i = 0; i < entity.size() ; i++) {
                    for (int j = i+1; j < entity.size(); j++) {
                        DynamicObject a1 = entity.get(i);
                        DynamicObject a2 = entity.get(j);
                        String v = string.replace("entryentity", "");
                        String[] fields = Arrays.stream(FIELDS_SETTING).map(e -> e + v).toArray(String[]::new);
                        compareAccounting(rule, rule, msgList, a1, a2, j + 1, fields,getEntityName(name,string));
                    }
                }
            }

        }else if("tcvat_ncp_product_rule".equals(name) || "tcvat_ncp_rule".equals(name) ||"tcvat_rule_perpre".equals(name) || "tcvat_rule_jzjt_jxse".equals(name)){  // 遍历规则的全部分录逐一校验
            DataEntityPropertyCollection properties = rule.getDynamicObjectType().getProperties();
            for (IDataEntityProperty property : properties) {
                if (!(property instanceof EntryProp)) {
                    continue;
                }
                String string = property.getName();
                DynamicObjectCollection entity = rule.getDynamicObjectCollection(string);
                for (int i = 0; i < entity.size() ; i++) {
                    for (int j = i+1; j < entity.size(); j++) {
                        DynamicObject a1 = entity.get(i);
                        DynamicObject a2 = entity.get(j);
                        String v = string.replace("entryentity", "");
                        String[] fields = Arrays.stream(FIELDS_SETTING).map(e -> e + v).toArray(String[]::new);
                        compareAccounting(rule, rule, msgList, a1, a2, j + 1, fields, property.getDisplayName().getLocaleValue());
                    }
                }

            }
        } else {
            // All remaining rule types are assumed to have an entryentity. The label depends only
            // on whether the rule is a wkpsr type.
            DynamicObjectCollection entryentity = rule.getDynamicObjectCollection("entryentity");
            for (int i = 0; i < entryentity.size() ; i++) {
                for (int j = i+1; j < entryentity.size(); j++) {
                    DynamicObject a1 = entryentity.get(i);
                    DynamicObject a2 = entryentity.get(j);
                    if ("tcvat_rule_wkpsr".equals(name) || "tcvat_rule_wkpsr_inh".equals(name)){
                        compareAccounting(rule, rule, msgList, a1, a2, j + 1, FIELDS_SETTING, ResManager.loadKDString("总应税收入取数配置", "ValidateUtils_16", "taxc-tcvat", new Object[0]));
                    }else {
                        compareAccounting(rule, rule, msgList, a1, a2, j + 1, FIELDS_SETTING,ResManager.loadKDString("扣除额(本期发生)取数规则配置","ValidateUtils_25","taxc-tcvat",new Object[0]));
                    }
                }
            }
            // Diff rules have a second entry whose fields carry the "1" suffix.
            if ("tcvat_rule_diff".equals(name)){        // 本期实际扣除额分录
                DynamicObjectCollection entryentity1 = rule.getDynamicObjectCollection("entryentity1");
                if (CollectionUtils.isNotEmpty(entryentity1)){
                    String[] fields = Arrays.stream(FIELDS_SETTING).map(e -> e + "1").toArray(String[]::new);
                    for (int i = 0; i < entryentity1.size() ; i++) {
                        for (int j = i+1; j < entryentity1.size(); j++) {
                            DynamicObject a1 = entryentity1.get(i);
                            DynamicObject a2 = entryentity1.get(j);
                            compareAccounting(rule, rule, msgList, a1, a2, j + 1, fields, ResManager.loadKDString("扣除额(本期实际扣除额)取数规则配置","ValidateUtils_26","taxc-tcvat",new Object[0]));
                        }
                    }
                }
            }
        }
        return msgList;
    }

    /**
     * Reports an error when the rule's organisation is not an approved, usable tax organisation.
     * The service result's data is cast to Boolean, so a null result would fail here rather than
     * be treated as false.
     */
    public static List<Map<String, Object>> checkOrg(DynamicObject rule) {
        List<Map<String, Object>> msgList = new ArrayList<>();
        Long orgId = rule.getDynamicObject("org").getLong("id");
        if (!(Boolean)TaxcMainDataServiceHelper.isTaxcMainByOrgId(orgId).getData()){
            Map<String, Object> map = new HashMap<>();
            map.put(KEY_TYPE,"error");
            map.put(KEY_RULE, rule);
            map.put(KEY_MSG, ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。","ValidateUtils_27","taxc-tcvat",new Object[0]));
            msgList.add(map);

        }
        return msgList;
    }


    /**
     * Treats two rows as duplicates unless some field is non-null in a1 and differs in a2. A null
     * in a1 therefore matches anything: if a1.filtercondition is null and the other six fields
     * agree, the rows are flagged. Both rule arguments are the same record in every call shown.
     */
    private static void compareAccounting(DynamicObject rule1, DynamicObject rule2, List<Map<String, Object>> msgList, DynamicObject a1, DynamicObject a2, int seq, String[] filtersName, String entryName) {
        boolean equals = true;
        for (String field : filtersName) {
            // For prepay rules the business name is excluded, so rows differing only in bizname
            // still count as duplicates.
            if(Objects.equals(rule1.getDataEntityType().getName(),"tcvat_rule_prepay")
                    && ("bizname".equals(field)
                    || "deductionbizname".equals(field))){
                continue;
            }
            if (null != a1.get(field) && !a1.get(field).equals(a2.get(field))) {
                equals = false;
                break;
            }
        }
        if (equals){
            // The row numbers shown come from each row's seq field, not from the loop index.
            String msg = String.format(getErrorFormatAccounting(), a1.get("seq"),a2.get("seq"));
            Map<String, Object> map = new HashMap<>();
            map.put(KEY_TYPE, getErrorType(rule1, rule2));
            map.put(KEY_RULE, rule2);
            map.put(KEY_MSG, entryName + msg);
            msgList.add(map);
        }
    }

    /**
     * Cross-entry variant. Field filtersName1[i] of a1 is compared with filtersName2[i] of a2, so
     * both arrays must be parallel and the second at least as long as the first. The prepay skip
     * looks only at the first array's names.
     */
    private static void compareAccounting(DynamicObject rule1, DynamicObject rule2, List<Map<String, Object>> msgList, DynamicObject a1, DynamicObject a2, int seq, String[] filtersName1, String[] filtersName2, String entryName1, String entryName2) {
        boolean equals = true;
        for (int i = 0; i < filtersName1.length; i++) {
            if(Objects.equals(rule1.getDataEntityType().getName(),"tcvat_rule_prepay")
                    && ("bizname".equals(filtersName1[i])
                    || "deductionbizname".equals(filtersName1[i]))){
                continue;
            }
            if (null != a1.get(filtersName1[i]) && !a1.get(filtersName1[i]).equals(a2.get(filtersName2[i]))) {
                equals = false;
                break;
            }
        }
        if (equals){
            String msg = String.format(getTwoErrorFormatAccounting(), entryName1,a1.get("seq"),entryName2,a2.get("seq"));
            Map<String, Object> map = new HashMap<>();
            map.put(KEY_TYPE, getErrorType(rule1, rule2));
            map.put(KEY_RULE, rule2);
            map.put(KEY_MSG, msg);
            msgList.add(map);
        }
    }
    /**
     * Flags rows whose condition text in the given field matches another row on the same table.
     * Rows within rule1's entryentity are compared pairwise under the label from ValidateUtils_28.
     * Then every rule1 row is compared with every row of each rule in rules2, labelled with that
     * rule's name.
     */
    public static void judgeRepetation(DynamicObject rule1, List<DynamicObject> rules2, List<Map<String, Object>> msgList, String field) {
        DynamicObjectCollection table1 = rule1.getDynamicObjectCollection("entryentity");
        for (int i = 0; i < table1.size() ; i++) {
            for (int j = i+1; j < table1.size(); j++) {
                compareValue(table1, table1, i, j, field,msgList,ResManager.loadKDString("本","ValidateUtils_28","taxc-tcvat",new Object[0]));
            }
        }
        rules2.forEach(one -> {
            DynamicObjectCollection table2 = one.getDynamicObjectCollection("entryentity");
            for (int m = 0; m < table1.size(); m++) {
                for (int n = 0; n < table2.size(); n++) {
                    compareValue(table1, table2, m, n, field,msgList,one.getString("name"));
                }
            }
        });
    }

    /**
     * Conditions are compared as sets of trimmed clauses split on the connector loaded from
     * ValidateUtils_29. So "A <connector> B" and "B<connector> A" both give {A, B} and match, and
     * a repeated clause is counted once.
     */
    private static void compareValue(DynamicObjectCollection table1, DynamicObjectCollection table2, int m, int n, String field, List<Map<String, Object>> msgList, String name) {
        DynamicObject gltj1 = table1.get(m);
        DynamicObject gltj2 = table2.get(n);
        // Rows reading different tables are never compared, whatever their conditions.
        if (Objects.equals(gltj1.get("table"), gltj2.get("table"))){
            String ruleStr1 = gltj1.getString(field);
            String ruleStr2 = gltj2.getString(field);
            List<String> split1 = Arrays.asList(ruleStr1.split(ResManager.loadKDString("并且","ValidateUtils_29","taxc-tcvat",new Object[0])));
            Set<String> collect1 = split1.stream().map(String::trim).collect(Collectors.toSet());
            List<String> split2 = Arrays.asList(ruleStr2.split(ResManager.loadKDString("并且","ValidateUtils_29","taxc-tcvat",new Object[0])));
            Set<String> collect2 = split2.stream().map(String::trim).collect(Collectors.toSet());
            if(SetUtils.isEqualSet(collect1,collect2)){
                String msg = String.format(getTwoErrorFormatJxxm(), gltj1.get("seq"), name, gltj2.get("seq"));
                Map<String, Object> map = new HashMap<>();
                map.put(KEY_TYPE,"error");
                // Unlike the other checks, this stores the rule's name string under KEY_RULE
                // rather than the rule object, so readers of the map must not cast it to
                // DynamicObject.
                map.put(KEY_RULE, name);
                map.put(KEY_MSG, msg);
                msgList.add(map);
            }
        }
    }

    /**
     * Every invoice field must be equal, decided by equals on a1's value. A null in a1 gets no
     * lenient handling here, unlike compareAccounting.
     */
    private static void compareInvoice(DynamicObject rule1, DynamicObject rule2, List<Map<String, Object>> msgList, DynamicObject a1, DynamicObject a2, int seq) {
        boolean equals = true;
        for (String s : FIELDS_INVOICE) {
            if (!a1.get(s).equals(a2.get(s))){
                equals = false;
                break;
            }
        }
        if (equals){
            String msg = String.format(getErrorFormatInvoice(), a1.get("seq"),a2.get("seq"));
            Map<String, Object> map = new HashMap<>();
            map.put(KEY_TYPE, getErrorType(rule1, rule2));
            map.put(KEY_RULE, rule2);
            map.put(KEY_MSG, msg);
            msgList.add(map);
        }
    }

    /**
     * Returns "warning" when the rule types differ, or when rule1's organisation long number
     * starts with rule2's without equalling it. For example, "01.02" against "01" is a warning.
     * Otherwise it returns "error", so any in-rule duplicate is an error because the organisations
     * and types coincide.
     */
    private static String getErrorType(DynamicObject rule1, DynamicObject rule2){
        String ruletype1 = rule1.getString("ruletype");
        String ruletype2 = rule2.getString("ruletype");
        long ruleId1 = rule1.getDynamicObject("org").getLong("id");
        long ruleId2 = rule2.getDynamicObject("org").getLong("id");
        // Both organisations are fetched in one query and indexed by primary key. When both ids
        // are equal, one record serves both lookups.
        DynamicObjectCollection collection = TreeUtils.queryOrgListByCondition(TreeUtils.convertParam("id", Arrays.asList(ruleId1, ruleId2)));
        Map<Object, DynamicObject> map = new HashMap<>(16);
        for (DynamicObject object : collection) {
            map.put(object.getPkValue(), object);
        }
        String longnumber1 = map.get(ruleId1).getString("longnumber");
        String longnumber2 = map.get(ruleId2).getString("longnumber");
        if ((longnumber1.startsWith(longnumber2) && !longnumber1.equals(longnumber2)) || !ruletype1.equals(ruletype2)) {
            return "warning";
        }
        return "error";
    }

    /**
     * Validates a single prepay-style rule without sorting or enable filtering. Sales rows are
     * checked against each other, deduction rows against each other, and then every sales row
     * against every deduction row, pairing fields by position.
     */
    public static List<Map<String, Object>> validate(DynamicObject currentRule) {
        List<Map<String, Object>> msgList = new ArrayList<>();
        DynamicObjectCollection invoiceentity = currentRule.getDynamicObjectCollection("entryentity");
        for (int i = 0; i < invoiceentity.size() ; i++) {
            for (int j = i+1; j < invoiceentity.size(); j++) {
                DynamicObject a1 = invoiceentity.get(i);
                DynamicObject a2 = invoiceentity.get(j);

                compareAccounting(currentRule, currentRule, msgList, a1, a2, j + 1, FIELDS_SETTING,ResManager.loadKDString("销售额取数规则", "ValidateUtils_9", "taxc-tcvat", new Object[0]));
            }
        }
        // Deduction rows use the deduction-prefixed field names, so PREPAY_FIELDS_SETTING replaces
        // FIELDS_SETTING here.
        DynamicObjectCollection entryentity = currentRule.getDynamicObjectCollection("deductionentry");
        for (int i = 0; i < entryentity.size() ; i++) {
            for (int j = i+1; j < entryentity.size(); j++) {
                DynamicObject a1 = entryentity.get(i);
                DynamicObject a2 = entryentity.get(j);

                compareAccounting(currentRule, currentRule, msgList, a1, a2, j + 1, PREPAY_FIELDS_SETTING,ResManager.loadKDString("扣除额取数规则", "ValidateUtils_10", "taxc-tcvat", new Object[0]));
            }
        }
        // The cross check needs rows on both sides. With m sales rows and n deduction rows, it
        // makes m × n comparisons.
        if(CollectionUtils.isNotEmpty(invoiceentity) && CollectionUtils.isNotEmpty(entryentity)){
            for (int i = 0; i < invoiceentity.size() ; i++) {
                for (int j = 0; j < entryentity.size(); j++) {
                    DynamicObject a1 = invoiceentity.get(i);
                    DynamicObject a2 = entryentity.get(j);

                    compareAccounting(currentRule, currentRule, msgList, a1, a2, j + 1, FIELDS_SETTING, PREPAY_FIELDS_SETTING,ResManager.loadKDString("销售额取数规则", "ValidateUtils_9", "taxc-tcvat", new Object[0])
                            ,ResManager.loadKDString("扣除额取数规则", "ValidateUtils_10", "taxc-tcvat", new Object[0]));
                }
            }
        }
        // The messages are returned in a new list rather than msgList itself.
        List<Map<String, Object>> result = new ArrayList<>();
        result.addAll(msgList);
        return result;
    }
}
