// Stand-in for the platform's BatchImportPlugin: checks imported bills, then saves them through the bill's save operation.
package kd.bos.form.plugin.impt;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class BatchImportPlugin {

    protected ImportContext ctx;

    public void setContext(ImportContext ctx) {
        this.ctx = ctx;
    }

    public String getDefaultKeyFields() {
        return "number";
    }

    /** Runs an import: the plugin checks the rows (beforeSave), then the rows left are saved. */
    public ApiResult importData(ImportContext context, List<ImportBillData> rows, ImportLogger logger) {
        this.ctx = context;
        List<ImportBillData> billdatas = new ArrayList<>(rows);
        beforeSave(billdatas, logger);
        return save(billdatas, logger);
    }

    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
    }

    /**
     * Every row always becomes a new bill here, and the logger is never written. The platform's
     * import can instead update bills found by their key fields, as chosen in the import options,
     * and it logs the rows that fail.
     */
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        if (rowdatas.isEmpty()) {
            return ApiResult.success(new ArrayList<>());
        }
        String entity = ctx.getBillFormId();
        DynamicObject[] bills = new DynamicObject[rowdatas.size()];
        for (int i = 0; i < bills.length; i++) {
            bills[i] = BusinessDataServiceHelper.newDynamicObject(entity);
            fill(bills[i], rowdatas.get(i).getData());
        }
        OperationResult result = OperationServiceHelper.executeOperate("save", entity, bills, OperateOption.create());
        if (!result.isSuccess()) {
            return ApiResult.fail(result.getMessage());
        }
        return ApiResult.success(result.getSuccessPkIds());
    }

    private static void fill(DynamicObject target, JSONObject data) {
        for (Map.Entry<String, Object> field : data.entrySet()) {
            Object value = field.getValue();
            if (value instanceof JSONObject) {
                JSONObject ref = (JSONObject) value;
                target.set(field.getKey(), ref.containsKey("id") ? ref.get("id") : idByNumber(target, field.getKey(), ref.getString("number")));
            } else if (value instanceof List) {
                for (Object row : (List<?>) value) {
                    if (row instanceof JSONObject) {
                        fill(target.getDynamicObjectCollection(field.getKey()).addNew(), (JSONObject) row);
                    }
                }
            } else {
                target.set(field.getKey(), value);
            }
        }
    }

    // A base-data reference given by number is resolved to the id of the record with that number, as the import does.
    private static Object idByNumber(DynamicObject target, String field, String number) {
        IDataEntityProperty p = target.getDataEntityType().getProperty(field);
        if (!(p instanceof BasedataProp) || number == null) {
            return number;
        }
        DynamicObject found = QueryServiceHelper.queryOne(((BasedataProp) p).getBaseEntityId(), "id",
                new QFilter[]{new QFilter("number", "=", number)});
        return found == null ? number : found.get("id");
    }
}
