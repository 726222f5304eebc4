/*
 * Validates income rules before saving. It supplies the field lists that the base class duplicate
 * checks use to compare entry rows: a fixed list for "invoiceentity" and index-suffixed names for
 * every other entry. It also adds one custom check. That check rejects a rule whose "nrjzjtjs" is
 * "0" when the org's tcvat parameter "jzjttscl" is not on, but only for taxpayertype "ybnsr" with
 * ruletype "private".
 */
package kd.taxc.tcvat.business.service.rule.validator;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.taxc.bdtaxr.common.declare.model.result.BaseResult;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;

public class IncomeRuleSaveValidator extends RuleSaveValidator {

    @Override
    public List<String> getSettingFields(String entityName) {
        // The invoice entry uses its own field names with suffix 12 and an extra filter field.
        // Both duplicate checks call this with the same entry name, so only consistency between
        // the two sides matters.
        if ("invoiceentity".equals(entityName)) {
            return Arrays.asList("invoicebizname", "table12", "amountfield12"
                    , "absolute12", "datatype12", "datadirection12", "invoicefiltercondition");
        }
        // For example, "entryentity3" becomes the suffix "3", which yields "bizname3", "table3"
        // and so on.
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

    @Override
    public void checkCustom() {
        DynamicObject rule = getRule();
        // 纳税信息选择检查
        if (rule.getDynamicObject("org") != null) {
            // A rule without an org skips the custom check entirely.
            long orgid = rule.getDynamicObject("org").getLong("id");
            String ruletype = rule.getString("ruletype");
            String taxpayertype = rule.getString("taxpayertype");
            if ("ybnsr".equals(taxpayertype) && "private".equals(ruletype)) {
                Object jzjttscl = SystemParamUtil.getAppParameter("tcvat", "jzjttscl", orgid);
                // A missing parameter counts as off.
                boolean jzjttsclB = (jzjttscl != null && (boolean) jzjttscl);
                String nrjzjtjs = rule.getString("nrjzjtjs");

                if ("0".equals(nrjzjtjs) && !jzjttsclB) {
                    // The code is set to FAIL here as well as the message being added, so the
                    // failure holds even if a caller reads the code without going through the
                    // director.
                    getResult().setCode(BaseResult.FAIL);
                    String orgname = rule.getDynamicObject("org").getString("name");
                    getResult().getData().add(String.format(ResManager.loadKDString(
                            "%1$s的系统参数“即征即退项税额分摊比例计算的收入特殊处理”未打开，不支持录入“纳入进项即征即退分摊计算”=“否”的规则。",
                            "IncomeRuleSaveValidator_0", "taxc-tcvat",
                            new Object[0])

                            , orgname));
                    return;
                }
            }
        }
    }
}
