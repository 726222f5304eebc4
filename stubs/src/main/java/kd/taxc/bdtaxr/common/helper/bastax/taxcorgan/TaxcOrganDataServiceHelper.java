// Stand-in for the tax base module's tax office helper: the first-level tax offices (bastax_taxorgan without parent).
package kd.taxc.bdtaxr.common.helper.bastax.taxcorgan;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;

public class TaxcOrganDataServiceHelper {

    public static TaxResult<List<Long>> queryFirstLevelTaxcOrganIds() {
        List<Long> ids = QueryServiceHelper.query("bastax_taxorgan", "id,parent",
                        new QFilter[]{new QFilter("parent", "is null", null).or(new QFilter("parent", "=", 0L))})
                .stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        TaxResult<List<Long>> result = new TaxResult<>();
        result.setSuccess(true);
        result.setData(ids);
        return result;
    }
}
