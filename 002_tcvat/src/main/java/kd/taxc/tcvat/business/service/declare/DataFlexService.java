/*
 * Reads amounts from a map of report cell values: it parses single cell text to BigDecimal and
 * sums one column over numbered rows.
 */
package kd.taxc.tcvat.business.service.declare;

import java.math.BigDecimal;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 申报表数据透视：从申报表取数结果（表#行#列）读取金额
 */
public class DataFlexService {

    private DataFlexService() {
    }

    public static BigDecimal getAmount(String value) {
        // Blank values count as zero, and so do missing or non-numeric ones, so one bad cell does
        // not stop a sum.
        if (StringUtils.isBlank(value)) {
            return BigDecimal.ZERO;
        }
        try {
            return new BigDecimal(value.trim());
        } catch (NumberFormatException e) {
            return BigDecimal.ZERO;
        }
    }

    /**
     * 第 1 行至第 rows 行同一列的金额之和：prefix + 行号 + suffix
     */
    public static BigDecimal totalAmount(Map<String, String> dataMap, int rows, String prefix, String suffix) {
        BigDecimal total = BigDecimal.ZERO;
        for (int row = 1; row <= rows; row++) {
            // For example, prefix "A#", suffix "#3" and rows 2 sum the keys "A#1#3" and "A#2#3". A
            // rows value of 0 or less gives zero.
            total = total.add(getAmount(dataMap.get(prefix + row + suffix)));
        }
        return total;
    }
}
