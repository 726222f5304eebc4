// Stand-in for the tax base module's dynamic-row fetch plugin base: a template's dynamic row block asks the plugin for
// its rows (each a map "table#field" -> value).
package kd.taxc.bdtaxr.common.refactor.template.plugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

public abstract class AbstractDynamicListBasePlugin {

    public abstract List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo);

    public List<DynamicRowModel> globalDynrowQuery(BussinessParamsVo bussinessParamsVo) {
        List<DynamicRowModel> list = new ArrayList<>();
        Object dynRowNo = bussinessParamsVo.getExtendParams().get("dynRowNo");
        if (dynRowNo == null) {
            return list;
        }
        List<Map<String, String>> rows = new ArrayList<>();
        for (Map<String, Object> row : query(bussinessParamsVo)) {
            Map<String, String> converted = new HashMap<>();
            row.forEach((k, v) -> converted.put(k, v == null ? null : v.toString()));
            rows.add(converted);
        }
        DynamicRowModel model = new DynamicRowModel();
        model.setTemplateId((Long) bussinessParamsVo.getExtendParams().get("templateId"));
        model.setDynRowNo(dynRowNo.toString());
        model.setRowList(rows);
        list.add(model);
        return list;
    }
}
