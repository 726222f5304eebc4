// Stand-in for the platform's EntryGridBindDataListener.
package kd.bos.form.control.events;

public interface EntryGridBindDataListener {
}
