// Stand-in for the tax base module's tax organisation helper: reads tax organisations (bastax_taxorg) from the store.
package kd.taxc.bdtaxr.common.helper.bastax.taxcorg;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcOrgDataServiceHelper {

    public static TaxResult<DynamicObject> queryTaxcOrgByTaxpayer(String taxpayer) {
        DynamicObject[] found = BusinessDataServiceHelper.load("bastax_taxorg", "id,org,taxpayer,unifiedsocialcode",
                new QFilter[]{new QFilter("taxpayer", "=", taxpayer)});
        TaxResult<DynamicObject> result = new TaxResult<>();
        result.setSuccess(found.length > 0);
        result.setData(found.length > 0 ? found[0] : null);
        return result;
    }
}
