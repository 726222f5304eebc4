/*
 * Registers a validator that checks each data entity's org, if one is set, with
 * TaxcMainDataServiceHelper.isTaxcMainByOrgId and adds a fatal, localized error when that lookup
 * does not report success.
 */
package kd.taxc.tcvat.opplugin.account;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

public class FpisaAccountSaveOpPlugin extends AbstractOperationServicePlugIn {
    @Override
    public void onAddValidators(AddValidatorsEventArgs args) {
        args.addValidator(new AbstractValidator() {
            @Override
            public void validate() {
                for (ExtendedDataEntity dataEntity : dataEntities) {
                    DynamicObject org = (DynamicObject) dataEntity.getValue("org");
                    // A null org is skipped without a check, so only entities with an org whose
                    // lookup fails get the error. The fatal message blocks the operation for that
                    // entity.
                    if (org != null && !TaxcMainDataServiceHelper.isTaxcMainByOrgId(org.getLong("id"))
                            .isSuccess()) {
                        addFatalErrorMessage(dataEntity,
                                ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "FpisaAccountSaveOpPlugin_0",
                                        "taxc-tcvat"));
                    }
                }
            }
        });
    }
}
