/*
 * Drives the VAT share-plan maintenance form for the "tcvat_sbx_shareplan" entity. Each plan row
 * carries a creating organization, a taxpayer type, a list of share rules and a list of
 * organizations the plan is shared with. A page-cache flag named "createplan" gates
 * propertyChanged: while it is "true", changing the creating organization or taxpayer type of a
 * plan that already has rules or organizations asks for confirmation, and confirmCallBack then
 * either clears those entries or restores the value cached under "olddata". The F7 hooks narrow
 * the pickers to permitted organizations and to rules that match the plan, while save and close
 * are checked against the stored plans and logged.
 */
package kd.taxc.tcvat.formplugin.rule.shareplan;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Consumer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7ViewDetailEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bos.perm.PermDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.formplugin.shareplan.AbstractSharePlanFormPlugin;
import kd.taxc.tcvat.common.enums.RuleTypeStrategyEnum;
import kd.taxc.tcvat.common.enums.SharingPlanOperateEnum;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * Implementing Consumer lets the instance itself be registered as the rule field's view-detail
 * listener, so accept replaces the platform's default detail view.
 */
public class SbxSharePlanFormPlugin extends AbstractSharePlanFormPlugin implements Consumer<BeforeF7ViewDetailEvent> {


    //换行符
    private String SEPARATOR = System.getProperty("line.separator");

    /**
     * Routes the rule field's view-detail event to accept below, and the createorg picker's
     * before-select event to this plugin's beforeF7Select.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("searchorg");
        BasedataEdit rule = getView().getControl("rule");
        BasedataEdit createorg = getView().getControl("createorg");
        rule.addBeforeF7ViewDetailListener(this::accept);
        createorg.addBeforeF7SelectListener(this);
    }

    /**
     * Each pair maps a plan field to the matching field on the plan entry row. confirmCallBack
     * walks this map to copy a reloaded plan's values back onto its row, so any field that should
     * be restored there must be listed here.
     */
    @Override
    protected void initData() {
        super.initData();
        planFieldMap.put("taxpayertype", "cartaxpayertype");
        planFieldMap.put("createorg", "carcreateorg");
        planFieldMap.put("autoshar", "entryautoshar");
    }

    /**
     * "createplan" is held at "false" while the parent adds a plan, so the defaults written by
     * createNewPlan reach propertyChanged without raising a confirmation. It is set to "true"
     * afterwards so later user edits are checked.
     */
    @Override
    protected void planAdd(AfterDoOperationEventArgs args) {

        getPageCache().put("createplan","false");
        super.planAdd(args);
        getPageCache().put("createplan","true");
    }

    /**
     * The default creating organization is the "taxorg.id" of the first tax-main record found for
     * the organizations that getUserHasPermOrgs returns for the current user with argument "40".
     * When either lookup yields nothing, it stays null and the field is cleared. The taxpayer type
     * is then derived from that organization.
     */
    @Override
    protected void createNewPlan(int selectRow) {
        super.createNewPlan(selectRow);
        //设置默认创建组织
        Long createOrg = null;
        TaxResult<List<Long>> result = PermDataServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId(), "40");
        if (null != result && result.getData().size() > 0) {
            TaxResult<List<DynamicObject>> orgIdList = TaxcMainDataServiceHelper.queryTaxcMainByOrgIds(result.getData());
            if (orgIdList.isSuccess() && orgIdList.getData().size() > 0) {
                createOrg = orgIdList.getData().get(0).getLong("taxorg.id");
            }
        }
        getModel().setValue("createorg", createOrg);
        //设置默认适用纳税人类型
        setTaxPayerType(createOrg);
    }

    /**
     * Starts from "ybnsr" and replaces it with the taxpayer type on the first
     * "categoryentryentity" row of the first record returned by queryTaxcMainZzsByOrgId. If no
     * record or no category row comes back, the starting value is written. confirmCallBack wraps
     * this call in beginInit and endInit so the write does not trigger the change prompt.
     */
    protected void setTaxPayerType(Long createOrgId) {
        String taxPayerType = "ybnsr";
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(Collections.singletonList(createOrgId));
        if (EmptyCheckUtils.isNotEmpty(result.getData()) && EmptyCheckUtils.isNotEmpty(result.getData().get(0).getDynamicObjectCollection("categoryentryentity"))) {
            DynamicObjectCollection list = result.getData().get(0).getDynamicObjectCollection("categoryentryentity");
            if (EmptyCheckUtils.isNotEmpty(list)) {
                DynamicObject dy = list.get(0);
                taxPayerType = dy.getString("taxpayertype");
            }
        }
        getModel().setValue("taxpayertype", taxPayerType);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        // Only these two fields are watched, and only while "createplan" is "true", so values set
        // during plan creation or while reverting pass without a prompt.
        if ("createorg".equals(key) || "taxpayertype".equals(key)) {
            String createplan = getPageCache().get("createplan");
            if ("true".equals(createplan)) {
                // The previous value is cached before the dialog opens because the model already
                // holds the new one, and confirmCallBack reads "olddata" to put it back on No. For
                // createorg the cached text is the organization id, for taxpayertype it is the raw
                // value, and an empty string is cached when the field was blank.
                Object oldValue = e.getChangeSet()[0].getOldValue();
                if (null == oldValue) {
                    getPageCache().put("olddata", "");
                } else {
                    getPageCache().put("olddata", "taxpayertype".equals(key) ? oldValue.toString() : ((DynamicObject) oldValue).getString("id"));
                }
                // The callback id is the field key itself, which showConfirmCallBack and
                // confirmCallBack use to tell the two fields apart.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(key, this);
                showConfirmCallBack(confirmCallBacks);
            }
        }
    }

    /**
     * The prompt is skipped when no rule row and no organization row holds a value, since clearing
     * them would lose nothing. In that case the new value simply stays.
     */
    protected void showConfirmCallBack(ConfirmCallBackListener confirmCallBacks) {
        DynamicObjectCollection ruleEntity = getModel().getEntryEntity("ruleentity");
        long rule = ruleEntity.stream().filter((r) -> {
            return null != r.getDynamicObject("rule");
        }).count();
        DynamicObjectCollection orgEntity = getModel().getEntryEntity("orgentity");
        long org = orgEntity.stream().filter((r) -> {
            return null != r.getDynamicObject("org");
        }).count();
        if (rule == 0 && org == 0) {
            return;
        }
        // No is labelled as returning to editing and Yes as confirming. The message names the
        // changed field from the callback id, so any id other than "createorg" is shown as the
        // taxpayer type.
        Map<Integer, String> btnNameMaps = new HashMap(2);
        btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("返回编辑", "SbxSharePlanFormPlugin_1", "taxc-tcvat", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "SbxSharePlanFormPlugin_2", "taxc-tcvat", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.YesNo;
        String callBackId = confirmCallBacks.getCallBackId();
        String msg = String.format(ResManager.loadKDString("修改“%s”将清空共享规则及共享组织，\r\n您确定要修改吗？", "SbxSharePlanFormPlugin_3", "taxc-tcvat", new Object[0]), "createorg".equals(callBackId) ? ResManager.loadKDString("创建组织", "SbxSharePlanFormPlugin_4", "taxc-tcvat", new Object[0]) : ResManager.loadKDString("纳税人类型", "SbxSharePlanFormPlugin_8", "taxc-tcvat", new Object[0]));
        getView().showConfirm(msg, "", options, ConfirmTypes.Default, (ConfirmCallBackListener) confirmCallBacks, btnNameMaps);
    }

    /**
     * Handles the createorg, taxpayertype and "cardSwitch" dialogs and passes every other
     * callback, including "orgDeleteConform" and "bar_close", to the parent. The createorg and
     * taxpayertype branches do not return, so those events also reach super.confirmCallBack.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        String fieldKey = messageBoxClosedEvent.getCallBackId();
        // On Yes, the rule and organization entries are emptied and the ruleadd and orgadd
        // operations are run again. The taxpayer type is then recomputed for the new organization
        // between beginInit and endInit so that writing it does not raise a second confirmation,
        // which is why updateView must refresh the field afterwards. If the new organization is
        // empty, the type is left as it was.
        if (StringUtil.equalsIgnoreCase(fieldKey, "createorg")) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                getModel().deleteEntryData("ruleentity");
                getModel().deleteEntryData("orgentity");
                getView().invokeOperation("ruleadd");
                getView().invokeOperation("orgadd");
                DynamicObject createorg = (DynamicObject) getModel().getValue("createorg");
                if (null == createorg) {
                    return;
                }
                getModel().beginInit();
                setTaxPayerType(createorg.getLong("id"));
                getModel().endInit();
                getView().updateView("taxpayertype");
            } else {
                getPageCache().put("createplan", "false");
                getModel().setValue("createorg", getPageCache().get("olddata"));
                getPageCache().put("createplan", "true");
            }
        }
        // Same handling as createorg, except that Yes derives no other field.
        if (StringUtil.equalsIgnoreCase(fieldKey, "taxpayertype")) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                getModel().deleteEntryData("ruleentity");
                getModel().deleteEntryData("orgentity");
                getView().invokeOperation("ruleadd");
                getView().invokeOperation("orgadd");
            } else {
                getPageCache().put("createplan", "false");
                getModel().setValue("taxpayertype", getPageCache().get("olddata"));
                getPageCache().put("createplan", "true");
            }
        }
        // Confirming a switch to another plan card turns the flag off before the old row is
        // rebuilt and the new row is selected, so no field write in that sequence raises the
        // change prompt.
        if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult()) && StringUtil.equalsIgnoreCase(fieldKey, "cardSwitch")) {
            getPageCache().put("createplan", "false");
        }

        // Yes discards the unsaved edits of the row being left. The row index cached under
        // "oldRow" is reloaded from the database, its "olddata" snapshot and card fields are reset
        // from the stored plan, and its rule and organization entries are rebuilt. A row with no
        // stored plan is removed. The row cached under "newRow" is selected afterwards, while No
        // reselects the old row.
        if (StringUtil.equalsIgnoreCase(fieldKey, "cardSwitch")) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                String oldRow = (String) getPageCache().get("oldRow");
                DynamicObjectCollection collection = getModel().getEntryEntity("planentity");
                DynamicObject oldObject = (DynamicObject) collection.get(Integer.parseInt(oldRow));
                DynamicObject planRow = loadPlanData(oldObject.getLong("id"));
                if (null != planRow) {
                    // Only rules that are set and enabled ("1") are restored, matching what
                    // innerLoadData shows when a plan is first loaded.
                    List<String> ruleList = (List) planRow.getDynamicObjectCollection("ruleentity").stream().filter((r) -> {
                        return null != r.getDynamicObject("rule") && "1".equals(r.getString("rule.enable"));
                    }).map((o) -> {
                        return o.getString("rule.id");
                    }).collect(Collectors.toList());
                    List<String> orgList = (List) planRow.getDynamicObjectCollection("orgentity").stream().map((o) -> {
                        return o.getString("org.id");
                    }).collect(Collectors.toList());
                    oldObject.set("olddata", DynamicObjectSerializeUtil.serialize(new Object[]{planRow}, EntityMetadataCache.getDataEntityType(this.getSharePlanEntityName())));
                    for (Map.Entry<String, String> entry : this.planFieldMap.entrySet()) {
                        oldObject.set(entry.getValue(), planRow.get(entry.getKey()));
                    }
                    // The old row is made current before its entries are cleared, because
                    // ruleentity and orgentity rows are created under the current plan row.
                    this.getModel().setEntryCurrentRowIndex("planentity", Integer.parseInt(oldRow));
                    this.getModel().deleteEntryData("ruleentity");
                    ruleList.stream().forEach((o) -> {
                        int subRowIndex = this.getModel().createNewEntryRow("ruleentity");
                        this.getModel().setValue("rule", Long.valueOf(o), subRowIndex);
                    });
                    getModel().deleteEntryData("orgentity");
                    orgList.stream().forEach((o) -> {
                        int subRowIndex = this.getModel().createNewEntryRow("orgentity");
                        this.getModel().setValue("org", Long.valueOf(o), subRowIndex);
                    });
                    getView().updateView("planentity");
                } else {
                    // A null reload means the row was never saved, so there is nothing to restore
                    // and the row is deleted instead.
                    getModel().deleteEntryRow("planentity", Integer.parseInt(oldRow));
                }
                selectListRow(Integer.parseInt((String) getPageCache().get("newRow")));
            } else {
                selectListRow(Integer.parseInt((String) getPageCache().get("oldRow")));
            }
            return;
        }
        super.confirmCallBack(messageBoxClosedEvent);
    }

    /**
     * For save, blank rows are dropped from both entries, and the save is cancelled when either
     * entry ends up empty. For the "deleteorg" entry delete, the platform delete is cancelled and
     * replaced by a confirmation with callback id "orgDeleteConform", which confirmCallBack hands
     * to the parent.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        if(StringUtil.equalsIgnoreCase(operateKey, "save")){
            // The selected plan row's "carname" card field supplies the plan name used only in the
            // error messages below.
            String planName = getModel().getEntryEntity("planentity").get(getSelectRows()).getString("carname");
            DynamicObjectCollection orgentiy = getModel().getEntryEntity("orgentity");
            // seq is one-based and collected in entry order, so the row with seq s sits at index s
            // − 1, and after i − 1 earlier deletions it has moved up to s − i. Example: blanks at
            // seq 2 and 5 delete index 1 first, then index 3, which is the original fifth row.
            List<Integer> emptySeqList = orgentiy.stream().filter((o) -> {return null == o.getDynamicObject("org");}).map((o2) -> { return o2.getInt("seq");}).collect(Collectors.toList());
            for (int i = 1; i <= emptySeqList.size(); i++) {
                this.getModel().deleteEntryRow("orgentity", emptySeqList.get(i - 1) - i);
            }
            // Counting after the deletions, not before, is what catches an entry that held only
            // blank rows.
            int orgentityCount = this.getModel().getEntryEntity("orgentity").getRowCount();
            if (orgentityCount == 0) {
                String errMsg = String.format(ResManager.loadKDString("方案（%s）配置有误，被共享组织为空，请至少选择一个被共享组织。", "SharingPlanEdit_5", "taxc-tcvat", new Object[0]), planName);
                getView().showErrorNotification(errMsg);
                args.setCancel(true);
                return;
            }
            DynamicObjectCollection ruleentity = getModel().getEntryEntity("ruleentity");
            // Same removal as for organizations, using the same seq − i index arithmetic.
            List<Integer> ruleEmptySeqList = ruleentity.stream().filter((o) -> {return null == o.getDynamicObject("rule");}).map((o2) -> {return o2.getInt("seq");}).collect(Collectors.toList());
            for (int i = 1; i <= ruleEmptySeqList.size(); i++) {
                this.getModel().deleteEntryRow("ruleentity", ruleEmptySeqList.get(i - 1) - i);
            }
            int ruleentityCount = this.getModel().getEntryEntity("ruleentity").getRowCount();
            if (ruleentityCount == 0) {
                String errMsg = String.format(ResManager.loadKDString("方案（%s）配置有误，共享规则为空，请至少选择一条共享规则。", "SharingPlanEdit_6", "taxc-tcvat", new Object[0]), planName);
                getView().showErrorNotification(errMsg);
                args.setCancel(true);
                return;
            }
        }
        // The cancel comes before the dialog so the row stays until the user confirms. The name
        // shown belongs to the first selected row, so at least one row must be selected.
        if (args.getSource() instanceof DeleteEntry) {
            DeleteEntry deleteEntry = (DeleteEntry)args.getSource();
            if ("deleteorg".equals(deleteEntry.getOperateKey())) {
                args.setCancel(true);
                EntryGrid entrye = (EntryGrid)this.getControl("orgentity");
                entrye.getSelectRows();
                String orgName = this.getModel().getEntryRowEntity("orgentity", entrye.getSelectRows()[0]).getString("orgid.name");
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("orgDeleteConform", this);
                Map<Integer,String> btnNameMaps=new HashMap();
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "SharingPlanEdit_8", "taxc-tcvat", new Object[0]));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确定", "SharingPlanEdit_9", "taxc-tcvat", new Object[0]));
                String msg = String.format(ResManager.loadKDString("是否将“%1$s”从“%2$s”方案的共享范围中剔除？", "SharingPlanEdit_10", "taxc-tcvat", new Object[0]), orgName, getModel().getValue("planname"));
                getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks,btnNameMaps);
            }
        }
        super.beforeDoOperation(args);
    }

    /**
     * The values used in log messages are read before super.afterDoOperation runs. A plan delete
     * clears "createplan", and a save clears it only when the operation succeeded. A log entry is
     * written only when SharingPlanOperateEnum maps the operation key and the form has a creating
     * organization.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        String userName = RequestContext.get().getUserName();
        Object number = getModel().getValue("number");
        DynamicObject createorg = (DynamicObject) getModel().getValue("createorg");
        OrmLocaleValue name = (OrmLocaleValue)getModel().getValue("name");
        if (StringUtil.equalsIgnoreCase(operateKey, "plandel")) {
            getPageCache().put("createplan","false");
            Map<String, String> operateMap = SharingPlanOperateEnum.getOperateMap(args.getOperateKey());
            if (!operateMap.isEmpty() && getModel().getValue("createorg") != null) {
                String msg = String.format(ResManager.loadKDString("用户 %1$s 删除了编码为 %2$s 创建组织为 %3$s 的 %4$s 共享方案", "SbxSharePlanFormPlugin_9", "taxc-tcvat", new Object[0]), userName, number, createorg.getString("name"), name.getLocaleValue());
                OperatorDialogUtils.operateDialog("zzs",getView().getFormShowParameter().getFormId(),operateMap.get("name"),msg);
            }
        }
        // The save log entry depends only on those two conditions, not on the operation result.
        if(StringUtil.equalsIgnoreCase(operateKey, "save")) {
            OperationResult result = args.getOperationResult();
            if(result.isSuccess()){
                getPageCache().put("createplan","false");
            }
            Map<String, String> operateMap = SharingPlanOperateEnum.getOperateMap(args.getOperateKey());
            if (!operateMap.isEmpty() && getModel().getValue("createorg") != null) {
                String msg = String.format(ResManager.loadKDString("用户 %1$s 编辑保存了编码为 %2$s 创建组织为 %3$s 的 %4$s 共享方案", "SbxSharePlanFormPlugin_10", "taxc-tcvat", new Object[0]), userName, number, createorg.getString("name"), name.getLocaleValue());
                OperatorDialogUtils.operateDialog("zzs",getView().getFormShowParameter().getFormId(),operateMap.get("name"),msg);
            }
        }
        super.afterDoOperation(args);
    }

    /**
     * Closing is intercepted only when checkChangeData reports differences. The report is passed
     * as the dialog's detail text, and the answer comes back through the "bar_close" callback,
     * which confirmCallBack passes to the parent.
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        if (StringUtil.equalsIgnoreCase(evt.getItemKey(), "bar_close")) {
            String resultMsg = checkChangeData();
            if (StringUtil.isNotBlank(resultMsg)) {
                evt.setCancel(true);
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("bar_close", this);
                Map<Integer, String> btnNameMaps = new HashMap(2);
                btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("返回编辑", "SharingPlanEdit_14", "taxc-tcvat", new Object[0]));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "SharingPlanEdit_15", "taxc-tcvat", new Object[0]));
                MessageBoxOptions options = MessageBoxOptions.YesNo;
                String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。", "SharingPlanEdit_16", "taxc-tcvat", new Object[0]);
                getView().showConfirm(msg, resultMsg, options, ConfirmTypes.Default, (ConfirmCallBackListener) confirmCallBacks, btnNameMaps);
            }
        }
    }

    /**
     * Compares the selected plan row with its stored version and returns a description of what
     * differs. It returns an empty string when there are no plan rows or nothing differs. A form
     * id of null or 0 yields the unsaved-plans message without any comparison; otherwise the
     * stored plans for all permitted organizations are loaded and matched by id.
     */
    private String checkChangeData() {
        DynamicObjectCollection planCollection = this.getModel().getEntryEntity("planentity");
        //若无共享方案，表格无数据，无需提醒
        if (planCollection.isEmpty()) {
            return "";
        }
        //获取当前所选的方案数据
        DynamicObject newPlan = getPlanObject(planCollection.get(getSelectRows()));
        StringBuilder msg = new StringBuilder();
        Long planId = (Long) getModel().getValue("id");
        if (planId == null || planId == 0) {
            String name = ResManager.loadKDString("新增共享方案均未保存！", "SharingPlanEdit_17", "taxc-tcvat", new Object[0]);
            msg.append(name);
            return msg.toString();
        } else {
            DynamicObject[] planObject = loadPlanDatas();
            // Stored plans are keyed by their id text so the current plan's id can be looked up,
            // and a plan missing from the map is reported as new.
            Map<String, DynamicObject> oldPlanMap = Arrays.stream(planObject).collect(Collectors.toMap((a) -> {
                return a.getString("id");
            }, (b) -> {
                return b;
            }));
            StringBuilder words = new StringBuilder();
            String newName = newPlan.getLocaleString("name").getLocaleValue();
            String id = newPlan.getString("id");
            //校验有无新增的方案
            if (!oldPlanMap.containsKey(id)) {
                String name = String.format(ResManager.loadKDString("共享方案（%s）为新增方案还未保存！", "SharingPlanEdit_18", "taxc-tcvat", new Object[0]), newName);
                if (StringUtil.isBlank(msg)) {
                    msg.append(name);
                } else {
                    msg.append(SEPARATOR).append(name);
                }
            } else {
                //规则/被共享组织可能是多条获取所有规则对象和被共享对象的id放到list中
                DynamicObject oldPlan = (DynamicObject) oldPlanMap.get(id);
                // Only rules that are set and enabled are compared on both sides, so a rule
                // disabled since saving is not counted as a change.
                List<String> ruleEntityList = (List) oldPlan.getDynamicObjectCollection("ruleentity").stream().filter(r -> {
                    return null != r.getDynamicObject("rule") && "1".equals(r.getString("rule.enable"));
                }).map((o) -> {
                    return o.getString("rule.id");
                }).collect(Collectors.toList());

                List<String> orgEntityList = (List) oldPlan.getDynamicObjectCollection("orgentity").stream().map((o) -> {
                    return o.getString("org_id");
                }).collect(Collectors.toList());

                String oldName = oldPlan.getLocaleString("name").getLocaleValue();
                String oldTaxPayerType = oldPlan.getString("taxpayertype");
                List<String> ruleList = new ArrayList<>();
                List<String> orgList = new ArrayList<>();
                // The current plan is built by getPlanObject from the selected row. Its rows with
                // no rule or no organization are left out, so blank lines added while editing do
                // not count as changes.
                DynamicObjectCollection ruleCol = newPlan.getDynamicObjectCollection("ruleentity");
                ruleCol.stream().filter(r -> null != r.getDynamicObject("rule") && "1".equals(r.getString("rule.enable"))).forEach(ruleRow -> {
                    ruleList.add(ruleRow.getString("rule.id"));
                });
                DynamicObjectCollection orgCol = newPlan.getDynamicObjectCollection("orgentity");
                orgCol.stream().filter((r) -> {
                    return null != r.getDynamicObject("org");
                }).forEach((orgRow) -> {
                    orgList.add(orgRow.getDynamicObject("org").getString("id"));
                });

                // isEqualCollection below compares element counts regardless of order, so
                // reordering rules or organizations is not a change, but adding a duplicate is.
                String newTaxPayerType = newPlan.getString("taxpayertype");
                //校验方案名称
                if (!StringUtil.equals(newName, oldName)) {
                    String name = ResManager.loadKDString("方案名称", "SharingPlanEdit_19", "taxc-tcvat", new Object[0]);
                    words.append(name).append(",");
                }
                if (!StringUtil.equals(newTaxPayerType, oldTaxPayerType)) {
                    String name = ResManager.loadKDString("适用纳税人类型", "SharingPlanEdit_20", "taxc-tcvat", new Object[0]);
                    words.append(name).append(",");
                }
                // Auto share is compared only when both plan objects define the property;
                // otherwise it is ignored.
                if (oldPlan.containsProperty("autoshar") && newPlan.containsProperty("autoshar")) {
                    String newAutoshar = newPlan.getString("autoshar");
                    String oldAutoshar = oldPlan.getString("autoshar");
                    if (!newAutoshar.equals(oldAutoshar)) {
                        String name = ResManager.loadKDString("自动共享", "SharingPlanEdit_21", "taxc-tcvat", new Object[0]);
                        words.append(name).append(",");
                    }
                }

                //校验共享规则卡片
                if (!CollectionUtils.isEqualCollection(ruleList, ruleEntityList)) {
                    String name = ResManager.loadKDString("共享规则卡片", "SharingPlanEdit_22", "taxc-tcvat", new Object[0]);
                    words.append(name).append(",");
                }
                //校验共享组织
                if (!CollectionUtils.isEqualCollection(orgList, orgEntityList)) {
                    String name = ResManager.loadKDString("被共享范围", "SharingPlanEdit_23", "taxc-tcvat", new Object[0]);
                    words.append(name).append(",");
                }
                // Each changed field appends its label and a comma, and the last comma is removed
                // before the header is prefixed. Example: a new name plus a different rule set
                // give "name,share rule card,", which becomes "Share plan (X) changed fields:
                // name,share rule card". When words is empty, nothing is appended and the result
                // stays empty.
                String name = String.format(ResManager.loadKDString("共享方案（%s）变更字段：", "SharingPlanEdit_24", "taxc-tcvat", new Object[0]), newName);
                if (StringUtil.isNotBlank(words)) {
                    words.deleteCharAt(words.lastIndexOf(","));
                    if (StringUtil.isBlank(msg)) {
                        msg.append(name).append(words);
                    } else {
                        msg.append(SEPARATOR).append(name).append(words);
                    }
                }
            }
            return msg.toString();
        }
    }

    /**
     * Returns true when the stored plan planRow differs from the object built from newRowPlan in
     * the fields listed by getPlanNeedChackFileds, in its enabled rules, or in its organizations.
     * A null or empty planRow gives false. Each pair is compared with isEqualCollection, so only
     * the multiset of values counts, not their order.
     */
    protected boolean isDataChange(DynamicObject newRowPlan, DynamicObject planRow) {
        if (ObjectUtils.isNotEmpty(planRow)) {
            DynamicObject newRowObject = getPlanObject(newRowPlan);
            List<String> ruleEntityList = (List) planRow.getDynamicObjectCollection("ruleentity").stream().filter((r) -> {
                return null != r.getDynamicObject("rule") && "1".equals(r.getString("rule.enable"));
            }).map((o) -> {
                return o.getString("rule.id");
            }).collect(Collectors.toList());
            List<String> orgEntityList = (List) planRow.getDynamicObjectCollection("orgentity").stream().map((o) -> {
                return o.getString("org.id");
            }).collect(Collectors.toList());
            List<String> planEntity = getPlanNeedChackFileds(planRow);
            List<String> ruleList = new ArrayList<>();
            List<String> orgList = new ArrayList<>();
            DynamicObjectCollection ruleCol = newRowObject.getDynamicObjectCollection("ruleentity");
            ruleCol.stream().filter((r) -> {
                return null != r.getDynamicObject("rule") && "1".equals(r.getString("rule.enable"));
            }).forEach((ruleRow) -> {
                ruleList.add(ruleRow.getString("rule.id"));
            });
            DynamicObjectCollection orgCol = newRowObject.getDynamicObjectCollection("orgentity");
            orgCol.stream().forEach((orgRow) -> {
                orgList.add(orgRow.getString("org.id"));
            });
            List<String> plan = getPlanNeedChackFileds(newRowObject);
            return !CollectionUtils.isEqualCollection(plan, planEntity) || !CollectionUtils.isEqualCollection(ruleList, ruleEntityList) || !CollectionUtils.isEqualCollection(orgList, orgEntityList);
        } else {
            return false;
        }
    }

    /**
     * Gives the plan's number, name, taxpayer type, auto-share flag and creating organization id
     * as strings, which isDataChange compares between the stored and the edited plan.
     */
    protected List<String> getPlanNeedChackFileds(DynamicObject planRow) {
        return Arrays.asList(planRow.getString("number"), planRow.getString("name"), planRow.getString("taxpayertype"), planRow.getString("autoshar"), planRow.getString("createorg.id"));
    }

    /**
     * For createorg, the picker is limited to the tax organizations of the tax-main records behind
     * the user's permitted organizations, the same lookup createNewPlan uses. When that lookup
     * finds nothing, the list stays empty and is still added as an "in" filter.
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        if (StringUtil.equalsIgnoreCase(event.getProperty().getName(), "createorg")) {
            List<Long> createOrgList = new ArrayList<>(10);
            TaxResult<List<Long>> result = PermDataServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId(), "40");
            if (null != result && result.getData().size() > 0) {
                TaxResult<List<DynamicObject>> orgIdList = TaxcMainDataServiceHelper.queryTaxcMainByOrgIds(result.getData());
                if (orgIdList.isSuccess() && orgIdList.getData().size() > 0) {
                    createOrgList = (List) orgIdList.getData().stream().map((o) -> {
                        return o.getLong("taxorg.id");
                    }).collect(Collectors.toList());
                }
            }
            event.getCustomQFilters().add(new QFilter("id", "in", createOrgList));
        }
    }

    /**
     * Cancels the organization picker with a message until a creating organization is chosen.
     * Otherwise it offers only subordinates of that organization whose first category row is
     * enabled with the plan's taxpayer type, that are not already in the entry, and that are among
     * all tax-main organization ids. The list's preset filters are cleared first so only these
     * apply.
     */
    protected void setOrgFilter(BeforeF7SelectEvent event) {
        DynamicObject org = (DynamicObject) getModel().getValue("createorg");
        if (org == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择创建组织。", "SbxSharePlanFormPlugin_5", "taxc-tcvat", new Object[0]));
            event.setCancel(true);
            return;
        }
        List<Long> orgList = new ArrayList();
        orgList.add(org.getLong("id"));
        List<Long> subOrgIds = OrgUnitServiceHelper.getAllSubordinateOrgs(OrgUtils.getLocalDefaultViewId(), orgList, true);
        subOrgIds = filterByCondition(subOrgIds);
        ((ListShowParameter) event.getFormShowParameter()).getListFilterParameter().getQFilters().clear();
        DynamicObjectCollection selectedOrgCollection = this.getModel().getEntryEntity("orgentity");
        // Only rows that have a primary key and an organization count as already chosen.
        List<Long> selectedOrgIds = (List) selectedOrgCollection.stream().filter((o) -> {
            return null != o.getPkValue() && o.getDynamicObject("org") != null;
        }).map((v) -> {
            return v.getLong("org.id");
        }).collect(Collectors.toList());
        event.getCustomQFilters().add(new QFilter("id", "not in", selectedOrgIds));
        event.getCustomQFilters().add(new QFilter("id", "in", subOrgIds.toArray()));
        event.getCustomQFilters().add(new QFilter("id", "in", TaxcMainDataServiceHelper.queryTaxcMainOrgIds().getData()));

    }

    /**
     * Keeps a record only when its first category row is enabled ("1") and carries the plan's
     * taxpayer type; records with no category rows are dropped. The tax organization ids of the
     * kept records replace the list passed in.
     */
    private List<Long> filterByCondition(List<Long> subOrgIds) {
        String synsrlx = (String) getModel().getValue("taxpayertype");
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(subOrgIds);
        subOrgIds = (List) result.getData().stream().filter((d) -> {
            DynamicObjectCollection categoryentryentity = d.getDynamicObjectCollection("categoryentryentity");
            if (EmptyCheckUtils.isEmpty(categoryentryentity)) {
                return false;
            } else {
                DynamicObject object = (DynamicObject) categoryentryentity.get(0);
                return Objects.equals(object.getString("enable"), "1") && Objects.equals(object.getString("taxpayertype"), synsrlx);
            }
        }).map((s) -> {
            return s.getLong("taxorg.id");
        }).collect(Collectors.toList());
        return subOrgIds;
    }

    /**
     * Narrows the rule picker to enabled public rules of the plan's creating organization and
     * taxpayer type, whose group's parent is ruleGroupParentID, excluding rules already in the
     * entry. The picker is cancelled with a message while no creating organization is set. The
     * group parent is also handed to the form as the "parent" custom parameter.
     */
    protected void setRuleFilter(BeforeF7SelectEvent event) {
        DynamicObjectCollection rules = getModel().getEntryEntity("ruleentity");
        List<Long> ruleIds = (List) rules.stream().filter((o) -> {
            return null != o.getPkValue() && o.getDynamicObject("rule") != null;
        }).map((v) -> {
            return v.getLong("rule.id");
        }).collect(Collectors.toList());
        QFilter ruleIdsFilter = new QFilter("id", "not in", ruleIds);
        DynamicObject createOrg = (DynamicObject) getModel().getValue("createorg");
        if (createOrg == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择创建组织。", "SbxSharePlanFormPlugin_5", "taxc-tcvat", new Object[0]));
            event.setCancel(true);
            return;
        }
        QFilter orgFilter = new QFilter("org", "=", createOrg.getLong("id"));
        QFilter ruletypeFilter = new QFilter("ruletype", "=", "public");
        QFilter taxpayertypeFilter = new QFilter("taxpayertype", "=", getModel().getValue("taxpayertype"));
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // The id text is parsed into a Long for the filter, so any override of ruleGroupParentID
        // must return a numeric string.
        QFilter groupIdFilter = new QFilter("group.parent", "=", Long.valueOf(ruleGroupParentID()));
        event.getCustomQFilters().add(orgFilter);
        event.getCustomQFilters().add(ruletypeFilter);
        event.getCustomQFilters().add(taxpayertypeFilter);
        event.getCustomQFilters().add(groupIdFilter);
        event.getCustomQFilters().add(ruleIdsFilter);
        event.getCustomQFilters().add(enableFilter);
        event.getFormShowParameter().setCustomParam("parent", ruleGroupParentID());
        ((ListShowParameter) event.getFormShowParameter()).setShowApproved(false);
    }

    /**
     * Protected so that a subclass can point the rule filter at another group parent.
     */
    protected String ruleGroupParentID() {
        return "1874049518841207808";
    }


    /**
     * Appends one plan row for a stored plan and fills its rule and organization entries. The
     * serialized plan kept in "olddata" holds the loaded state, while modifier and modify time are
     * set to the current user and now rather than copied. The new row is made current before the
     * entries are filled, because those rows are created under the current plan row. Only enabled
     * rules are shown but every stored organization is, and ruleentryid and orgentryid keep the
     * stored entry ids.
     */
    protected void innerLoadData(DynamicObject planRow) {
        int rowIndex = getModel().createNewEntryRow("planentity");
        getModel().setValue("id", planRow.get("id"), rowIndex);
        setCardViewField(planRow, rowIndex);
        getModel().setValue("creator", planRow.get("creator"), rowIndex);
        getModel().setValue("createtime", planRow.get("createtime"), rowIndex);
        getModel().setValue("modifier", RequestContext.get().getCurrUserId(), rowIndex);
        getModel().setValue("modifytime", new Date(), rowIndex);
        getModel().setValue("olddata", DynamicObjectSerializeUtil.serialize(new Object[]{planRow}, EntityMetadataCache.getDataEntityType(getSharePlanEntityName())), rowIndex);
        getModel().setEntryCurrentRowIndex("planentity", rowIndex);
        DynamicObjectCollection ruleCol = planRow.getDynamicObjectCollection("ruleentity");
        ruleCol.stream().filter((r) -> {
            return "1".equals(r.getString("rule.enable"));
        }).forEach((ruleRow) -> {
            int subRowIndex = getModel().createNewEntryRow("ruleentity");
            getModel().setValue("rule", ruleRow.get("rule"), subRowIndex);
            getModel().setValue("ruleentryid", ruleRow.get("id"), subRowIndex);
        });
        DynamicObjectCollection orgCol = planRow.getDynamicObjectCollection("orgentity");
        orgCol.stream().forEach((orgRow) -> {
            int subRowIndex = getModel().createNewEntryRow("orgentity");
            getModel().setValue("org", orgRow.get("org"), subRowIndex);
            getModel().setValue("orgentryid", orgRow.get("id"), subRowIndex);
        });
    }

    /**
     * Loads every share plan whose creating organization is among the user's permitted
     * organizations, newest first, with rule and organization entries in seq order. If the
     * permission lookup returns null or fails, the id list stays empty.
     */
    protected DynamicObject[] loadPlanDatas() {
        List<Long> orgIds = new ArrayList(10);
        TaxResult<List<Long>> result = PermDataServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId(), "40");
        if (result != null && result.isSuccess()) {
            orgIds = (List) result.getData();
        }
        return BusinessDataServiceHelper.load(getSharePlanEntityName(), "id,status,enable,ruleentity.seq,orgentity.seq,autoshar,number,name,taxpayertype,createorg,autoshar,ruleentity.rule,orgentity.org,creator,createtime,modifier,modifytime", new QFilter[]{new QFilter("createorg", "in", orgIds)}, "createtime desc,ruleentity.seq asc,orgentity.seq asc");
    }

    /**
     * Loads one plan by id with the same fields as loadPlanDatas. confirmCallBack treats a null
     * result as a row that was never saved.
     */
    protected DynamicObject loadPlanData(Long id) {
        return BusinessDataServiceHelper.loadSingle(getSharePlanEntityName(), "id,status,enable,ruleentity.seq,orgentity.seq,autoshar,number,name,taxpayertype,createorg,autoshar,ruleentity.rule,orgentity.org,creator,createtime,modifier,modifytime", new QFilter[]{new QFilter("id", "=", id)});
    }

    /**
     * Every load and serialized snapshot uses this name, so overriding it points the whole form at
     * another entity.
     */
    protected String getSharePlanEntityName() {
        return "tcvat_sbx_shareplan";
    }

    // 未保存的方案可选择创建组织和纳税人类型，已保存的方案不可修改
    protected void afterRestPlanName(Integer startRowIndex) {
        // An index of -1 is read as the first row. Only the row at that index is examined, and an
        // id of 0 marks it as unsaved.
        if (-1 == startRowIndex) {
            startRowIndex = 0;
        }
        DynamicObject[] planentities = this.getModel().getEntryEntity("planentity", startRowIndex, startRowIndex + 1);
        if(planentities!=null&&planentities.length>0) {
            if (planentities[0].getLong("id") == 0) {
                getView().setEnable(true, new String[]{"createorg", "taxpayertype"});
            } else {
                getView().setEnable(false, new String[]{"createorg", "taxpayertype"});
            }
        }
    }

    /**
     * Rejects the save when there are no plan rows or when two rows share a name under the same
     * creating organization. The key is the name followed by the organization id as text: two rows
     * named "Plan" under organization 100 both give "Plan100", so the second fails and its name is
     * reported. Every row must have a creating organization on its card.
     */
    protected boolean beforeSavePlan() {
        DynamicObjectCollection planentityCollection = this.getModel().getEntryEntity("planentity");
        int planCount = planentityCollection.getRowCount();
        if (planCount == 0) {
            getView().showErrorNotification(ResManager.loadKDString("当前数据为空。", "SbxSharePlanFormPlugin_6", "taxc-tcvat", new Object[0]));
            return false;
        } else {
            // 方案名称+创建组织不允许重复
            Set<String> planMap = new HashSet<>(planentityCollection.size());
            for (int row = 0; row < planentityCollection.size(); row++) {
                String planName = planentityCollection.get(row).getString("carname");
                String planCreateOrg = planentityCollection.get(row).getDynamicObject("carcreateorg").getString("id");
                String uniqueFields = planName + planCreateOrg;
                if (planMap.contains(uniqueFields)) {
                    String errMsg = String.format(ResManager.loadKDString("方案名称（%s）重复，请设置不同的方案名称。", "SbxSharePlanFormPlugin_7", "taxc-tcvat", new Object[0]), planName);
                    getView().showErrorNotification(errMsg);
                    return false;
                }
                planMap.add(uniqueFields);
            }
        }
        return true;
    }

    /**
     * The save and delete buttons are shown only while at least one plan row exists.
     */
    @Override
    protected void setVisible() {
        super.setVisible();
        int row = this.getModel().getEntryRowCount("planentity");
        if (row > 0) {
            getView().setVisible(Boolean.TRUE,"bar_save", "bar_del");
        } else {
            getView().setVisible(Boolean.FALSE,"bar_save", "bar_del");
        }
    }

    /**
     * Cancels the default detail view and instead opens the rule read-only in a new main tab,
     * using the form that RuleTypeStrategyEnum chooses from the rule's group. The group is read
     * from "tcvat_all_rule_config" by the picked primary key, so the rule must exist there for a
     * form to be chosen.
     */
    @Override
    public void accept(BeforeF7ViewDetailEvent beforeF7ViewDetailEvent) {
        beforeF7ViewDetailEvent.setCancel(true);
        Object pkId = beforeF7ViewDetailEvent.getPkId();
        DynamicObject prepayRuleObject = QueryServiceHelper.queryOne("tcvat_all_rule_config",
                "group", new QFilter[]{new QFilter("id", "=", pkId)});
        String formId = RuleTypeStrategyEnum.getStrategyByGroupId(prepayRuleObject.getString("group")).getFormId();
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(formId);
        showParameter.setPkId(pkId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        this.getView().showForm(showParameter);
    }
}
