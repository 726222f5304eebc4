// Stand-in for the platform's Tab: its pages are its items; selecting a page fires tabSelected.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Container {

    private final List<TabSelectListener> tabSelectListeners = new ArrayList<>();
    private String currentTab;

    public Tab() {
    }

    public Tab(String key) {
        super(key);
    }

    public void addTabSelectListener(TabSelectListener listener) {
        tabSelectListeners.add(listener);
    }

    // The pages: those the form's metadata gives the tab (tabpages.<formId>.<key> in the app registry), then any added.
    @Override
    public List<Control> getItems() {
        List<Control> items = super.getItems();
        if (items.isEmpty() && view != null) {
            for (String page : kd.bos.host.AppRegistry.list("tabpages." + view.getFormId() + "." + key)) {
                items.add(new Control(page));
            }
        }
        return items;
    }

    public String getCurrentTab() {
        if (currentTab == null && view != null) {
            // the first page the form's metadata gives the tab (tabpages.<formId>.<key> in the app registry)
            List<String> pages = kd.bos.host.AppRegistry.list("tabpages." + view.getFormId() + "." + key);
            currentTab = pages.isEmpty() ? null : pages.get(0);
        }
        return currentTab;
    }

    // Shows the page without telling the listeners.
    public void activeTab(String tabKey) {
        currentTab = tabKey;
        show("currentTab", tabKey);
    }

    // A person selects the page: it is shown and tabSelected is fired.
    public void selectTab(String tabKey) {
        activeTab(tabKey);
        TabSelectEvent evt = new TabSelectEvent(this, tabKey);
        for (TabSelectListener l : new ArrayList<>(tabSelectListeners)) {
            l.tabSelected(evt);
        }
    }
}
