/*
 * Checks that rows of one deduction type hold a non-negative value in a named decimal property.
 */
package kd.taxc.tcvat.business.service.account;

import java.math.BigDecimal;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class WaitDeductionFormService {
    private static final String DEDUCTION_TYPE = "deductiontype";

    /**
     * Returns false at the first matching row with a negative value, and true for an empty
     * collection or no matching rows. A null type or null amount throws.
     */
    public boolean validateChange(DynamicObjectCollection dynamicObjects, String propertyName, String type) {
        for (DynamicObject dynamicObject : dynamicObjects) {
            String deductiontype = dynamicObject.getString(DEDUCTION_TYPE);
            if (deductiontype.equals(type)) {
                BigDecimal bigDecimal = dynamicObject.getBigDecimal(propertyName);
                if (bigDecimal.compareTo(BigDecimal.ZERO) < 0) {
                    return false;
                }
            }
        }
        return true;
    }
}
