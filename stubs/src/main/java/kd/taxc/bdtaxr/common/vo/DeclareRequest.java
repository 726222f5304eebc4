// Stand-in for the tax base module's declaration engine request (JSON body of the declare service): the draft
// request's fields, and a copy per period.
package kd.taxc.bdtaxr.common.vo;

public class DeclareRequest extends DraftRequest implements Cloneable {

    @Override
    public DeclareRequest clone() {
        try {
            return (DeclareRequest) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }
}
