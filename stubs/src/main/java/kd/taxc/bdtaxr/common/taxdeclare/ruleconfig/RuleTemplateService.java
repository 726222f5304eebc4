// Stand-in for the tax base module's rule template service: opens the advanced configuration dialog
// (tcvat_advance_config) of a rule entry row; closing it calls the plugin back with the action id.
package kd.taxc.bdtaxr.common.taxdeclare.ruleconfig;

import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.taxc.bdtaxr.common.taxdeclare.dto.AdvanceConfDto;

public class RuleTemplateService {

    public static void openAdvancedConfPage(AdvanceConfDto dto, IFormView view, int focusRow, Long tableId,
                                            String entryKey, String actionId, IFormPlugin plugin, String fieldKey) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("tcvat_advance_config");
        parameter.setCloseCallBack(new CloseCallBack(plugin, actionId));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        Map<String, Object> params = parameter.getCustomParams();
        params.put("advanceconfkey", dto.getAdvanceconfKey());
        params.put("datatype", dto.getDatatype());
        params.put("differenceinvoice", dto.getDifferenceInvoice());
        params.put("tablenumber", dto.getTableNumber());
        params.put("vatrate", dto.getVatrate() == null ? null : dto.getVatrate().toPlainString());
        params.put("onlyread", dto.isOnlyRead());
        params.put("exratejson", dto.getConvertExrateJson());
        params.put("focusrow", focusRow);
        params.put("tableid", tableId);
        params.put("entrykey", entryKey);
        params.put("fieldkey", fieldKey);
        view.showForm(parameter);
    }
}
