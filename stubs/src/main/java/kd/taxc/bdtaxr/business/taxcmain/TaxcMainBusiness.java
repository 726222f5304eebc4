// Stand-in for the tax base module's tax main card business: the orgs of the given VAT tax main cards whose VAT
// category is general taxpayer (ybnsr).
package kd.taxc.bdtaxr.business.taxcmain;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;

public class TaxcMainBusiness {

    public static List<Long> queryTaxcMainByIsYbnsr(List<DynamicObject> taxcMains) {
        return taxcMains.stream()
                .filter(m -> m.getDynamicObjectCollection("categoryentryentity").stream()
                        .anyMatch(c -> "ybnsr".equals(c.getString("taxpayertype"))))
                .map(m -> (Long) m.getDynamicObject("orgid").getPkValue()).distinct().collect(Collectors.toList());
    }
}
