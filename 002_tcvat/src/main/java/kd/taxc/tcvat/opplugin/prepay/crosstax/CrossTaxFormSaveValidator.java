/*
 * Blocks saving or submitting a cross-region tax form when required data is missing or invalid.
 * All failures are fatal errors, and several can build up on one entity in a single pass. On save
 * only, the tax organization must pass the taxc-main check, and a form marked "checked" must have
 * a check number and both validity dates. On both save and submit, the handler and the contact
 * must each have at least a landline or a mobile phone number.
 */
package kd.taxc.tcvat.opplugin.prepay.crosstax;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.tcvat.common.constant.CrossTaxConstant;

public class CrossTaxFormSaveValidator extends AbstractValidator implements CrossTaxConstant {

    @Override
    public void validate() {
        String operateKey = this.getOperateKey();
        for (ExtendedDataEntity dataEntity : this.dataEntities) {
            if ("save".equals(operateKey)) {
                DynamicObject taxorg = dataEntity.getDataEntity().getDynamicObject("taxorg");
                // When no tax organization is filled in, the main-data check is skipped and the
                // form is not rejected for it.
                if (taxorg != null) {
                    if (!(Boolean) TaxcMainDataServiceHelper.isTaxcMainByOrgId(taxorg.getLong("id")).getData()) {
                        addFatalErrorMessage(dataEntity, ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "CrossTaxFormSaveValidator_6", "taxc-tcvat", new Object[0]));
                    }
                }
                String checkStatus = dataEntity.getDataEntity().getString("checkstatus");
                // The check number and validity dates are only required when the inspection status
                // is "checked". For any other status, empty values are allowed.
                if ("checked".equals(checkStatus)) {
                    String checkNo = dataEntity.getDataEntity().getString("checkno");
                    String dateStart = dataEntity.getDataEntity().getString("datestart");
                    String dateEnd = dataEntity.getDataEntity().getString("dateend");
                    if (StringUtils.isEmpty(checkNo)) {
                        addFatalErrorMessage(dataEntity, ResManager.loadKDString("报验状态为已报验，请填写“跨区域涉税事项报验管理编号”", "CrossTaxFormSaveValidator_0", "taxc-tcvat", new Object[0]));
                    }
                    // Either date being empty gives one message that covers both fields, not one
                    // message per field.
                    if (StringUtils.isEmpty(dateStart) || StringUtils.isEmpty(dateEnd)) {
                        addFatalErrorMessage(dataEntity, ResManager.loadKDString("报验状态为已报验，请填写“有效期起”和“有效期止”", "CrossTaxFormSaveValidator_1", "taxc-tcvat", new Object[0]));
                    }
                }
            }
            if ("save".equals(operateKey) || "submit".equals(operateKey)) {
                String handlerLandline = dataEntity.getDataEntity().getString("handlerlandline");
                String handlerPhone = dataEntity.getDataEntity().getString("handlerphone");
                // Filling in either the landline or the mobile number is enough. The error appears
                // only when both are empty.
                if (StringUtils.isEmpty(handlerLandline) && StringUtils.isEmpty(handlerPhone)) {
                    addFatalErrorMessage(dataEntity, ResManager.loadKDString("“经办人座机”和“经办人手机”必录一项", "CrossTaxFormSaveValidator_2", "taxc-tcvat", new Object[0]));
                }
                String linkLandline = dataEntity.getDataEntity().getString("linklandline");
                String linkPhone = dataEntity.getDataEntity().getString("linkphone");
                if (StringUtils.isEmpty(linkLandline) && StringUtils.isEmpty(linkPhone)) {
                    addFatalErrorMessage(dataEntity, ResManager.loadKDString("“联系人座机”和“联系人手机”必录一项", "CrossTaxFormSaveValidator_3", "taxc-tcvat", new Object[0]));
                }
            }
        }
    }
}
