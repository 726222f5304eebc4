/*
 * Builds ratio formulas for the pjgmdj cells of the sjgdygdth and gjzjxsdygdth dynamic tables.
 * Only models whose row number is sjgdygdth#1 or gjzjxsdygdth#1 are used. Each row's pjgmdj cell
 * gets a formula dividing a running sum of _jehj cells by a running sum of _sl cells, both seeded
 * with a fixed base cell. Formulas are returned keyed by the cell key with the 1-based row number
 * inserted after the table prefix.
 */
package kd.taxc.tcvat.business.dynamicrow.ncp.hyncpsl.sjgdg;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicCustomFormulaPlugin;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;
import kd.taxc.bdtaxr.common.util.CompareUtils;

public class TcvatNcpSjgDynamicCustomFormulaPlugin extends AbstractDynamicCustomFormulaPlugin {

    @Override
    public Map<String, FormulaVo> query(List<DynamicRowModel> dynList) {
        // Map<主表key, 公式对象>
        Map<String, FormulaVo> formulaMap = new HashMap<>();
        // Null or empty input gives an empty map.
        if(ObjectUtils.isEmpty(dynList)){
            return formulaMap;
        }
        for(DynamicRowModel dyn : dynList){
            // 判断行号
            if ("sjgdygdth#1".equals(dyn.getDynRowNo()) || "gjzjxsdygdth#1".equals(dyn.getDynRowNo())) {
                // A matching model without rows is skipped.
                if(dyn.getRowList() == null){
                    continue;
                }
                // The two sum builders live for one model and grow across its rows, so each row's
                // formula covers the base cell plus all rows up to and including it.
                StringBuilder jehjFormulaBuilder = new StringBuilder();
                StringBuilder slhjFormulaBuilder = new StringBuilder();
                for (int k = 0; k < dyn.getRowList().size(); k++) {
                    Map<String, String> row = dyn.getRowList().get(k);
                    Set<Map.Entry<String, String>> entries = row.entrySet();
                    for (Map.Entry<String, String> entry : entries) {
                        if (CompareUtils.judgeCellEqual(entry.getKey(), "sjgdygdth#sjg_pjgmdj") ||
                                CompareUtils.judgeCellEqual(entry.getKey(), "gjzjxsdygdth#gjzj_pjgmdj")) {
                            StringBuilder temBuilder = new StringBuilder();
                            // For key sjgdygdth#sjg_pjgmdj at k = 0: prefixKey is sjgdygdth#,
                            // suffixKey #sjg_pjgmdj, substring #sjg, and formulaKey
                            // sjgdygdth#1#sjg_pjgmdj.
                            String[] split = entry.getKey().split("#");
                            String prefixKey = split[0] + '#';
                            String suffixKey = entry.getKey().substring(entry.getKey().lastIndexOf("#")) + "";
                            String substring = suffixKey.replace("_pjgmdj","");
                            FormulaVo formulaVo = new FormulaVo();
                            String formulaKey = prefixKey + (k + 1) + suffixKey;
                            // 1 判断单元格  生成数量合计
                            if (slhjFormulaBuilder.length() == 0) {
                                slhjFormulaBuilder.append(CompareUtils.judgeCellEqual(entry.getKey(),"sjgdygdth#sjg_pjgmdj") ? "{Q[sjgdyhgdh#sjg_sl]}" : "{Q[gjzjxsdyggdh#gjzj_sl]}");
                            }
                            // 2 判断单元格  生成金额合计
                            if (jehjFormulaBuilder.length() == 0) {
                                jehjFormulaBuilder.append(CompareUtils.judgeCellEqual(entry.getKey(), "sjgdygdth#sjg_pjgmdj") ? "{Q[sjgdyhgdh#sjg_jehj]}" : "{Q[gjzjxsdyggdh#gjzj_jehj]}");
                            }
                            // Example: at k = 0 the _jehj sum is
                            // {Q[sjgdyhgdh#sjg_jehj]}+{Q[sjgdygdth#1#sjg_jehj]}; at k = 1,
                            // +{Q[sjgdygdth#2#sjg_jehj]} is appended. Row 2 therefore divides
                            // base+row1+row2 _jehj by base+row1+row2 _sl.
                            StringBuilder jehjFormula = jehjFormulaBuilder.append('+').append("{Q[").append(prefixKey).append(k + 1).append(substring).append("_jehj]}");
                            StringBuilder slhjFormula = slhjFormulaBuilder.append('+').append("{Q[").append(prefixKey).append(k + 1).append(substring).append("_sl]}");
                            // toString copies the builders' current text, so later appends leave
                            // this row's formula unchanged; temBuilder is fresh for each cell.
                            formulaVo.setFormula(temBuilder.append("(").append(jehjFormula).append(") / (").append(slhjFormula).append(")").toString());
                            formulaVo.setFormulaKey(formulaKey);
                            // Every generated formula gets type "1" and datatype number.
                            formulaVo.setFormulaType("1");
                            formulaVo.setDatatype("number");
                            formulaMap.put(formulaKey,formulaVo);
                        }
                    }
                }
            }
        }
        return formulaMap;
    }
}
