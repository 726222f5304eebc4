// Stand-in for the platform's ListFilterParameter: the filters of a list opened by a ListShowParameter.
package kd.bos.list;

import kd.bos.entity.filter.FilterParameter;
import kd.bos.orm.query.QFilter;

public class ListFilterParameter extends FilterParameter {

    public ListFilterParameter() {
    }

    public ListFilterParameter(QFilter filter) {
        super(filter);
    }
}
