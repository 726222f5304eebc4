/*
 * List plugin for tax refund accounting records that adds a recalculation flow and a drill-down
 * from the list to the related refund application. After the "recalc" operation, afterDoOperation
 * opens the "tcvat_taxrefund_recalc" form as a modal dialog with this plugin as the callback
 * target. When the dialog closes with data, closedCallBack runs the recalculation engine for the
 * returned period bounds and org, shows a success notice and refreshes the list. A click on the
 * ldtssqbbm link resolves the row's account record, then the application it points to, and opens
 * that application read-only in a new tab.
 */
package kd.taxc.tcvat.formplugin.taxrefund;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.tcvat.business.service.taxrefund.TaxRefundAccountService;
import kd.taxc.tcvat.business.service.taxrefund.TaxRefundApplyService;

/**
 * 退税计账 列表插件
 *
 */
public class TaxAccountListPlugin extends AbstractRefundListPlugin {

	private static final Log LOGGER = LogFactory.getLog(TaxAccountListPlugin.class);
	private TaxRefundAccountService taxRefundAccountService = new TaxRefundAccountService();
	private TaxRefundApplyService taxRefundApplyService = new TaxRefundApplyService();
	
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		// Other operation keys only get the base class handling.
		if (args.getOperateKey().equals("recalc")) {
			// The form id comes from the list's own custom parameter billFormId and is passed on
			// to the dialog under the key formid.
			String formId = (String)this.getView().getFormShowParameter().getCustomParams().get("billFormId");
			Map<String,Object> custom = new HashMap<>();
			custom.put("formid", formId);
			PageShowCommon.showForm(OperationStatus.ADDNEW, ShowType.Modal, "tcvat_taxrefund_recalc",
					 getView(), custom, this);
		}
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		super.closedCallBack(evt);
		// The action id checked here is the same form key opened in afterDoOperation, so closes of
		// other dialogs are ignored.
		if ("tcvat_taxrefund_recalc".equals(evt.getActionId())) {
			Map<String,Object> map = (Map<String, Object>) evt.getReturnData();
			// When the dialog returns no data, nothing is recalculated and the list is not
			// refreshed.
			if (null == map)  return;
			Date skssqq = (Date) map.get("skssqq");
			Date skssqz = (Date) map.get("skssqz");
			// orgid must be a String in the returned map, since it is cast and passed on as one.
			String orgId = (String) map.get("orgid");
			try {
				taxRefundAccountService.taxRefundRecaleEngine(skssqq, skssqz, orgId);
			} catch (Exception e) {
				// Any failure is rethrown unchecked with its message and cause, so the success
				// notice and list refresh below are skipped.
				throw new RuntimeException(e.getMessage(), e);
			}
			this.getView().showSuccessNotification(String.format(ResManager.loadKDString("%s重新计算成功。", "TaxAccountListPlugin_0", "taxc-tcvat"), OrgUtils.getOrgNameById(orgId)));
			// The refresh makes the recalculated rows visible without reopening the list.
			BillList billListap = (BillList)this.getControl("billlistap");
			billListap.refresh();
		}
	}

	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// Only the ldtssqbbm column is intercepted; links in other columns keep their default
		// handling.
		if(args.getFieldName().equals("ldtssqbbm")){
			// Cancelling stops the default hyperlink action so only the page opened below is
			// shown.
			args.setCancel(true);
			String applyBillNo = ((BillListHyperLinkClickEvent)args.getHyperLinkClickEvent()).getCurrentRow().getBillNo();
			Map<String,Object> customParams = new HashMap<>();
			customParams.put("querytype", "tcvat_taxrefund");
			DynamicObject taxRefundAccount = taxRefundAccountService.queryTaxRefundAccountByBillNo(applyBillNo);
			// Two-step lookup: the row's bill number finds the account record, and that record's
			// ldtssqbbm value is the bill number of the application.
			DynamicObject taxRefundApply = taxRefundApplyService.queryTaxRefundApplyByBillNo(taxRefundAccount.getString("ldtssqbbm"));
			// A missing application shows an error notice instead of opening the page.
			if (null != taxRefundApply) {
				customParams.put("orgid", taxRefundApply.getString("org"));
				customParams.put("skssqq", taxRefundApply.getString("skssqq"));
				customParams.put("skssqz", taxRefundApply.getString("skssqz"));
				PageShowCommon.showForm(OperationStatus.VIEW, ShowType.MainNewTabPage, "tcvat_taxrefund_edit",
						 getView(), customParams, this);
			} else {
				this.getView().showErrorNotification(ResManager.loadKDString("数据已不存在。", "TaxAccountListPlugin_1", "taxc-tcvat"));
			}
		}
	}
}
