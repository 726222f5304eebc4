// Stand-in for the platform's BeforeF7SelectEvent: the selection list about to open for a base-data field, whose filters listeners add.
package kd.bos.form.field.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.FormShowParameter;
import kd.bos.orm.query.QFilter;

public class BeforeF7SelectEvent extends EventObject {

    private final IDataEntityProperty property;
    /**
     * Kept but never exposed in this stub, which has no getter for the row the platform's event
     * reports.
     */
    private final int row;
    private final FormShowParameter formShowParameter;
    private List<QFilter> customQFilters = new ArrayList<>();
    /**
     * Fixed at "click" in this stub, however the selection list was opened; the platform's event
     * reports the way the selection was started.
     */
    private final String sourceMethod = "click";
    private boolean cancel;

    public BeforeF7SelectEvent(Object source, IDataEntityProperty property, int row, FormShowParameter formShowParameter) {
        super(source);
        this.property = property;
        this.row = row;
        this.formShowParameter = formShowParameter;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public List<QFilter> getCustomQFilters() {
        return customQFilters;
    }

    public void setCustomQFilters(List<QFilter> customQFilters) {
        this.customQFilters = customQFilters;
    }

    public void addCustomQFilter(QFilter filter) {
        customQFilters.add(filter);
    }

    public String getSourceMethod() {
        return sourceMethod;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }
}
