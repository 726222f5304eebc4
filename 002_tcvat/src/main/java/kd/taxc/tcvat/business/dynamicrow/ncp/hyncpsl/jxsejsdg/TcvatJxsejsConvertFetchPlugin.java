/*
 * Turns one source value into its declared-return value for a single cell. The cell key picks a
 * value-rule id from a fixed map. The rule service is then queried for the org given in the
 * parameters, and TcvatCommonUtil.parseValueConvert pulls the text result out of the returned
 * nested map.
 */
package kd.taxc.tcvat.business.dynamicrow.ncp.hyncpsl.jxsejsdg;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.ttc.ValueRulesServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractCodeGetValueBasePlugin;
import kd.taxc.tcvat.common.util.TcvatCommonUtil;

/**
 * @Description 转换取数代码类插件
 */
public class TcvatJxsejsConvertFetchPlugin extends AbstractCodeGetValueBasePlugin {

    /**
     * Maps cell key to value-rule id; a cellKey missing here makes get return null, and that null
     * is passed on as the rule id.
     */
    private static Map<String, Long> valueConvertMap = new HashMap<String, Long>() {{
        put("jxsedeggdh#jxse_sbcpmc", 1721132123538063360L); // （增值税申报系统）产品名称
        put("jxsedeggdh#jxse_sbhyncpmc", 1721131947033362432L); // （增值税申报系统）行业农产品名称
    }};


    public String query(Map<String, Object> param) {
        // 待转换的源值
        String codePluginParam0 = (String) param.get("codePluginParam0");
        // orgid arrives as a String and is parsed with Long.valueOf, so a non-numeric org id
        // throws here; the source value is sent as a one-element list.
        TaxResult<Map<String, Map<String, Map<String, List<String>>>>> ncpmcValueConvertResult = ValueRulesServiceHelper.queryTargetValueBySourceValue(Long.valueOf((String) param.get("orgid")), 1L, valueConvertMap.get(param.get("cellKey")), Collections.singletonList(codePluginParam0));
        Map<String, Map<String, Map<String, List<String>>>> ncpmcValueConvertMap = ncpmcValueConvertResult.getData();
        return TcvatCommonUtil.parseValueConvert(ncpmcValueConvertMap, codePluginParam0).toString();
    }

}
