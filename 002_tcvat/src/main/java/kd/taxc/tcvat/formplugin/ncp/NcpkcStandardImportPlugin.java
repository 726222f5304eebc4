/*
 * Before imported bills are saved, each row's useorg object is copied into createorg and org, so
 * all three organisation fields carry the same value.
 */
package kd.taxc.tcvat.formplugin.ncp;

import com.alibaba.fastjson.JSONObject;

import java.util.List;

import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;

public class NcpkcStandardImportPlugin extends BatchImportPlugin {

    @Override
    protected void beforeSave(List<ImportBillData> billdatas, ImportLogger logger) {
        super.beforeSave(billdatas, logger);

        for (ImportBillData billdata : billdatas) {
            JSONObject data = billdata.getData();
            JSONObject useorg = data.getJSONObject("useorg");
            // The same JSONObject instance is placed under both keys.
            data.put("createorg",useorg);
            data.put("org",useorg);
        }
    }
}
