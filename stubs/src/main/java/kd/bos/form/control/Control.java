// Stand-in for the platform's Control: a screen control bound to its view by key; it keeps its listeners and what it shows.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ClickListener;
import kd.bos.host.HostFormView;

public class Control {

    protected String key;
    protected IFormView view;
    protected final List<ClickListener> clickListeners = new ArrayList<>();
    private final Map<String, Object> shown = new LinkedHashMap<>();

    public Control() {
    }

    public Control(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public void addClickListener(ClickListener listener) {
        clickListeners.add(listener);
    }

    // What a person would do: press the control; beforeClick may cancel, then click is fired.
    public void click() {
        BeforeClickEvent before = new BeforeClickEvent(this);
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.beforeClick(before);
            if (before.isCancel()) {
                return;
            }
        }
        for (ClickListener l : new ArrayList<>(clickListeners)) {
            l.click(new EventObject(this));
        }
    }

    // Records what the control shows (data, text, nodes, items); the host's view prints it among its events.
    protected void show(String what, Object value) {
        shown.put(what, value);
        if (view instanceof HostFormView) {
            ((HostFormView) view).record(key + " " + what + ": " + value);
        }
    }

    public Map<String, Object> getShown() {
        return shown;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + key + ")" + (shown.isEmpty() ? "" : shown);
    }
}
