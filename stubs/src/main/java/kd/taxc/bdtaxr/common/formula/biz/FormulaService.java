// Stand-in for the tax base module's formula service: fills a draft/declaration template for an org and period
// (query) and recomputes the formulas after a person changes one cell (cal); results stay in the page cache.
package kd.taxc.bdtaxr.common.formula.biz;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.taxc.bdtaxr.common.formula.cache.CacheUtils;
import kd.taxc.bdtaxr.common.formula.service.CacheFormulaService;
import kd.taxc.bdtaxr.common.refactor.formula.context.Context;
import kd.taxc.bdtaxr.common.refactor.template.TemplateEngine;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class FormulaService {

    public static Map<String, String> query(IPageCache cache, String templateType, String orgId, String startDate,
                                            String endDate, boolean refresh) {
        Map<String, String> cached = CacheUtils.getInstance().getDataResult(cache);
        if (!refresh && !cached.isEmpty()) {
            return cached;
        }
        DynamicObject template = TemplateEngine.findTemplate(templateType, DateUtils.stringToDate(startDate),
                DateUtils.stringToDate(endDate));
        if (template == null) {
            return new LinkedHashMap<>();
        }
        Map<String, Object> params = new HashMap<>();
        params.put("templatetype", templateType);
        Map<String, String> cells = TemplateEngine.compute(template, orgId, DateUtils.stringToDate(startDate),
                DateUtils.stringToDate(endDate), params, null);
        Map<String, String> formulas = new LinkedHashMap<>();
        for (DynamicObject cell : template.getDynamicObjectCollection("cellentity")) {
            String formula = cell.getString("formula");
            if (formula != null && !formula.trim().isEmpty()) {
                formulas.put(cell.getString("cellkey"), formula);
            }
        }
        params.put("orgid", orgId);
        params.put("skssqq", startDate);
        params.put("skssqz", endDate);
        params.put("templateId", template.getLong("id"));
        CacheFormulaService.setFormulas(cache, formulas, params);
        CacheUtils.getInstance().setDataResult(cache, cells);
        return cells;
    }

    public static Map<String, String> cal(IPageCache cache, String cellId, String value) {
        Map<String, String> cells = CacheUtils.getInstance().getDataResult(cache);
        Map<String, String> before = new HashMap<>(cells);
        Map<String, String> formulas = CacheFormulaService.getFormulas(cache);
        Map<String, Object> params = CacheFormulaService.getParams(cache);
        cells.put(cellId, value);
        formulas.remove(cellId);
        Object templateId = params.get("templateId");
        TemplateEngine.evaluate(formulas, cells, params, new Context(String.valueOf(params.get("orgid")),
                (String) params.get("skssqq"), (String) params.get("skssqz"),
                templateId == null ? null : Long.valueOf(templateId.toString()), cells, params));
        TemplateEngine.round(cells, formulas.keySet(), new HashMap<>());
        CacheUtils.getInstance().setDataResult(cache, cells);
        Map<String, String> changed = new LinkedHashMap<>();
        cells.forEach((k, v) -> {
            if (!v.equals(before.get(k))) {
                changed.put(k, v);
            }
        });
        return changed;
    }
}
