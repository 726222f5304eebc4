// Stand-in for the platform's QEmptyValue: the "empty" value of a filter (null, blank text or 0).
package kd.bos.orm.query;

public final class QEmptyValue {
    public static final QEmptyValue value = new QEmptyValue();

    private QEmptyValue() {
    }

    @Override
    public String toString() {
        return "''";
    }
}
