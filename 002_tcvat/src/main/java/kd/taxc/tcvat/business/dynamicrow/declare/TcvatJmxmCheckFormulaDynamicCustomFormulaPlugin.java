/*
 * Builds check formulas for a dynamic table of reduction items. query walks only the dynamic block
 * "tcvat_ybnsr_jsxm#2" and numbers its rows from 2. For each row's swsxdm cell it asks
 * buildDynamicFormula for an expression that fails when that code repeats in a later row, or when
 * the code is 0 while any amount column is non-zero. The results are returned as one map keyed by
 * cell, and the whole call writes a single log line.
 */
package kd.taxc.tcvat.business.dynamicrow.declare;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicCustomFormulaPlugin;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

public class TcvatJmxmCheckFormulaDynamicCustomFormulaPlugin extends AbstractDynamicCustomFormulaPlugin {

    private static final Log logger = LogFactory.getLog(TcvatJmxmCheckFormulaDynamicCustomFormulaPlugin.class);

    @Override
    public Map<String, FormulaVo> query(List<DynamicRowModel> dynList) {
        Map<String, FormulaVo> formulaMap = new HashMap<>();
        // Null or empty input returns an empty map and skips logging.
        if (ObjectUtils.isEmpty(dynList)){
            return formulaMap;
        }
        List<String> logs = new ArrayList<>();
        for (DynamicRowModel dyn : dynList) {
            if (!"tcvat_ybnsr_jsxm#2".equals(dyn.getDynRowNo())){
                continue;
            }
            if(dyn.getRowList()  == null){
                continue;
            }
            for (int k= 0; k <  dyn.getRowList().size(); k++) {

                Map<String, String> row = (Map) dyn.getRowList().get(k);
                // Row numbering starts at 2, so index 0 is row 2. Passing size+1 makes the last
                // row's seqno equal the limit: three rows give seqnos 2, 3, 4 and a limit of 4.
                int seqno = k + 2;
                String formula =  buildDynamicFormula(seqno,dyn.getRowList().size()+1);
                for (Map.Entry<String, String> entry : row.entrySet()) {
                    // Strips the row number from the key so every row's code cell matches the same
                    // flag, e.g. "tcvat_ybnsr_jsxm#3#swsxdm" becomes "tcvat_ybnsr_jsxm#swsxdm".
                    String cellFlag = entry.getKey().replace(seqno+"#","");
                    if ("tcvat_ybnsr_jsxm#swsxdm".equals(cellFlag)) {
                        String[] split = cellFlag.split("#");
                        String prefixKey = split[0] + '#';
                        String suffixKey = '#' + split[1];
                        // Reinserts seqno between the two halves to get the row-specific cell key;
                        // a repeated key overwrites the earlier entry in the map.
                        String formulaKey = prefixKey + seqno + suffixKey;
                        FormulaVo formulaVo = new FormulaVo();
                        formulaVo.setFormula(formula);
                        formulaVo.setFormulaKey(formulaKey);
                        formulaVo.setFormulaType("2");
                        formulaVo.setDatatype("number");
                        formulaVo.setTitle(ResManager.loadKDString("《减免税申报明细表》减税项目异常", "TcvatJmxmCheckFormulaDynamicCustomFormulaPlugin_1", "taxc-tcvat", new Object[0]));
                        formulaVo.setContent(ResManager.loadKDString("【减税性质代码】列出现了重复的【减税代码】或者【空白行】", "TcvatJmxmCheckFormulaDynamicCustomFormulaPlugin_0", "taxc-tcvat", new Object[0]));
                        formulaMap.put(formulaKey,formulaVo);
                        logs.add("JsxmDynoRowCheckFormula===key:{"+formulaKey+"}===formula:{"+formula+"}");
                    }
                }
            }
        }
        // Logs once per call, even when no cell matched.
        logger.info(logs.toString());

        return formulaMap;
    }

    private  String buildDynamicFormula(int seqno,int rowListSize){
        StringBuilder checkFormul1 = new StringBuilder();
        StringBuilder checkFormul2 = new StringBuilder();

        // Yields false when any amount column of the row is non-zero but its code is 0, otherwise
        // true.
        checkFormul2.append("if(({Q[tcvat_ybnsr_jsxm#").append(seqno).append("#qcye]}!=0 ||")
                .append("{Q[tcvat_ybnsr_jsxm#").append(seqno).append("#bqfse]}!=0||")
                .append("{Q[tcvat_ybnsr_jsxm#").append(seqno).append("#bqydjse]}!=0||")
                .append("{Q[tcvat_ybnsr_jsxm#").append(seqno).append("#bqsjdjse]}!=0||")
                .append("{Q[tcvat_ybnsr_jsxm#").append(seqno).append("#qmye]}!=0)&&")
                .append("{Q[tcvat_ybnsr_jsxm#").append(seqno).append("#swsxdm]}==0,false,true)");

        // 最后一行不需要拼下面的公式
        if(seqno == rowListSize){
            // The last row has no later rows to compare against, so only the blank-row check
            // applies.
            return checkFormul2.toString();
        }
        // 拼接公式1
        checkFormul1.append("if(");
        checkFormul1.append("{Q[tcvat_ybnsr_jsxm#").append(seqno).append("#swsxdm]}>0&&(");
        // Compares this row's code only against later rows, so each pair is checked once; seqno 2
        // with limit 4 compares against rows 3 and 4.
        for (int i = seqno; i < rowListSize; i++) {
            checkFormul1.append("{Q[tcvat_ybnsr_jsxm#").append(seqno).append("#swsxdm]} == ")
                    .append("{Q[tcvat_ybnsr_jsxm#").append( i + 1 ).append("#swsxdm]} || ");
        }

        // 去除最后一个 ||
        checkFormul1.delete( checkFormul1.length() - 3, checkFormul1.length());
        checkFormul1.append(")");

        // A positive duplicate code yields false; otherwise the blank-row check decides the
        // result.
        checkFormul1.append(", false,");
        checkFormul1.append(checkFormul2);
        checkFormul1.append(")");
        return checkFormul1.toString();
    }
}
