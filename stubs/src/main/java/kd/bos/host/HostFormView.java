// Stand-in for the platform's form view: runs a form's plugins and records what a person would see of it.
package kd.bos.host;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.DefaultEntityOperate;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FieldTip;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.MulBasedataEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.mvc.cache.PageCache;
import kd.bos.mvc.form.ClientViewProxy;
import kd.bos.mvc.form.IFormController;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class HostFormView implements IFormView {

    protected final FormShowParameter parameter;
    protected final HostFormView parent;
    public static final String LIST_KEY = "billlistap";

    protected final List<String> events;
    protected final FormViewPluginProxy plugins = new FormViewPluginProxy();
    protected final Map<String, Control> controls = new LinkedHashMap<>();
    protected final Map<String, Boolean> visible = new HashMap<>();
    protected final Map<String, Boolean> enabled = new HashMap<>();
    protected final Map<String, ConfirmCallBackListener> confirms = new LinkedHashMap<>();
    protected final Map<String, String> confirmValues = new HashMap<>();
    protected final List<HostFormView> children = new ArrayList<>();
    protected final List<String> clientCallBacks = new ArrayList<>();
    protected final ClientViewProxy clientProxy = new ClientViewProxy();
    protected final IPageCache pageCache;
    protected FormDataModel model;
    protected OperationStatus status;
    protected Object returnData;
    protected boolean closed;

    public HostFormView(FormShowParameter parameter, HostFormView parent) {
        this.parameter = parameter;
        this.parent = parent;
        this.events = FormHost.EVENTS;
        this.pageCache = new PageCache(parameter.getPageId());
        // the platform keeps a page's show parameter (form, page, custom params) in its page cache
        FormShowParameter kept = new FormShowParameter();
        kept.setFormId(parameter.getFormId());
        kept.setPageId(parameter.getPageId());
        kept.setCustomParams(parameter.getCustomParams());
        this.pageCache.put("FormShowParameter", com.alibaba.fastjson.JSON.toJSONString(kept));
        this.status = parameter.getStatus();
        this.model = new FormDataModel(getEntityId(), this::record);
    }

    // ---- what the example drives ----

    /** Everything any form recorded since the last clear, one printable line each. */
    public List<String> events() {
        return new ArrayList<>(events);
    }

    public void clearEvents() {
        events.clear();
    }

    public void record(String what) {
        events.add("[" + parameter.getFormId() + "] " + what);
    }

    public void setValue(String key, Object value) {
        model.setValue(key, value);
    }

    /** A person edits a cell: the cell's row becomes the entry's current row, then the value is set. */
    public void setValue(String key, Object value, int row) {
        String entry = model.entryOf(key);
        if (entry != null) {
            model.setEntryCurrentRowIndex(entry, row);
        }
        model.setValue(key, value, row);
    }

    /** A person clicks a button (or any control with click listeners). */
    public void clickButton(String key) {
        getControl(key).click();
        // a button bound to an operation of the form (opbutton.<formId>.<key>=<operation>) runs it after its click
        String operationKey = AppRegistry.get("opbutton." + getFormId() + "." + key);
        if (operationKey != null) {
            invokeOperation(operationKey.trim());
        }
    }

    /** A person clicks an item of a toolbar. */
    public void clickItem(String toolbarKey, String itemKey) {
        this.<Toolbar>controlOf(toolbarKey, Toolbar.class).itemClick(itemKey, itemKey);
    }

    /** A person clicks a toolbar item bound to an operation: the item click, then (unless cancelled) the operation. */
    public void clickItem(String toolbarKey, String itemKey, String operationKey) {
        if (this.<Toolbar>controlOf(toolbarKey, Toolbar.class).itemClick(itemKey, operationKey) && operationKey != null) {
            invokeOperation(operationKey);
        }
    }

    /** A person runs an operation (save, submit, audit, a custom one ...). */
    public OperationResult invoke(String operationKey) {
        return invokeOperation(operationKey);
    }

    /** A person clicks a hyperlink cell of a field in a grid; the grid is the field's entry grid. */
    public void clickHyperLink(String field, int row) {
        String entry = model.entryOf(field);
        Control grid = entry != null && controls.containsKey(entry) ? controls.get(entry) : null;
        if (grid == null) {
            for (Control c : controls.values()) {
                if (hasMethod(c, "hyperLinkClick")) {
                    grid = c;
                    break;
                }
            }
        }
        if (grid == null) {
            grid = getControl(entry == null ? field : entry);
        }
        clickHyperLink(grid.getKey(), field, row);
    }

    public void clickHyperLink(String gridKey, String field, int row) {
        Control grid = getControl(gridKey);
        try {
            grid.getClass().getMethod("hyperLinkClick", String.class, int.class).invoke(grid, field, row);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(gridKey + " has no hyperlinks", e);
        }
    }

    private static boolean hasMethod(Object o, String name) {
        return Arrays.stream(o.getClass().getMethods()).anyMatch(m -> m.getName().equals(name));
    }

    /** A person answers a confirm box shown under this callback id. */
    public void answerConfirm(String callBackId, MessageBoxResult result) {
        ConfirmCallBackListener listener = confirms.remove(callBackId);
        record("answer " + callBackId + ": " + result);
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, callBackId, result);
        e.setCustomVaule(confirmValues.remove(callBackId));
        if (listener != null && listener.getPlugin() != null) {
            listener.getPlugin().confirmCallBack(e);
        } else {
            plugins.getPlugIns().forEach(p -> p.confirmCallBack(e));
        }
    }

    public List<String> pendingConfirms() {
        return new ArrayList<>(confirms.keySet());
    }

    public List<HostFormView> getChildren() {
        return children;
    }

    /** The last form this view showed that is still open, or null. */
    public HostFormView lastShown() {
        for (int i = children.size() - 1; i >= 0; i--) {
            if (!children.get(i).closed) {
                return children.get(i);
            }
        }
        return null;
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, true);
    }

    public OperationStatus getStatus() {
        return status;
    }

    public Object getReturnData() {
        return returnData;
    }

    public List<IFormPlugin> getPlugins() {
        return plugins.getPlugIns();
    }

    public Map<String, Control> getControls() {
        return controls;
    }

    // ---- runtime, used by FormHost ----

    void addPlugin(IFormPlugin plugin) {
        plugins.registerPlugin(plugin);
    }

    // ---- IFormView ----

    @Override
    public String getPageId() {
        return parameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return parameter.getFormId();
    }

    @Override
    public String getFormId() {
        return parameter.getFormId();
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends FormShowParameter> T getFormShowParameter() {
        return (T) parameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return FormHost.getView(pageId);
    }

    /**
     * Same as getView in this stub, so the view comes with its plugins, unlike the platform, which
     * gives the view without loading its plugins.
     */
    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return FormHost.getView(pageId);
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controlOf(key, defaultControlClass(key));
    }

    /** The class of a control the registry does not name: from the field's kind in the entity metadata, else by key. */
    protected Class<? extends Control> defaultControlClass(String key) {
        IDataEntityProperty p = model.getDataEntityType().findProperty(key);
        if (p instanceof MulBasedataProp) {
            return MulBasedataEdit.class;
        }
        if (p instanceof EntryProp || p == null && (key.endsWith("entry") || key.endsWith("entity")
                || key.matches(".*entryentity\\d*"))) {
            return key.contains("tree") ? TreeEntryGrid.class : EntryGrid.class;
        }
        if (p instanceof BasedataProp) {
            return "bos_org".equals(((BasedataProp) p).getBaseEntityId()) ? OrgEdit.class : BasedataEdit.class;
        }
        if (p instanceof ComboProp) {
            return ComboEdit.class;
        }
        if (p instanceof DecimalProp) {
            return DecimalEdit.class;
        }
        if (p instanceof DateTimeProp) {
            return DateEdit.class;
        }
        if (p instanceof TextProp) {
            return TextEdit.class;
        }
        if (LIST_KEY.equals(key)) {
            return BillList.class;
        }
        if (key.startsWith("tb") || key.endsWith("toolbar") || key.endsWith("toolbarap")) {
            return Toolbar.class;
        }
        return Control.class;
    }

    /**
     * The control of a key, made once per view: the class registered as control.<formId>.<key> or control.<key>,
     * else the given class.
     */
    @SuppressWarnings("unchecked")
    public <T extends Control> T controlOf(String key, Class<? extends Control> fallback) {
        Control control = controls.get(key);
        if (control == null) {
            String className = AppRegistry.get("control." + getFormId() + "." + key);
            if (className == null) {
                className = AppRegistry.get("control." + key);
            }
            try {
                Class<?> cls = className == null ? fallback : Class.forName(className.trim());
                control = (Control) cls.getConstructor(String.class).newInstance(key);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create control " + key, e);
            }
            control.setView(this);
            controls.put(key, control);
        }
        return (T) control;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> serviceClass) {
        if (serviceClass == IPageCache.class) {
            return (T) pageCache;
        }
        if (serviceClass == IClientViewProxy.class || serviceClass == ClientViewProxy.class) {
            return (T) clientProxy;
        }
        if (serviceClass == FormViewPluginProxy.class) {
            return (T) plugins;
        }
        if (serviceClass == IFormController.class) {
            // Both methods do nothing in this stub, unlike the platform's form controller: posted
            // data is not applied and no listeners are registered.
            return (T) new IFormController() {
                @Override
                public void postData(List<Map<String, Object>> postData) {
                }

                @Override
                public void registerListener() {
                }
            };
        }
        return null;
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
        record("visible " + value + ": " + String.join(",", keys));
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
        record("enable " + value + ": " + String.join(",", keys));
    }

    @Override
    public void setEnable(Boolean value, int rowIndex, String... keys) {
        for (String key : keys) {
            enabled.put(key + "[" + rowIndex + "]", value);
        }
        record("enable " + value + " row " + rowIndex + ": " + String.join(",", keys));
    }

    @Override
    public void setStatus(OperationStatus status) {
        this.status = status;
        record("status " + status);
    }

    /**
     * Empty in this stub: the platform's updateView pushes the model's current values to the
     * client, but here nothing is sent or recorded.
     */
    @Override
    public void updateView() {
    }

    /**
     * Empty in this stub, unlike the platform, which refreshes this one control on the client from
     * the model.
     */
    @Override
    public void updateView(String key) {
    }

    @Override
    public void refresh() {
        Object pk = model.getDataEntity().getPkValue();
        if (pk != null && !Long.valueOf(0L).equals(pk) && !"0".equals(String.valueOf(pk))) {
            model.load(pk);
        }
        record("refresh");
    }

    @Override
    public void showMessage(String msg) {
        record("message: " + msg);
    }

    @Override
    public void showMessage(String msg, String detail, MessageTypes type) {
        record("message: " + msg + (detail == null || detail.isEmpty() ? "" : " | " + detail));
    }

    @Override
    public void showErrorNotification(String msg) {
        record("error: " + msg);
    }

    @Override
    public void showTipNotification(String msg) {
        record("tip: " + msg);
    }

    /**
     * The duration is ignored: the tip is only recorded, while the platform keeps it on screen for
     * that long.
     */
    @Override
    public void showTipNotification(String msg, Integer duration) {
        showTipNotification(msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        record("success: " + msg);
    }

    /**
     * The duration is ignored here as well: only the message is recorded.
     */
    @Override
    public void showSuccessNotification(String msg, Integer duration) {
        showSuccessNotification(msg);
    }

    /**
     * The duration is ignored and no loading mask is shown; only the message is recorded.
     */
    @Override
    public void showLoading(LocaleString msg, int duration) {
        record("loading: " + msg);
    }

    @Override
    public void showFieldTip(FieldTip fieldTip) {
        record("field tip: " + fieldTip);
    }

    @Override
    public void showOperationResult(OperationResult result) {
        StringBuilder text = new StringBuilder(result.isSuccess() ? "operation ok" : "operation failed");
        if (result.getMessage() != null && !result.getMessage().isEmpty()) {
            text.append(": ").append(result.getMessage());
        }
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            text.append(" | ").append(info.getMessage());
        }
        record(text.toString());
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options) {
        showConfirm(msg, null, options, ConfirmTypes.Default, null, null);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener callBack) {
        showConfirm(msg, null, options, ConfirmTypes.Default, callBack, null);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes confirmType,
                            ConfirmCallBackListener callBack) {
        showConfirm(msg, null, options, confirmType, callBack, null);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes confirmType,
                            ConfirmCallBackListener callBack, Map<Integer, String> btnNames) {
        showConfirm(msg, null, options, confirmType, callBack, btnNames);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
                            ConfirmCallBackListener callBack) {
        showConfirm(msg, detail, options, confirmType, callBack, null);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
                            ConfirmCallBackListener callBack, Map<Integer, String> btnNames) {
        showConfirm(msg, detail, options, confirmType, callBack, btnNames, null);
    }

    @Override
    public void showConfirm(String msg, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
                            ConfirmCallBackListener callBack, Map<Integer, String> btnNames, String customValue) {
        String id = callBack == null || callBack.getCallBackId() == null ? "" : callBack.getCallBackId();
        if (callBack != null) {
            confirms.put(id, callBack);
            confirmValues.put(id, customValue);
        }
        record("confirm " + id + " " + options + ": " + msg
                + (detail == null || detail.isEmpty() ? "" : " | " + detail)
                + (btnNames == null || btnNames.isEmpty() ? "" : " " + btnNames.values()));
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        // the parameter travels to the new page as JSON: records, collections and maps among its custom
        // parameters arrive as JSON objects and arrays
        parameter.getCustomParams().replaceAll((k, v) -> asJson(v));
        HostFormView child = FormHost.open(parameter, this);
        if (child != null) {
            children.add(child);
        }
    }

    private static Object asJson(Object value) {
        if (value instanceof DynamicObject) {
            com.alibaba.fastjson.JSONObject json = new com.alibaba.fastjson.JSONObject(true);
            ((DynamicObject) value).getValueMap().forEach((k, v) -> json.put(k, asJson(v)));
            return json;
        }
        if (value instanceof java.util.Collection && !(value instanceof com.alibaba.fastjson.JSONArray)) {
            com.alibaba.fastjson.JSONArray json = new com.alibaba.fastjson.JSONArray();
            ((java.util.Collection<?>) value).forEach(v -> json.add(asJson(v)));
            return json;
        }
        if (value instanceof Map && !(value instanceof com.alibaba.fastjson.JSONObject)) {
            com.alibaba.fastjson.JSONObject json = new com.alibaba.fastjson.JSONObject(true);
            ((Map<?, ?>) value).forEach((k, v) -> json.put(String.valueOf(k), asJson(v)));
            return json;
        }
        return value;
    }

    @Override
    public void openUrl(String url) {
        record("open url: " + url);
    }

    @Override
    public void sendFormAction(IFormView view) {
        // the other page's actions reach the client now: its pending client callbacks come back
        if (view instanceof HostFormView && view != this) {
            ((HostFormView) view).runClientCallBacks();
        }
    }

    @Override
    public OperationResult invokeOperation(String operationKey) {
        return invokeOperation(operationKey, OperateOption.create());
    }

    @Override
    public OperationResult invokeOperation(String operationKey, OperateOption option) {
        // an operation the form's metadata declares "donothing" (optype.<formId>.<key>) is handled by the plugins only
        boolean donothing = "donothing".equals(AppRegistry.get("optype." + getFormId() + "." + operationKey));
        DefaultEntityOperate operate = DefaultEntityOperate.create(operationKey, getEntityId(), operationKey);
        if (donothing && !(operate instanceof kd.bos.entity.operate.Donothing)) {
            operate = new kd.bos.entity.operate.Donothing();
            operate.setOperateKey(operationKey);
            operate.setEntityId(getEntityId());
            operate.setOperateName(new LocaleString(operationKey));
        }
        ListSelectedRowCollection selected = selectedRows();
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, selected);
        for (IFormPlugin plugin : new ArrayList<>(plugins.getPlugIns())) {
            plugin.beforeDoOperation(before);
            if (before.isCancel()) {
                record("operation " + operationKey + " cancelled"
                        + (before.getCancelMessage() == null ? "" : ": " + before.getCancelMessage()));
                OperationResult cancelled = new OperationResult();
                cancelled.setSuccess(false);
                cancelled.setMessage(before.getCancelMessage());
                return cancelled;
            }
        }
        OperationResult result;
        if (donothing || "close".equals(operationKey) || "refresh".equals(operationKey) || "new".equals(operationKey)) {
            result = new OperationResult();
            if ("refresh".equals(operationKey)) {
                refresh();
            } else if ("new".equals(operationKey)) {
                model.createNewData();
                record("new data");
            }
        } else {
            result = OperationServiceHelper.executeOperate(operationKey, getEntityId(), operationData(), option);
            if (result.isSuccess() && isWrite(operationKey)) {
                model.setDataChanged(false);
                if (status == OperationStatus.ADDNEW) {
                    status = OperationStatus.EDIT;
                }
            }
            showOperationResult(result);
        }
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, operationKey, result, selected);
        for (IFormPlugin plugin : new ArrayList<>(plugins.getPlugIns())) {
            plugin.afterDoOperation(after);
        }
        if ("close".equals(operationKey)) {
            close();
        }
        return result;
    }

    private static boolean isWrite(String operationKey) {
        return "save".equals(operationKey) || "submit".equals(operationKey) || "audit".equals(operationKey);
    }

    /** The records an operation of this view works on: the form's data entity. */
    protected DynamicObject[] operationData() {
        return new DynamicObject[] {model.getDataEntity(true)};
    }

    /** The rows an operation of this view works on: none on a form. */
    protected ListSelectedRowCollection selectedRows() {
        return new ListSelectedRowCollection();
    }

    @Override
    public void addClientCallBack(String name) {
        addClientCallBack(name, 0);
    }

    @Override
    public void addClientCallBack(String name, int milliseconds) {
        clientCallBacks.add(name);
        record("client callback " + name + " in " + milliseconds + " ms");
    }

    /** A custom control sends an event to the form's plugins. */
    public void customEvent(String key, String eventName, String eventArgs) {
        CustomEventArgs e = new CustomEventArgs(getControl(key), key, eventName, eventArgs);
        new ArrayList<>(plugins.getPlugIns()).forEach(p -> p.customEvent(e));
    }

    /** The client calls back every pending addClientCallBack, as its timers run out. */
    public void runClientCallBacks() {
        List<String> names = new ArrayList<>(clientCallBacks);
        clientCallBacks.clear();
        for (String name : names) {
            ClientCallBackEvent e = new ClientCallBackEvent(this, name);
            new ArrayList<>(plugins.getPlugIns()).forEach(p -> p.clientCallBack(e));
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    @Override
    public void setReturnData(Object data) {
        this.returnData = data;
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        BeforeClosedEvent before = new BeforeClosedEvent(this);
        for (IFormPlugin plugin : new ArrayList<>(plugins.getPlugIns())) {
            plugin.beforeClosed(before);
            if (before.isCancel()) {
                record("close cancelled");
                return;
            }
        }
        closed = true;
        record("closed");
        EventObject release = new EventObject(this);
        plugins.getPlugIns().forEach(p -> p.pageRelease(release));
        FormHost.release(this);
        CloseCallBack callBack = parameter.getCloseCallBack();
        if (parent != null && callBack != null) {
            parent.closedCallBack(callBack, returnData);
        }
        PageCache.release(getPageId());
    }

    /** A form this view showed closed: its close callback's plugin hears it with the returned data. */
    protected void closedCallBack(CloseCallBack callBack, Object data) {
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, callBack.getActionId(), data);
        for (IFormPlugin plugin : new ArrayList<>(plugins.getPlugIns())) {
            if (plugin == callBack.getPlugin()
                    || callBack.getPlugin() == null && plugin.getClass().getName().equals(callBack.getClassName())) {
                plugin.closedCallBack(e);
            }
        }
    }

    @Override
    public String toString() {
        return "form " + parameter.getFormId() + " (" + parameter.getPageId() + ")";
    }
}
