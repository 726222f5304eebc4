/*
 * Runs a check on each imported row before the batch save. Any row whose check message is
 * non-blank is logged as failed at its start index and removed from the list. Only the rows that
 * pass reach the parent save.
 */
package kd.taxc.tcvat.formplugin;

import java.util.Iterator;
import java.util.List;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;

public abstract class AbstractDataImportPlugin extends BatchImportPlugin {

    @Override
    protected ApiResult save(List<ImportBillData> rowdatas, ImportLogger logger) {
        for (Iterator<ImportBillData> it = rowdatas.iterator(); it.hasNext(); ) {
            StringBuilder message = new StringBuilder();
            ImportBillData data = it.next();
            validBillData(data, message);
            if (StringUtils.isNotBlank(message.toString())) {
                logger.log(data.getStartIndex(), message.toString()).fail();
                // The row is removed through the iterator so the loop stays valid while the list
                // it walks gets shorter.
                it.remove();
            }
        }

        return super.save(rowdatas, logger);
    }

    /**
     * Subclasses append a reason to message for any row they reject. Leaving message empty keeps
     * the row.
     */
    protected abstract void validBillData(ImportBillData data, StringBuilder message);
}
