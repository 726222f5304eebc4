// Stand-in for the tax base module's tax organisation helper: the taxpayer name of a tax organisation (bastax_taxorg).
package kd.taxc.bdtaxr.common.taxorg;

import kd.bos.dataentity.entity.DynamicObject;

public class TaxOrgUtil {

    public static String getTaxpayer(DynamicObject taxOrg) {
        return taxOrg == null ? null : taxOrg.getString("taxpayer");
    }
}
