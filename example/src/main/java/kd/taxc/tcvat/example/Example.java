/*
 * Reads a scenario and applies it in four phases, in order: it copies settings into the request
 * context, runs setup SQL on the taxc route, and loads records into DataStore. It then discards
 * the writes from setup and runs the steps. Each step is dispatched by the first matching key and
 * acts on the current view or replaces it. After every step, the host events, then the store
 * writes, then the result as JSON are printed and cleared. A failing step prints an "error:" line
 * and the run goes on.
 */
package kd.taxc.tcvat.example;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;
import com.alibaba.fastjson.parser.ParserConfig;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.alibaba.fastjson.util.TypeUtils;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.form.plugin.impt.ImportEntityMapping;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.host.DataStore;
import kd.bos.host.FormHost;
import kd.bos.host.HostFormView;
import kd.bos.host.HostListView;
import kd.bos.list.ListShowParameter;
import kd.bos.mq.MessageConsumer;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.plugin.BizAppHomePlugin;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.host.AppRegistry;
import kd.taxc.tcvat.servicehelper.ServiceFactory;

/**
 * The host's part: runs a JSON scenario (records, SQL tables, then the steps a person or caller takes) and prints
 * what the host shows after each step. Usage: Example scenario.json
 */
public class Example {

    /**
     * The view that steps act on, replaced by open, show, menu, view, close and shown(). It stays
     * null until a step sets it, so a step that needs a form before one is opened ends in an error
     * line.
     */
    private HostFormView current;

    public static void main(String[] args) throws Exception {
        // OrderedField keeps JSON keys in file order, so records, params and query steps are
        // processed as written.
        String text = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
        new Example().run(JSON.parseObject(text, Feature.OrderedField));
    }

    public void run(JSONObject scenario) {
        JSONObject settings = scenario.getJSONObject("settings");
        if (settings != null) {
            // Only the keys present change the context; absent ones leave it as it was.
            RequestContext context = RequestContext.getOrCreate();
            if (settings.containsKey("userId")) {
                context.setUserId(settings.getString("userId"));
            }
            if (settings.containsKey("orgId")) {
                context.setOrgId(settings.getLongValue("orgId"));
            }
        }
        JSONArray sql = scenario.getJSONArray("sql");
        // Statements run in array order; a missing sql array skips this phase.
        for (int i = 0; sql != null && i < sql.size(); i++) {
            DB.execute(DBRoute.of("taxc"), sql.getString(i));
        }
        JSONObject records = scenario.getJSONObject("records");
        if (records != null) {
            // Entities load in file order, and each record has its date strings converted before
            // it is stored.
            for (String entity : records.keySet()) {
                JSONArray list = records.getJSONArray(entity);
                for (int i = 0; i < list.size(); i++) {
                    DataStore.put(entity, dates(list.getJSONObject(i)));
                }
            }
        }
        // Writes made while loading are drained and dropped, so the first step prints only its own
        // changes.
        DataStore.drainWrites();
        JSONArray steps = scenario.getJSONArray("steps");
        // The scenario must contain steps; without them this line throws before any step runs.
        for (int i = 0; i < steps.size(); i++) {
            JSONObject step = steps.getJSONObject(i);
            System.out.println("> " + step.toJSONString());
            Object result;
            try {
                result = step(step);
            } catch (Exception e) {
                // Reflection wraps errors from invoked methods in InvocationTargetException, so
                // the inner cause is printed instead of the wrapper.
                Throwable cause = e.getCause() != null && e instanceof java.lang.reflect.InvocationTargetException ? e.getCause() : e;
                result = "error: " + cause;
            }
            for (String event : FormHost.events()) {
                System.out.println("  " + event);
            }
            FormHost.clearEvents();
            for (String write : DataStore.drainWrites()) {
                System.out.println("  " + write);
            }
            // A null result prints nothing more. Repeated objects are written out in full rather
            // than as references, and dates use the default date format.
            if (result != null) {
                System.out.println("  = " + JSON.toJSONString(result, SerializerFeature.DisableCircularReferenceDetect,
                        SerializerFeature.WriteDateUseDateFormat));
            }
        }
    }

    /**
     * Keys are tested in a fixed order and only the first match acts. The exception is view, which
     * only selects the form and then falls through, so {"view":"a","click":"b"} clicks b on form
     * a.
     */
    private Object step(JSONObject step) throws Exception {
        if (step.containsKey("view")) {
            current = find(step.getString("view"));
        }
        if (step.containsKey("open")) {
            // A pk or "bill": true opens a bill form; a pk also sets edit status and that record's
            // id.
            if (step.containsKey("pk") || step.getBooleanValue("bill")) {
                kd.bos.bill.BillShowParameter bill = withParams(new kd.bos.bill.BillShowParameter(), step, "open");
                if (step.containsKey("pk")) {
                    bill.setPkId(step.get("pk"));
                    bill.setStatus(kd.bos.bill.OperationStatus.EDIT);
                }
                current = FormHost.open(bill);
            } else {
                current = FormHost.open(withParams(new kd.bos.form.FormShowParameter(), step, "open"));
            }
            // When the host returns no view, the step reports "not opened" and current becomes
            // null.
            return current == null ? "not opened" : null;
        }
        if (step.containsKey("show")) {
            // Opens a child form from the current one; shown() then moves current to that child.
            current.showForm(withParams(new kd.bos.form.FormShowParameter(), step, "show"));
            return shown();
        }
        if (step.containsKey("openList")) {
            ListShowParameter parameter = new ListShowParameter();
            parameter.setBillFormId(step.getString("openList"));
            // Here formId names the list form while openList names the bill, and bos_list is used
            // when no formId is given.
            withParams(parameter, step, "formId");
            if (parameter.getFormId() == null) {
                parameter.setFormId("bos_list");
            }
            current = FormHost.open(parameter);
            // The result is only the row count, for example "3 rows".
            return ((HostListView) current).rows().size() + " rows";
        }
        if (step.containsKey("menu")) {
            // Only BizAppHomePlugin instances receive the menu click; on other forms nothing
            // happens except shown().
            for (IFormPlugin plugin : current.getPlugins()) {
                if (plugin instanceof BizAppHomePlugin) {
                    ((BizAppHomePlugin) plugin).treeMenuClick(new TreeNodeEvent(current, "", step.getString("menu")));
                }
            }
            return shown();
        }
        if (step.containsKey("set")) {
            // The value is wrapped in a one-key object so that dates() converts yyyy-MM-dd text.
            // Null becomes "" here because Map.of rejects nulls.
            Object value = dates(new JSONObject(Map.of("v", step.get("value") == null ? "" : step.get("value")))).get("v");
            // Restores a real null after the conversion, so a null value in the step clears the
            // field.
            if (step.get("value") == null) {
                value = null;
            }
            // row targets an entry row; without it the header field is set.
            if (step.containsKey("row")) {
                current.setValue(step.getString("set"), value, step.getIntValue("row"));
            } else {
                current.setValue(step.getString("set"), value);
            }
            return null;
        }
        if (step.containsKey("newRow")) {
            return current.getModel().createNewEntryRow(step.getString("newRow"));
        }
        if (step.containsKey("deleteRow")) {
            // row falls back to 0 when absent, as getIntValue returns 0 for a missing key.
            current.getModel().deleteEntryRow(step.getString("deleteRow"), step.getIntValue("row"));
            return null;
        }
        if (step.containsKey("callbacks")) {
            current.runClientCallBacks();
            return shown();
        }
        if (step.containsKey("click")) {
            current.clickButton(step.getString("click"));
            return shown();
        }
        if (step.containsKey("item")) {
            current.clickItem(step.containsKey("toolbar") ? step.getString("toolbar") : "tbmain", step.getString("item"),
                    step.getString("op"));
            return shown();
        }
        if (step.containsKey("operate")) {
            // The operation's return is converted to JSON. shown() still runs, so a form the
            // operation opens becomes current, but its message is not returned.
            Object result = current.invoke(step.getString("operate"));
            shown();
            return result == null ? null : JSON.toJSON(result);
        }
        if (step.containsKey("hyperlink")) {
            if (step.containsKey("grid")) {
                current.clickHyperLink(step.getString("grid"), step.getString("hyperlink"), step.getIntValue("row"));
            } else {
                current.clickHyperLink(step.getString("hyperlink"), step.getIntValue("row"));
            }
            return shown();
        }
        if (step.containsKey("confirm")) {
            current.answerConfirm(step.getString("confirm"), MessageBoxResult.valueOf(step.getString("answer")));
            return shown();
        }
        // Checked before the plain select and selectPk steps; a grid key sends the selection to a
        // control on the form instead of to the list view.
        if (step.containsKey("grid") && (step.containsKey("select") || step.containsKey("selectPk"))) {
            // rows picked in a list or entry grid placed on a form
            Object grid = current.getControl(step.getString("grid"));
            // An empty BillList is refreshed first so its rows exist to be selected.
            if (grid instanceof kd.bos.list.BillList && ((kd.bos.list.BillList) grid).getRows().isEmpty()) {
                ((kd.bos.list.BillList) grid).refresh();
            }
            // selectPk is handled only for BillList grids.
            if (step.containsKey("selectPk")) {
                ((kd.bos.list.BillList) grid).selectByPk(step.getJSONArray("selectPk").toArray());
            } else {
                int[] rows = step.getJSONArray("select").stream().mapToInt(o -> ((Number) o).intValue()).toArray();
                // A ReportList also takes a focus row, which is the first selected index; any
                // other grid is treated as an EntryGrid.
                if (grid instanceof kd.bos.list.BillList) {
                    ((kd.bos.list.BillList) grid).selectRows(rows);
                } else if (grid instanceof kd.bos.report.ReportList) {
                    ((kd.bos.report.ReportList) grid).selectRows(rows, rows[0]);
                } else {
                    ((kd.bos.form.control.EntryGrid) grid).selectRows(rows);
                }
            }
            return null;
        }
        if (step.containsKey("search")) {
            // Runs the report query and returns its row count.
            kd.bos.report.ReportList report = current.getControl(step.getString("search"));
            report.search();
            return report.getRowCount() + " rows";
        }
        if (step.containsKey("listFilter")) {
            HostListView list = (HostListView) current;
            // The given values are applied to the filter before the search, and the new row count
            // is returned.
            list.setFilterValue(step.getString("listFilter"), step.getJSONArray("values").toArray());
            list.search();
            return list.rows().size() + " rows";
        }
        if (step.containsKey("select")) {
            ((HostListView) current).selectRows(step.getJSONArray("select").stream().mapToInt(o -> ((Number) o).intValue()).toArray());
            return null;
        }
        if (step.containsKey("selectPk")) {
            ((HostListView) current).selectByPk(step.getJSONArray("selectPk").toArray());
            return null;
        }
        if (step.containsKey("tree")) {
            // control names the tree, tree is the node id and parent is its parent node.
            TreeView tree = current.getControl(step.getString("control"));
            tree.treeNodeClick(step.getString("parent"), step.getString("tree"));
            return shown();
        }
        if (step.containsKey("f7")) {
            BasedataEdit edit = current.getControl(step.getString("f7"));
            // row picks the entry row for the lookup and is 0 when absent.
            edit.showF7(step.getIntValue("row"));
            return shown();
        }
        if (step.containsKey("f7select")) {
            BasedataEdit edit = current.getControl(step.getString("f7select"));
            // pks are the chosen record keys for that row, passed as a plain array.
            edit.select(step.getIntValue("row"), step.getJSONArray("pks").toArray());
            return null;
        }
        if (step.containsKey("tab")) {
            Tab tab = current.getControl(step.getString("tab"));
            tab.selectTab(step.getString("page"));
            return null;
        }
        if (step.containsKey("close")) {
            // The parent is read before closing and becomes current afterwards, so closing a top
            // form leaves current null.
            HostFormView parent = (HostFormView) current.getParentView();
            current.close();
            current = parent;
            return null;
        }
        if (step.containsKey("service")) {
            // The service object is used only to find a method by name and argument count; the
            // call itself goes through DispatchServiceHelper with the converted arguments.
            Object service = ServiceFactory.getService(step.getString("service"));
            Method method = method(service.getClass(), step.getString("method"), step.getJSONArray("args"));
            return DispatchServiceHelper.invokeBizService("taxc", "tcvat", step.getString("service"), step.getString("method"),
                    args(method, step.getJSONArray("args")));
        }
        if (step.containsKey("task")) {
            // The task runs in this thread with the current request context, and its params get
            // the same date conversion as records.
            AbstractTask task = (AbstractTask) AppRegistry.newInstance(step.getString("task"));
            Map<String, Object> params = step.containsKey("params") ? dates(step.getJSONObject("params")) : new HashMap<>();
            task.execute(RequestContext.get(), params);
            // what the scheduler shows of the run: its progress, description and the data the task fed back
            JSONObject shown = new JSONObject(true);
            shown.put("progress", task.getTaskInfo().getProgress());
            shown.put("desc", task.getTaskInfo().getDesc());
            // data is parsed back from the JSON text the task stored, so it prints as structure
            // rather than as one string.
            shown.put("data", JSON.parse(task.getTaskInfo().getData()));
            return shown;
        }
        if (step.containsKey("upgrade")) {
            String name = step.getString("upgrade");
            // A dotted name is taken as a class name and anything else as a service name. Both the
            // before and after hooks run, but only the after result is returned.
            IUpgradeService service = (IUpgradeService) (name.contains(".") ? AppRegistry.newInstance(name) : ServiceFactory.getService(name));
            service.beforeExecuteSqlWithResult("1.0", "1", "taxc", "tcvat.sql");
            return service.afterExecuteSqlWithResult("1.0", "1", "taxc", "tcvat.sql");
        }
        if (step.containsKey("mq")) {
            // A string message passes as it is and other values are sent as JSON text. Each
            // consumer registered under mq.<name> gets a fresh id from DataStore and an acker
            // whose methods do nothing.
            Object message = step.get("message") instanceof String ? step.get("message") : JSON.toJSONString(step.get("message"));
            for (String consumer : AppRegistry.list("mq." + step.getString("mq"))) {
                ((MessageConsumer) AppRegistry.newInstance(consumer)).onMessage(message, String.valueOf(DataStore.nextId()), false,
                        (kd.bos.mq.MessageAcker) java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
                                new Class<?>[]{kd.bos.mq.MessageAcker.class}, (proxy, m, a) -> null));
            }
            return null;
        }
        if (step.containsKey("import")) {
            String entity = step.getString("import");
            JSONArray rows = step.getJSONArray("rows");
            List<ImportBillData> bills = new ArrayList<>();
            for (int i = 0; i < rows.size(); i++) {
                // Rows are numbered from 1, and each bill gets its own mapping built from the
                // entity's metadata.
                bills.add(new ImportBillData(rows.getJSONObject(i), i + 1,
                        new ImportEntityMapping(EntityMetadataCache.getDataEntityType(entity))));
            }
            ImportContext context = new ImportContext(entity);
            if (step.containsKey("options")) {
                context.getOption().putAll(step.getJSONObject("options"));
            }
            ImportLogger logger = new ImportLogger();
            List<Object> results = new ArrayList<>();
            // Every plugin registered for import.<entity> runs over the same bills and logger. The
            // result list holds each plugin's return in order, then the collected logs.
            for (String plugin : AppRegistry.list("import." + entity)) {
                results.add(((BatchImportPlugin) AppRegistry.newInstance(plugin)).importData(context, bills, logger));
            }
            results.add(logger.getLogs());
            return results;
        }
        if (step.containsKey("call")) {
            // The target has the form class#method. The method is matched by name and argument
            // count only, so among overloads with equal counts the first one found is called.
            String[] target = step.getString("call").split("#");
            Class<?> type = Class.forName(target[0]);
            Method method = method(type, target[1], step.getJSONArray("args"));
            method.setAccessible(true);
            Object instance = null;
            // An instance method needs a no-argument constructor, which may be private, and a new
            // instance is made for each call.
            if (!Modifier.isStatic(method.getModifiers())) {
                java.lang.reflect.Constructor<?> constructor = type.getDeclaredConstructor();
                constructor.setAccessible(true);
                instance = constructor.newInstance();
            }
            return method.invoke(instance, args(method, step.getJSONArray("args")));
        }
        if (step.containsKey("print")) {
            List<QFilter> filters = new ArrayList<>();
            JSONArray filter = step.getJSONArray("filter");
            for (int i = 0; filter != null && i < filter.size(); i++) {
                JSONArray f = filter.getJSONArray(i);
                // Each filter is a three-element array of field, operator and value, for example
                // ["org","=",1].
                filters.add(new QFilter(f.getString(0), f.getString(1), f.get(2)));
            }
            // Only id is returned when no fields are listed.
            String fields = step.containsKey("fields") ? step.getString("fields") : "id";
            return QueryServiceHelper.query(step.getString("print"), fields, filters.toArray(new QFilter[0]));
        }
        if (step.containsKey("query")) {
            return DB.query(DBRoute.of("taxc"), step.getString("query"), rs -> {
                List<Map<String, Object>> rows = new ArrayList<>();
                while (rs.next()) {
                    Map<String, Object> row = new LinkedHashMap<>();
                    for (int c = 1; c <= rs.getMetaData().getColumnCount(); c++) {
                        // Column labels are lowercased, so each row map holds lowercase keys in
                        // column order.
                        row.put(rs.getMetaData().getColumnLabel(c).toLowerCase(), rs.getObject(c));
                    }
                    rows.add(row);
                }
                return rows;
            });
        }
        // Reads a header field from the current model. It is tested after set, so a step that has
        // both set and value is treated as a set.
        if (step.containsKey("value")) {
            return current.getModel().getValue(step.getString("value"));
        }
        // Unknown keys produce this text instead of an error.
        return "unknown step";
    }

    private <T extends kd.bos.form.FormShowParameter> T withParams(T parameter, JSONObject step, String formKey) {
        // The form id is set only when formKey is present. Every params entry becomes a custom
        // parameter as parsed, without date conversion.
        if (step.containsKey(formKey)) {
            parameter.setFormId(step.getString(formKey));
        }
        JSONObject params = step.getJSONObject("params");
        if (params != null) {
            for (String key : params.keySet()) {
                parameter.setCustomParam(key, params.get(key));
            }
        }
        return parameter;
    }

    /** The form the last step opened, which becomes the current one. */
    private String shown() {
        // current moves only when the last shown form is still open; otherwise it stays and null
        // is returned, so nothing extra is printed.
        HostFormView shown = current.lastShown();
        if (shown != null && !shown.isClosed()) {
            current = shown;
            return "current form: " + shown.getFormId();
        }
        return null;
    }

    /** The most recently opened form with that id that is still open, else the current one. */
    private HostFormView find(String formId) {
        // Ancestors of current are checked first, so the nearest one with that id wins before the
        // rest of the host is searched.
        for (HostFormView view = current; view != null; view = (HostFormView) view.getParentView()) {
            if (formId.equals(view.getFormId())) {
                return view;
            }
        }
        HostFormView found = null;
        // Breadth-first walk from the portal, where each open match replaces the previous one, so
        // the last match in that order is returned.
        List<HostFormView> queue = new ArrayList<>(List.of(FormHost.portal()));
        while (!queue.isEmpty()) {
            HostFormView view = queue.remove(0);
            if (formId.equals(view.getFormId()) && !view.isClosed()) {
                found = view;
            }
            queue.addAll(view.getChildren());
        }
        return found != null ? found : current;
    }

    private static Method method(Class<?> type, String name, JSONArray args) {
        // Null args count as zero arguments. The search climbs superclasses and takes the first
        // declared method with that name and count, private ones included.
        int count = args == null ? 0 : args.size();
        for (Class<?> c = type; c != null; c = c.getSuperclass()) {
            for (Method method : c.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == count) {
                    return method;
                }
            }
        }
        throw new IllegalArgumentException("no method " + name + " with " + count + " arguments on " + type.getName());
    }

    private static Object[] args(Method method, JSONArray args) {
        // Generic parameter types let fastjson cast elements too, for example a JSON array of
        // numbers into a List<Long> parameter.
        Type[] types = method.getGenericParameterTypes();
        Object[] values = new Object[types.length];
        for (int i = 0; i < types.length; i++) {
            values[i] = TypeUtils.cast(args.get(i), types[i], ParserConfig.getGlobalInstance());
        }
        return values;
    }

    /** Dates written as yyyy-MM-dd in a scenario become dates, as the forms and the store hold them. */
    private static Map<String, Object> dates(JSONObject values) {
        Map<String, Object> result = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : values.entrySet()) {
            Object v = e.getValue();
            // Only text of exactly four, two and two digits is converted. SimpleDateFormat is
            // lenient by default, so month 13 rolls into the next year instead of failing.
            if (v instanceof String && ((String) v).matches("\\d{4}-\\d{2}-\\d{2}")) {
                try {
                    v = new SimpleDateFormat("yyyy-MM-dd").parse((String) v);
                } catch (java.text.ParseException ex) {
                    throw new IllegalArgumentException(ex);
                }
            } else if (v instanceof JSONObject) {
                // Nested objects and objects inside arrays convert recursively, while strings
                // directly inside arrays stay as text.
                v = dates((JSONObject) v);
            } else if (v instanceof JSONArray) {
                List<Object> rows = new ArrayList<>();
                for (Object o : (JSONArray) v) {
                    rows.add(o instanceof JSONObject ? dates((JSONObject) o) : o);
                }
                v = rows;
            }
            result.put(e.getKey(), v);
        }
        return result;
    }
}
