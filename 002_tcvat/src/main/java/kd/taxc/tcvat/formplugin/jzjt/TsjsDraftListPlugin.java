/*
 * Drives a declaration list view. The filter panel's org choices are limited to the organizations
 * that jzjtService.queryYbnsrOrgIdsWithPerm returns for the current user, app and form, and the
 * jzjttype filter is filled from jzjtService.queryJzjtType. A status column shows the state of a
 * linked tssqb record. Clicking a tssqb_billno link opens the application already created through
 * showDeclarePage. The createsqb operation validates up to five selected drafts and opens a new
 * jzjt_tssqb page carrying their ids. afterDoOperation refreshes billlistap unless a createsqb
 * check fails first.
 */
package kd.taxc.tcvat.formplugin.jzjt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.ComboProp;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.ShowType;
import kd.bos.form.control.Button;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.BillList;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportMultiQueryListPlugin;
import kd.taxc.tcvat.business.service.jzjt.JzjtService;

import org.apache.commons.collections4.CollectionUtils;

public class TsjsDraftListPlugin extends AbstractDeclareReportMultiQueryListPlugin {
    private static final String SBBID = "sbbid";
    /**
     * Platform line separator used to split the checkBeforeCreateSqb message: one line gives a
     * notification, more than one gives a modal operation result.
     */
    private static final String SEPARATOR = System.getProperty("line.separator");
    private JzjtService jzjtService = new JzjtService();

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering btnok is what routes its clicks to beforeClick below.
        addClickListeners("btnok");
    }
    @Override
    public void beforeClick(BeforeClickEvent evt) {
        Button source = (Button) evt.getSource();
        if ("btnok".equals(source.getKey())) {
            ListSelectedRowCollection selectedRows = ((BillList) this.getControl("billlistap")).getSelectedRows();
            // Selecting six rows shows the error and cancels the click, so the bound operation
            // never starts; five or fewer pass through.
            if (selectedRows.size() > 5) {
                this.getView().showErrorNotification(ResManager.loadKDString("生成失败。请最多选择5行数据生成申请表。","TsjsDraftListPlugin_0", "taxc-tcvat", new Object[0]));
                evt.setCancel(true);
            }
        }
    }
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {

        // 取组织的过滤
        List<FilterColumn> filterColumnList = args.getCommonFilterColumns();
        // Only the org and jzjttype columns are rewritten; every other common filter column keeps
        // its platform defaults.
        for (FilterColumn column : filterColumnList) {
            if ("org.name".equals(column.getFieldName())) {
                long userId = RequestContext.get().getCurrUserId();
                String entityid = ((ListView) this.getView()).getBillFormId();
                String appid = this.getView().getFormShowParameter().getAppId();
                // Each returned taxpayer record supplies its organization through orgid.id, which
                // feeds both the id set and the combo items.
                List<DynamicObject> taxpayers = jzjtService.queryYbnsrOrgIdsWithPerm(userId, appid, entityid);
                Set<Long> orgIdSet = taxpayers.stream().map(o -> o.getLong("orgid.id")).collect(Collectors.toSet());
                CommonFilterColumn typeColumn = (CommonFilterColumn)column;
                List<ComboItem> comboItems = typeColumn.getComboItems();
                // The column's items are replaced by the list the service builds from the existing
                // items, the taxpayers and their org ids.
                List<ComboItem> comboItemList = jzjtService.buildOrgComboItems(comboItems, taxpayers, orgIdSet);
                typeColumn.setComboItems(comboItemList);
                long orgId = RequestContext.get().getOrgId();
                // The default is the current org when the user may see it, otherwise the first
                // taxpayer's org; with no taxpayers no default is set.
                if (orgIdSet.contains(orgId)) {
                    column.setDefaultValue(String.valueOf(orgId));
                } else {
                    if (CollectionUtils.isNotEmpty(taxpayers)) {
                        column.setDefaultValue(String.valueOf(taxpayers.get(0).getLong("orgid.id")));
                    }
                }
            } else if ("jzjttype.fbasedataid.value".equals(column.getFieldName())) {
                DynamicObjectCollection jzjtTypes = jzjtService.queryJzjtType();
                CommonFilterColumn typeColumn = (CommonFilterColumn)column;
                List<ComboItem> comboItems = new ArrayList<>();
                for (DynamicObject jzjtType : jzjtTypes) {
                    // The caption comes from the type's value field and the item value from its
                    // id, so filtering works on ids.
                    ComboItem comboItem = new ComboItem(new LocaleString(jzjtType.getString("value")), jzjtType.getString("id"));
                    comboItems.add(comboItem);
                }
                typeColumn.setComboItems(comboItems);
            }
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {

        if ("tssqb_billno".equals(args.getFieldName())) {
            // Cancelling stops the platform's default link handling; if no row is current or no
            // application exists, nothing opens at all.
            args.setCancel(true);
            BillList list = (BillList) args.getHyperLinkClickEvent().getSource();
            ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
            if (currentSelectedRowInfo == null) {
                return;
            }
            // 获取已经生成的申请表
            DynamicObject object = jzjtService.loadSingleTssqbByTsjsDraftId(currentSelectedRowInfo.getPrimaryKeyValue());
            if (object != null) {
                // The callback adds draftIds as the comma-joined fbasedataid.id values of the
                // application's jzjtdraft entries, e.g. entries 11 and 12 give "11,12"; with no
                // entries the key is left out.
                Map<String, Object> customParams = jzjtService.buildMultiSbbCustomParams(object, ((sqb, map) -> {
                    DynamicObjectCollection jzjtdraft = sqb.getDynamicObjectCollection("jzjtdraft");
                    if (CollectionUtils.isNotEmpty(jzjtdraft)) {
                        map.put("draftIds", jzjtdraft.stream().map(j -> j.getString("fbasedataid.id")).collect(Collectors.joining(",")));
                    }
                }));
                // 显示申请表页面
                String type = object.getString("templatetype.number");
                // A null templatetype.number becomes an empty string rather than null.
                showDeclarePage(StringUtils.trimToEmpty(type), customParams, null, object);
            }
        } else {
            // Links on any other field keep the parent's behaviour.
            super.billListHyperLinkClick(args);
        }
    }

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        if ("org.id".equalsIgnoreCase(args.getFieldName())) {
            long userId = RequestContext.get().getCurrUserId();
            String entityid = ((ListView) this.getView()).getBillFormId();
            String appid = this.getView().getFormShowParameter().getAppId();
            List<DynamicObject> taxpayers = jzjtService.queryYbnsrOrgIdsWithPerm(userId, appid, entityid);
            // The F7 picker is narrowed to the same permitted org ids used for the filter combo;
            // an empty taxpayer list gives an empty in-list.
            QFilter orgQfilter = new QFilter("id", "in", taxpayers.stream().map(o -> o.getLong("orgid.id")).toArray());
            args.getQfilters().add(orgQfilter);
        } else if ("jzjttype.fbasedataid.id".equalsIgnoreCase(args.getFieldName())) {
            // The jzjttype picker only offers entries whose bizdef number is jmxmmc_jzjt and whose
            // status is true.
            QFilter bizQfilter = new QFilter("bizdef.number", "=", "jmxmmc_jzjt");
            QFilter statsFilter = new QFilter("status", "=", Boolean.TRUE);
            args.getQfilters().add(bizQfilter);
            args.getQfilters().add(statsFilter);
        }
    }

    @Override
    public void packageData(PackageDataEvent e) {
        AbstractColumnDesc columnDesc = (AbstractColumnDesc)e.getSource();
        DynamicObject d = e.getRowData();
        // The property check skips row types that lack entryentity.tssqb, so those rows keep their
        // default cell text, as do rows with no linked application or no entries.
        if ("tssqzt".equals(columnDesc.getKey()) && d.getDynamicObjectType().getProperties().containsKey("entryentity.tssqb")) {
            DynamicObject tssqb = d.getDynamicObject("entryentity.tssqb");
            if (tssqb != null) {
                DynamicObjectCollection entryentity = tssqb.getDynamicObjectCollection("entryentity");
                // 取第一条分录的办理进度
                if (CollectionUtils.isNotEmpty(entryentity)) {
                    String bljd = entryentity.get(0).getString("bljd");
                    ComboProp property = (ComboProp) entryentity.getDynamicObjectType().getProperty("bljd");
                    // Only the first entry's bljd is shown, converted through the combo property
                    // so the cell shows the item rather than the raw stored value.
                    e.setFormatValue(property.getItemByName(bljd));
                }
            }
        }
    }

    @Override
    protected void setExtendCustomParams(Map<String, Object> customParams, DynamicObject object) {
        // The draft is reloaded by primary key, and its first entry's sbbid is passed on; a draft
        // with no entries adds no sbbid.
        DynamicObject jzjtObject = jzjtService.loadSingleTsjsDraft(object.getPkValue());
        DynamicObjectCollection entryentity = jzjtObject.getDynamicObjectCollection("entryentity");
        if (CollectionUtils.isNotEmpty(entryentity)) {
            customParams.put(SBBID, entryentity.get(0).getString(SBBID));
        }
    }

    @Override
    public String getModelNumber() {
        return MultiTableEnum.TSD001.getModel();
    }

    @Override
    protected List<String> getTemplateTypeList() {
        return Collections.singletonList("jzjt_tsjsdg");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String operateKey = evt.getOperateKey();
        BillList billList = (BillList)this.getControl("billlistap");
        if ("new".equals(operateKey)) {
            // A new record opens an empty declare page whose type comes from getQuerytype.
            String querytype = this.getQuerytype(evt.getOperateKey());
            Map<String, Object> custom = new HashMap(16);
            custom.put("type", querytype);
            this.showDeclarePage(querytype, custom, (String)null, (DynamicObject)null);
        } else if ("createsqb".equals(evt.getOperateKey())) {
            // Nothing is generated unless the createsqb operation itself reported success.
            if (evt.getOperationResult() != null && evt.getOperationResult().isSuccess()) {
                ListSelectedRowCollection selectedRows = billList.getSelectedRows();
                // The five-row limit is enforced again here; this return skips the list refresh.
                if (selectedRows.size() > 5) {
                    this.getView().showErrorNotification(ResManager.loadKDString("生成失败。请最多选择5行数据生成申请表。","TsjsDraftListPlugin_0", "taxc-tcvat", new Object[0]));
                    return;
                }
                Object[] primaryKeyValues = selectedRows.getPrimaryKeyValues();
                DynamicObject[] drafts = jzjtService.loadTsjsDraft(primaryKeyValues);
                StringBuilder message = jzjtService.checkBeforeCreateSqb(drafts, selectedRows);
                if (StringUtils.isNotBlank(message.toString())) {
                    // For example, a message of two separator-joined lines gives two elements and
                    // the modal result dialog, while a single line stays a notification.
                    String[] messages = message.toString().split(SEPARATOR);
                    if (messages.length == 1) {
                        this.getView().showErrorNotification(message.toString());
                    } else {
                        // The view's show type is set to Modal before the result is displayed.
                        this.getView().getFormShowParameter().getOpenStyle().setShowType(ShowType.Modal);
                        OperationResult operationResult = new OperationResult();
                        operationResult.setSuccess(false);
                        operationResult.setMessage(message.toString());
                        this.getView().showOperationResult(operationResult);
                    }
                    return;
                }
                Map<String, Object> custom = new HashMap(16);
                custom.put("type", "jzjt_tssqb");
                // The org id is taken from the first loaded draft only.
                custom.put("orgId", drafts[0].getString("org.id"));
                // Draft ids are comma-joined, e.g. drafts 101 and 102 give "101,102".
                custom.put("draftIds", Stream.of(drafts).map(draft -> draft.getString("id")).collect(Collectors.joining(",")));
                this.showDeclarePage("jzjt_tssqb", custom, (String)null, (DynamicObject)null);
            }
        } else if ("viewflowchart".equals(evt.getOperateKey())) {
            // Only viewflowchart reaches the parent; other keys are not passed to super.
            super.afterDoOperation(evt);
        }
        billList.refresh();
    }
}
