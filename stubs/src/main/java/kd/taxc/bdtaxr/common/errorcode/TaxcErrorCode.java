// Stand-in for the tax base module's error codes given in TaxResult.getCode().
package kd.taxc.bdtaxr.common.errorcode;

public enum TaxcErrorCode {
    TAXC_STATUS_CODE("taxc.status");

    private final String code;

    TaxcErrorCode(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
