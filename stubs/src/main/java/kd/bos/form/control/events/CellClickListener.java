// Stand-in for the platform's CellClickListener.
package kd.bos.form.control.events;

public interface CellClickListener {

    default void cellClick(CellClickEvent evt) {
    }
}
