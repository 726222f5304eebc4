// Stand-in for the platform's Search box: enter fires the search listeners with the typed text.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {

    private final List<SearchEnterListener> enterListeners = new ArrayList<>();

    public Search() {
    }

    public Search(String key) {
        super(key);
    }

    public void addEnterListener(SearchEnterListener listener) {
        enterListeners.add(listener);
    }
}
