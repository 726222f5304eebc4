/*
 * Drives the edit form of a rule that takes its two entry grids from a referenced income-item rule
 * ("rulename"). Each time the form is created, bound, copied or saved, or its rule reference
 * changes, loadIncomeRuleEntry clears both grids and rebuilds them read-through from the stored
 * income rule. The rule lookup is replaced by a modal selection page whose result comes back
 * through closedCallBack. On creation, the organisation is checked against the tax-main service
 * and cleared if it has no general-taxpayer record. Enabling is blocked while the referenced
 * income rule is still disabled.
 */
package kd.taxc.tcvat.formplugin.rules;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.FormOperate;
import kd.bos.orm.query.QFilter;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.business.taxcmain.TaxcMainBusiness;
import kd.taxc.bdtaxr.common.constant.tctb.TaxcMainConstant;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.enums.TaxationsysMappingEnum;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.utils.ServiceInvokeUtils;

import org.apache.commons.lang3.ObjectUtils;

/**
 * Registers itself as the F7 listener so beforeF7Select can replace the standard lookup for the
 * rule field.
 */
public class WkpsrTzRulePlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {

	private static final String BUSINESS_TYPE = "businesstype";

	private static final String INCOME_RULE_ENTITY = "tcvat_rule_income";
	private static final String WKPSR_RULE_ENTITY = "tcvat_rule_wkpsr";
	private static final String WKPSR_RULE_ENTITY_INH = "tcvat_rule_wkpsr_inh";

	@Override
	public void registerListener(EventObject e) {
		BasedataEdit rulename = this.<BasedataEdit>getControl("rulename");
		rulename.addBeforeF7SelectListener(this);

	}

	@Override
	public void afterCopyData(EventObject e) {
		//复制时重置收入项目规则的引用、名称及分录
		super.afterCopyData(e);
		// Clearing the reference leaves nothing for loadIncomeRuleEntry to copy, so the copy
		// starts with empty grids until a rule is chosen again.
		this.getModel().setValue("rulename", null);
		this.getModel().setValue("name", null);
		this.getModel().deleteEntryData("invoiceentity");
		this.getModel().deleteEntryData("entryentity1");
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		// The "_inh" variant of the form gets a number from the code rule of the base entity and
		// locks the field. A blank base object is passed only as the input to the numbering rule.
		if("tcvat_rule_wkpsr_inh".equals(this.getView().getFormShowParameter().getFormId())){
			this.getView().setEnable(Boolean.FALSE, "number");
			DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tcvat_rule_wkpsr");
			// 编号
			ICodeRuleService codeRuleService = (ICodeRuleService) ServiceFactory.getService(ICodeRuleService.class);
			String billno = codeRuleService.getNumber("tcvat_rule_wkpsr", dynamicObject, null);
			this.getModel().setValue("number", billno);
		}
		// An organisation passed in by the caller is applied once and then removed, with "orgid",
		// so later events do not apply it again.
		Object createorg = customParams.get("createorg");
		if(null != createorg) {
			this.getModel().setValue("org", createorg);
			customParams.remove("createorg");
			customParams.remove("orgid");
		}
		DynamicObject org = (DynamicObject)this.getModel().getValue("org");
		if(null != org) {
			// Asks the tax-main service for the organisation's records under the CHN taxation
			// system, passing a one-element id list.
			TaxResult<List<DynamicObject>> listTaxResult = ServiceInvokeUtils.invokeTaxcTctbServiceWithObj(TaxcMainConstant.ENTITYNAME,TaxcMainConstant.TAXC_MAIN_CARD_FILED,"TaxcMainMService","queryTaxcMainZzsByOrgId",new Object[]{Collections.singletonList(org.getLong("id")), TaxationsysMappingEnum.CHN.getId()});

			if (listTaxResult.isSuccess() && !ObjectUtils.isEmpty(listTaxResult.getData())) {
				List<Long> ybnsrIdList = TaxcMainBusiness.queryTaxcMainByIsYbnsr(listTaxResult.getData());
				if (ybnsrIdList != null && !ybnsrIdList.isEmpty()) {
					// Any general-taxpayer id keeps the organisation. This early return also skips
					// the entry reload at the end of the method.
					return;
				}
			}
			this.getView().showErrorNotification(String.format(ResManager.loadKDString("当前税务组织非一般纳税人，不适用未开票台账规则，无法执行当前操作。", "WkpsrTzRulePlugin_3", "taxc-tcvat", new Object[0])));
			// A failed call, an empty result or no qualifying id all fall through to the error
			// notice and reset the organisation to 0.
			this.getModel().setValue("org", 0L);
		}
		loadIncomeRuleEntry();
	}

	@Override
	public void afterBindData(EventObject e) {
		if("tcvat_rule_wkpsr_inh".equals(this.getView().getFormShowParameter().getFormId())){
			this.getView().setEnable(Boolean.FALSE, "number");
		}

		Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
		Object createorg = customParams.get("createorg");
		if(null != createorg) {
			this.getModel().setValue("org", createorg);
			customParams.remove("createorg");

		}

		// Business types are copied from the referenced rule only when none are set yet, so values
		// already on the record are kept.
		DynamicObject rulename = (DynamicObject)this.getModel().getValue("rulename");
		if(rulename != null) {
			MulBasedataDynamicObjectCollection businesstype =
					(MulBasedataDynamicObjectCollection)this.getModel().getValue("businesstype");
			if (businesstype.isEmpty()) {
				this.getModel().setValue("businesstype", rulename.get("businesstype"));
			}
		}

		loadIncomeRuleEntry();
		// The grid rebuild and the organisation or business-type defaults change the model, so the
		// dirty flag is cleared to keep a freshly opened record unmodified.
		this.getModel().setDataChanged(false);
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent evt) {
		String name = evt.getProperty().getName();

		// Lookups by typed number ("setItemByNumber") keep the default behaviour. Every other rule
		// lookup is cancelled and replaced by the selection page, which receives the organisation
		// id (0 when none is set), the rule type and this record's id.
		if("rulename".equals(name) && !"setItemByNumber".equals(evt.getSourceMethod())) {
			evt.setCancel(true);
			Map<String, Object> custom = new HashMap<>();
			DynamicObject org = (DynamicObject)this.getModel().getValue("org");
			custom.put("orgid", null == org ? 0L : org.get("id"));
			custom.put("ruletype", this.getModel().getValue("ruletype"));
			custom.put("pkId", this.getModel().getValue("id"));
			PageShowCommon.showForm(ShowType.Modal,"tcvat_rule_inome_select", this.getView(), custom, this);
		}
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		FormOperate operate = (FormOperate)args.getSource();
		if("enable".equals(operate.getOperateKey())) {
			//未启用时进行校验

			Long id = (Long) this.getModel().getValue("id");
			// Reads the stored enable flag. A record already saved as "1" skips the check. An
			// unsaved record finds no row and goes on to the check.
			DynamicObject enable = QueryServiceHelper.queryOne("tcvat_rule_wkpsr", "enable",
					new QFilter[]{new QFilter("id", "=", id)});
			if(enable != null) {
				String status = enable.getString("enable");
				if("1".equals(status)) {
					return;
				}
			}
			DynamicObject rulename = (DynamicObject)this.getModel().getValue("rulename");
			// Without a referenced rule there is nothing to check and the operation goes ahead.
			if(rulename == null) {
				return;
			}else {
				Long incomeRuleId = rulename.getLong("id");
				// The filter matches only when the referenced income rule exists and its enable
				// flag is "0". A null result therefore means enabling may proceed.
				DynamicObject incomeRule = QueryServiceHelper.queryOne("tcvat_rule_income", "id,ruletype,number,name",
						new QFilter[]{new QFilter("id", "=", incomeRuleId),
								new QFilter("enable","=","0")});

				if(incomeRule != null) {
					String menuName = ResManager.loadKDString("申报项规则配置", "WkpsrTzRulePlugin_1", "taxc-tcvat", new Object[0]);
					this.getView().showConfirm(String.format(ResManager.loadKDString("由于引用的收入项目规则尚未启用，请先前往【%1$s】启用【编码：%2$s,名称：%3$s】收入规则，再对本规则进行启用。", "WkpsrTzRulePlugin_2", "taxc-tcvat", new Object[0]), menuName,incomeRule.getString("number"),incomeRule.getString("name")), MessageBoxOptions.OK);

					// Cancelling here stops the enable operation after the prompt has shown the
					// income rule's number and name.
					args.setCancel(true);
				}
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		String operateKey = args.getOperateKey();
		if("save".equals(operateKey)) {
			// Grids are rebuilt after every save attempt. The dirty flag is reset only when the
			// save succeeded, so a failed save still shows the form as changed.
			loadIncomeRuleEntry();
			if(args.getOperationResult() != null && args.getOperationResult().isSuccess()) {
				this.getModel().setDataChanged(false);
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		if("rulename".equals(name)) {
			DynamicObject newValue = (DynamicObject) e.getChangeSet()[0].getNewValue();
			// Clearing the reference does not trigger a reload, so the previously copied rows stay
			// until the next bind or save.
			if(newValue != null) {
				loadIncomeRuleEntry();
			}
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		String actionId = evt.getActionId();
		if("tcvat_rule_inome_select".equals(actionId)) {
			Object[] ids = (Object[]) evt.getReturnData();
			if(ids != null && ids.length > 0) {
				// Only the first returned id is used. Setting it fires propertyChanged, which
				// reloads the grids.
				Long id = (Long) ids[0];
				this.getModel().setValue("rulename", id);
			}
		}
	}

	//加载收入项目规则
	private void loadIncomeRuleEntry() {
		// Both grids are emptied first on every call, so repeated calls never duplicate rows, and
		// a missing reference leaves them empty.
		this.getModel().deleteEntryData("invoiceentity");
		this.getModel().deleteEntryData("entryentity1");
		DynamicObject rulename = (DynamicObject)this.getModel().getValue("rulename");
		if(rulename != null) {
			long ruleId = rulename.getLong("id");
			// Loads the full income rule, including its entry collections, by id; its name is
			// copied onto this form.
			DynamicObject incomeRule = BusinessDataServiceHelper.loadSingle(ruleId, "tcvat_rule_income");
			this.getModel().setValue("name", incomeRule.getString("name"));
			DynamicObjectCollection wkpsrqsgz = incomeRule.getDynamicObjectCollection("invoiceentity");
			if(!wkpsrqsgz.isEmpty()) {
				// beginInit/endInit wrap the row copying so the per-field setValue calls are made
				// in init mode rather than as user edits. updateView then redraws the grid from
				// the model.
				this.getModel().beginInit();
				for(DynamicObject entry : wkpsrqsgz) {
					// Each source row becomes one new row, with its eight invoice fields copied
					// unchanged. An empty source collection skips both init and redraw.
					int row = this.getModel().createNewEntryRow("invoiceentity");
					this.getModel().setValue("invoicebizname", entry.get("invoicebizname"), row);
					this.getModel().setValue("table12", entry.get("table12"), row);
					this.getModel().setValue("invoicetaxrate", entry.get("invoicetaxrate"), row);
					this.getModel().setValue("amountfield12", entry.get("amountfield12"), row);
					this.getModel().setValue("absolute12", entry.get("absolute12"), row);
					this.getModel().setValue("datatype12", entry.get("datatype12"), row);
					this.getModel().setValue("datadirection12", entry.get("datadirection12"), row);
					this.getModel().setValue("invoicefiltercondition", entry.get("invoicefiltercondition"), row);
				}
				this.getModel().endInit();
				this.getView().updateView("invoiceentity");
			}
			DynamicObjectCollection entryentity1 = incomeRule.getDynamicObjectCollection("entryentity1");
			if(!entryentity1.isEmpty()) {
				// The second grid is filled the same way, with seven fields per row and its own
				// init block and redraw.
				this.getModel().beginInit();
				for(DynamicObject entry : entryentity1) {
					int row = this.getModel().createNewEntryRow("entryentity1");
					this.getModel().setValue("bizname1", entry.get("bizname1"), row);
					this.getModel().setValue("table1", entry.get("table1"), row);
					this.getModel().setValue("amountfield1", entry.get("amountfield1"), row);
					this.getModel().setValue("absolute1", entry.get("absolute1"), row);
					this.getModel().setValue("datatype1", entry.get("datatype1"), row);
					this.getModel().setValue("datadirection1", entry.get("datadirection1"), row);
					this.getModel().setValue("filtercondition1", entry.get("filtercondition1"), row);
				}
				this.getModel().endInit();
				this.getView().updateView("entryentity1");
			}
		}
	}



}
