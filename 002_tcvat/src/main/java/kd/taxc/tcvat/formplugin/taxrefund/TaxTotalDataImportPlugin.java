package kd.taxc.tcvat.formplugin.taxrefund;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;

/**
 * Adds a check to the parent import validation for each imported row. It recomputes the input
 * ratio as (zzszyfpse + hgzyjksse + ljdkjjkwspzse) × 100 / ljdkjxse, rounded half-up to 4 places,
 * and rejects it when it differs from inputrate by more than 0.0001. A row whose ljdkjxse is zero
 * must also have a zero sum and a zero inputrate. Errors go into message, one per line. Example:
 * (30 + 10 + 10) × 100 / 200 = 25.0000, so an inputrate of 25 passes and 25.01 fails.
 */
public class TaxTotalDataImportPlugin extends TaxRefundDataImportPlugin {

    @Override
    protected void validBillData(ImportBillData data,StringBuilder message) {
        super.validBillData(data,message);
        //自定义校验,进项构成比例=(zzszyfpse+hgzyjksse+ljdkjjkwspzse)*100/累计抵扣进项税额，四舍五入取4位小数
        BigDecimal zzszyfpse = BigDecimalUtil.toBigDecimal(data.getData().get("zzszyfpse"));
        BigDecimal hgzyjksse = BigDecimalUtil.toBigDecimal(data.getData().get("hgzyjksse"));
        BigDecimal ljdkjjkwspzse = BigDecimalUtil.toBigDecimal(data.getData().get("ljdkjjkwspzse"));
        BigDecimal ljdkse = BigDecimalUtil.toBigDecimal(data.getData().get("ljdkjxse"));
        BigDecimal inputrate = BigDecimalUtil.toBigDecimal(data.getData().get("inputrate"));
        BigDecimal sum = zzszyfpse.add(hgzyjksse).add(ljdkjjkwspzse);
        if(ljdkse.compareTo(BigDecimal.ZERO) != 0){
            BigDecimal rate = sum.multiply(BigDecimal.valueOf(100)).divide(ljdkse, 4, BigDecimal.ROUND_HALF_UP);
            //校验,允许误差0.0001
            if(rate.subtract(inputrate).abs().compareTo(BigDecimalUtil.toBigDecimal("0.0001")) > 0){
                message.append(ResManager.loadKDString("进项构成比例计算错误，请再次确认。","TaxTotalDataImportPlugin_0", "taxc-tcvat",new Object[0])).append("\n");
            }
        }
        if(ljdkse.compareTo(BigDecimal.ZERO) == 0 && (sum.compareTo(BigDecimal.ZERO) != 0 || inputrate.compareTo(BigDecimal.ZERO) != 0)){
            message.append(ResManager.loadKDString("累计抵扣的全部进项税额字段值错误，请检查。","TaxTotalDataImportPlugin_1", "taxc-tcvat",new Object[0])).append("\n");
        }

    }
}
