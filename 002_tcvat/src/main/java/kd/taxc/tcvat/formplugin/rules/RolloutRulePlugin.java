/*
 * Drives an input-VAT rollout rule form. When new data is created, it applies an organization
 * passed in through the form's custom parameters. For "private" rules, it asks the tax main
 * service whether that organization has a general-taxpayer record; if not, it shows an error and
 * clears the org. Changing the rollout type empties the entry grid. Opening the "table" picker
 * limits the list to the chosen org and to rule-source records whose bill number matches the
 * rollout type's rule code or the default code.
 */
package kd.taxc.tcvat.formplugin.rules;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.taxcmain.TaxcMainBusiness;
import kd.taxc.bdtaxr.common.constant.tctb.TaxcMainConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.bdtaxr.common.utils.ServiceInvokeUtils;

import org.apache.commons.lang3.ObjectUtils;

public class RolloutRulePlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static final String DEFAULT_RULE_CODE = "RULE-VAT-TOIT-0000";

    /**
     * Maps a rollout type number to its rule code, e.g. "7" gives RULE-VAT-TOIT-0006; there is no
     * "6" key, so that number falls back to the default code.
     */
    private static Map<String, String> map = new HashMap<>();

    static {
        map.put("1", "RULE-VAT-TOIT-0001");
        map.put("2", "RULE-VAT-TOIT-0002");
        map.put("3", "RULE-VAT-TOIT-0003");
        map.put("4", "RULE-VAT-TOIT-0004");
        map.put("5", "RULE-VAT-TOIT-0005");
        map.put("7", "RULE-VAT-TOIT-0006");
        map.put("8", "RULE-VAT-TOIT-0007");
    }

    @Override
    public void registerListener(EventObject e) {
        // Registering here is what routes the "table" field's picker opening into beforeF7Select
        // below.
        BasedataEdit table = this.getControl("table");
        table.addBeforeF7SelectListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        Object createorg = customParams.get("createorg");
        if(null != createorg) {
            getModel().setValue("org", createorg);
            // Both keys are removed after use, so later reads of the custom parameters no longer
            // carry them.
            customParams.remove("createorg");
            customParams.remove("orgid");
        }
        String ruletype= (String) getModel().getValue("ruletype");
        if("private".equals(ruletype)){
            DynamicObject org= (DynamicObject) getModel().getValue("org");
            if(null!=org){
                TaxResult<List<DynamicObject>> listTaxResult = ServiceInvokeUtils.invokeTaxcTctbServiceWithObj(TaxcMainConstant.ENTITYNAME,
                        TaxcMainConstant.TAXC_MAIN_CARD_FILED,"TaxcMainMService","queryTaxcMainZzsByOrgId",
                        new Object[]{Collections.singletonList(org.getLong("id")),TaxationsysMappingEnum.CHN.getId()});
                // Returning early needs three things: a successful call, non-empty data, and at
                // least one id in the general-taxpayer list. Any other outcome falls through to
                // the error and the org reset.
                if(listTaxResult.isSuccess()&&!ObjectUtils.isEmpty(listTaxResult.getData())){
                    //一般纳税人适用进项转出规则，无需提示
                    List<Long> ybnsrIdList = TaxcMainBusiness.queryTaxcMainByIsYbnsr(listTaxResult.getData());
                    if (ybnsrIdList != null && !ybnsrIdList.isEmpty()) {
                        return;
                    }
                }
                getView().showErrorNotification(String.format(ResManager.loadKDString("当前税务组织非一般纳税人，不适用进项转出规则，无法执行当前操作。"
                        ,"RolloutRulePlugin_0", "taxc-tcvat")));
                // Setting 0L clears the org, so the user must pick a qualifying one.
                getModel().setValue("org",0L);
            }
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String eventName = e.getProperty().getName();
        if ("rollouttype".equals(eventName)) {
            // Every row of entryentity is dropped on each change, including a change to an empty
            // value.
            getModel().deleteEntryData("entryentity");
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        if(evt.getProperty().getName().equals("table")) {
            ListShowParameter formShowParameter = (ListShowParameter) evt.getFormShowParameter();
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            if (org != null) {
                formShowParameter.setUseOrgId(org.getLong("id"));
            }
            String number = null;
            DynamicObject rollouttype = (DynamicObject) getModel().getValue("rollouttype");
            if (rollouttype != null) {
                number = rollouttype.getString("number");
            }

            // With no rollout type chosen, number is null and the default code is used; the filter
            // then simply lists the default twice.
            String ruleCode = map.getOrDefault(number, DEFAULT_RULE_CODE);
            QFilter filter = new QFilter("basedataid.billno", "in", Arrays.asList(ruleCode, DEFAULT_RULE_CODE));
            // Only the ids are read. If none match, the picker is filtered on an empty id list.
            DynamicObjectCollection collection = QueryServiceHelper.query("tctb_datasource_pkrules", "id", new QFilter[]{filter});
            //注册规则按进项转出类型过滤
            formShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", collection.stream().map(e -> e.getLong("id")).collect(Collectors.toList())));
        }
    }

}
