/*
 * Fills a tree entry grid with pending-deduction input-tax account records and writes user edits
 * back to those records. On new data it reads org, start and end dates and the draft purpose from
 * the form's custom parameters, then queries account records for that org, those periods and that
 * deadline. It keeps only records that have detail rows and whose deduction type is in the allowed
 * set. Edits are checked and saved to the account record. A hyperlink click opens a modal detail
 * list for the clicked row. A page-cache flag set and cleared by changes on the id and serialno
 * columns makes propertyChanged skip changes caused by expanding or collapsing tree rows.
 */
package kd.taxc.tcvat.formplugin.account;

import com.google.common.collect.Sets;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeEntryGrid;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.constant.DraftExportConstant;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.account.AbstractAccountService;
import kd.taxc.tcvat.business.service.account.DeductionService;
import kd.taxc.tcvat.business.service.account.WaitDeductionFormService;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;

/**
 * Serves as the grid's hyperlink listener, its cell click listener and the tree node listener.
 * Each handler rebuilds the draft metadata from the custom parameters rather than keeping it in a
 * field.
 */
public class WaitDeductionFormPlugin extends AbstractFormPlugin implements HyperLinkClickListener, TreeNodeQueryListener {
	private static final String TREEENTRYENTITY = "treeentryentity";
	/**
	 * Page-cache key whose presence marks that property changes should be ignored (see
	 * isExpandRow).
	 */
	private static final String CACHE_KEY = "key";
	/**
	 * The id and serialno column names are also the triggers that set and clear the expand flag.
	 * LAST_COLUMN has the same value as SERIAL_NO.
	 */
	private static final String FIRST_COLUMN = "id";
	private static final String LAST_COLUMN = "serialno";
	private static final String DRAFT_TYPE = "drafttype";
	private static final String ORG_ID = "orgid";
	private static final String TAX_PERIOD = "taxperiod";
	private static final String DEDUCTION_TYPE = "deductiontype";
	private static final String SERIAL_NO = "serialno";
	private static final String COUNT="count";
	private static final String AMOUNT="amount";
	private static final String TAX_AMOUNT="taxamount";
	static final String PAGE_TAB = "tcvat_income_invoice_tab";
	/**
	 * 过滤待抵扣进项税额税目显示
	 */
	private Set<String> deductionList = Sets.newHashSet("VAT_JXDK_DDK_1", "VAT_JXDK_DDK_2", "VAT_JXDK_DDK_3", "VAT_JXDK_DDK_4", "VAT_JXDK_DDK_5", "VAT_JXDK_DDK_6", "VAT_JXDK_DDK_7", "VAT_JXDK_DDK_8", "VAT_JXDK_DDK_9", "VAT_JXDK_DDK_00");

	/**
	 * Key into the detail metadata name map, used both for the existence filter and for the detail
	 * page's entry parameter.
	 */
	public static final String TCVAT_WAIT_DEDUCTION_DET = "tcvat_wait_deduction_det";


	private WaitDeductionFormService waitDeductionFormService  = new WaitDeductionFormService();

	@Override
	public void registerListener(EventObject e) {
		TreeEntryGrid entryGrid  = this.getControl(TREEENTRYENTITY);
		// Turns on the grid's summary row and registers this plugin for hyperlink and cell clicks.
		entryGrid.summary();
		entryGrid.addHyperClickListener(this);
		entryGrid.addCellClickListener(this);
	}

	@Override
	public void afterCreateNewData(EventObject e) {
		Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
		DraftMetaDataDTO metaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParams);
		DraftMetaDataInfo waitDeduction = metaData.getWaitDeduction();
		Object orgid = customParams.get(ORG_ID);
		Date skssqq = DateUtils.stringToDate((String) customParams.get("skssqq"));
		Date skssqz = DateUtils.stringToDate((String) customParams.get("skssqz"));
		// orgid must be present and hold a numeric string, otherwise toString or parseLong throws.
		QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgid.toString()));
		// Matches every tax period from skssqq to skssqz, as listed by PeriodService.
		QFilter taxPeriodFilter = new QFilter(TAX_PERIOD,  "in", PeriodService.getPeriodList(skssqq, skssqz));
		String deadLine = TaxDeclareHelper.getDeadLine(metaData.getDraftPurpose(), orgid.toString(), skssqq, skssqz);
		QFilter deadLineFilter = new QFilter("deadline", "=", deadLine);
		IDataModel model = getModel();
		// Results come sorted by tax period, then deduction type, and grid rows keep that order.
		DynamicObjectCollection genericObjects = QueryServiceHelper.query(waitDeduction.getAccountMetaDataName(),
				MetadataUtil.getAllFieldToQuery(waitDeduction.getAccountMetaDataName()),
				new QFilter[]{orgFilter,taxPeriodFilter,deadLineFilter},"taxperiod,deductiontype");
		// 只保留明细中存在对应流水号数据的行
		List<DynamicObject> summary = genericObjects.stream().filter(obj -> {
			// 根据serialno查找明细中是否存在数据
			QFilter qFilter1 = new QFilter("taxaccountserialno", "=", obj.getString("serialno"));
			// Runs one exists query per account record, matching the record's serialno against
			// taxaccountserialno in the detail entity.
			return QueryServiceHelper.exists(waitDeduction.getDetailMetaDataNameMap().get(TCVAT_WAIT_DEDUCTION_DET),qFilter1);

		}).collect(Collectors.toList());
		// With no matching records the grid stays empty, but collapse, read-only, visibility and
		// cache setup below still run.
		if(summary.size() > 0) {
			// rowIndex advances only for rows actually created. Skipped records leave no gaps, and
			// the index lines up with the appended rows as long as the entry starts empty.
			int rowIndex = 0;
			model.beginInit();
			for (DynamicObject dynamicObject : summary) {
				QFilter qFilter = new QFilter("id", "=", dynamicObject.getLong("deductiontype"));
				// Resolves the stored deduction type id to its bizdef number, one query per
				// record.
				DynamicObject deductiontype = QueryServiceHelper.queryOne("tpo_tcvat_bizdef", "id, number, name", new QFilter[]{qFilter});
				// Only numbers in deductionList are shown. A record whose type number is
				// VAT_JXDK_DDK_3 gets a row, while any number outside the set is skipped without
				// creating a row.
				if(!deductionList.contains(deductiontype.getString("number"))) {
					continue;
				}
				model.createNewEntryRow(TREEENTRYENTITY);
				model.setValue(FIRST_COLUMN, dynamicObject.get(FIRST_COLUMN), rowIndex);
				model.setValue("org", dynamicObject.get("org"), rowIndex);
				model.setValue(TAX_PERIOD, dynamicObject.get(TAX_PERIOD), rowIndex);
				model.setValue(LAST_COLUMN, dynamicObject.get(LAST_COLUMN), rowIndex);
				// The grid stores the bizdef number, not the id. hyperLinkClick later looks the
				// name up by this number.
				model.setValue(DEDUCTION_TYPE, deductiontype.getString("number"), rowIndex);
				Object count = dynamicObject.get("count");
				Object amount = dynamicObject.get("amount");
				Object taxamount = dynamicObject.get("taxamount");
				model.setValue("count",count, rowIndex);
				model.setValue(AMOUNT,amount, rowIndex);
				model.setValue(TAX_AMOUNT,taxamount, rowIndex);
				// 设置可编辑
				AbstractAccountService.markEditCell(model, getView(), rowIndex, TREEENTRYENTITY);

				rowIndex++;
			}
			// Filling ends before refreshing the view, so the grid is redrawn once with all rows.
			model.endInit();
			getView().updateView(TREEENTRYENTITY);
		}

		TreeEntryGrid treeEntryGrid  = this.getControl(TREEENTRYENTITY);
		treeEntryGrid.setCollapse(true);

		// 查看详情/编辑 可不编辑
		boolean readonly = (boolean) getView().getFormShowParameter().getCustomParam("readonly");
		if (readonly) {
			getView().setEnable(Boolean.FALSE,TREEENTRYENTITY);
		}
		//申报期隐藏
		getView().setVisible("ajsb".equalsIgnoreCase(deadLine),TAX_PERIOD);

		String entityId = getView().getEntityId();
		String pluginName = DraftExportConstant.getClassName(entityId);

		IPageCache parentPageCache = null;
		//cache保存的是底稿的parentview的parentpage。
		if (getView().getParentView() != null && getView().getParentView().getParentView() != null) {
			parentPageCache = getView().getParentView().getParentView().getPageCache();
		}
		if(parentPageCache!=null){
			parentPageCache.put("draftPageId", getView().getPageId());
			parentPageCache.put("entryEntityName", TREEENTRYENTITY);
			parentPageCache.put("pluginFeildExpandStr", null);
			parentPageCache.put("draftDataDtoPluginName", pluginName);
		}

	}
	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		Map<String, Object> customParamMap = getView().getFormShowParameter().getCustomParams();
		DraftMetaDataDTO metaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParamMap);
		DraftMetaDataInfo waitDeduction = metaData.getWaitDeduction();
			String propertyName = e.getProperty().getName();
			// Only the first entry of the change set is used.
			ChangeData changeData = e.getChangeSet()[0];
			Object newValue = changeData.getNewValue();
			// 折叠时候会触发第一列的焦点置空，展开时候触发第一列获得焦点
			boolean expandRow = isExpandRow(propertyName);
			if (expandRow) {
				return;
			}
			DynamicObject dataEntity = changeData.getDataEntity();
			String deductiontype = dataEntity.getString(DEDUCTION_TYPE);
			// Rows without a deduction type are not validated or saved.
			if (deductiontype == null) {
				return;
			}
			DynamicObjectCollection dynamicObjects = getModel().getEntryEntity(TREEENTRYENTITY);
			// Validation runs over the whole entry with the changed property and row type. On
			// failure an error notice is shown and nothing is saved.
			boolean success = waitDeductionFormService.validateChange(dynamicObjects,propertyName, deductiontype);
			if (!success) {
				getView().showErrorNotification(ResManager.loadKDString("金额不可以为负数，请重新录入。", "WaitDeductionFormPlugin_0", "taxc-tcvat", new Object[0]));
				return;
			  }
			// 将修改后的值更新至科目
			DynamicObject object = BusinessDataServiceHelper.loadSingle(dataEntity.get(FIRST_COLUMN), waitDeduction.getAccountMetaDataName());
			object.set(propertyName, newValue);
			SaveServiceHelper.save(new DynamicObject[] { object });
	}

	/**
	 * 展开
	 */
	@Override
	public void queryTreeNodeChildren(TreeNodeEvent treeNodeEvent) {

	}

	/**
	 * 打开所选行的明细列表页面
	 */
	@Override
	public void hyperLinkClick(HyperLinkClickEvent evt) {
		// The entry key comes from the clicked grid, so the row is read from whichever entry
		// raised the event.
		String entryKey = ((EntryGrid) evt.getSource()).getEntryKey();
		int rowIndex = evt.getRowIndex();
		DynamicObject selectedRow = getModel().getEntryRowEntity(entryKey, rowIndex);
		String fieldName = evt.getFieldName();
		Map<String, Object> customParamMap = getView().getFormShowParameter().getCustomParams();
		DraftMetaDataDTO metaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParamMap);
		DraftMetaDataInfo waitDeduction = metaData.getWaitDeduction();
		Map<String, Object> customParams = new HashMap<>(16);
		String deductiontype = selectedRow.getString(DEDUCTION_TYPE);
		// The bizdef name found by number fills both the description and the page caption.
		DynamicObject dynamicObject = QueryServiceHelper.queryOne("tpo_tcvat_bizdef", "name", new QFilter[]{new QFilter("number", "=", deductiontype)});
		customParams.put("draftpurpose", customParamMap.get("draftpurpose"));

		customParams.put("updateDraft", waitDeduction.getAccountMetaDataName());
		customParams.put(ORG_ID, customParamMap.get(ORG_ID));
		customParams.put("id", getModel().getValue(FIRST_COLUMN, rowIndex));
		customParams.put("fieldName", fieldName);
		// The clicked field name is passed as both fieldName and type, and it also yields
		// cellName.
		customParams.put("type", fieldName);
		customParams.put(DEDUCTION_TYPE, deductiontype);
		customParams.put("cellName", DeductionService.getCellName(fieldName, ""));
		customParams.put("description", dynamicObject.getString("name"));
		// amount is the current value of the clicked cell, not necessarily the amount column.
		customParams.put("amount", getModel().getValue(fieldName, rowIndex));
		customParams.put("draftnumber", customParamMap.get("draftnumber"));
		customParams.put(DRAFT_TYPE, customParamMap.get(DRAFT_TYPE));
		customParams.put("billstatus", customParamMap.get("billstatus"));
		customParams.put("entry", waitDeduction.getDetailMetaDataNameMap().get(TCVAT_WAIT_DEDUCTION_DET));
		// The serial number lets the detail page show the same detail rows that made this row
		// visible.
		customParams.put("taxaccountserialno", selectedRow.getString(SERIAL_NO));
		customParams.put("customCaption", String.format(ResManager.loadKDString("%s明细列表", "WaitDeductionFormPlugin_1", "taxc-tcvat", new Object[0]), dynamicObject.getString("name")));
		// The detail list page opens modally with this plugin passed as the callback target.
		PageShowCommon.showForm(ShowType.Modal, PAGE_TAB, getView(), customParams, this);
	}

	/**
	 * 判断属性变更是否由子行收起展开引起，若是，则不处理，否则正常处理监听
	 */
	private boolean isExpandRow(String propertyName) {
		// Example sequence: a change on id sets the flag and is ignored. A following amount change
		// is also ignored because the flag is present. A change on serialno removes the flag and
		// is ignored, and after that amount changes are handled normally.
		if (propertyName.equals(FIRST_COLUMN)) {
			getPageCache().put(CACHE_KEY, propertyName);
			return true;
		}

		if (propertyName.equals(LAST_COLUMN)) {
			getPageCache().remove(CACHE_KEY);
			return true;
		}

		// While the flag remains in the page cache, every other property change is treated as
		// expand-related and skipped.
		if (getPageCache().get(CACHE_KEY) != null) {
			return true;
		}
		return false;
	}


}
