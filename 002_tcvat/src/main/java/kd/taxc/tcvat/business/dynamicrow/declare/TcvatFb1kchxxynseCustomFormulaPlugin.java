/*
 * Supplies the calculation rule for row 7, column kchxxynse (output tax after deduction), of VAT
 * schedule 1. The engine calls query, which returns one FormulaVo that holds a fixed expression
 * string under that cell's key.
 */
package kd.taxc.tcvat.business.dynamicrow.declare;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.refactor.formula.model.FormulaVo;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicCustomFormulaPlugin;
import kd.taxc.bdtaxr.common.tctb.common.vo.formula.DynamicRowModel;

/**
 * 增值税申报附表一第7行-扣除后销项（应纳）税额公式计算
 */
public class TcvatFb1kchxxynseCustomFormulaPlugin extends AbstractDynamicCustomFormulaPlugin {
    private static final Log logger = LogFactory.getLog(TcvatFb1kchxxynseCustomFormulaPlugin.class);
    //扣除后销项（应纳）税额
    private static final String FORMULA = "if({Q[tcvat_ybnsr_fb1#7#ysfwkcxmbqsjkcje]}==0,{Q[tcvat_ybnsr_fb1#7#hjxxynse]}, " +
            "if({P[difftypes]} > 1, ({M[SELECT sum(s.totaltaxamount) AS FTAXAMOUNT FROM (SELECT totaltaxamount,businesstype FROM tcvat_account_summary WHERE org = '#orgid' AND taxperiod in ('#startPeriod','#middlePeriod','#endPeriod') AND jzjt = '1' AND taxmethod =  '一般计税' AND taxrate = '13%') s INNER JOIN (SELECT id FROM tpo_tcvat_taxrateentry WHERE (mergecode LIKE '3%' OR mergecode LIKE '4%' OR mergecode LIKE '5%')) t ON s.businesstype = t.id ]} - MIN({M[SELECT sum(s.totaltaxamount) AS FTAXAMOUNT FROM (SELECT totaltaxamount,businesstype FROM tcvat_account_summary WHERE org = '#orgid' AND taxperiod in ('#startPeriod','#middlePeriod','#endPeriod') AND jzjt = '1' AND taxmethod =  '一般计税' AND taxrate = '13%') s INNER JOIN (SELECT id FROM tpo_tcvat_taxrateentry WHERE (mergecode LIKE '3%' OR mergecode LIKE '4%' OR mergecode LIKE '5%')) t ON s.businesstype = t.id ]},{M[SELECT sum(deductamount) FROM tcvat_diffdeduct_temp WHERE org = '#orgid' AND taxperiod in ('#startPeriod','#middlePeriod','#endPeriod') AND jzjt = '1' AND difftype =  859352590188589056]}))/1.13*0.13 " +
            "+({M[SELECT sum(s.totaltaxamount) AS FTAXAMOUNT FROM (SELECT totaltaxamount,businesstype FROM tcvat_account_summary WHERE org = '#orgid' AND taxperiod in ('#startPeriod','#middlePeriod','#endPeriod') AND jzjt = '1' AND taxmethod =  '一般计税' AND taxrate = '6%') s INNER JOIN (SELECT id FROM tpo_tcvat_taxrateentry WHERE (mergecode LIKE '3%' OR mergecode LIKE '4%' OR mergecode LIKE '5%')) t ON s.businesstype = t.id ]} - MIN({M[SELECT sum(s.totaltaxamount) AS FTAXAMOUNT FROM (SELECT totaltaxamount,businesstype FROM tcvat_account_summary WHERE org = '#orgid' AND taxperiod in ('#startPeriod','#middlePeriod','#endPeriod') AND jzjt = '1' AND taxmethod =  '一般计税' AND taxrate = '6%') s INNER JOIN (SELECT id FROM tpo_tcvat_taxrateentry WHERE (mergecode LIKE '3%' OR mergecode LIKE '4%' OR mergecode LIKE '5%')) t ON s.businesstype = t.id ]},{M[SELECT sum(deductamount) FROM tcvat_diffdeduct_temp WHERE org = '#orgid' AND taxperiod in ('#startPeriod','#middlePeriod','#endPeriod') AND jzjt = '1' AND difftype in(859352590188589058 ,859352590188589059)]}))/1.06*0.06 " +
            "+({M[SELECT sum(s.totaltaxamount) AS FTAXAMOUNT FROM (SELECT totaltaxamount,businesstype FROM tcvat_account_summary WHERE org = '#orgid' AND taxperiod in ('#startPeriod','#middlePeriod','#endPeriod') AND jzjt = '1' AND taxmethod =  '一般计税' AND taxrate = '9%') s INNER JOIN (SELECT id FROM tpo_tcvat_taxrateentry WHERE (mergecode LIKE '3%' OR mergecode LIKE '4%' OR mergecode LIKE '5%')) t ON s.businesstype = t.id ]} - MIN({M[SELECT sum(s.totaltaxamount) AS FTAXAMOUNT FROM (SELECT totaltaxamount,businesstype FROM tcvat_account_summary WHERE org = '#orgid' AND taxperiod in ('#startPeriod','#middlePeriod','#endPeriod') AND jzjt = '1' AND taxmethod =  '一般计税' AND taxrate = '9%') s INNER JOIN (SELECT id FROM tpo_tcvat_taxrateentry WHERE (mergecode LIKE '3%' OR mergecode LIKE '4%' OR mergecode LIKE '5%')) t ON s.businesstype = t.id ]},{M[SELECT sum(deductamount) FROM tcvat_diffdeduct_temp WHERE org = '#orgid' AND taxperiod in ('#startPeriod','#middlePeriod','#endPeriod') AND jzjt = '1' AND difftype =  859352590188589057]}))/1.09*0.09" +
            ",if({P[difftaxrate6]} == 1, {Q[tcvat_ybnsr_fb1#7#kchhsmsxse]}/1.06*0.06, " +
            "if({P[difftaxrate9]} == 1, {Q[tcvat_ybnsr_fb1#7#kchhsmsxse]}/1.09*0.09, " +
            "if({P[difftaxrate13]} == 1, {Q[tcvat_ybnsr_fb1#7#kchhsmsxse]}/1.13*0.13, " +
            "if({Q[tcvat_ybnsr_fb1#7#ysfwkcxmbqsjkcje]} > 0 && {P[difftypejsjts]} == 0, " +
            "if({Q[tcvat_ybnsr_fb1#7#jshj]}=={Q[tcvat_ybnsr_fb1#2#jshj]} && {Q[tcvat_ybnsr_fb1#7#ysfwkcxmbqsjkcje]}=={Q[tcvat_ybnsr_fb1#2#ysfwkcxmbqsjkcje]}, {Q[tcvat_ybnsr_fb1#2#kchxxynse]}, " +
            "if({Q[tcvat_ybnsr_fb1#7#jshj]}=={Q[tcvat_ybnsr_fb1#4#jshj]} && {Q[tcvat_ybnsr_fb1#7#ysfwkcxmbqsjkcje]}=={Q[tcvat_ybnsr_fb1#4#ysfwkcxmbqsjkcje]}, {Q[tcvat_ybnsr_fb1#4#kchxxynse]}, " +
            "if({Q[tcvat_ybnsr_fb1#7#jshj]}=={Q[tcvat_ybnsr_fb1#5#jshj]} && {Q[tcvat_ybnsr_fb1#7#ysfwkcxmbqsjkcje]}=={Q[tcvat_ybnsr_fb1#5#ysfwkcxmbqsjkcje]}, {Q[tcvat_ybnsr_fb1#5#kchxxynse]},0)))"
            + ", 0))))))";

    /**
     * dynList is not read, so the result is the same on every call: a map with one entry.
     */
    @Override
    public Map<String, FormulaVo> query(List<DynamicRowModel> dynList) {
        //表单公式键与该公式的核心公式Vo的映射
        Map<String, FormulaVo> map = new HashMap<>(16);
        FormulaVo formulaVo = new FormulaVo();
        // Same table#row#field pattern as the Q[...] references inside the formula.
        String formulaKey = "tcvat_ybnsr_fb1#7#kchxxynse";
        formulaVo.setFormulaKey(formulaKey);
        // The expression works in stages. If row 7's actual deduction is 0, it returns row 7's
        // total output tax. Otherwise, if P[difftypes] > 1, it works on the 13%, 6% and 9% groups:
        // the general-method, jzjt='1' summary amount for mergecodes starting 3, 4 or 5, minus
        // MIN(that amount, the deduction for the group's difftype), turned into tax. For example,
        // 11300 and 2260 give (11300 − 2260)/1.13 × 0.13 = 1040. Otherwise a single-rate flag
        // converts kchhsmsxse at 6%, 9% or 13%. Otherwise, when the deduction is > 0 and
        // difftypejsjts is 0, it copies kchxxynse from row 2, 4 or 5, whichever matches row 7's
        // jshj and deduction. In every other case the result is 0. The #orgid and period markers
        // stay literal here; this class does not substitute them.
        formulaVo.setFormula(FORMULA);
        formulaVo.setFormulaType("1");
        map.put(formulaKey, formulaVo);
        return map;
    }
}
