// Stand-in for the platform's IListView: the view of a list form showing the records of an entity.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    String getBillFormId();

    ListSelectedRowCollection getSelectedRows();

    ListSelectedRowCollection getCurrentListAllRowCollection();

    void refresh();

    void clearSelection();
}
