// Stand-in for the supply chain's manual write-off screen: its query fills each entry with bills through the form's IWfManualExtService hooks.
package kd.mpscmm.mscommon.writeoff.form.manual;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.host.AppRegistry;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The screen's entries and their bills are its metadata: wfmanual.<formId>.<entry>=<bill entity>,<field>,... ; a field
 * x (or y.x) of the bill fills the entry's column x_<suffix of the entry key>.
 */
public class WfManualQueryPlugin extends AbstractFormPlugin {

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (!"query".equals(args.getOperateKey()) || !args.getOperationResult().isSuccess()) {
            return;
        }
        List<IWfManualExtService> hooks = this.getView().getService(FormViewPluginProxy.class).getPlugIns().stream()
                .filter(p -> p instanceof IWfManualExtService).map(p -> (IWfManualExtService) p).collect(Collectors.toList());
        Map<String, Object> pageData = new HashMap<>();
        pageData.put("model", this.getModel());
        AppRegistry.withPrefix("wfmanual." + this.getView().getFormId() + ".").forEach((entryKey, bill) -> {
            List<String> fields = new ArrayList<>(Arrays.asList(bill.split("\\s*,\\s*")));
            String entity = fields.remove(0);
            String suffix = entryKey.substring(entryKey.lastIndexOf('_'));
            List<String> columns = fields.stream().map(f -> f.substring(f.lastIndexOf('.') + 1) + suffix).collect(Collectors.toList());
            List<QFilter> filters = new ArrayList<>();
            hooks.forEach(h -> h.addBillFilter(entryKey, entity, filters, pageData));
            StringBuilder select = new StringBuilder();
            for (int i = 0; i < fields.size(); i++) {
                select.append(i == 0 ? "" : ",").append(fields.get(i)).append(" as ").append(columns.get(i));
            }
            TableValueSetter rows = new TableValueSetter(columns.toArray(new String[0]));
            for (DynamicObject row : QueryServiceHelper.query(entity, select.toString(), filters.toArray(new QFilter[0]))) {
                rows.addRow(columns.stream().map(row::get).toArray());
            }
            hooks.forEach(h -> h.dealFieldsValueByBiz(rows, entryKey));
            this.getModel().deleteEntryData(entryKey);
            this.getModel().batchCreateNewEntryRow(entryKey, rows);
        });
    }
}
