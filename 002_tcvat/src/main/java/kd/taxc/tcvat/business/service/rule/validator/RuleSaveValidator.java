/*
 * Checks one rule document before it is saved. All checks share a single result: each one appends
 * messages to its list and marks it FAIL, and no check stops the others. The checks cover the tax
 * organization, non-zero VAT rates on entry rows, duplicate rows inside the rule, duplicate rows
 * against other rules of the same type in the org or shared to it, and a hook for subclasses.
 * getSettingFields defines which fields identify a row for both duplicate checks, and subclasses
 * override it.
 */
package kd.taxc.tcvat.business.service.rule.validator;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.tcvat.common.util.ValidateUtils;

import org.apache.commons.collections.CollectionUtils;

public class RuleSaveValidator {
    private DynamicObject rule;
    private BaseResult<List<String>> result;

    /**
     * Leaves rule null, so setRule must be called before any check runs.
     */
    public RuleSaveValidator() {
        this.result = new BaseResult<>();
        result.setCode(BaseResult.OK);
        result.setData(new ArrayList<>());
    }

    public RuleSaveValidator(DynamicObject rule) {
        this.rule = rule;
        // setNewResult is final because it is called from this constructor, so a subclass override
        // cannot run on a half-built object.
        setNewResult();
    }

    public DynamicObject getRule() {
        return rule;
    }

    public void setRule(DynamicObject rule) {
        this.rule = rule;
        // setRule does not reset the result, so reusing a validator for another rule needs
        // setNewResult first, or old messages remain.
        this.result.setMessage(rule.getString("id"));
    }

    public BaseResult<List<String>> getResult() {
        return result;
    }

    public final void setNewResult() {
        result = new BaseResult<>();
        result.setCode(BaseResult.OK);
        result.setData(new ArrayList<>());
    }

    /**
     * 税务组织检查
     */
    public void checkOrg() {
        Long orgId = rule.getDynamicObject("org").getLong("id");
        // The helper's data is unboxed as a boolean, and false means the org is not usable for
        // this operation.
        if (!(boolean) TaxcMainDataServiceHelper.isTaxcMainByOrgId(orgId).getData()) {
            result.setCode(BaseResult.FAIL);
            result.getData().add(ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。 ",
                    "RuleSaveValidator_0", "taxc-tcvat", new Object[0]));
        }
    }

    /**
     * 税率检查：数据类型不为“zjqs”的分录行，增值税税率需大于零。
     */
    public void checkVatrate() {
        String ruleType = rule.getDataEntityType().getName();
        // The entity type name selects which entries, and which data type and rate fields in them,
        // are checked.
        TcvatRuleEntryEntityEnum entryEnum = TcvatRuleEntryEntityEnum.match(ruleType);
        List<TcvatEntryEntityVatRateEnum> vatRateEnumList = entryEnum.getEntryList();
        if (TcvatRuleEntryEntityEnum.isNeedCheckVatRateNot0(ruleType) && !CollectionUtils.isEmpty(vatRateEnumList)) {
            vatRateEnumList.forEach(t -> {
                DynamicObjectCollection entryentity = rule.getDynamicObjectCollection(t.getEntryEntity());
                for (int i = 0; i < entryentity.size(); i++) {
                    DynamicObject e = entryentity.get(i);
                    String dataType = e.getString(t.getDataTypeField());
                    if (!dataType.equals("zjqs") &&
                            BigDecimal.ZERO.compareTo(e.getBigDecimal(t.getVatRateField())) == 0) {
                        result.setCode(BaseResult.FAIL);
                        result.getData().add(t.getEntryEntityName().getDescription()
                                + String.format(ResManager.loadKDString("第%d行增值税税率需大于0。 ",
                                "RuleSaveValidator_1", "taxc-tcvat", new Object[0]), i + 1));
                    }
                }
            });
        }
    }

    public List<String> getSettingFields(String entityName) {
        String dbIndex = entityName.replace("entryentity", "");
        return Arrays.asList(
                "bizname" + dbIndex,
                "table" + dbIndex,
                "amountfield" + dbIndex,
                "datatype" + dbIndex,
                "absolute" + dbIndex,
                "datadirection" + dbIndex,
                "filtercondition" + dbIndex);
    }

    /**
     * 同规则内分录行的重复校验：两行的配置字段都相同时记录错误
     */
    public void checkInOneRule() {
        // Every entry property of the rule's type is scanned, not only entries that have rows.
        DataEntityPropertyCollection properties = rule.getDynamicObjectType().getProperties();
        for (IDataEntityProperty property : properties) {
            if (!(property instanceof EntryProp)) {
                continue;
            }
            String entityName = property.getName();
            DynamicObjectCollection entityCollection = rule.getDynamicObjectCollection(entityName);
            for (int i = 0; i < entityCollection.size(); i++) {
                // Each unordered pair is compared once. For example, 4 rows give 6 comparisons,
                // and three identical rows produce three messages.
                for (int j = i + 1; j < entityCollection.size(); j++) {
                    DynamicObject entity1 = entityCollection.get(i);
                    DynamicObject entity2 = entityCollection.get(j);
                    List<String> settingFields = getSettingFields(entityName);
                    compareAccounting(entity1, entity2, settingFields, property.getDisplayName().getLocaleValue());
                }
            }
        }
    }

    private void compareAccounting(DynamicObject entity1, DynamicObject entity2, List<String> settingFields, String entryName) {
        // Two rows match when no field that is non-null on the first row differs on the second.
        // Fields that are null on the first row are ignored, so a first row with every field null
        // matches any row.
        if (settingFields.stream()
                .noneMatch(field -> null != entity1.get(field) && !entity1.get(field).equals(entity2.get(field)))) {
            // Both rows' seq values are placed into the shared duplicate-message format.
            String msg = String.format(ValidateUtils.getErrorFormatAccounting(), entity1.get("seq"), entity2.get("seq"));
            result.setCode(BaseResult.FAIL);
            result.getData().add(entryName + msg);
        }
    }

    /**
     * 跨规则的重复校验：组织（含共享）下同类型的其他规则中已存在相同配置的分录行时记录错误
     */
    public void checkInOneOrg() {
        String name = rule.getDataEntityType().getName();
        DataEntityPropertyCollection properties = rule.getDataEntityType().getProperties();
        // Fetches the org's own and shared rules of the same type, excluding this rule's id, and
        // filters by taxpayertype only when this rule type has that property.
        Map<RuleTypeEnum, List<DynamicObject>> sharingAndOrgRules =
                RuleUtils.getSharingAndOrgRules(rule.getDynamicObject("org").getLong("id"),
                        Collections.singletonList(rule.getLong("id")),
                        RuleTypeEnum.valueOfEntry(name),
                        properties.containsKey("taxpayertype") ? rule.getString("taxpayertype") : null,
                        null);
        // This is null when no rule of this type is found, and the index map then stays empty.
        List<DynamicObject> list = sharingAndOrgRules.get(RuleTypeEnum.valueOfEntry(name));
        for (IDataEntityProperty property : properties) {
            if (!(property instanceof EntryProp)) {
                continue;
            }
            String entityName = property.getName();
            DynamicObjectCollection entityCollection = rule.getDynamicObjectCollection(entityName);
            List<String> settingFields = getSettingFields(entityName);
            Map<String, DynamicObject> map = new HashMap<>();
            if (list != null) {
                for (DynamicObject dynamicObject : list) {
                    if (dynamicObject.containsProperty(entityName)) {
                        DynamicObjectCollection dynamicObjectCollection = dynamicObject.getDynamicObjectCollection(entityName);
                        dynamicObjectCollection.stream()
                                .forEach(e -> {
                                    // The key joins the string forms of all setting fields in list
                                    // order with "-", so values "a" and "b" give "a-b". A later
                                    // rule with the same key replaces an earlier one, so the rule
                                    // reported is the last one found.
                                    DynamicObject object = map.put(settingFields.stream()
                                            .map(e::getString)
                                            .collect(Collectors.joining("-")), dynamicObject);
                                });
                    }
                }
            }
            for (int i = 0; i < entityCollection.size(); i++) {
                DynamicObject dynamicObject = entityCollection.get(i);
                // Unlike checkInOneRule, this check needs every field to match, compared as
                // strings.
                String resultStr = settingFields.stream().map(dynamicObject::getString)
                        .collect(Collectors.joining("-"));
                DynamicObject repeatRule = map.get(resultStr);
                if (null != repeatRule) {
                    result.setCode(BaseResult.FAIL);
                    // The message gives the entry name, the one-based row number, and the org name
                    // and number of the rule that already holds the row.
                    result.getData().add(String.format(ResManager.loadKDString("%1$s第%2$s行已在组织：%3$s 编码：%4$s 的规则中存在，请勿重复配置 ",
                                    "RuleSaveValidator_2", "taxc-tcvat", new Object[0])
                            , property.getDisplayName().getLocaleValue(), i + 1, repeatRule.getDynamicObject("org").getString("name"), repeatRule.getString("number")));
                }
            }

        }
    }

    /**
     * 特定规则定制的校验，需要时自己实现
     */
    public void checkCustom() {
    }

}
