/*
 * Prepares a new rule bill when it is created. An organization passed in through the "createorg"
 * custom parameter is put into the org field. For rules of type "private", the org must be a
 * general taxpayer: the taxc main VAT records are queried for the org under the CHN taxation
 * system. If the query fails, finds nothing, or none of the records is a general taxpayer, an
 * error is shown and the org field is cleared. Public rule types skip this check.
 */
package kd.taxc.tcvat.formplugin.rules;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.taxc.bdtaxr.business.taxcmain.TaxcMainBusiness;
import kd.taxc.bdtaxr.common.constant.tctb.TaxcMainConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.bdtaxr.common.utils.ServiceInvokeUtils;

import org.apache.commons.lang3.ObjectUtils;

public class MdtsRulePlugin extends AbstractBillPlugIn {
    @Override
    public void afterCreateNewData(EventObject e) {
        //新增data后，将传入的组织设置上
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        Object createorg = customParams.get("createorg");
        if (null != createorg) {
            getModel().setValue("org", createorg);
            // Both the org keys are removed once the org is applied, so later reads of these
            // custom params no longer see them.
            customParams.remove("createorg");
            customParams.remove("orgid");
        }
        // The rule type is read after the org is set, so the check below uses the org passed in
        // from the caller.
        String ruletype = (String) getModel().getValue("ruletype");
        if ("private".equals(ruletype)) {
            DynamicObject org = (DynamicObject) getModel().getValue("org");
            if (null != org) {
                /**
                 * 只允许一般纳税人组织使用自定义规则
                 */
                TaxResult<List<DynamicObject>> listTaxResult = ServiceInvokeUtils.
                        invokeTaxcTctbServiceWithObj(TaxcMainConstant.ENTITYNAME,
                                TaxcMainConstant.TAXC_MAIN_CARD_FILED,
                                "TaxcMainMService",
                                "queryTaxcMainZzsByOrgId",
                                new Object[]{
                                        Collections.singletonList(org.getLong("id")),
                                        TaxationsysMappingEnum.CHN.getId()
                                });

                // The method only returns early when the call succeeds, returns data, and the
                // general-taxpayer filter keeps at least one id. A failed call, empty data, or a
                // null or empty filtered list all fall through to the error.
                if (listTaxResult.isSuccess() && !ObjectUtils.isEmpty(listTaxResult.getData())) {
                    List<Long> ybnsrIdList = TaxcMainBusiness.queryTaxcMainByIsYbnsr(listTaxResult.getData());
                    if (ybnsrIdList != null && !ybnsrIdList.isEmpty()) {
                        return;
                    }
                }
                getView().showErrorNotification(String.format(ResManager.loadKDString("当前税务组织非一般纳税人，不适用免抵(退)税规则，无法执行当前操作。",
                        "MdtsRulePlugin_0", "taxc-tcvat", new Object[0])));
                // Setting 0L empties the org field, so a non-general-taxpayer org cannot stay on a
                // private rule.
                getModel().setValue("org", 0L);
            }
        }
    }
}
