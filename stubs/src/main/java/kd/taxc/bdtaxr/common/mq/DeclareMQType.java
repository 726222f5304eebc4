// Stand-in for the tax base module's declaration message types.
package kd.taxc.bdtaxr.common.mq;

public enum DeclareMQType {
    DECLARE, DRAFT, PAY
}
