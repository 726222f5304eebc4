// Stand-in for the tax base module's adjustment dialog check: an adjusted card row (amount differs from the origin)
// needs an adjustment note.
package kd.taxc.bdtaxr.common.helper;

import java.math.BigDecimal;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;

public class TzDialogValidHelper {

    public static boolean validTzsmMustInput(AbstractFormPlugin plugin, String entryKey, String tzsmKey,
                                             String amountKey, String originAmountKey) {
        IDataModel model = plugin.getModel();
        int rows = model.getEntryRowCount(entryKey);
        for (int row = 0; row < rows; row++) {
            BigDecimal amount = toDecimal(model.getValue(amountKey, row));
            BigDecimal origin = toDecimal(model.getValue(originAmountKey, row));
            Object tzsm = model.getValue(tzsmKey, row);
            if (amount.compareTo(origin) != 0 && (tzsm == null || tzsm.toString().trim().isEmpty())) {
                plugin.getView().showTipNotification(String.format(ResManager.loadKDString(
                        "第%s行调整后金额与原金额不同，请填写调整说明。", "TzDialogValidHelper_0", "taxc-bdtaxr-common"), row + 1));
                return false;
            }
        }
        return true;
    }

    private static BigDecimal toDecimal(Object value) {
        return value == null ? BigDecimal.ZERO : new BigDecimal(value.toString());
    }
}
