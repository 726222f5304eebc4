// Stand-in for the tax base app's (tctb) tax main card service: answers from the tax main cards (tctb_tax_main) in the store.
package kd.bos.service.app;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;

public class TctbTaxcMainMService {

    /** The ids of the enabled tax main cards of the organisations that carry a VAT category. */
    public List<Long> queryTaxcMainZzsByOrgId(List<Long> orgIds, Object taxationSysId) {
        List<Long> ids = new ArrayList<>();
        for (DynamicObject main : BusinessDataServiceHelper.load("tctb_tax_main", "id,orgid,enable,categoryentryentity.taxtype",
                new QFilter[]{new QFilter("orgid", "in", orgIds), new QFilter("enable", "=", "1")})) {
            boolean vat = main.getDynamicObjectCollection("categoryentryentity").stream()
                    .anyMatch(c -> c.getDynamicObject("taxtype") != null
                            && c.getDynamicObject("taxtype").getLong("id") == TaxcMainDataServiceHelper.ZZS_TAX_TYPE);
            if (vat) {
                ids.add(main.getLong("id"));
            }
        }
        return ids;
    }
}
