// Stand-in for the platform's form runtime: opens a form with the plugins the app registers for it and runs their lifecycle.
package kd.bos.host;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.entity.datamodel.events.IDataModelChangeListener;
import kd.bos.entity.datamodel.events.IDataModelListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;

public class FormHost {

    private static final Map<String, HostFormView> VIEWS = new ConcurrentHashMap<>();
    static final List<String> EVENTS = new ArrayList<>();
    private static final String PORTAL_FORM_ID = "bos_portal";
    private static HostFormView portal;

    /** What the open forms showed since the last clear, one printable line each. */
    public static List<String> events() {
        return new ArrayList<>(EVENTS);
    }

    public static void clearEvents() {
        EVENTS.clear();
    }

    /** Opens a form by id, as a person opening it from a menu. */
    public static HostFormView open(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return open(parameter);
    }

    /** Opens a bill form on a stored record. */
    public static HostFormView openBill(String formId, Object pkId) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId(formId);
        parameter.setPkId(pkId);
        parameter.setStatus(OperationStatus.EDIT);
        return open(parameter);
    }

    /** Opens a form from the main portal page, as every form a person opens from the menu or a link is. */
    public static HostFormView open(FormShowParameter parameter) {
        return open(parameter, portal());
    }

    /** The main portal page: the parent of the forms opened from it; it has no plugins. */
    public static synchronized HostFormView portal() {
        if (portal == null) {
            FormShowParameter parameter = new FormShowParameter();
            parameter.setFormId(PORTAL_FORM_ID);
            parameter.setRootPageId(parameter.getPageId());
            portal = new HostFormView(parameter, null);
            VIEWS.put(parameter.getPageId(), portal);
        }
        return portal;
    }

    /** Opens a form shown by another one; null when a plugin cancelled the opening. */
    public static HostFormView open(FormShowParameter parameter, HostFormView parentView) {
        if (parameter.getPageId() == null) {
            parameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        if (parentView != null) {
            parameter.setParentPageId(parentView.getPageId());
            parameter.setParentFormId(parentView.getFormId());
            parameter.setRootPageId(parentView.getFormShowParameter().getRootPageId());
        } else {
            parameter.setRootPageId(parameter.getPageId());
        }
        HostFormView view = newView(parameter, parentView);
        List<String> classes = new ArrayList<>(AppRegistry.list("form." + parameter.getFormId()));
        classes.addAll(parameter.getCustPlugins());
        for (String className : classes) {
            Object instance = AppRegistry.newInstance(className);
            if (instance instanceof IFormPlugin) {
                IFormPlugin plugin = (IFormPlugin) instance;
                plugin.setView(view);
                plugin.setModel(view.getModel());
                view.addPlugin(plugin);
            }
            if (instance instanceof IDataModelListener) {
                view.model.addDataModelListener((IDataModelListener) instance);
            }
            if (instance instanceof IDataModelChangeListener) {
                view.model.addDataModelChangeListener((IDataModelChangeListener) instance);
            }
        }
        List<IFormPlugin> plugins = view.getPlugins();
        PreOpenFormEventArgs preOpen = new PreOpenFormEventArgs(parameter, parameter);
        for (IFormPlugin plugin : plugins) {
            plugin.preOpenForm(preOpen);
            if (preOpen.isCancel()) {
                HostFormView reporter = parentView != null ? parentView : view;
                reporter.record("open " + parameter.getFormId() + " refused"
                        + (preOpen.getCancelMessage() == null ? "" : ": " + preOpen.getCancelMessage()));
                return null;
            }
        }
        VIEWS.put(parameter.getPageId(), view);
        view.record("open " + describe(parameter) + (parentView == null || parentView == portal ? "" : " from " + parentView.getFormId()));
        plugins.forEach(IFormPlugin::initialize);
        EventObject e = new EventObject(view);
        plugins.forEach(p -> p.registerListener(e));
        Object pk = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (pk == null || !view.model.load(pk)) {
            view.model.createNewData();
        }
        plugins.forEach(p -> p.beforeBindData(e));
        plugins.forEach(p -> p.afterBindData(e));
        if (!(view instanceof kd.bos.list.IListView)) {
            // the bill lists a form holds load their rows when the form is shown
            for (Object control : new ArrayList<>(view.getControls().values())) {
                if (control instanceof kd.bos.list.BillList && ((kd.bos.list.BillList) control).getEntityId() != null) {
                    ((kd.bos.list.BillList) control).refresh();
                }
            }
        }
        return view;
    }

    private static HostFormView newView(FormShowParameter parameter, HostFormView parentView) {
        if (parameter instanceof ListShowParameter) {
            try {
                return (HostFormView) Class.forName("kd.bos.host.HostListView")
                        .getConstructor(FormShowParameter.class, HostFormView.class).newInstance(parameter, parentView);
            } catch (ReflectiveOperationException ex) {
                throw new IllegalStateException("cannot open list " + parameter.getFormId(), ex);
            }
        }
        return new HostFormView(parameter, parentView);
    }

    private static String describe(FormShowParameter parameter) {
        StringBuilder text = new StringBuilder(parameter.getFormId());
        if (parameter instanceof ListShowParameter && ((ListShowParameter) parameter).getBillFormId() != null) {
            text.append(" list of ").append(((ListShowParameter) parameter).getBillFormId());
        }
        if (parameter instanceof BillShowParameter && ((BillShowParameter) parameter).getPkId() != null) {
            text.append(" #").append(((BillShowParameter) parameter).getPkId());
        }
        if (parameter.getCaption() != null) {
            text.append(" \"").append(parameter.getCaption()).append('"');
        }
        text.append(" (").append(parameter.getOpenStyle().getShowType()).append(')');
        if (!parameter.getCustomParams().isEmpty()) {
            text.append(' ').append(parameter.getCustomParams());
        }
        return text.toString();
    }

    public static HostFormView getView(String pageId) {
        return pageId == null ? null : VIEWS.get(pageId);
    }

    static void release(HostFormView view) {
        VIEWS.remove(view.getPageId());
    }

    /** Forgets every open form (between scenarios or tests). */
    public static synchronized void clear() {
        VIEWS.clear();
        portal = null;
        EVENTS.clear();
    }
}
