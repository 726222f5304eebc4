/*
 * For each entry entity listed by the rule enum, walks its rows and sets the rate field to zero on
 * rows whose data type is zjqs. It writes through the model with the row index, so the form sees
 * each change.
 */
package kd.taxc.tcvat.formplugin.rules;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.taxc.bdtaxr.common.impt.TcvatEntryEntityVatRateEnum;
import kd.taxc.bdtaxr.common.impt.TcvatRuleEntryEntityEnum;

/**
 * 规则取数分录：数据类型为直接取数（zjqs）的行不按税率换算，税率置 0
 */
public class VatRateSetHandler {

    private static final String ZJQS = "zjqs";

    private VatRateSetHandler() {
    }

    public static void doSetVatRateWhileZJQS(IDataModel model, TcvatRuleEntryEntityEnum ruleEntryEntity) {
        for (TcvatEntryEntityVatRateEnum entry : ruleEntryEntity.getEntryList()) {
            DynamicObjectCollection rows = model.getEntryEntity(entry.getEntryEntity());
            // Entries the model does not have are skipped instead of failing.
            if (rows == null) {
                continue;
            }
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = rows.get(i);
                // Rows without the rate field are skipped. compareTo ignores scale, so a rate of
                // 0.00 counts as zero and is not written again.
                if (row.containsProperty(entry.getVatRateField()) && ZJQS.equals(row.getString(entry.getDataTypeField()))
                        && BigDecimal.ZERO.compareTo(row.getBigDecimal(entry.getVatRateField())) != 0) {
                    model.setValue(entry.getVatRateField(), BigDecimal.ZERO, i);
                }
            }
        }
    }
}
