// Stand-in for the tax base module's tax main card constants: entity name and the card fields callers read.
package kd.taxc.bdtaxr.common.constant.tctb;

public class TaxcMainConstant {

    public static final String ENTITYNAME = "tctb_tax_main";
    public static final String TAXC_MAIN_CARD_FILED = "id,number,name,orgid,enable,istaxpayer,registeraddress,"
            + "categoryentryentity.taxtype,categoryentryentity.taxpayertype,categoryentryentity.deadline,"
            + "categoryentryentity.orgplace,categoryentryentity.startdate,categoryentryentity.enddate";
}
