/*
 * Hooks the save of project information. It asks the platform to load the tax flags, ratios,
 * location and organization fields that the validation reads, then registers ProjectSaveValidator
 * bound to the project entity.
 */
package kd.taxc.tcvat.opplugin.prepay.project;

import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;

/**
 * @Description 项目信息保存插件
 */
public class ProjectSaveOp extends AbstractOperationServicePlugIn {

    /**
     * Entity searched by the validator's duplicate-number lookup.
     */
    private static final String ENTITY_NAME = "tcvat_prepay_project_info";

    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        e.getFieldKeys().add("personaltax");
        e.getFieldKeys().add("personalratio");
        e.getFieldKeys().add("yhs");
        e.getFieldKeys().add("yhsratio");
        e.getFieldKeys().add("cswhjss");
        e.getFieldKeys().add("zone");
        e.getFieldKeys().add("taxorg");
    }

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);
        e.getValidators().add(new ProjectSaveValidator(ENTITY_NAME));
    }
}
