// Stand-in for the tax base module's taxable list entry constants.
package kd.taxc.bdtaxr.common.taxdeclare.dto;

public class TaxableListDto {

    public static final String DRAFTSTATUS_WXBZ = "wxbz";
}
