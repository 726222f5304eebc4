/*
 * Edits a record that links a tax organization to a project (jzjtproject), a product number and
 * name, and a validity period, using filed-project rows from JzjtProductEditService. A new record
 * or a changed org is checked against the orgs the current user may use. When the org has exactly
 * one filed project, that project and its filed dates become defaults. Changing the project clears
 * number and name, sets field states and copies the filed dates. The project lookup and the number
 * picker are both limited by the chosen org or project, and most steps first pass checkDateIsNull,
 * which shares a page-cache flag across nested change events.
 */
package kd.taxc.tcvat.formplugin.identification.output.jzjtproduct;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeImportDataEventArgs;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.tcvat.business.service.identification.output.jzjtproduct.JzjtProductEditService;

public class JzjtProductEditPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

	/**
	 * One service instance per plugin, used for filed-project queries by org alone or by org and
	 * project, and for the number picker's leaf ids.
	 */
	private JzjtProductEditService jzjtProductEditService = new JzjtProductEditService();

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// These registrations route project F7 lookups to beforeF7Select and clicks on the number
		// field to click.
		BasedataEdit org = this.getControl("jzjtproject");
		org.addBeforeF7SelectListener(this);
		TextEdit textEdit = this.getControl("number");
		textEdit.addClickListener(this);
	}

	/**
	 * 绑定数据后，按有效期起限制有效期止，并按即征即退项目设置字段状态
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		DateEdit endDateEdit = (DateEdit) getView().getControl("enddate");
		// Keeps the end date from being picked earlier than the stored start date.
		endDateEdit.setMinDate((Date) getModel().getValue("startdate"));
		DynamicObject jzjtproject = (DynamicObject) getModel().getValue("jzjtproject");
		if (null==jzjtproject){
			return;
		}
		// Reapplies on load the same field states that propertyChanged sets when the project
		// changes.
		if ("jmxmmc_jzjt_3".equals(jzjtproject.getString("number"))){
			getView().setEnable(Boolean.FALSE, "name");
		}
		//如果是返销产品，则产品分类为必填
		if ("jmxmmc_jzjt_1".equals(jzjtproject.getString("number"))) {
			FieldEdit productclassify = this.getControl("productclassify");
			productclassify.setMustInput(true);
		}
	}
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		DynamicObject org = (DynamicObject)getModel().getValue("orgid");
		if (null == org){
			return;
		}
		//新增时检查当前组织
		Long orgid =checkOrgid(org.getLong("id"));
		getModel().setValue("orgid", orgid);

	 	//组织可用的项目唯一时设为默认值，否则无默认值
		 setDefaultJzjtProjectAndDate(org.getLong("id"));
	}

	 /**
	  * Sets defaults only when the org's filed rows name exactly one distinct project. For
	  * example, two rows for project A with different periods give [A], and the first row is used;
	  * rows for A and B give two ids, and nothing is set. The start date gets only a lower bound,
	  * while the end date gets both a value and an upper bound.
	  */
	 void setDefaultJzjtProjectAndDate(Long orgid){
		//查询组织关联的事项
		DynamicObjectCollection queryFillingJmxmCollection = jzjtProductEditService.queryJzjtProject(orgid);
		//根据组织查询可选事项是否唯一
		List<Long> jmxmmcidList = queryFillingJmxmCollection.stream().map(q-> q.getLong("jmxmmc")).distinct().collect(Collectors.toList());
		if (jmxmmcidList.size()==1){
			DynamicObject fillingObject = queryFillingJmxmCollection.get(0);
			getModel().setValue("jzjtproject", fillingObject.getLong("jmxmmc"));
			//设置起始日期
			DateEdit startDateEdit = (DateEdit) getView().getControl("startdate");
			startDateEdit.setMinDate(fillingObject.getDate("bayxqq"));
			getModel().setValue("enddate", fillingObject.getDate("bayxqz"));
			//设置结束日期
			DateEdit endDateEdit = (DateEdit) getView().getControl("enddate");
			endDateEdit.setMaxDate(fillingObject.getDate("bayxqz"));
		}
	 }

	/**
	 * 对组织、即征即退项目的监听
	 */
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		//修改组织字段时，更新备案项目其后的备案日期
		if ("orgid".equals(name)){
			// Only the first entry of the change set is read.
			DynamicObject newOrg = (DynamicObject)e.getChangeSet()[0].getNewValue();
			if (null == newOrg){
				return;
			}
			Long orgid = newOrg.getLong("id");
			orgid = checkOrgid(orgid);
			if (null ==orgid){
				getModel().setValue("orgid", null);
				return;
			}
			setDefaultJzjtProjectAndDate(orgid);
			return;
		}
		// All other fields need an org and a valid date range. Passing name means a failed date
		// check clears the field that was just changed.
		DynamicObject org = (DynamicObject)getModel().getValue("orgid");
		if (checkDateIsNull(org,name)){
			return;
		}
		//修改产品编码、名称前须先选择即征即退项目
		if ("number".equals(name) || "name".equals(name)) {
			DynamicObject jzjtproject = (DynamicObject) getModel().getValue("jzjtproject");
			if (Objects.isNull(jzjtproject)) {
				// Number or name typed before a project exists is cleared, because both come from
				// the project's catalogue.
				getModel().setValue(name, null);
				getView().showTipNotification(ResManager.loadKDString("请按要求填写“即征即退项目”。", "JzjtProductEditPlugin_0", "taxc-tcvat", new Object[0]));
				return;
			}
		}
		if ("jzjtproject".equals(name)) {
			if (checkDateIsNull(org,null)){ return; }
			DynamicObject jzjtproject =  (DynamicObject)e.getChangeSet()[0].getNewValue();
			// Number and name are cleared because they were picked from the previous project's
			// catalogue.
			getModel().setValue("number", null);
			getModel().setValue("name", null);
			if (Objects.isNull(jzjtproject)){ return; }
			FieldEdit productclassify = this.getControl("productclassify");
			//如果是返销产品，则产品分类为必填
			if ("jmxmmc_jzjt_1".equals(jzjtproject.getString("number"))) {
				productclassify.setMustInput(true);
			} else {
				productclassify.setMustInput(false);
			}
			//按项目编码控制产品名称是否可编辑
			if ("jmxmmc_jzjt_3".equals(jzjtproject.getString("number"))){
				getView().setEnable(Boolean.FALSE, "name");
			}else {
				getView().setEnable(Boolean.TRUE, "name");
			}
			long jmxmmcid = jzjtproject.getLong("id");
			long orgid = org.getLong("id");
			// The first filed row for this org and project overwrites and bounds both dates; with
			// no rows, the dates stay as they are.
			DynamicObjectCollection fillingCollection =  jzjtProductEditService.queryJzjtProject(Long.valueOf(orgid),Long.valueOf(jmxmmcid));
			if (!CollectionUtils.isEmpty(fillingCollection)){
				DynamicObject fillingObject = fillingCollection.get(0);
				getModel().setValue("startdate", fillingObject.getDate("bayxqq"));
				//设置起始日期
				DateEdit startDateEdit = (DateEdit) getView().getControl("startdate");
				startDateEdit.setMinDate(fillingObject.getDate("bayxqq"));
				getModel().setValue("enddate", fillingObject.getDate("bayxqz"));
				//设置结束日期
				DateEdit endDateEdit = (DateEdit) getView().getControl("enddate");
				endDateEdit.setMaxDate(fillingObject.getDate("bayxqz"));
			}
		}
	}

	/**
	 * 判断关联组织是否在[税务组织是否是已审核的可用纳税主体]之中。
	 * 该组织可用：关联组织合法，返回原组织值；
	 * 该组织不可用：返回null，并提示。
	 */
	private Long checkOrgid(Long orgid) {
		// Asks for the org ids the current user may use as taxpayers in the tcvat app for this
		// form's entity and the given permission item; a failed result shows its own message.
		TaxResult<List<Long>> taxResult = TaxcCombineDataServiceHelper.queryTaxcMainOrgIdByIsTaxpayerWithPerm(
				Long.valueOf(RequestContext.get().getCurrUserId()),
				"tcvat",
				getView().getEntityId(),
				"47150e89000000ac");
		if(taxResult.isSuccess()) {
			List<Long> data = taxResult.getData();
			if (data.contains(orgid)) {
				return orgid;
			} else {
				getView().showErrorNotification(ResManager.loadKDString("请检查所选“税务组织”是否是已审核的可用纳税主体。", "JzjtProductEditPlugin_3", "taxc-tcvat", new Object[0]));
				return null;
			}
		} else {
			getView().showErrorNotification(taxResult.getMessage());
			return null;
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		String name = event.getProperty().getName();
		// A null name means a failed date check cancels the lookup without clearing any field.
		if (name.equals("jzjtproject")) {
			DynamicObject org = (DynamicObject) getModel().getValue("orgid");
			if (checkDateIsNull(org,null)){
				event.setCancel(true);
				return;
			}
			//根据组织查询关联事项
			DynamicObjectCollection queryFillingJmxmCollection = jzjtProductEditService.queryJzjtProject(Long.valueOf(org.getLong("id")));
			//setFilter 符合条件的事项
			List<Long> jmxmmcidList = queryFillingJmxmCollection.stream().map(q-> q.getLong("jmxmmc")).distinct().collect(Collectors.toList());
			// Lists only the distinct projects filed for the current org.
			ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
			listShowParameter.getListFilterParameter().setFilter(new QFilter("id", "in", jmxmmcidList));
			listShowParameter.setCaption(ResManager.loadKDString("即征即退项目","JzjtProductEditPlugin_7","taxc-tcvat",new Object[0]));
		}
	}

	@Override
	public void click(EventObject evt) {
		final Control control = (Control) evt.getSource();
		final String key = control.getKey();
		// The key is matched case-insensitively. The picker offers only leaf nodes of the chosen
		// project's catalogue with status "1", single-select, and returns under action id
		// "number".
		if (StringUtils.equalsIgnoreCase("number", key)) {
			DynamicObject jzjtproject =(DynamicObject)getModel().getValue("jzjtproject");
			if (Objects.isNull(jzjtproject)){
				getView().showTipNotification(ResManager.loadKDString("请按要求填写“即征即退项目”。", "JzjtProductEditPlugin_0", "taxc-tcvat", new Object[0]));
				return;
			}
			List<Long> idList = jzjtProductEditService.getBizdefLeafNodeIds(jzjtproject);
			ListShowParameter parameter = ShowFormHelper.createShowListForm("tpo_tcvat_bizdef_entity", false);
			parameter.getListFilterParameter().setFilter(new QFilter("id", "in", idList).and(new QFilter("status", "=", "1")));
			parameter.setCloseCallBack(new CloseCallBack(this, "number"));
			parameter.setCaption(ResManager.loadKDString("资源综合利用产品及劳务目录","JzjtProductEditPlugin_8","taxc-tcvat",new Object[0]));
			getView().showForm(parameter);
		}
		// The base click runs for every control, including after the picker is opened.
		super.click(evt);
	}

    @Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		final String key = evt.getActionId();
		final Object returnData = evt.getReturnData();
		// returnData is null when the picker closes without a selection; otherwise the first
		// selected row fills both number and name.
		if (StringUtils.equalsIgnoreCase("number", key) && returnData != null) {
			ListSelectedRow row = ((ListSelectedRowCollection) returnData).get(0);
			getModel().setValue("number", row.getNumber());
			getModel().setValue("name", row.getName());
		}
         super.closedCallBack(evt);
	}

	/**
	 * Returns true when the caller must stop, checking in this order: org missing, either date
	 * missing, start after end. Equal dates pass because Date.after is false for them.
	 */
	private boolean checkDateIsNull(DynamicObject orgid, String name) {
		//判断组织是否为空
		if (null==orgid) {
			getView().showTipNotification(ResManager.loadKDString("请先选择“税务组织”。","JzjtProductEditPlugin_1","taxc-tcvat",new Object[0]));
			return true;
		}
		//判断有效期起止是否为空
		Object startdate = getModel().getValue("startdate");
		Object enddate = getModel().getValue("enddate");
		// Example: the start date is moved past the end date, so the error shows, the flag is
		// stored and the start date is cleared. That clearing fires propertyChanged again, and
		// this branch then finds the flag, removes it and skips the "fill in dates" tip.
		if (EmptyCheckUtils.isAnyEmpty(startdate, enddate)){
			//过滤事件导致的提示被重复触发（选择关联项目时，因有效期清空被计入参数）
			if(!StringUtils.isBlank(getPageCache().get("JzjtDateChanged"))){
				getPageCache().remove("JzjtDateChanged");
			}else {
				getView().showTipNotification(ResManager.loadKDString("请先填写“有效期起/止”。", "JzjtProductEditPlugin_2", "taxc-tcvat", new Object[0]));
			}
			return true;
		}
		//判断开始日期是不是在结束日期前
		if (((Date)startdate).after((Date)enddate)) {
			getView().showErrorNotification(ResManager.loadKDString("“有效期起”需小于“有效期止”。","JzjtProductEditPlugin_9","taxc-tcvat",new Object[0]));
			// Only a caller that passes a field name has that field cleared; the flag is set first
			// so the nested event stays silent.
			if(name != null){
				getPageCache().put("JzjtDateChanged","true");
				getModel().setValue(name, null);
			}
			return true;
		}
		return false;
	}

	/**
	 * 导入前按编码查出jzjtproject的id并填入导入数据，因为导入模版里的是===>number属性
	 */
	@Override
	public void beforeImportData(BeforeImportDataEventArgs e) {
		// Import data holds jzjtproject as a nested map keyed by number; the cast requires that
		// map to be present.
		Map<String, Object> data = e.getSourceData();
		Map<String,Object> jzjtProjectMap = (Map<String, Object>)data.get("jzjtproject");
		String jzjtProjectNumber = (String)jzjtProjectMap.get("number");
		DynamicObject jzjtProject = QueryServiceHelper.queryOne("tpo_tcvat_bizdef_entity", "id",new QFilter[]{new QFilter("number", "=", jzjtProjectNumber)});
		// When no catalogue row has this number, no id is added.
		if(null != jzjtProject) {
			jzjtProjectMap.put("id",jzjtProject.getLong("id"));
		}
	}

	/**
	 * 包含以下几个情况，此类情况需要取消导入，并提示。
	 * 1、jzjtproject为空，提示：即征即退项目不存在。
	 * 2、事项为“返销产品”，productclassify为空。提示：产品分类不能为空。
	 * 3、jzjtproject为“资源综合利用产品及劳务目录”，number和name须在财务自定义物化事项中存在；
	 * number和name为非法数据直接取消导入，提示：资源综合利用产品及劳务目录不存在该产品编码和产品名称。
	 */
	@Override
	public void afterImportData(ImportDataEventArgs e){
		// These checks run on the imported values in the model, and each failure cancels the
		// import with a message whose row index is 0 and column -1.
		DynamicObject jzjtproject =((DynamicObject) getModel().getValue("jzjtproject"));
		if (null == jzjtproject) {
			e.addCancelMessage(0, -1, ResManager.loadKDString("即征即退项目不存在。", "JzjtProductEditPlugin_4", "taxc-tcvat", new Object[0]));
			e.setCancel(true);
			return;
		}
		if ("jmxmmc_jzjt_1".equals(jzjtproject.getString("number"))) {
			String val = (String)getModel().getValue("productclassify");
			// Only null is rejected; an empty string passes this check.
			if (val==null){
				e.addCancelMessage(0, -1, ResManager.loadKDString("产品分类不能为空。", "JzjtProductEditPlugin_5", "taxc-tcvat", new Object[0]));
				e.setCancel(true);
				return;
			}
		}
		if ("jmxmmc_jzjt_3".equals(jzjtproject.getString("number"))){
			String number = (String)getModel().getValue("number");
			// name is a multilingual value, so the current locale's text is compared with the
			// catalogue's value field, together with the number.
			String name = (String)((OrmLocaleValue)getModel().getValue("name")).getLocaleValue();
			DynamicObject productObject = QueryServiceHelper.queryOne("tpo_tcvat_bizdef_entity", "number",new QFilter[]{new QFilter("number", "=", number), new QFilter("value", "=", name)});
			if(productObject == null) {
				e.addCancelMessage(0, -1, ResManager.loadKDString("资源综合利用产品及劳务目录不存在该产品编码和产品名称。", "JzjtProductEditPlugin_6", "taxc-tcvat", new Object[0]));
				e.setCancel(true);
				return;
			}
		}

	}
}
