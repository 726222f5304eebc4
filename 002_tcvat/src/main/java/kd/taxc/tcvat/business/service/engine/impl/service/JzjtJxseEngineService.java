/*
 * Works out how much input tax falls to jzjt items. getIncomePeriodAmount adds up the income rows
 * whose period is in the given months, optionally drops rows with nrjzjtjs "0", and returns the
 * jzjt share of the total as splitRate. calcJzjtjxTax applies a summary's splitrate to input tax
 * and writes the result back onto that summary.
 */
package kd.taxc.tcvat.business.service.engine.impl.service;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class JzjtJxseEngineService {
    private static Log logger = LogFactory.getLog(JzjtJxseEngineService.class);

    public BigDecimal calcJzjtjxTax(DynamicObject summary, BigDecimal inputTax) {
        BigDecimal splitRate = summary.getBigDecimal("splitrate");
        String jzjtlx = summary.getString("jzjtlx");
        // Type "jzjt" keeps the whole input tax; any other type scales it, e.g. 1000 × 0.3500 =
        // 350.00, half-up to two decimals.
        BigDecimal jzjtjxtax = "jzjt".equals(jzjtlx) ? inputTax : inputTax.multiply(splitRate).setScale(2, RoundingMode.HALF_UP);
        summary.set("jzjtjxtax", jzjtjxtax);
        return jzjtjxtax;
    }


    /**
     * 按所属期汇总销售额，并计算 jzjt 销售额占调整后销售额的拆分比例
     */
    public Map<String, BigDecimal> getIncomePeriodAmount(DynamicObjectCollection incomeAccountCollection, boolean jzjttsclB, int splitRateScale, List<String> dates) {
        BigDecimal totalSellAmount = BigDecimal.ZERO;// 销售额
        BigDecimal jzjtSellAmount = BigDecimal.ZERO;// jzjt 标记为 1 的销售额
        BigDecimal bnrSellAmount = BigDecimal.ZERO;// nrjzjtjs 为 0 的销售额
        BigDecimal splitRate = BigDecimal.ZERO;
        for (DynamicObject income : incomeAccountCollection) {
            // The first seven characters must exactly equal an entry in dates, and shorter strings
            // throw.
            String taxperiod = income.getString("taxperiod").substring(0, 7);
            if (!dates.contains(taxperiod)) {
                continue;
            }
            BigDecimal taxamount = income.getBigDecimal("taxamount");
            String nrjzjtjs = income.getString("nrjzjtjs");
            // 销售额中不纳入计算的部分
            if (jzjttsclB && "0".equals(nrjzjtjs)) {
                // Excluded rows still enter the total, which is reduced later, and a row marked
                // jzjt stays in the jzjt subtotal.
                bnrSellAmount = bnrSellAmount.add(taxamount);

            }
            totalSellAmount = totalSellAmount.add(taxamount);
            if ("1".equals(income.getString("jzjt"))) {
                jzjtSellAmount = jzjtSellAmount.add(taxamount);
            }

        }

        // 调整后的销售额 = 销售额 - 不纳入计算的销售额
        totalSellAmount = totalSellAmount.subtract(bnrSellAmount);
        Map<String, BigDecimal> resultMap = new HashMap<>();
        // A zero adjusted total leaves splitRate at zero rather than dividing; otherwise e.g. 300
        // / 1000 at scale 4 gives 0.3000.
        if (BigDecimal.ZERO.compareTo(totalSellAmount) != 0) {
            splitRate = jzjtSellAmount.divide(totalSellAmount, splitRateScale, RoundingMode.HALF_UP);
        }
        resultMap.put("jzjtSellAmount", jzjtSellAmount);
        resultMap.put("totalSellAmount", totalSellAmount);
        resultMap.put("splitRate", splitRate);

        return resultMap;
    }

}
