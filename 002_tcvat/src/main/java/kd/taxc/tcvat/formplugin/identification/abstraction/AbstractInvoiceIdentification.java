/*
 * Report page plugin behind input invoice signing and undo-signing. It keeps the chosen
 * organisation and period in the page cache as JSON lists and refreshes the report when one of its
 * child dialogs closes. filterContainerInit seeds the orgs entry from the default organisation,
 * and filterContainerSearchClick overwrites orgs and period on each search. closedCallBack decides
 * from the dialog's returned data whether to refresh.
 */
package kd.taxc.tcvat.formplugin.identification.abstraction;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.report.ReportQueryParam;
import kd.bos.filter.FilterColumn;
import kd.bos.form.control.events.FilterContainerInitEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.report.plugin.AbstractReportFormPlugin;
import kd.taxc.tcvat.business.service.OrgService;

/**
 * 进项增值税发票签收/取消标识(主页面)
 *
 */
public class AbstractInvoiceIdentification extends AbstractReportFormPlugin {
    private static final String INPUT_INVOICE_SING_FORM_ID = "tcvat_invoice_sign_dialog";
    private static final String ROLL_OUT_DETAIL_LIST = "tcvat_rollout_sign_list";

    @Override
    public void filterContainerInit(FilterContainerInitEvent contInitEvent, ReportQueryParam queryParam) {
        super.filterContainerInit(contInitEvent, queryParam);
        // The default organisation's id becomes both the filter default and the cached orgs value;
        // for example, id 1001 is cached as the JSON list ["1001"].
        DynamicObject dynamicObject = OrgService.getDefaultOrg(this.getView(), this.getPageCache());
        List<FilterColumn> commonFilters = contInitEvent.getCommonFilterColumns();
        String org = dynamicObject.get("id").toString();
        List<Object> valueList = new ArrayList(1);
        valueList.add(org);
        for (FilterColumn filterColumn : commonFilters) {
            // Only the first common filter whose field name starts with orgs gets the default; if
            // none matches, the cache is left unchanged.
            if (filterColumn.getFieldName().startsWith("orgs")) {
                filterColumn.setDefaultValues(new Object[]{org});
                // 更新缓存
                this.getPageCache().put("orgs", SerializationUtils.toJsonString(valueList));
                break;
            }
        }
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        Map<String, List<Map<String, List<Object>>>> filterMap = args.getSearchClickEvent().getFilterValues();
        List<Map<String, List<Object>>> customList = filterMap.get("customfilter");
        // Each custom filter entry pairs a FieldName list with a Value list. The found index is
        // only tested for presence, and the whole Value list is cached, so a later matching entry
        // overwrites an earlier one.
        if (null != customList && customList.size() > 0) {
            for (Map<String, List<Object>> map : customList) {
                int index;
                List<Object> fileName = map.get("FieldName");
                index = fileName.indexOf("orgs.id");
                if (index != -1) {
                    List<Object> valueList = map.get("Value");
                    this.getPageCache().put("orgs", SerializationUtils.toJsonString(valueList));
                }
                index = fileName.indexOf("period");
                if (index != -1) {
                    List<Object> valueList = map.get("Value");
                    this.getPageCache().put("period", SerializationUtils.toJsonString(valueList));

                }
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        if (INPUT_INVOICE_SING_FORM_ID.equals(closedCallBackEvent.getActionId())
                || "tcvat_input_sign_list".equals(closedCallBackEvent.getActionId())
                || ROLL_OUT_DETAIL_LIST.equals(closedCallBackEvent.getActionId())
                || "tcvat_rollout_query_frame".equals(closedCallBackEvent.getActionId())
                || "tcvat_invoice_auto_sign".equals(closedCallBackEvent.getActionId())) {
            // Null return data, or a map without operatortype, leads to a refresh; a dialog that
            // returns operatortype, as the sign list does on cancel, leaves the report as it is.
            // Action ids outside these five are ignored.
            if (null != closedCallBackEvent.getReturnData()) {
                Map<String, Object> result = (Map<String, Object>) closedCallBackEvent.getReturnData();
                if (null != result.get("operatortype")) {
                    // 取消标识/签收不刷新
                    return;
                }
            }
            this.getView().refresh();
        }
    }
}
