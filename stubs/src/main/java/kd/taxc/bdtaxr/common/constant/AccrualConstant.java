// Stand-in for the tax base module's accrual constants.
package kd.taxc.bdtaxr.common.constant;

public class AccrualConstant {

    // Taxation system "China mainland" (bastax taxation system id).
    public static final Long TAXSYSTEM_CHINA = 1L;
}
