/*
 * Static helpers for the VAT module. They generate a declaration bill number, pick a nonzero Long
 * out of a nested value-conversion map, check whether an organization is a general VAT taxpayer
 * ("ybnsr"), and show a ResponseDto's message on a form. Failures from isYbnsr carry code "1",
 * which showDtoMsg shows as an error notification.
 */
package kd.taxc.tcvat.common.util;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.tcvat.common.dto.base.ResponseDto;

import org.apache.commons.collections4.MapUtils;

public class TcvatCommonUtil {

    public static String getBillno(String entityName) {
        return DeclareServiceHelper.generateSBBNo(entityName);
    }

    public static Long parseValueConvert(Map<String, Map<String, Map<String, List<String>>>> valueConvertMap, String sourceKey) {
        Long result = 0L;
        // Returns 0 when the map is empty, the key is absent, or every parsed value is zero.
        if (MapUtils.isNotEmpty(valueConvertMap) && valueConvertMap.get(String.valueOf(sourceKey)) != null) {
            Collection<Map<String, List<String>>> targetValue = valueConvertMap.get(String.valueOf(sourceKey)).values();
            // Walks the inner maps in their iteration order and parses only the first element of
            // each list, stopping at the first nonzero value. For example, lists ["0"] then ["5"]
            // give 5. A non-numeric first element throws NumberFormatException.
            outer: for (Map<String, List<String>> targetList : targetValue) {
                for (List<String> value : targetList.values()) {
                    result = Long.valueOf(value.get(0));
                    if (result.compareTo(0L) != 0) {
                        break outer;
                    }
                }
            }
        }
        return result;
    }

    /**
     * 判断是否一般纳税人
     */
    public static ResponseDto<String> isYbnsr(Object orgid) {
        ResponseDto res = new ResponseDto();
        // A blank orgid skips every check and returns the OK response.
        if (StringUtils.isNotBlank(orgid)) {
            // orgid's string form must parse as a long, or Long.parseLong throws.
            TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(Collections.singletonList(Long.parseLong(String.valueOf(orgid))));
            if (!result.isSuccess()) {
                return res.build(false, "1", result.getMessage(), null);
            }
            if (EmptyCheckUtils.isEmpty(result.getData()) || EmptyCheckUtils.isEmpty(result.getData().get(0).getDynamicObjectCollection("categoryentryentity"))) {
                return res.build(false, "1", ResManager.loadKDString("请先配置该组织的纳税人类型", "TcvatCommonUtil_0", "taxc-tcvat", new Object[0]), null);
            }
            // Only the first category entry of the first returned record decides the taxpayer
            // type.
            DynamicObject dy = (DynamicObject) result.getData().get(0).getDynamicObjectCollection("categoryentryentity").get(0);
            if (!"ybnsr".equals(dy.getString("taxpayertype"))) {
                return res.build(false, "1", ResManager.loadKDString("该组织不是增值税一般纳税人，不能核算期末留抵退税，请选择其他一般纳税人", "TcvatCommonUtil_1", "taxc-tcvat", new Object[0]), null);
            }
        }
        return res.buildOK();
    }

    /**
     * 错误、提示信息
     */
    public static void showDtoMsg(IFormView view, ResponseDto dto) {
        // Codes other than "1" and "2" show nothing.
        if ("1".equals(dto.getCode())) {
            view.showErrorNotification(dto.getMsg());
        } else if("2".equals(dto.getCode())) {
            view.showTipNotification(dto.getMsg());
        }
    }
}
