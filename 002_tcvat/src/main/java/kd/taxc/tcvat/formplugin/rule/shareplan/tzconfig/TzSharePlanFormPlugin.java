/*
 * Adapts the parent share-plan form behaviour to the tcvat_tz_shareplan entity. It supplies the
 * field mapping, the rule group root, the entity name and the plan fields to check. It also fixes
 * the taxpayer type and locks it.
 */
package kd.taxc.tcvat.formplugin.rule.shareplan.tzconfig;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.taxc.tcvat.formplugin.rule.shareplan.SbxSharePlanFormPlugin;

/**
 * 共享方案表单插件（tcvat_tz_shareplan）
 */
public class TzSharePlanFormPlugin extends SbxSharePlanFormPlugin  implements Consumer<BeforeF7ViewDetailEvent> {

    /**
     * Fills planFieldMap so that each plan field name points to its car-prefixed counterpart.
     */
    @Override
    protected void initData() {
        planFieldMap.put("name", "carname");
        planFieldMap.put("number", "carnumber");
        planFieldMap.put("taxpayertype", "cartaxpayertype");
        planFieldMap.put("createorg", "carcreateorg");
    }

    @Override
    protected String ruleGroupParentID() {
        return "1890542731327992832";
    }

    @Override
    protected String getSharePlanEntityName() {
        return "tcvat_tz_shareplan";
    }

    /**
     * The org id is ignored, and every plan on this form gets the taxpayer type ybnsr.
     */
    @Override
    protected void setTaxPayerType(Long createOrgId) {
        this.getModel().setValue("taxpayertype", "ybnsr");
    }

    /**
     * Disabling the field after the parent's reset keeps the fixed taxpayer type from being
     * edited.
     */
    @Override
    protected void afterRestPlanName(Integer startRowIndex) {
        super.afterRestPlanName(startRowIndex);
        this.getView().setEnable(false, new String[]{"taxpayertype"});
    }

    /**
     * Values come back in the order number, name, taxpayer type, creating org id.
     */
    @Override
    protected List<String> getPlanNeedChackFileds(DynamicObject planRow) {
        return Arrays.asList(planRow.getString("number"), planRow.getString("name"), planRow.getString("taxpayertype"),
                planRow.getString("createorg.id"));
    }

}
