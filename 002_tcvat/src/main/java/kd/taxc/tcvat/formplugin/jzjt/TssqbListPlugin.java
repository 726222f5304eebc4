/*
 * List plugin for special tax declaration bills that limits the organization filter to taxpayer
 * organizations the current user may access, and guards and routes list operations. Both filter
 * hooks fetch the permitted taxpayers through JzjtService on each call. setFilter maps a
 * pseudo-field onto an entry property, and setExtendCustomParams passes the bill's draft ids to
 * the opened page. Operation hooks allow only one selected row for apply, unapply and done. After
 * an operation they open a new declaration page, delegate to the parent, or open the tax refund
 * list linked to the bill number.
 */
package kd.taxc.tcvat.formplugin.jzjt;

import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportMultiQueryListPlugin;
import kd.taxc.tcvat.business.service.jzjt.JzjtService;

import org.apache.commons.collections4.CollectionUtils;

public class TssqbListPlugin extends AbstractDeclareReportMultiQueryListPlugin {
	
	/**
	 * The service holds no result between calls, so each handler queries permitted taxpayers
	 * again.
	 */
	private JzjtService jzjtService = new JzjtService();

	@Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }
	
	@Override
	public void filterContainerInit(FilterContainerInitArgs args) {
        List<FilterColumn> filterColumnList = args.getCommonFilterColumns();
        // Only the first column named org.name is changed; the loop stops at the break below.
        for (FilterColumn column : filterColumnList) {
            if ("org.name".equals(column.getFieldName())) {
                long userId = RequestContext.get().getCurrUserId();
                String entityid = ((ListView) this.getView()).getBillFormId();
                String appid = this.getView().getFormShowParameter().getAppId();
                List<DynamicObject> taxpayers = jzjtService.queryYbnsrOrgIdsWithPerm(userId, appid, entityid);
                // The id set is used for the membership test below; orgs returned more than once
                // collapse to one entry.
                Set<Long> orgIdSet = taxpayers.stream().map(o -> o.getLong("orgid.id")).collect(Collectors.toSet());
                CommonFilterColumn typeColumn = (CommonFilterColumn) column;
                List<ComboItem> comboItems = typeColumn.getComboItems();
                // The combo items are rebuilt from the existing items and the permitted taxpayers,
                // so the dropdown offers only orgs the user may access.
                List<ComboItem> comboItemList = jzjtService.buildOrgComboItems(comboItems, taxpayers, orgIdSet);
                typeColumn.setComboItems(comboItemList);
                long orgId = RequestContext.get().getOrgId();
                // The current org is the default if it is permitted; otherwise the first taxpayer
                // in query order is used. With no permitted taxpayers, no default is set.
                if(orgIdSet.contains(orgId)) {
                	column.setDefaultValue(String.valueOf(orgId));
                }else if(CollectionUtils.isNotEmpty(taxpayers)) {
                	column.setDefaultValue(String.valueOf(taxpayers.get(0).getLong("orgid.id")));
                }
                break;
            }
        }
    }
	
	@Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        // This matches case-insensitively on org.id, unlike the exact org.name match in
        // filterContainerInit.
        if ("org.id".equalsIgnoreCase(args.getFieldName())) {
            long userId = RequestContext.get().getCurrUserId();
            String entityid = ((ListView) this.getView()).getBillFormId();
            String appid = this.getView().getFormShowParameter().getAppId();
            List<DynamicObject> taxpayers = jzjtService.queryYbnsrOrgIdsWithPerm(userId, appid, entityid);
            // The F7 lookup is narrowed to the same permitted org ids that the combo filter
            // offers.
            QFilter orgQfilter = new QFilter("id", "in", taxpayers.stream().map(o -> o.getLong("orgid.id")).toArray());
            args.getQfilters().add(orgQfilter);
        }
    }
	
	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		List<QFilter> qFilters = e.getQFilters();
		for(QFilter qFilter : qFilters) {
			// This runs after super.setFilter, so filters added by the parent on the bljd1
			// pseudo-field are also moved onto the entry field entryentity.bljd.
			if("bljd1".equals(qFilter.getProperty())) {
				qFilter.__setProperty("entryentity.bljd");
			}
		}
	}

    @Override
    protected void setExtendCustomParams(Map<String, Object> customParams, DynamicObject object) {
    	DynamicObject jzjtObject = jzjtService.loadSingleTssqb(object.getPkValue());
    	DynamicObjectCollection jzjtdraft = jzjtObject.getDynamicObjectCollection("jzjtdraft");
		if(CollectionUtils.isNotEmpty(jzjtdraft)) {
			// The draft base data ids are joined with commas; for example, drafts 11 and 12 give
			// "11,12". If there are no drafts, the key is left out.
			customParams.put("draftIds", jzjtdraft.stream().map(o -> o.getString("fbasedataid.id")).collect(Collectors.joining(",")));
		}
    }
    
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		FormOperate formOperate = (FormOperate) args.getSource();
		String operateKey = formOperate.getOperateKey();
        // Each of these three operations is cancelled when more than one row is selected. The
        // return skips super.beforeDoOperation, so the parent's checks do not run.
        if (("unapply".equals(operateKey) || "apply".equals(operateKey) || "done".equals(operateKey)) && args.getListSelectedData().size() > 1) {
        	args.setCancel(true);
            this.getView().showTipNotification(ResManager.loadKDString("请选中单行进行标识", "TssqbListPlugin_2", "taxc-tcvat"));
            return;
        }
    	super.beforeDoOperation(args);
    }

    @Override
    public String getModelNumber() {
        return MultiTableEnum.TSD001.getModel();
    }

	@Override
	protected List<String> getTemplateTypeList() {
		return Collections.singletonList("jzjt_tssqb");
	}
	
	@Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String operateKey = evt.getOperateKey();
        BillList billList = this.getControl("billlistap");
        ListSelectedRowCollection list = billList.getSelectedRows();
        if ("new".equals(operateKey)) {
            // The parent derives the query type from the operation key, and it is also sent to the
            // declaration page as the "type" parameter.
            String querytype = this.getQuerytype(evt.getOperateKey());
            Map<String, Object> custom = new HashMap(16);
            custom.put("type", querytype);
            this.showDeclarePage(querytype, custom, null, null);
        } else if ("viewflowchart".equals(evt.getOperateKey()) || "export".equals(evt.getOperateKey())) {
            super.afterDoOperation(evt);
        }
        // The refresh runs after every operation. The selection was read before it, so
        // viewtaxrefund still uses the rows chosen before the refresh.
        billList.refresh();
        if("viewtaxrefund".equals(operateKey)) {
			// Duplicate keys are counted once; for example, two selected rows with primary key 5
			// give a set of size 1, and the check passes.
			Set<Object> collect = Arrays.stream(list.getPrimaryKeyValues()).collect(Collectors.toSet());
			if (collect.size() > 1) {
				this.getView().showTipNotification(ResManager.loadKDString("请选择一条数据","TssqbListPlugin_0","taxc-tcvat"));
				return;
			}
			Object pkId = list.get(0).getPrimaryKeyValue();
			DynamicObject declare = jzjtService.loadSingleTssqb(pkId);
			if(declare != null) {
				// A refund record must exist for this bill number with tax category 1 before the
				// refund list is opened.
				QFilter filter = new QFilter("declarenum", "=", declare.getString("billno")).and("taxcategory", "=", 1L);
				boolean exists = QueryServiceHelper.exists("tpo_tax_refund_info", new QFilter[] { filter });
				if (exists) {
					Map<String, Object> customerParams = new HashMap<>();
					customerParams.put("declaretype", "jzjt_tssqb");
                    customerParams.put("startdate","");
                    customerParams.put("declarenum",declare.getString("billno"));
					// The refund list is filtered by declaration type and bill number, the same
					// values passed as custom parameters.
					QFilter billListFilter = new QFilter("declaretype", "=", "jzjt_tssqb").and(new QFilter("declarenum", "=", declare.getString("billno")));
					PageShowCommon.showBillList(ShowType.MainNewTabPage, "tpo_tax_refund_info", this.getView(),
							customerParams, null, billListFilter);
				} else {
					this.getView().showErrorNotification(ResManager.loadKDString("当前数据未生成退税单","TssqbListPlugin_1","taxc-tcvat"));
				}
			}
		}
    }
}
