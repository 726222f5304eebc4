// Stand-in for the platform's licence check result: no licence is installed here, so a result never grants one.
package kd.bos.license.api;

public class LicenseCheckResult {

    private String msg;

    public LicenseCheckResult() {
    }

    public LicenseCheckResult(String msg) {
        this.msg = msg;
    }

    /**
     * This stub always answers false, whatever was checked; the platform's result reports whether
     * a licence was found.
     */
    public Boolean getHasLicense() {
        return Boolean.FALSE;
    }

    public String getMsg() {
        return msg;
    }
}
