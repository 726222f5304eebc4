// Stand-in for the platform's ListView: here the type of every list view (the host's list view implements it),
// so plugins can cast their view to it.
package kd.bos.mvc.list;

import kd.bos.entity.filter.ControlFilters;
import kd.bos.list.IListView;

public interface ListView extends IListView {

    ControlFilters getControlFilters();
}
