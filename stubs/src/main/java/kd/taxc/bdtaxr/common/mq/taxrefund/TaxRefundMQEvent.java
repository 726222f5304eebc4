// Stand-in for the tax base module's tax refund message events.
package kd.taxc.bdtaxr.common.mq.taxrefund;

public enum TaxRefundMQEvent {
    NEW, UPDATE, DELETE
}
