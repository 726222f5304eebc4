// Stand-in for the platform's SelectRowsEventListener.
package kd.bos.form.control.events;

public interface SelectRowsEventListener {

    default void selectRowsChange(SelectRowsEvent evt) {
    }
}
