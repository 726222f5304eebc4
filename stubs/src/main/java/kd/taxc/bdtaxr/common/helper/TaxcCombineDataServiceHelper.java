// Stand-in for the tax base module's combined helper: tax main card orgs (taxpayers) the user has permission on.
package kd.taxc.bdtaxr.common.helper;

import java.util.List;
import java.util.stream.Collectors;

import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bos.perm.PermDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

public class TaxcCombineDataServiceHelper {

    private static TaxResult<List<Long>> withPerm(List<Long> orgIds, long userId) {
        List<Long> perm = PermDataServiceHelper.getUserHasPermOrgs(userId, "10").getData();
        TaxResult<List<Long>> result = new TaxResult<>();
        result.setSuccess(true);
        result.setData(orgIds.stream().filter(perm::contains).collect(Collectors.toList()));
        return result;
    }

    public static TaxResult<List<Long>> queryTaxcMainOrgIdByIsTaxpayerWithPerm(Long userId) {
        return withPerm(TaxcMainDataServiceHelper.queryTaxcMainOrgIdByIsTaxpayer().getData(), userId);
    }

    public static TaxResult<List<Long>> queryTaxcMainOrgIdByIsTaxpayerWithPerm(Long userId, String appId, String entityId,
                                                                              String permItemId) {
        return withPerm(TaxcMainDataServiceHelper.queryTaxcMainOrgIdByIsTaxpayer().getData(), userId);
    }

    public static TaxResult<List<Long>> queryTaxcOrgIdsWithPerm(Long userId) {
        return withPerm(TaxcMainDataServiceHelper.queryTaxcMainOrgIds().getData(), userId);
    }
}
