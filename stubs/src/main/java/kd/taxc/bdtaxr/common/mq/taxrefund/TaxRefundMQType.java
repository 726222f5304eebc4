// Stand-in for the tax base module's tax refund message types.
package kd.taxc.bdtaxr.common.mq.taxrefund;

public enum TaxRefundMQType {
    TAX_REFUND
}
