// Stand-in for the tax base module's declaration template engine. A template (bdtaxr_template_main: number, type,
// startdate, enddate, enable; entry cellentity: cellkey "table#row#field", formula, datatype; entry dynrowentity:
// dynrowno "table#startrow", plugin and formulaplugin = keys of the app registry's dynamicrow.<key>) is filled for
// an org and period: the dynamic-row plugins give their rows, custom formula plugins add formulas, then every
// formula is evaluated until the values settle; computed decimals are rounded to the scale the app's precision
// handler (dynamicrow.precision.<template number>) gives, else 2.
package kd.taxc.bdtaxr.common.refactor.template;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.host.AppRegistry;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.declare.handler.DeclareStore;
import kd.taxc.bdtaxr.common.formula.FormulaEvaluator;
import kd.taxc.bdtaxr.common.refactor.formula.context.Context;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractCodeGetValueBasePlugin;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicCustomFormulaPlugin;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.TaxBaseDataUtils;
import kd.taxc.bdtaxr.common.util.metadata.domain.EntityField;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

public class TemplateEngine {

    public static final String TEMPLATE_ENTITY = "bdtaxr_template_main";

    public static DynamicObject findTemplate(String templateType, Date startDate, Date endDate) {
        QFilter filter = new QFilter("type", "=", templateType).and(new QFilter("enable", "=", "1"));
        if (startDate != null) {
            filter = filter.and(new QFilter("startdate", "<=", startDate));
        }
        if (endDate != null) {
            filter = filter.and(new QFilter("enddate", ">=", endDate).or(new QFilter("enddate", "is null", null)));
        }
        DynamicObject[] found = BusinessDataServiceHelper.load(TEMPLATE_ENTITY, "id", new QFilter[]{filter});
        return found.length == 0 ? null : BusinessDataServiceHelper.loadSingle(found[0].getPkValue(), TEMPLATE_ENTITY);
    }

    public static DynamicObject loadTemplate(Long templateId) {
        return BusinessDataServiceHelper.loadSingle(templateId, TEMPLATE_ENTITY);
    }

    /** Fills the template; preset cells (manual entries) are kept unless a formula computes them. */
    public static Map<String, String> compute(DynamicObject template, String orgId, Date startDate, Date endDate,
                                              Map<String, Object> params, Map<String, String> preset) {
        Long templateId = template.getLong("id");
        Map<String, Object> allParams = new HashMap<>(params == null ? new HashMap<>() : params);
        String start = format(startDate);
        String end = format(endDate);
        allParams.put("orgid", orgId);
        allParams.put("orgId", orgId);
        allParams.put("skssqq", start);
        allParams.put("skssqz", end);
        allParams.put("startdate", start);
        allParams.put("enddate", end);
        allParams.put("templateId", templateId);
        // the declaration's standard business parameters: periods, taxpayer type, deadline, previous declaration
        allParams.putIfAbsent("taxpayertype", template.getString("type"));
        if (startDate != null && endDate != null) {
            allParams.putIfAbsent("startPeriod", start.substring(0, 7));
            allParams.putIfAbsent("middlePeriod", middlePeriod(start));
            allParams.putIfAbsent("endPeriod", end.substring(0, 7));
            allParams.putIfAbsent("deadline", TaxBaseDataUtils.getDeadLine(Long.valueOf(orgId),
                    String.valueOf(allParams.getOrDefault("taxType", "zzs")), startDate));
            allParams.putIfAbsent("presbbid", DeclareStore.previousId(orgId, template.getString("type"), startDate));
        }
        Map<String, String> cells = new LinkedHashMap<>();
        if (preset != null) {
            cells.putAll(preset);
        }
        Map<String, String> formulas = new LinkedHashMap<>();
        for (DynamicObject cell : template.getDynamicObjectCollection("cellentity")) {
            String key = cell.getString("cellkey");
            String formula = cell.getString("formula");
            if (formula != null && !formula.trim().isEmpty()) {
                formulas.put(key, formula);
            } else {
                cells.putIfAbsent(key, "");
            }
        }
        List<DynamicRowModel> dynRows = new ArrayList<>();
        List<String> formulaPlugins = new ArrayList<>();
        for (DynamicObject dyn : template.getDynamicObjectCollection("dynrowentity")) {
            String dynRowNo = dyn.getString("dynrowno");
            String plugin = dyn.getString("plugin");
            if (dyn.getString("formulaplugin") != null && !dyn.getString("formulaplugin").isEmpty()) {
                formulaPlugins.add(dyn.getString("formulaplugin"));
            }
            if (plugin == null || plugin.isEmpty()) {
                continue;
            }
            Map<String, Object> extend = new HashMap<>(allParams);
            extend.put("dynRowNo", dynRowNo);
            BussinessParamsVo vo = new BussinessParamsVo();
            vo.setOrgId(orgId);
            vo.setStartDate(startDate);
            vo.setEndDate(endDate);
            vo.setExtendParams(extend);
            AbstractDynamicListBasePlugin rowPlugin = (AbstractDynamicListBasePlugin) registered(plugin);
            List<Map<String, Object>> rows = rowPlugin.query(vo);
            List<Map<String, String>> rowList = new ArrayList<>();
            String[] head = dynRowNo.split("#");
            int first = head.length > 1 ? Integer.parseInt(head[1]) : 1;
            for (int i = 0; rows != null && i < rows.size(); i++) {
                Map<String, String> row = new LinkedHashMap<>();
                for (Map.Entry<String, Object> e : rows.get(i).entrySet()) {
                    String value = e.getValue() == null ? "" : FormulaEvaluator.format(e.getValue());
                    row.put(e.getKey(), value);
                    String[] parts = e.getKey().split("#");
                    String field = parts[parts.length - 1];
                    cells.put(parts[0] + "#" + (first + i) + "#" + field, value);
                }
                rowList.add(row);
            }
            DynamicRowModel model = new DynamicRowModel();
            model.setTemplateId(templateId);
            model.setDynRowNo(dynRowNo);
            model.setRowList(rowList);
            dynRows.add(model);
        }
        Map<String, FormulaVo> checks = new LinkedHashMap<>();
        for (String plugin : formulaPlugins) {
            Map<String, FormulaVo> custom = ((AbstractDynamicCustomFormulaPlugin) registered(plugin)).query(dynRows);
            if (custom != null) {
                // type 2 is a check on the cell (a warning when false), the others compute the cell
                custom.forEach((k, v) -> {
                    if ("2".equals(v.getFormulaType())) {
                        checks.put(k, v);
                    } else {
                        formulas.put(k, v.getFormula());
                    }
                });
            }
        }
        Context context = new Context(orgId, start, end, templateId, cells, allParams);
        evaluate(formulas, cells, allParams, context);
        checks.forEach((k, v) -> {
            Object ok = FormulaEvaluator.eval(v.getFormula(), cells, allParams, sql -> query(sql, allParams), call -> code(call, k, allParams, context));
            if (Boolean.FALSE.equals(ok)) {
                cells.put("check#" + k, v.getTitle() + ": " + v.getContent());
            }
        });
        round(cells, formulas.keySet(), precision(template.getString("number"), params));
        return cells;
    }

    /** Cell scales the app's precision handler (dynamicrow.precision.<template number>) gives; 2 for the others. */
    static Map<String, Integer> precision(String templateNumber, Map<String, Object> params) {
        Map<String, Integer> scales = new HashMap<>();
        String className = templateNumber == null ? null : AppRegistry.get("dynamicrow.precision." + templateNumber);
        Object request = params == null ? null : params.get("declareRequest");
        if (className == null || request == null) {
            return scales;
        }
        try {
            Object handler = AppRegistry.newInstance(className);
            Method handle = handler.getClass().getMethod("handle", request.getClass());
            Map<?, ?> fields = (Map<?, ?>) handle.invoke(handler, request);
            fields.forEach((k, v) -> {
                Integer scale = ((EntityField) v).getScale();
                if (scale != null) {
                    scales.put(k.toString(), scale);
                }
            });
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("precision handler " + className + " failed", e);
        }
        return scales;
    }

    public static void round(Map<String, String> cells, java.util.Set<String> computed, Map<String, Integer> scales) {
        for (String key : computed) {
            String value = cells.get(key);
            if (value == null || !value.matches("[-+]?\\d+\\.\\d+")) {
                continue;
            }
            BigDecimal d = new BigDecimal(value);
            int scale = scales.getOrDefault(key, 2);
            if (d.scale() > scale) {
                cells.put(key, d.setScale(scale, RoundingMode.HALF_UP).toPlainString());
            }
        }
    }

    public static void evaluate(Map<String, String> formulas, Map<String, String> cells, Map<String, Object> params,
                                Context context) {
        for (int pass = 0; pass <= formulas.size(); pass++) {
            boolean changed = false;
            for (Map.Entry<String, String> f : formulas.entrySet()) {
                String value = FormulaEvaluator.format(FormulaEvaluator.eval(f.getValue(), cells, params,
                        sql -> query(sql, params), call -> code(call, f.getKey(), params, context)));
                if (!value.equals(cells.get(f.getKey()))) {
                    cells.put(f.getKey(), value);
                    changed = true;
                }
            }
            if (!changed) {
                return;
            }
        }
    }

    private static Object query(String sql, Map<String, Object> params) {
        String resolved = sql;
        String start = (String) params.get("skssqq");
        String end = (String) params.get("skssqz");
        resolved = resolved.replace("#orgid", String.valueOf(params.get("orgid")));
        if (start != null && end != null) {
            resolved = resolved.replace("#startPeriod", start.substring(0, 7))
                    .replace("#middlePeriod", middlePeriod(start))
                    .replace("#endPeriod", end.substring(0, 7))
                    .replace("#skssqq", start).replace("#skssqz", end)
                    .replace("#startDate", start).replace("#endDate", end)
                    .replace("#taxpayertype", String.valueOf(params.get("taxpayertype")));
        }
        final String statement = resolved;
        return DB.query(DBRoute.of("taxc"), statement, rs -> rs.next() ? rs.getObject(1) : null);
    }

    private static Object code(String call, String cellKey, Map<String, Object> params, Context context) {
        String[] parts = call.split(",");
        AbstractCodeGetValueBasePlugin plugin = (AbstractCodeGetValueBasePlugin) registered(parts[0].trim());
        plugin.setContext(context);
        Map<String, Object> param = new HashMap<>(params);
        param.put("cellKey", cellKey.contains("#") && cellKey.split("#").length == 3
                ? cellKey.split("#")[0] + "#" + cellKey.split("#")[2] : cellKey);
        for (int i = 1; i < parts.length; i++) {
            param.put("codePluginParam" + (i - 1), parts[i].trim());
        }
        return plugin.query(param);
    }

    private static String middlePeriod(String start) {
        return start.substring(0, 5) + String.format("%02d", Math.min(12, Integer.parseInt(start.substring(5, 7)) + 1));
    }

    static Object registered(String key) {
        String className = AppRegistry.get("dynamicrow." + key);
        return AppRegistry.newInstance(className == null ? key : className);
    }

    static String format(Date date) {
        return date == null ? null : new SimpleDateFormat("yyyy-MM-dd").format(date);
    }
}
