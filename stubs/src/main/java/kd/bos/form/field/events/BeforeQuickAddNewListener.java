// Stand-in for the platform's BeforeQuickAddNewListener.
package kd.bos.form.field.events;

public interface BeforeQuickAddNewListener {

    void beforeQuickAddNew(BeforeQuickAddNewEvent evt);
}
