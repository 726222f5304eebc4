// Stand-in for the tax base module's declaration helper: bill numbers, risk texts of a declaration, and submitting
// declarations through the entity's operation.
package kd.taxc.bdtaxr.common.util;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class DeclareUtils {

    public static final Map<String, String> RISK_CONTENT_MAP = new LinkedHashMap<>();

    static {
        RISK_CONTENT_MAP.put("0", getRiskContentNormalStr());
        RISK_CONTENT_MAP.put("1", ResManager.loadKDString("存在风险，请查看", "DeclareUtils_1", "taxc-bdtaxr-common"));
        RISK_CONTENT_MAP.put("2", ResManager.loadKDString("存在阻断性风险，请查看", "DeclareUtils_2", "taxc-bdtaxr-common"));
    }

    public static String getRiskContentNormalStr() {
        return ResManager.loadKDString("无风险", "DeclareUtils_0", "taxc-bdtaxr-common");
    }

    // "SBB" + template + organisation + period, e.g. SBB-zzsybnsr-100001-202401-202401.
    public static String getBillNo(String orgId, Date startDate, Date endDate, String templateType) {
        return "SBB-" + templateType + "-" + orgId + "-" + DateUtils.format(startDate, "yyyyMM") + "-" + DateUtils.format(endDate, "yyyyMM");
    }

    // Shows the risk content recorded on the declaration.
    public static void showRiskDialog(String sbbId, IFormView view) {
        DynamicObject declare = BusinessDataServiceHelper.loadSingle(Long.valueOf(sbbId), "tcvat_nsrxx");
        String risk = declare == null ? null : declare.getString("riskcontent");
        view.showTipNotification(RISK_CONTENT_MAP.getOrDefault(risk, risk == null || risk.isEmpty() ? getRiskContentNormalStr() : risk));
    }

    // Runs the operation on the records; shows the outcome; true when it succeeded.
    public static boolean submit(IFormView view, List<?> pkIds, String operationKey, String entityNumber, boolean silent) {
        OperationResult result = OperationServiceHelper.executeOperate(operationKey, entityNumber, pkIds.toArray(), OperateOption.create());
        if (!silent) {
            if (result.isSuccess()) {
                view.showSuccessNotification(ResManager.loadKDString("操作成功。", "DeclareUtils_3", "taxc-bdtaxr-common"));
            } else {
                view.showErrorNotification(result.getMessage() == null ? ResManager.loadKDString("操作失败。", "DeclareUtils_4", "taxc-bdtaxr-common") : result.getMessage());
            }
        }
        return result.isSuccess();
    }
}
