/*
 * Shows the rollout account table. At creation it loads the top-level account records for one
 * organisation, period and taxpayer type into a tree entry grid. Two amount columns act as
 * hyperlinks that open a modal detail form. packageData, registered in initialize, removes the
 * link from the jzjt rollout cell of rows whose jzjt is "0". hyperLinkClick collects the row
 * values and the form's custom parameters and passes them to "tcvat_income_invoice_tab". Entity
 * names come from a DraftMetaDataDTO rebuilt from the same custom parameters each time.
 */
package kd.taxc.tcvat.formplugin.account.hzsb;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.field.DecimalEdit;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.formplugin.account.AbstractAccountingPlugin;

/**
 * @desc 一般纳税人 账户表
 */
public class HzRolloutFormPlugin extends AbstractAccountingPlugin implements HyperLinkClickListener, TreeNodeQueryListener {

	/**
	 * Key of the tree entry grid; also returned by getEntityName.
	 */
	private static final String treeentryentity = "treeentryentity";
	
	/**
	 * Keys of the two hyperlink columns that hyperLinkClick tells apart.
	 */
	private static final String FIELD_ACCOUNTING = "accountingamount";
	private static final String FIELD_JZJT_ROLLOUT_AMOUNT = "jzjtrolloutamount";

	@Override
	public void registerListener(EventObject e) {
		// Hyperlink clicks on the grid are routed to hyperLinkClick.
		TreeEntryGrid treeEntryGrid = this.getControl(treeentryentity);
		treeEntryGrid.addHyperClickListener(this);
		treeEntryGrid.addCellClickListener(this);
	}

	@Override
	public void initialize() {
		// The package-data listener is added after the parent's initialization, so packageData
		// runs each time grid rows are packed for the client.
		super.initialize();
		// 注册单据体数据打包监听
		TreeEntryGrid treeEntryGrid = this.getControl(treeentryentity);
		treeEntryGrid.addPackageDataListener(this::packageData);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// Needs the custom parameters orgid, skssqq, skssqz and taxpayertype; readonly must be
		// present as a Boolean, since it is unboxed below.
		Map<String, Object> customParamMap = this.getView().getFormShowParameter().getCustomParams();
		DraftMetaDataDTO dto = DraftMetaDataDTO.getMetaDataByCustomParam(customParamMap);
		DraftMetaDataInfo rollOut = dto.getRollOut();
		Object orgid = customParamMap.get("orgid");
		//税款所属期起
		Date skssqq = DateUtils.stringToDate((String) customParamMap.get("skssqq"));
		//税款所属期止
		Date skssqz = DateUtils.stringToDate((String) customParamMap.get("skssqz"));
		// orgid is converted through toString, so a Long or a numeric String both work.
		QFilter filterOrg = new QFilter("org", "=", Long.parseLong(orgid.toString()));
		// Only records whose start and end dates equal the declared period exactly are loaded.
		QFilter filterDate = new QFilter("startdate", "=", skssqq).and(new QFilter("enddate", "=", skssqz));
		// pid 0 restricts the load to top-level records.
		QFilter filterTaxLevel = new QFilter("pid","=",0);
		QFilter filterTaxpayerType = new QFilter("taxpayertype","=",customParamMap.get("taxpayertype"));
		IDataModel model = this.getModel();
		// Rows appear in the order levelname, then suborg, then rollouttype.
		DynamicObject[] datas = BusinessDataServiceHelper.load(rollOut.getAccountMetaDataName(),
				"id,pid,org,suborg,levelname,declaretype,serialno,rollouttype,description,accountingamount,jzjt,jzjtrolloutamount,startdate,enddate",
				new QFilter[] { filterOrg,filterDate,filterTaxLevel,filterTaxpayerType }, "levelname, suborg,rollouttype");
		// With no records the grid stays empty, but the visibility and read-only rules below still
		// apply.
		if (datas.length > 0) {
			model.beginInit();
			model.batchCreateNewEntryRow(treeentryentity, datas.length);
			int index = 0;
			for (DynamicObject data : datas) {
				model.setValue("id", data.get("id"), index);
				model.setValue("org", data.get("org"), index);
				model.setValue("suborg", data.get("suborg"), index);
				model.setValue("levelname", data.get("levelname"), index);
				model.setValue("declaretype", data.get("declaretype"), index);
				// taxperiod is filled from startdate although the column is hidden below.
				model.setValue("taxperiod", data.getDate("startdate"), index);
				model.setValue("serialno", data.get("serialno"), index);
				model.setValue("rollouttype", data.get("rollouttype"), index);
				model.setValue("description", data.get("description"), index);
				model.setValue(FIELD_ACCOUNTING, data.get(FIELD_ACCOUNTING), index);
				model.setValue("jzjt", data.get("jzjt"), index);

				model.setValue(FIELD_JZJT_ROLLOUT_AMOUNT, data.get(FIELD_JZJT_ROLLOUT_AMOUNT), index);
				// 标记转出额单元格可编辑
				markEditCell(model, index, treeentryentity);
				index++;
			}
			model.endInit();
			this.getView().updateView(treeentryentity);
		}
		// UI规则
		this.getView().setVisible("zzsybnsr_ybhz".equals(customParamMap.get("taxpayertype")),"suborg","declaretype","orgname");
		// taxperiod is hidden for every taxpayer type.
		this.getView().setVisible(Boolean.FALSE,"taxperiod");
		// 根据是否只读，设置单据体字段只读
		boolean readonly = (boolean)this.getView().getFormShowParameter().getCustomParam("readonly");
		// Read-only mode disables the whole grid, hyperlinks included.
		if (readonly){
			this.getView().setEnable(Boolean.FALSE,treeentryentity);
		}
		// The parent's hook runs only after all rows are in the model.
		super.afterCreateData("");
	}
	
	 /**
     * jzjt为0时，即征即退转出额不显示超链接
     */
    public void packageData(PackageDataEvent args){
        // Only decimal cells can carry the link this method removes; other controls are left
        // alone.
        if (!(args.getSource() instanceof DecimalEdit)) {
            return;
        }
    	// The control key is matched, but the field key is what goes into the no-link set.
    	if (FIELD_JZJT_ROLLOUT_AMOUNT.equals(((DecimalEdit)args.getSource()).getKey())) {
    		// jzjt is compared as the string "0", so rows with any other value keep the link.
    		if ("0".equals(args.getRowData().get("jzjt"))) {
    			args.getNoLinkKey().add(((DecimalEdit)args.getSource()).getFieldKey());
    		}
    	}
    }

	@Override
	protected String getEntityName() {
		return treeentryentity;
	}

	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		// serialno, suborg, id, description and the clicked amount are all read from the clicked
		// row.
		int index = evt.getRowIndex();
		String serialno = (String) this.getModel().getValue("serialno", index);
		String fieldName = evt.getFieldName();
		DynamicObject dy = (DynamicObject) this.getModel().getValue("suborg",index);
		Map<String, Object> customParamUp = new HashMap<>();
		Map<String, Object> customParamMap = this.getView().getFormShowParameter().getCustomParams();
		DraftMetaDataDTO dto = DraftMetaDataDTO.getMetaDataByCustomParam(customParamMap);
		DraftMetaDataInfo rollOut = dto.getRollOut();
		customParamUp.put("draftnumber", customParamMap.get("draftnumber"));
		customParamUp.put("billstatus", customParamMap.get("billstatus"));
		// orgid is set to the row's suborg id, while the form's own orgid is passed as mainorgid.
		customParamUp.put("orgid", dy.get("id"));
		customParamUp.put("mainorgid", customParamMap.get("orgid"));
		customParamUp.put("taxpayertype", customParamMap.get("taxpayertype"));
		// updateDraft names the account entity that the detail form's edits are written back to.
		customParamUp.put("updateDraft", rollOut.getAccountMetaDataName());
		customParamUp.put("id", this.getModel().getValue("id",index));
		customParamUp.put("description", this.getModel().getValue("description",index));
		customParamUp.put("fieldName", fieldName);
		customParamUp.put("amount", this.getModel().getValue(fieldName,index));
		// The row's serialno becomes taxaccountserialno, which the detail side filters on.
		customParamUp.put("taxaccountserialno", serialno);
		customParamUp.put("drafttype", customParamMap.get("drafttype"));
		customParamUp.put("draftpurpose", customParamMap.get("draftpurpose"));

		// Both branches open the same form with the same detail entity and differ only in caption,
		// cellName and jzjt. In this branch jzjt is sent empty rather than as the row's value.
		if (FIELD_ACCOUNTING.equals(fieldName)) {
			customParamUp.put("entry", rollOut.getDetailMetaDataNameMap().get(DraftConstant.YBHZ_ACCOUNTING_DETAIL));
			customParamUp.put("customCaption", ResManager.loadKDString("进项转出规则取数结果", "HzRolloutFormPlugin_0", "taxc-tcvat", new Object[0]));
			customParamUp.put("cellName", ResManager.loadKDString("转出税额", "HzRolloutFormPlugin_2", "taxc-tcvat", new Object[0]));
			customParamUp.put("jzjt", "");
			PageShowCommon.showForm(ShowType.Modal, "tcvat_income_invoice_tab",this.getView(), customParamUp, this);
		} else if(FIELD_JZJT_ROLLOUT_AMOUNT.equals(fieldName)) {
			// The row's own jzjt is passed on so that the detail view can pick its display mode.
			String jzjt = (String) this.getModel().getValue("jzjt",index);
			customParamUp.put("entry", rollOut.getDetailMetaDataNameMap().get(DraftConstant.YBHZ_ACCOUNTING_DETAIL));
			customParamUp.put("customCaption", ResManager.loadKDString("即征即退进项转出额明细", "HzRolloutFormPlugin_1", "taxc-tcvat", new Object[0]));
			customParamUp.put("cellName", ResManager.loadKDString("即征即退转出额", "HzRolloutFormPlugin_3", "taxc-tcvat", new Object[0]));
			customParamUp.put("jzjt", jzjt);
			PageShowCommon.showForm(ShowType.Modal, "tcvat_income_invoice_tab",this.getView(), customParamUp, this);
		}
		
	}
	

	@Override
	public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {

	}

	

}
