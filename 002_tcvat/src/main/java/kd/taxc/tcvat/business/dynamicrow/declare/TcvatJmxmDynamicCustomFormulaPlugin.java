/*
 * Builds the calculation formulas, keyed by cell, for the dynamic rows of the tcvat_ybnsr_jsxm
 * table and for the summary cells that total those rows. query looks for the dynamic-row model
 * numbered tcvat_ybnsr_jsxm#2. For it, query first calls buildStaticCellFormula with the row count
 * to fill tcvat_ybnsr_fb4 row 1 and tcvat_sb_fjsf rows 1 to 3, then adds a bqsjdjse formula for
 * each row that has that column. List index k maps to sequence k+2 in every formula, and
 * buildDynamicFormula subtracts the bqsjdjse of all lower sequences, so each row can only take
 * what earlier rows left of the tax pool. Every formula goes into one map that query returns.
 */
package kd.taxc.tcvat.business.dynamicrow.declare;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.business.constant.TcvatTemplateConstant;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicCustomFormulaPlugin;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

public class TcvatJmxmDynamicCustomFormulaPlugin extends AbstractDynamicCustomFormulaPlugin {

    private static final Log logger = LogFactory.getLog(TcvatJmxmCheckFormulaDynamicCustomFormulaPlugin.class);

    @Override
    public Map<String, FormulaVo> query(List<DynamicRowModel> dynList) {
        Map<String, FormulaVo> formulaMap = new HashMap<>();
        if (ObjectUtils.isEmpty(dynList)) {
            return formulaMap;
        }
        List<String> logs = new ArrayList<>();
        for (DynamicRowModel dyn : dynList) {
            // Only the model numbered tcvat_ybnsr_jsxm#2 is handled; if two models match, the
            // later one overwrites the same keys in formulaMap.
            if (!"tcvat_ybnsr_jsxm#2".equals(dyn.getDynRowNo())) {
                continue;
            }
            //处理没有数据的场景，来写第五栏的公式
            buildStaticCellFormula(formulaMap, dyn.getRowList().size(), dyn.getTemplateId());

            String zbNumber = "tcvat_ybnsr_zb";
            // Only this template id switches the pool cells to the tcvat_xgm_zb table; a null
            // template id would throw here.
            if (dyn.getTemplateId().compareTo(Long.valueOf(1155767441758909440L)) == 0) {
                zbNumber = "tcvat_xgm_zb";
            }

            // The counter k runs over the list in order, so the list order sets the deduction
            // order between rows.
            for (int k = 0; k < dyn.getRowList().size(); k++) {
                Map<String, String> row = (Map) dyn.getRowList().get(k);
                //seqno从2开始
                int seqno = k + 2;
                // The entry loop only tests whether the row has the bqsjdjse column, so a row gets
                // at most one formula.
                for (Map.Entry<String, String> entry : row.entrySet()) {
                    if ("tcvat_ybnsr_jsxm#bqsjdjse".equals(entry.getKey())) {
                        StringBuilder bqsjdjseFormulaBuilder = new StringBuilder();
                        // For k = 0 this gives prefix "tcvat_ybnsr_jsxm#", suffix "#bqsjdjse" and
                        // key "tcvat_ybnsr_jsxm#2#bqsjdjse".
                        String[] split = entry.getKey().split("#");
                        //tcvat_ybnsr_jsxm#
                        String prefixKey = split[0] + '#';
                        //#bqsjdjse
                        String suffixKey = '#' + split[1];
                        //构建当期实际减抵缴税额公式
                        String formulaKey = prefixKey + seqno + suffixKey;

                        //动态行本期实际减抵缴税额动态公式
                        String formula = buildDynamicFormula(seqno);

                        // With pool P = zb#1#ynse + zb#3#ynse + zb#1#jybfynse + zb#3#jybfynse and
                        // E = the earlier rows' bqsjdjse: result is 0 if row 1 bqydjse < 0 or P <
                        // 0; this row's bqydjse if row 1 bqydjse <= P; else max(P − E, 0) if this
                        // row's bqydjse >= P − E; else this row's bqydjse. Example at seqno 3 with
                        // P = 100, row 2 bqsjdjse = 70, row 3 bqydjse = 50, row 1 bqydjse = 120:
                        // 120 > 100 and 50 >= 30, so the result is 30.
                        bqsjdjseFormulaBuilder.append("if({Q[tcvat_ybnsr_jsxm#1#bqydjse]}<0 || ({Q[").append(zbNumber).append("#1#ynse]}+{Q[").append(zbNumber).append("#3#ynse]}+{Q[")
                                .append(zbNumber).append("#1#jybfynse]}+{Q[").append(zbNumber).append("#3#jybfynse]}) < 0, 0,")
                                .append("if({Q[tcvat_ybnsr_jsxm#1#bqydjse]}<={Q[").append(zbNumber).append("#1#ynse]}+{Q[").append(zbNumber).append("#3#ynse]}+{Q[")
                                .append(zbNumber).append("#1#jybfynse]}+{Q[").append(zbNumber).append("#3#jybfynse]},{Q[tcvat_ybnsr_jsxm#").append(seqno).append("#bqydjse]},")
                                .append("if({Q[tcvat_ybnsr_jsxm#").append(seqno).append("#bqydjse]}>={Q[").append(zbNumber).append("#1#ynse]}+{Q[").append(zbNumber).append("#3#ynse]}+{Q[")
                                .append(zbNumber).append("#1#jybfynse]}+{Q[").append(zbNumber).append("#3#jybfynse]}").append(formula).append(",")
                                .append("if({Q[").append(zbNumber).append("#1#ynse]}+{Q[").append(zbNumber).append("#3#ynse]}+{Q[").append(zbNumber).append("#1#jybfynse]}+{Q[")
                                .append(zbNumber).append("#3#jybfynse]}").append(formula).append("<0,0,{Q[").append(zbNumber).append("#1#ynse]}+{Q[")
                                .append(zbNumber).append("#3#ynse]}+{Q[").append(zbNumber).append("#1#jybfynse]}+{Q[")
                                .append(zbNumber).append("#3#jybfynse]}")
                                .append(formula).append("),{Q[tcvat_ybnsr_jsxm#").append(seqno).append("#bqydjse]})))");
                        // Dynamic-row formulas carry the same type "1" and datatype "number" as
                        // the static ones built in buildStaticCellFormula.
                        FormulaVo formulaVo = new FormulaVo();
                        formulaVo.setFormula(bqsjdjseFormulaBuilder.toString());
                        formulaVo.setFormulaKey(formulaKey);
                        formulaVo.setFormulaType("1");
                        formulaVo.setDatatype("number");
                        formulaMap.put(formulaKey, formulaVo);
                        // The log keeps only the subtraction tail for each key, not the full
                        // formula.
                        logs.add("JsxmDynoRowCalcFormula===key:{" + formulaKey + "}、formula:{" + formula + "}");
                    }
                }
            }
        }
        // All rows are logged together in one line, and this runs even when no model matched.
        logger.info(logs.toString());
        return formulaMap;
    }

    /**
     * 获取当期动态行数据中，需处理税务事项代码的数据，写第5、6列的公式
     */
    public void buildStaticCellFormula(Map<String, FormulaVo> formulaMap, int dynRowListSize, Long templateId) {

        // Builds three sums over sequences 2 to size+1, which match the seqno values used in
        // query: fb4 row 1 bqsjdjse and bqfse add only rows whose swsxdm is one of two codes, and
        // the fjsf sum adds bqsjdjse for rows whose code is one of six. Each term is followed by
        // '+', and the last '+' is cut off afterwards.
        StringBuilder fb4_1_bqsjdjse_formula = new StringBuilder();
        StringBuilder fb4_1_bqfse_formula = new StringBuilder();
        //将附加税费1、2、3的"440101、440108、440404、440411、440412、440495"税务事项代码的本期实际减抵缴税额，汇总至附加税费-城市维护建设税-小额减免金额1、教育费附加-小额减免金额2、地方教育附加-小额减免金额3
        StringBuilder fjsf_1_2_3_xejmje_formula = new StringBuilder();

        // For dynRowListSize = 2 the loop runs for i = 2 and 3, giving two if(...) terms per
        // builder.
        for (int i = 2; i < dynRowListSize + 2; i++) {
            //此处的formula保持跟动态行ruleId=JsxmDynoRowCalcFormula一致，注意增加分子项时，需同时增加该分子项
            fb4_1_bqsjdjse_formula.append("if({Q[tcvat_ybnsr_jsxm#").append(i)
                    //减免性质代码=06129907:残疾人个人捐赠、06129802:社会福利性捐赠
                    .append("#swsxdm]} == 637413735929075712 || {Q[tcvat_ybnsr_jsxm#").append(i)
                    .append("#swsxdm]} == 637413735937464320")
                    .append(",{Q[tcvat_ybnsr_jsxm#").append(i).append("#bqsjdjse]},0)");
            // This trailing '+' joins the next term; the one left after the last term is removed
            // after the loop.
            fb4_1_bqsjdjse_formula.append('+');

            // Uses the same two codes as the bqsjdjse sum, but adds the rows' bqfse.
            fb4_1_bqfse_formula.append("if({Q[tcvat_ybnsr_jsxm#").append(i)

                    //减免性质代码=06129907:残疾人个人捐赠、06129802:社会福利性捐赠
                    .append("#swsxdm]} == 637413735929075712 || {Q[tcvat_ybnsr_jsxm#").append(i)
                    .append("#swsxdm]} == 637413735937464320")
                    .append(",{Q[tcvat_ybnsr_jsxm#").append(i).append("#bqfse]},0)");
            fb4_1_bqfse_formula.append('+');

            // ==, 789806480298652672 //440101-承受土地使用权免征契税
            // ==, 789806480307039232 //440108-棚户区改造项目免征契税
            // ==, 789806484249687040 //440404-承受土地使用权免征契税
            // ==, 789806484258073600 //440411-承受土地使用权减按30%征收契税（免首套）
            // ==, 789806484266464256 //440412-承受土地使用权减按70%征收契税
            // ==, 789806484274850816 //440495-承受土地使用权减征契税
            fjsf_1_2_3_xejmje_formula.append("if({Q[tcvat_ybnsr_jsxm#").append(i).append("#swsxdm]} ")
                    .append("==789806480298652672 || {Q[tcvat_ybnsr_jsxm#").append(i).append("#swsxdm]}==789806480307039232 || {Q[tcvat_ybnsr_jsxm#").append(i)
                    .append("#swsxdm]}==789806484249687040 || {Q[tcvat_ybnsr_jsxm#").append(i).append("#swsxdm]}==789806484258073600 || {Q[tcvat_ybnsr_jsxm#").append(i)
                    .append("#swsxdm]}==789806484266464256 || {Q[tcvat_ybnsr_jsxm#").append(i).append("#swsxdm]}==789806484274850816, {Q[tcvat_ybnsr_jsxm#").append(i).append("#bqsjdjse]}, 0)");
            // Same trailing-separator pattern as the other two builders.
            fjsf_1_2_3_xejmje_formula.append('+');
        }

        // With no rows the builders would be empty and trimming one character would fail, so "0 +"
        // is added and trimming leaves "0 ".
        if (dynRowListSize == 0) {
            fb4_1_bqsjdjse_formula.append("0 +");
            fb4_1_bqfse_formula.append("0 +");
            fjsf_1_2_3_xejmje_formula.append("0 +");
        }

        //去掉最后一个+
        fb4_1_bqsjdjse_formula = fb4_1_bqsjdjse_formula.replace(fb4_1_bqsjdjse_formula.length() - 1, fb4_1_bqsjdjse_formula.length(), "");
        FormulaVo fb4_1_bqsjdjse_formulaVo = new FormulaVo();
        fb4_1_bqsjdjse_formulaVo.setFormula(fb4_1_bqsjdjse_formula.toString());
        fb4_1_bqsjdjse_formulaVo.setFormulaKey("tcvat_ybnsr_fb4#1#bqsjdjse");
        fb4_1_bqsjdjse_formulaVo.setFormulaType("1");
        fb4_1_bqsjdjse_formulaVo.setDatatype("number");
        formulaMap.put("tcvat_ybnsr_fb4#1#bqsjdjse", fb4_1_bqsjdjse_formulaVo);

        fb4_1_bqfse_formula = fb4_1_bqfse_formula.replace(fb4_1_bqfse_formula.length() - 1, fb4_1_bqfse_formula.length(), "");
        FormulaVo fb4_1_bqfse_formulaVo = new FormulaVo();
        fb4_1_bqfse_formulaVo.setFormula(fb4_1_bqfse_formula.toString());
        fb4_1_bqfse_formulaVo.setFormulaKey("tcvat_ybnsr_fb4#1#bqfse");
        fb4_1_bqfse_formulaVo.setFormulaType("1");
        fb4_1_bqfse_formulaVo.setDatatype("number");
        formulaMap.put("tcvat_ybnsr_fb4#1#bqfse", fb4_1_bqfse_formulaVo);

        //附加税费附加减免税事项本期发生额，附加税减免发生额
        fjsf_1_2_3_xejmje_formula = fjsf_1_2_3_xejmje_formula.replace(fjsf_1_2_3_xejmje_formula.length() - 1, fjsf_1_2_3_xejmje_formula.length(), "");

        // For templates in this set the fjsf rows get ybzzs formulas: if the row's enable
        // parameter is 1, zb rows 1 and 3 bqybtse plus the exemption sum, else 0. Other templates
        // get the bare sum in the xejmje cells.
        if (TcvatTemplateConstant.FB5_WITHOUT_ZZS_XEJMJE_TEMPLATEID.contains(templateId)) {
            //一般纳税人、小规模纳税人特殊处理（只统计增值税产生的附加税）
            FormulaVo fjsf_1_ybzzs_formulaVo = new FormulaVo();
            // Example with one dynamic row: if({P[cswhjssenable]}==1,
            // {Q[tcvat_ybnsr_zb#1#bqybtse]} + {Q[tcvat_ybnsr_zb#3#bqybtse]}
            // +if(...#2#swsxdm...),0).
            fjsf_1_ybzzs_formulaVo.setFormula(new StringBuilder().append("if({P[cswhjssenable]}==1, {Q[tcvat_ybnsr_zb#1#bqybtse]} + {Q[tcvat_ybnsr_zb#3#bqybtse]} +").append(fjsf_1_2_3_xejmje_formula).append(",0)").toString());
            fjsf_1_ybzzs_formulaVo.setFormulaKey("tcvat_sb_fjsf#1#ybzzs");
            fjsf_1_ybzzs_formulaVo.setFormulaType("1");
            fjsf_1_ybzzs_formulaVo.setDatatype("number");
            formulaMap.put("tcvat_sb_fjsf#1#ybzzs", fjsf_1_ybzzs_formulaVo);

            FormulaVo fjsf_2_ybzzs_formulaVo = new FormulaVo();
            fjsf_2_ybzzs_formulaVo.setFormula(new StringBuilder().append("if({P[jyffjenable]}==1, {Q[tcvat_ybnsr_zb#1#bqybtse]} + {Q[tcvat_ybnsr_zb#3#bqybtse]} +").append(fjsf_1_2_3_xejmje_formula).append(",0)").toString());
            fjsf_2_ybzzs_formulaVo.setFormulaKey("tcvat_sb_fjsf#2#ybzzs");
            fjsf_2_ybzzs_formulaVo.setFormulaType("1");
            fjsf_2_ybzzs_formulaVo.setDatatype("number");
            formulaMap.put("tcvat_sb_fjsf#2#ybzzs", fjsf_2_ybzzs_formulaVo);

            FormulaVo fjsf_3_ybzzs_formulaVo = new FormulaVo();
            fjsf_3_ybzzs_formulaVo.setFormula(new StringBuilder().append("if({P[dfjyffjenable]}==1, {Q[tcvat_ybnsr_zb#1#bqybtse]} + {Q[tcvat_ybnsr_zb#3#bqybtse]} +").append(fjsf_1_2_3_xejmje_formula).append(",0)").toString());
            fjsf_3_ybzzs_formulaVo.setFormulaKey("tcvat_sb_fjsf#3#ybzzs");
            fjsf_3_ybzzs_formulaVo.setFormulaType("1");
            fjsf_3_ybzzs_formulaVo.setDatatype("number");
            formulaMap.put("tcvat_sb_fjsf#3#ybzzs", fjsf_3_ybzzs_formulaVo);
        } else {
            // All three fjsf rows get the same sum string; they differ only in their keys.
            FormulaVo fjsf_1_ybzzs_formulaVo = new FormulaVo();
            fjsf_1_ybzzs_formulaVo.setFormula(fjsf_1_2_3_xejmje_formula.toString());
            fjsf_1_ybzzs_formulaVo.setFormulaKey("tcvat_sb_fjsf#1#xejmje");
            fjsf_1_ybzzs_formulaVo.setFormulaType("1");
            fjsf_1_ybzzs_formulaVo.setDatatype("number");
            formulaMap.put("tcvat_sb_fjsf#1#xejmje", fjsf_1_ybzzs_formulaVo);

            FormulaVo fjsf_2_ybzzs_formulaVo = new FormulaVo();
            fjsf_2_ybzzs_formulaVo.setFormula(fjsf_1_2_3_xejmje_formula.toString());
            fjsf_2_ybzzs_formulaVo.setFormulaKey("tcvat_sb_fjsf#2#xejmje");
            fjsf_2_ybzzs_formulaVo.setFormulaType("1");
            fjsf_2_ybzzs_formulaVo.setDatatype("number");
            formulaMap.put("tcvat_sb_fjsf#2#xejmje", fjsf_2_ybzzs_formulaVo);

            FormulaVo fjsf_3_ybzzs_formulaVo = new FormulaVo();
            fjsf_3_ybzzs_formulaVo.setFormula(fjsf_1_2_3_xejmje_formula.toString());
            fjsf_3_ybzzs_formulaVo.setFormulaKey("tcvat_sb_fjsf#3#xejmje");
            fjsf_3_ybzzs_formulaVo.setFormulaType("1");
            fjsf_3_ybzzs_formulaVo.setDatatype("number");
            formulaMap.put("tcvat_sb_fjsf#3#xejmje", fjsf_3_ybzzs_formulaVo);
        }

    }

    /**
     * @return 本期实际减抵缴税额动态公式
     */
    private String buildDynamicFormula(int seqno) {
        // Returns the subtractions of all lower sequences: seqno 2 gives an empty string, and
        // seqno 4 gives "-{Q[tcvat_ybnsr_jsxm#2#bqsjdjse]}-{Q[tcvat_ybnsr_jsxm#3#bqsjdjse]}".
        StringBuilder formula = new StringBuilder();
        for (int i = 2; i < seqno; i++) {
            formula.append('-').append("{Q[tcvat_ybnsr_jsxm#").append(i).append("#bqsjdjse]}");
        }
        return formula.toString();
    }
}
