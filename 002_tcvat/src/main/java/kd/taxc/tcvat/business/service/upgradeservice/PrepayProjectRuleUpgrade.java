/*
 * Migrates prepay rules whose deduction entries use the invoice sign bill. Each such entry is
 * repointed to a fixed deduction table id, and its amount field and saved filter are rewritten to
 * match. beforeExecuteSqlWithResult wraps update and turns any throwable into a failed
 * UpgradeResult. update checks that three entities exist, then pages through matching rules with
 * getCollection, edits the qualifying entries and saves each page. replaceFilter renames field
 * keys in the condition JSON and swaps project references for their base project, and
 * buildFilterCondition compiles the edited rows into a filter string for the rim_invoice entity
 * type.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;
import kd.bos.id.Base39Coder;
import kd.bos.id.IDService;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.TimeService;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;

public class PrepayProjectRuleUpgrade extends AbstractUpgradeFormPlugin {

    private static final Log LOGGER = LogFactory.getLog(PrepayInInvoiceUpgradeService.class);
    private static final String TCVAT_INVOICE_SIGN_BILL = "tcvat_invoice_sign_bill";
    private static final String TCVAT_PREPAY_PROJECT_INFO ="tcvat_prepay_project_info";
    private static final String TCVAT_RULE_PREPAY ="tcvat_rule_prepay";
    private static final String DEDUCTION_ENTRY ="deductionentry";
    /**
     * Page length for getCollection; update also compares each page against it to detect the last
     * page.
     */
    private static final int PAGE_SIZE = 100;

    @Override
    protected IUpgradeService getService() {
        return this;
    }

    @Override
    protected Log getLogger() {
        return LOGGER;
    }

    /**
     * Runs update and packs the outcome into an UpgradeResult; the ver, iteration, dbKey and
     * sqlFileName arguments are not read.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        boolean success = true;
        String log = SUCCESS_INFO;
        String info = SUCCESS_INFO;
        addLog(INFO, "DATA UPGRADE START");
        long l = System.currentTimeMillis();
        try {
            update();
        } catch (Throwable t) {
            success = false;
            log = currentData + '\n' + ERROR_INFO + '\n';
            info = currentData + '\n' + getStackTraceMessage(t);
            LOGGER.error(ERROR_INFO, t);
        }
        addLog(INFO, String.format("DATA UPGRADE END,USE TIME(MS)：%S", System.currentTimeMillis() - l));
        // The success or error line is appended after the timing entry, so it ends the returned
        // log.
        logs.append(log);logs.append('\n');
        result.setLog(logs.toString());
        result.setSuccess(success);
        result.setEl("");
        result.setErrorInfo(info);
        return result;
    }

    /**
     * Keyset paging: returns up to PAGE_SIZE prepay rules in ascending id order, with id greater
     * than lastId and at least one deduction entry whose table entity is the sign bill. Only the
     * deduction entry fields that update reads or writes are requested.
     */
    public DynamicObject[] getCollection(Long lastId) {
        QFilter q1 = new QFilter("deductionentry.deductiontable.entityname", "=", TCVAT_INVOICE_SIGN_BILL);
        QFilter q2 = new QFilter("id", ">", lastId);
        DynamicObject[] rules = BusinessDataServiceHelper.load(TCVAT_RULE_PREPAY, "deductionentry.deductionbizname,deductionentry.deductiontable,deductionentry.deductionamountfield,deductionentry.deductionconditionjson,deductionentry.deductionfiltercondition", new QFilter[]{q1, q2},
                        "id", 0, PAGE_SIZE);
        return rules;
    }

    public void update() {
        // 升级前的校验
        List<String> metaList = Arrays.asList(TCVAT_INVOICE_SIGN_BILL, TCVAT_RULE_PREPAY, TCVAT_PREPAY_PROJECT_INFO);
        for (String number : metaList) {
            Boolean isExist = metaIsExist(number);
            if (!isExist) {
                addLog(ERROR, String.format("The %s is not exist!", number));
                return;
            }
        }
        // Start below every id; each later page starts after the last id of the page just saved.
        DynamicObject[] rules = getCollection(0L);
        while (rules.length > 0) {
            for (DynamicObject rule : rules) {
                DynamicObjectCollection deductionentry = (DynamicObjectCollection) rule.get(DEDUCTION_ENTRY);
                // A matched rule may also hold other entries, so each entry is checked on its own
                // and only sign-bill entries are rewritten.
                for (DynamicObject dynamicObject : deductionentry) {
                    String tableName = ((DynamicObject)dynamicObject.get("deductiontable")).getString("name");
                    if (!TCVAT_INVOICE_SIGN_BILL.equals(tableName)) {
                        continue;
                    }
                    addLog(INFO, String.format("update %s now", dynamicObject.get("deductionbizname")));
                    dynamicObject.set("deductiontable", 1490547858053954560L);
                    // 抵减类型
                    long amount = ((DynamicObject)dynamicObject.get("deductionamountfield")).getLong("id");
                    // Each of the three known amount field ids maps to one counterpart; any other
                    // id is left as it was.
                    if (1033955201188402182L == amount) {
                        dynamicObject.set("deductionamountfield", 1490547858506937356L);
                    } else if (1033955201188402183L == amount) {
                        dynamicObject.set("deductionamountfield", 1490547858506937357L);
                    } else if (1033955201188402184L == amount) {
                        dynamicObject.set("deductionamountfield", 1490547858506937358L);
                    }
                    // The condition JSON and the filter string are both replaced from one
                    // replaceFilter result, so they describe the same rows.
                    String deductionconditionjson = dynamicObject.getString("deductionconditionjson");
                    HashMap<String, String> jsonMap = replaceFilter(deductionconditionjson);
                    dynamicObject.set("deductionconditionjson", jsonMap.get("deductionconditionjson"));
                    dynamicObject.set("deductionfiltercondition", jsonMap.get("deductionfiltercondition"));
                }
            }
            // Each page is saved before the next one is loaded.
            SaveServiceHelper.save(rules);
            // A short page means there are no more rows. For example, 250 rules load as 100, 100
            // and 50, and the loop stops after the third page, while exactly 200 rules need a
            // third, empty query that ends the while loop.
            if (rules.length != PAGE_SIZE) {
                break;
            }
            rules = getCollection(rules[rules.length - 1].getLong("id"));
        }
    }

    /**
     * 处理自定义过滤条件里的信息
     * @param json 自定义过滤
     * @return 自定义过滤条件里的信息
     */
    public HashMap<String, String> replaceFilter(String json) {
        // An empty condition yields an empty JSON string and an empty filter string, which clears
        // both fields on the entry.
        if (json.isEmpty()) {
            HashMap<String, String> map = new HashMap<>();
            map.put("deductionconditionjson", "");
            map.put("deductionfiltercondition", "");
            return map;
        }
        // The renaming is plain text replacement over the whole JSON, so keys and values alike
        // change wherever a substring appears. Because projectid becomes project, a field such as
        // projectid.number turns into project.number, which the loop below then matches.
        json = json.replace("invoicecode", "invoice_code")
                .replace("invoiceno", "invoice_no")
                .replace("salername", "saler_name")
                .replace("salertaxno", "saler_tax_no")
                .replace("authenticateflag", "authenticate_flag")
                .replace("taxperiod", "tax_period")
                .replace("deductionpurpose", "deduction_purpose")
                .replace("baseinvoicetype", "invoice_type")
                // 自定义项目
                .replace("projectid", "project");
        JSONObject conditionjJson = JSONObject.parseObject(json);
        JSONArray filterRowArr = conditionjJson.getJSONArray("FilterRow");
        // Rows are edited in place inside conditionjJson, so both the serialized JSON and the
        // built filter see the rebuilt values.
        for (int i = 0; i < filterRowArr.size(); i++) {
            JSONObject jsonObject = filterRowArr.getJSONObject(i);
            String fieldName = jsonObject.getString("FieldName");
            String fieldKey;
            // Only project number and name rows are rebuilt; every other row passes through with
            // just the renamed keys.
            if ("project.number".equals(fieldName)) {
                fieldKey = "number";
            } else if ("project.name".equals(fieldName)) {
                fieldKey = "name";
            } else {
                continue;
            }
            jsonObject.put("FieldName", "project." + fieldKey);
            // 获取项目ID
            JSONArray basedatas = jsonObject.getJSONArray("BaseDataIds");
            ArrayList<Long> projectList = new ArrayList<>();
            // Each BaseDataIds value must be a numeric string; a non-numeric one throws and fails
            // the whole upgrade.
            for (int j = 0; j < basedatas.size(); j++) {
                JSONObject basedata = basedatas.getJSONObject(j);
                projectList.add(Long.valueOf(basedata.getString("Value")));
            }
            // 获取基础项目的编码、名称
            DynamicObjectCollection query = QueryServiceHelper.query(TCVAT_PREPAY_PROJECT_INFO,
                    "baseproject,baseproject.number,baseproject.name",
                    new QFilter[] {new QFilter("id", "in", projectList)});
            // Each prepay project info row found for the listed ids yields one base project id in
            // BaseDataIds and its number or name in Value, and ids with no row are dropped. For
            // example, ids 11 and 12 with only 11 found leave one entry in each array.
            JSONArray baseDataArr = new JSONArray();
            JSONArray valueArr = new JSONArray();
            String finalKey = fieldKey;
            // 重新组装项目对象
            query.stream().forEach(e -> {
                JSONObject baseDataObj = new JSONObject();
                baseDataObj.put("_Type_", "FilterValue");
                baseDataObj.put("Value", String.valueOf(e.getLong("baseproject")));
                // Every rebuilt filter value gets a fresh id from IDService, encoded with
                // Base39Coder.
                baseDataObj.put("Id", Base39Coder.toString(IDService.get().genLongId()));
                baseDataArr.add(baseDataObj);
                JSONObject valueObj = new JSONObject();
                valueObj.put("_Type_", "FilterValue");
                valueObj.put("Value", e.getString("baseproject." + finalKey));
                valueObj.put("Id", Base39Coder.toString(IDService.get().genLongId()));
                valueArr.add(valueObj);
            });
            jsonObject.put("BaseDataIds", baseDataArr);
            jsonObject.put("Value", valueArr);
        }
        // 过滤条件
        HashMap<String, String> map = new HashMap<>();
        // The filter string is built from the same edited rows that were just serialized.
        map.put("deductionconditionjson", conditionjJson.toJSONString());
        map.put("deductionfiltercondition", buildFilterCondition(filterRowArr));
        return map;
    }

    /**
     * 根据规则的过滤条件构造FilterCondition，并生成过滤字符串
     */
    private String buildFilterCondition(JSONArray filterRowArr) {
        // No rows means no filter, so an empty string is returned.
        int size = filterRowArr.size();
        if (size == 0) {
            return "";
        }
        List<SimpleFilterRow> filterRow = new ArrayList<>(size);
        for (int i = 0; i < size; i++) {
            JSONObject jsonObject = filterRowArr.getJSONObject(i);
            String fieldName = jsonObject.getString("FieldName");
            String logicCode = jsonObject.getString("Logic");
            String rightBracket = jsonObject.getString("RightBracket");
            String leftBracket = jsonObject.getString("LeftBracket");
            String compareType = jsonObject.getString("CompareType");
            JSONArray value = jsonObject.getJSONArray("Value");
            JSONArray baseDataIds = jsonObject.getJSONArray("BaseDataIds");
            List<FilterValue> filterList = new ArrayList<>();
            // Value entries become the row's filter values, and BaseDataIds, when present, are
            // attached separately as base data ids.
            for (Object val : value) {
                FilterValue filterValue = new FilterValue();
                filterValue.setId(((JSONObject) val).getString("Id"));
                filterValue.setValue(((JSONObject) val).getString("Value"));
                filterList.add(filterValue);
            }
            SimpleFilterRow row = new SimpleFilterRow(leftBracket, compareType, fieldName, rightBracket, logicCode,
                    filterList);
            if (null != baseDataIds) {
                List<FilterValue> baseFilterList = new ArrayList<>();
                for (Object val : baseDataIds) {
                    FilterValue filterValue = new FilterValue();
                    filterValue.setId(((JSONObject) val).getString("Id"));
                    filterValue.setValue(((JSONObject) val).getString("Value"));
                    baseFilterList.add(filterValue);
                }
                row.setBaseDataIds(baseFilterList);
            }
            filterRow.add(row);
        }
        // createMetaData is called once all rows are set and before the builder reads the
        // condition.
        FilterCondition filterCondition = new FilterCondition();
        filterCondition.setFilterRow(filterRow);
        filterCondition.createMetaData();

        // 解析转换
        MainEntityType type = EntityMetadataCache.getDataEntityType("rim_invoice");
        FilterBuilder filterBuilder = new FilterBuilder(type, filterCondition);
        // The builder gets user and time services before buildFilter runs, and the compiled filter
        // text is returned.
        filterBuilder.setUserService(new UserService());
        filterBuilder.setTimeService(new TimeService());
        filterBuilder.buildFilter(false);
        return filterBuilder.getFilterObject().getFilter();
    }
}
