/*
 * Batch-import hook for the tcvat_fpisa entity. Before the framework saves the imported rows, it
 * passes each row to FpisaService.impotValid and removes every row that call rejects, so those
 * rows are not saved.
 */
package kd.taxc.tcvat.formplugin.account.fpisa;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.taxc.tcvat.business.service.fpisa.FpisaService;

public class FpisaAccountImportPlugin extends BatchImportPlugin {
   private static final String ENTITY_NAME = "tcvat_fpisa";

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);
        // One set is shared by every validation call in this save batch, so each row's check can
        // see what earlier rows in the same batch recorded.
        Set<String> uniqueFilter = new HashSet<>();
        //校验返回false的数据从billdatas中移除，不再保存
        billdatas.removeIf((billData)
                -> (!FpisaService.impotValid(billData, ctx, ENTITY_NAME, logger,uniqueFilter)));
    }

}
