/*
 * Keeps the derived fields of the cumulative data form in step as the user edits. sndzzsysxsehj is
 * derived as sndcxqjxse × 12 / totalmonth, and editing sndzzsysxsehj directly switches the basis
 * to 12 months. inputrate follows the three input-tax parts over ljdkjxse. On import, sndcxqjxse
 * is copied from the imported sndzzsysxsehj.
 */
package kd.taxc.tcvat.formplugin.taxrefund;

import java.math.BigDecimal;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * @Decription 累计数据计算
 */
public class TaxTotalDataInfoPlugin extends AbstractRefundInfoPlugin {

    @Override
    public void propertyChanged(PropertyChangedArgs event) {
        super.propertyChanged(event);
        String propertyName = event.getProperty().getName();
        String month = (String) getModel().getValue("totalmonth");
        BigDecimal sndcxqjxse = (BigDecimal) getModel().getValue("sndcxqjxse");
        if ("totalmonth".equals(propertyName) || "sndcxqjxse".equals(propertyName)) {
            // NumberUtils.toInt returns 0 for empty or non-numeric text, so such input fails the
            // 1–12 range check and only a tip is shown.
            int totalmonth = NumberUtils.toInt(month);
            if (totalmonth < 1 || totalmonth > 12) {
                this.getView().showTipNotification(ResManager.loadKDString("请输入正确的整数月份", "TaxTotalDataInfoPlugin_0", "taxc-tcvat", new Object[0]));
                return;
            }
            // Example: sndcxqjxse 300000 with totalmonth 6 gives 600000.00. The change event this
            // fires for sndzzsysxsehj finds the same value, so no reset follows.
            getModel().setValue("sndzzsysxsehj", sndcxqjxse.multiply(BigDecimal.valueOf(12)).divide(BigDecimal.valueOf(totalmonth), 2, BigDecimal.ROUND_HALF_UP));
        }
        // A manual value that differs from the derived one, or invalid months, sets totalmonth to
        // "12" and copies the value into sndcxqjxse, so that 12/12 reproduces it. Example:
        // entering 500000 against 300000 over 6 months ends with totalmonth 12, sndcxqjxse 500000
        // and sndzzsysxsehj 500000.
        if ("sndzzsysxsehj".equals(propertyName)) {
            BigDecimal sndxse = (BigDecimal) getModel().getValue("sndzzsysxsehj");
            int totalmonth = NumberUtils.toInt(month);
            if (totalmonth < 1 || totalmonth > 12) {
                getModel().setValue("totalmonth", "12");
                getModel().setValue("sndcxqjxse", sndxse);
            } else {
                BigDecimal sndxseChanged = sndcxqjxse.multiply(BigDecimal.valueOf(12)).divide(BigDecimal.valueOf(totalmonth), 2, BigDecimal.ROUND_HALF_UP);
                if (null != sndxse && sndxseChanged.compareTo(sndxse) != 0) {
                    getModel().setValue("totalmonth", "12");
                    getModel().setValue("sndcxqjxse", sndxse);
                }
            }
        }
        if ("zzszyfpse".equals(propertyName) || "hgzyjksse".equals(propertyName)
                || "ljdkjjkwspzse".equals(propertyName) || "ljdkjxse".equals(propertyName)) {
            // The ratio is computed only for a positive ljdkjxse, and is zero otherwise. Example:
            // (30 + 10 + 10) × 100 / 200 gives 25.0000.
            BigDecimal ljdkse = (BigDecimal) getModel().getValue("ljdkjxse");
            if (ljdkse.compareTo(BigDecimal.ZERO) > 0) {
                BigDecimal zzszyfpse = (BigDecimal) getModel().getValue("zzszyfpse");
                BigDecimal hgzyjksse = (BigDecimal) getModel().getValue("hgzyjksse");
                BigDecimal ljdkjjkwspzse = (BigDecimal) getModel().getValue("ljdkjjkwspzse");
                BigDecimal inputRate = zzszyfpse.add(hgzyjksse).add(ljdkjjkwspzse).multiply(BigDecimal.valueOf(100)).divide(ljdkse, 4, BigDecimal.ROUND_HALF_UP);
                getModel().setValue("inputrate", inputRate);
            } else {
                getModel().setValue("inputrate", BigDecimal.ZERO);
            }
        }
    }

    @Override
    public void beforeImportData(BeforeImportDataEventArgs event) {
        super.beforeImportData(event);
        // An imported annual figure becomes sndcxqjxse, and the propertyChanged rules then keep
        // the two fields in step.
        Map<String, Object> data = event.getSourceData();
        BigDecimal sndxse = BigDecimalUtil.toBigDecimal(data.get("sndzzsysxsehj"));
        getModel().setValue("sndcxqjxse", sndxse);
    }
}
