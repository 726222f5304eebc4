// Stand-in for the platform's SetFilterListener: adds filters before a list loads.
package kd.bos.form.events;

public interface SetFilterListener {

    void setFilter(SetFilterEvent e);
}
