/*
 * Plugin for a partial-prepayment rule bill. On new data it takes the organization from the
 * createorg custom parameter. For private rules only, it keeps that organization just when the VAT
 * taxpayer lookup succeeds and yields at least one general-taxpayer id; otherwise it shows an
 * error and resets org to 0. When an entry row's table field changes to the prepayment declaration
 * bill type, it fills that row's filter description and serialized filter JSON.
 */
package kd.taxc.tcvat.formplugin.rules;

import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.taxc.bdtaxr.business.taxcmain.TaxcMainBusiness;
import kd.taxc.bdtaxr.common.constant.tctb.TaxcMainConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.bdtaxr.common.utils.ServiceInvokeUtils;
import kd.taxc.tcvat.common.constant.RuleSettingConstant;

import org.apache.commons.lang3.ObjectUtils;

public class PartialPerpayRulePlugin extends AbstractBillPlugIn {

    @Override
    public void afterCreateNewData(EventObject e) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();

        // 设置【默认组织】，参数为createorg
        Object createorg = customParams.get("createorg");
        if (null != createorg) {
            this.getModel().setValue("org", createorg);
            customParams.remove("createorg");
            customParams.remove("orgid");
        }
        // ruletype is read from the model rather than the custom parameters, so non-private rules,
        // or a null value, skip the taxpayer check entirely.
        String ruletype = (String) this.getModel().getValue("ruletype");
        if ("private".equals(ruletype)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (null != org) {
                TaxResult<List<DynamicObject>> listTaxResult = ServiceInvokeUtils.invokeTaxcTctbServiceWithObj(
                        TaxcMainConstant.ENTITYNAME,
                        TaxcMainConstant.TAXC_MAIN_CARD_FILED,
                        "TaxcMainMService",
                        "queryTaxcMainZzsByOrgId",
                        new Object[]{Collections.singletonList(org.getLong("id")), TaxationsysMappingEnum.CHN.getId()});
                // A failed call, empty data or an empty id list all fall through to the error
                // below; only a non-empty id list returns early.
                if (listTaxResult.isSuccess() && !ObjectUtils.isEmpty(listTaxResult.getData())) {
                    List<Long> ybnsrIdList = TaxcMainBusiness.queryTaxcMainByIsYbnsr(listTaxResult.getData());
                    if (ybnsrIdList != null && !ybnsrIdList.isEmpty()) {
                        return;
                    }
                }
                this.getView().showErrorNotification(String.format(ResManager.loadKDString("当前税务组织非一般纳税人，不适用分次预缴规则，无法执行当前操作。", "PartialPerpayRulePlugin_1", "taxc-tcvat", new Object[0])));
                this.getModel().setValue("org", 0L);
            }
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String eventName = e.getProperty().getName();
        if (Objects.equals("table", eventName)) {
            // Only the first change-set item is read, and its row index picks the entry row to
            // update.
            ChangeData changeData = e.getChangeSet()[0];
            DynamicObject table = (DynamicObject) changeData.getNewValue();
            if (table == null) {
                return;
            }
            // eventName is always "table" inside this branch, so suffix is empty and the targets
            // are plain filtercondition and conditionjson.
            String suffix = eventName.replace("table", "");
            Object id = table.get("id");
            // 行索引
            int rowIndex = e.getChangeSet()[0].getRowIndex();
            // 当源单单据类型为预缴申报单时，设置过滤条件
            if (Objects.equals(id, Long.parseLong(RuleSettingConstant.TCVAT_PREPAY_DECLARE_BILL))) {
                // 设置【过滤条件】的值
                String filterCondition = ResManager.loadKDString("税种 等于 增值税  并且            缴款状态 等于 ● 已缴款  ", "PartialPerpayRulePlugin_0", "taxc-tcvat", new Object[0]);
                // The display text and the JSON are written to the same row; the JSON holds filter
                // rows on the taxtypes and paystatus fields, matching the text shown.
                this.getModel().setValue("filtercondition" + suffix, filterCondition, rowIndex);
                this.getModel().setValue("conditionjson" + suffix, "{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"1\",\"Id\":\"3R6OG30QM/TK\"}],\"CompareType\":\"105\",\"Id\":\"3R6OG30QO+JT\",\"Logic\":\"0\",\"FieldName\":\"taxtypes\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"1\",\"Id\":\"3R6OG30QM/TL\"}],\"CompareType\":\"105\",\"Id\":\"3R6OG30QO+JU\",\"Logic\":\"0\",\"FieldName\":\"paystatus\"}]}", rowIndex);
            }
        }
    }

}
