// Stand-in for the tax base module's licence check helper: no licence is held here, so every check refuses
// (data TRUE = "check failed", as the callers read it).
package kd.taxc.bdtaxr.common.helper.tctb.taxclicense;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcLicenseCheckDataServiceHelper {

    private static final String MESSAGE = "No licence for this organisation and app.";

    public static TaxResult<Boolean> check(Long orgId, String appId) {
        TaxResult<Boolean> result = new TaxResult<>();
        result.setSuccess(true);
        result.setData(Boolean.TRUE);
        result.setMessage(MESSAGE);
        return result;
    }

    public static TaxResult<Map<Long, Boolean>> checkBatch(List<Long> orgIds, String appId) {
        Map<Long, Boolean> data = new LinkedHashMap<>();
        for (Long orgId : orgIds) {
            data.put(orgId, Boolean.TRUE);
        }
        TaxResult<Map<Long, Boolean>> result = new TaxResult<>();
        result.setSuccess(true);
        result.setData(data);
        result.setMessage(MESSAGE);
        return result;
    }
}
