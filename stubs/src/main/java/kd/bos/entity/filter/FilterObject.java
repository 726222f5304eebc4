// Stand-in for the platform's FilterObject: the built filter and its readable text.
package kd.bos.entity.filter;

import kd.bos.orm.query.QFilter;

public class FilterObject {

    private final QFilter qFilter;
    private final String filter;

    public FilterObject(QFilter qFilter, String filter) {
        this.qFilter = qFilter;
        this.filter = filter;
    }

    public QFilter getQFilter() {
        return qFilter;
    }

    public String getFilter() {
        return filter;
    }
}
