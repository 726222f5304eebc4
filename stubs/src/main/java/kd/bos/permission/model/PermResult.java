// Stand-in for the platform's permission operation result.
package kd.bos.permission.model;

public class PermResult {

    private final boolean ok;
    private final String msg;

    public PermResult(boolean ok, String msg) {
        this.ok = ok;
        this.msg = msg;
    }

    public boolean isOk() {
        return ok;
    }

    public String getMsg() {
        return msg;
    }
}
