// Stand-in for the platform's BasedataEdit: a base-data field; its F7 button opens a selection list whose filters listeners add.
package kd.bos.form.field;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BasedataFuzzySearchListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.field.events.BeforeQuickAddNewListener;
import kd.bos.list.ListShowParameter;

public class BasedataEdit extends FieldEdit {

    private final List<BeforeF7SelectListener> beforeF7SelectListeners = new ArrayList<>();
    private final List<AfterF7SelectListener> afterF7SelectListeners = new ArrayList<>();
    /**
     * These three lists are only filled, never read: no method of this stub fires quick-add,
     * fuzzy-search or view-detail listeners, while the platform calls them when those actions
     * happen on the field.
     */
    private final List<BeforeQuickAddNewListener> quickAddNewListeners = new ArrayList<>();
    private final List<BasedataFuzzySearchListener> fuzzySearchListeners = new ArrayList<>();
    private final List<Consumer<BeforeF7ViewDetailEvent>> viewDetailListeners = new ArrayList<>();
    private String baseEntityId;

    public BasedataEdit() {
    }

    public BasedataEdit(String key) {
        super(key);
    }

    public void addBeforeF7SelectListener(BeforeF7SelectListener listener) {
        beforeF7SelectListeners.add(listener);
    }

    public void addAfterF7SelectListener(AfterF7SelectListener listener) {
        afterF7SelectListeners.add(listener);
    }

    public void addBeforeQuickAddNewListener(BeforeQuickAddNewListener listener) {
        quickAddNewListeners.add(listener);
    }

    public void addBasedataFuzzySearchListener(BasedataFuzzySearchListener listener) {
        fuzzySearchListeners.add(listener);
    }

    public void addBeforeF7ViewDetailListener(Consumer<BeforeF7ViewDetailEvent> listener) {
        viewDetailListeners.add(listener);
    }

    public void setDisplayProp(String displayProp) {
        show("displayProp", displayProp);
    }

    // The field's property in the form's entity; a base-data property of the set entity when the metadata lacks it.
    public IDataEntityProperty getProperty() {
        IDataEntityProperty prop = view == null || view.getModel() == null ? null
                : view.getModel().getDataEntityType().findProperty(fieldKey);
        return prop != null ? prop : new BasedataProp(fieldKey, baseEntityId);
    }

    public String getBaseEntityId() {
        IDataEntityProperty prop = getProperty();
        return prop instanceof BasedataProp && ((BasedataProp) prop).getBaseEntityId() != null
                ? ((BasedataProp) prop).getBaseEntityId() : baseEntityId;
    }

    public void setBaseEntityId(String baseEntityId) {
        this.baseEntityId = baseEntityId;
    }

    // A person presses F7 on the field (row -1 for a head field): the listeners may add filters or cancel;
    // the selection list opens with the filters and is returned (null when cancelled).
    public ListShowParameter showF7(int row) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(getBaseEntityId());
        parameter.setLookUp(true);
        parameter.setMultiSelect(this instanceof MulBasedataEdit);
        BeforeF7SelectEvent evt = new BeforeF7SelectEvent(this, getProperty(), row, parameter);
        for (BeforeF7SelectListener l : new ArrayList<>(beforeF7SelectListeners)) {
            l.beforeF7Select(evt);
            if (evt.isCancel()) {
                return null;
            }
        }
        parameter.getListFilterParameter().getQFilters().addAll(evt.getCustomQFilters());
        show("f7", parameter.getBillFormId() + " " + parameter.getListFilterParameter());
        if (view != null) {
            view.showForm(parameter);
        }
        return parameter;
    }

    // A person picks records in the selection list: the field takes them and afterF7Select is fired.
    public void select(int row, Object... pkIds) {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : pkIds) {
            rows.add(new ListSelectedRow(pk));
        }
        if (view != null) {
            Object value = this instanceof MulBasedataEdit ? pkIds : (pkIds.length == 0 ? null : pkIds[0]);
            if (row < 0) {
                view.getModel().setValue(fieldKey, value);
            } else {
                view.getModel().setValue(fieldKey, value, row);
            }
        }
        AfterF7SelectEvent evt = new AfterF7SelectEvent(this, rows, new ArrayList<>(Arrays.asList(pkIds)));
        for (AfterF7SelectListener l : new ArrayList<>(afterF7SelectListeners)) {
            l.afterF7Select(evt);
        }
    }
}
