// Stand-in for the platform's AfterF7SelectEvent: the rows a person picked in a base-data selection list.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class AfterF7SelectEvent extends EventObject {

    private final ListSelectedRowCollection listSelectedRowCollection;
    private final List<Object> inputValues;

    public AfterF7SelectEvent(Object source, ListSelectedRowCollection listSelectedRowCollection, List<Object> inputValues) {
        super(source);
        this.listSelectedRowCollection = listSelectedRowCollection;
        this.inputValues = inputValues == null ? new ArrayList<>() : inputValues;
    }

    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }

    public ListSelectedRow getListSelectedRow() {
        return listSelectedRowCollection == null || listSelectedRowCollection.isEmpty() ? null : listSelectedRowCollection.get(0);
    }

    public List<Object> getInputValues() {
        return inputValues;
    }
}
