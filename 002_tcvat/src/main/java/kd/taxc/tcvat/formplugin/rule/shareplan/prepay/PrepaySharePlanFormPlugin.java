/*
 * Drives a form for prepayment share plans: a list of plan rows (planentity), with the selected
 * plan's rules (ruleentity) and shared prepay projects (orgentity) shown in entry grids and stored
 * in tcvat_prepay_shareplan. innerLoadData copies a loaded plan into page rows and keeps a
 * serialized snapshot in the row's olddata. getPlanObject turns a page row back into a plan object
 * for saving and change comparison. The page-cache flag createplan decides whether a change of
 * createorg asks to clear both entries; code that sets createorg itself switches the flag to
 * "false" first. Saving is checked in beforeDoOperation and beforeSavePlan, and F7 lookups are
 * narrowed by the user's permitted organizations and by rows already chosen.
 */
package kd.taxc.tcvat.formplugin.rule.shareplan.prepay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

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
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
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
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.formplugin.shareplan.AbstractSharePlanFormPlugin;
import kd.taxc.tcvat.common.enums.RuleTypeStrategyEnum;
import kd.taxc.tcvat.common.enums.SharingPlanOperateEnum;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

/**
 * 预缴共享方案表单插件
 */
public class PrepaySharePlanFormPlugin extends AbstractSharePlanFormPlugin implements Consumer<BeforeF7ViewDetailEvent>, AfterF7SelectListener {
    /**
     * Joins the per-plan lines of the change summary built in checkChangeData, so each plan's
     * message starts on its own line.
     */
    private String SEPARATOR = System.getProperty("line.separator");

    /**
     * The createorg and prepayproject fields route their lookup filtering to beforeSavePlan's
     * sibling beforeF7Select here. The rule field routes its detail view to accept and its
     * selection result to afterF7Select. prepayproject also reports selections to afterF7Select,
     * which only acts on rule-entry fields.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        OrgEdit taxOrgEdit = this.getControl("createorg");
        taxOrgEdit.addBeforeF7SelectListener(this);
        BasedataEdit orgEntity = this.getControl("prepayproject");
        orgEntity.addBeforeF7SelectListener(this);
        BasedataEdit rule = (BasedataEdit) getView().getControl("rule");
        // accept is the Consumer implementation, so opening the detail of a chosen rule is
        // redirected to the rule's own form instead of the default view.
        rule.addBeforeF7ViewDetailListener(this::accept);
        rule.addAfterF7SelectListener(this);
        BasedataEdit prepayproject = (BasedataEdit) getView().getControl("prepayproject");
        prepayproject.addAfterF7SelectListener(this);
    }

    @Override
    protected void initData() {
        // planFieldMap pairs a plan field (key) with its card field on the plan row (value); the
        // cardSwitch branch of confirmCallBack copies each key's value from the stored plan into
        // the value field.
        super.initData();
        //共享组织与新建时组织字段不同,单独设置
        planFieldMap.put("createorg","carcreateorg");
    }

    /**
     * Wraps the inherited add with createplan off, so defaults written while the plan is created
     * do not open the clear-entries confirmation in propertyChanged. The flag is turned back on
     * afterwards for user edits.
     */
    @Override
    protected void planAdd(AfterDoOperationEventArgs args) {
        //新建方案, 设置默认值需要屏蔽propertyChange
        getPageCache().put("createplan", "false");
        super.planAdd(args);
        getPageCache().put("createplan", "true");
    }

    @Override
    protected void createNewPlan(int selectRow) {
        //新建共享方案获取默认创建组织
        super.createNewPlan(selectRow);
        // Stays null if the permission lookup fails or returns nothing. It becomes 0 when the
        // user's orgs and the enabled orgs share none, and otherwise takes the first org left
        // after the intersection.
        Long createOrg = null;
        TaxResult<List<Long>> result = PermDataServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId(), "10");
        // retainAll mutates the list inside the TaxResult, keeping only ids also present in the
        // enabled-org list; for example, permitted [5, 7, 9] and enabled [7, 9, 11] leave [7, 9],
        // so org 7 becomes the default.
        if (result.isSuccess() && result.getData().size() > 0) {
            //取启用的所有组织
            List<Long> enableOrgidList = OrgUnitServiceHelper.getAllOrgByViewNumber("10", false);
            //求两个list的交集
            result.getData().retainAll(enableOrgidList);
            createOrg = result.getData().size() > 0 ? result.getData().get(0) : Long.valueOf(0L);
        }
        // Writing createorg fires propertyChanged; its confirmation only runs when the page cache
        // holds createplan "true".
        this.getModel().setValue("createorg", createOrg);
    }

    /**
     * Only createorg changes are handled, and only while createplan is "true". The previous
     * value's id is parked in the page cache first so that confirmCallBack can put it back if the
     * user declines.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String key = e.getProperty().getName();
        if ("createorg".equals(key)) {
            String createplan = getPageCache().get("createplan");
            if ("true".equals(createplan)) {
                // An empty old value is stored as an empty string, so restoring after a decline
                // clears the field again. The taxpayertype test cannot match here because key is
                // already known to be createorg, so the id branch is taken.
                Object oldValue = e.getChangeSet()[0].getOldValue();
                if (null == oldValue) {
                    getPageCache().put("olddata", "");
                } else {
                    getPageCache().put("olddata", "taxpayertype".equals(key) ? oldValue.toString() : ((DynamicObject) oldValue).getString("id"));
                }
                // The field key doubles as the callback id, which is how confirmCallBack
                // recognises this dialog.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(key, this);
                showConfirmCallBack(confirmCallBacks);
            }
        }
    }

    /**
     * Counts rule rows that hold a rule and project rows that hold a prepay project; blank rows do
     * not count. No dialog is shown when both counts are zero, so the new organization simply
     * stands and nothing is cleared.
     */
    protected void showConfirmCallBack(ConfirmCallBackListener confirmCallBacks) {
        DynamicObjectCollection ruleEntity = this.getModel().getEntryEntity("ruleentity");
        long rule = ruleEntity.stream().filter(r -> null != r.getDynamicObject("rule")).count();
        DynamicObjectCollection orgEntity = this.getModel().getEntryEntity("orgentity");
        long org = orgEntity.stream().filter(r -> null != r.getDynamicObject("prepayproject")).count();
        //既没有共享规则也没有共享项目时无需确认
        if (rule == 0 && org == 0) {
            return;
        }
        // Maps the dialog's No and Yes results to custom captions; No means return to editing and
        // Yes confirms the change.
        Map<Integer, String> btnNameMaps = new HashMap<>(2);
        btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("返回编辑", "PrepaySharePlanFormPlugin_1", "taxc-tcvat", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "PrepaySharePlanFormPlugin_2", "taxc-tcvat", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.YesNo;
        //文本格式：修改“(创建组织)”将清空共享规则及共享项目，您确定要修改吗？
        String msg = String.format(ResManager.loadKDString("修改“%s”将清空共享规则及共享项目，" +
                "\r\n您确定要修改吗？", "PrepaySharePlanFormPlugin_3", "taxc-tcvat", new Object[0]), ResManager.loadKDString("创建组织", "PrepaySharePlanFormPlugin_4", "taxc-tcvat", new Object[0]));
        // The answer arrives asynchronously in confirmCallBack with callback id createorg.
        this.getView().showConfirm(msg, "", options, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        // Handles three cases by callback id: createorg (clear or revert), cardSwitch (restore the
        // row being left, then move to the target row), and anything else, which falls through to
        // the superclass handler.
        String fieldKey = messageBoxClosedEvent.getCallBackId();
        if (StringUtil.equalsIgnoreCase(fieldKey, "createorg")) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // 清空共享规则和共享项目
                this.getModel().deleteEntryData("ruleentity");
                this.getModel().deleteEntryData("orgentity");
                this.getView().invokeOperation("ruleadd");
                this.getView().invokeOperation("orgadd");
                DynamicObject createorg = (DynamicObject) this.getModel().getValue("createorg");
                // Returning here skips super.confirmCallBack when no organization is set; with an
                // organization the method continues and ends in the superclass handler.
                if (ObjectUtils.isEmpty(createorg)) {
                    return;
                }
            } else {
                // Reverts to the cached old id with the flag off, so the revert itself does not
                // raise the confirmation again. The flag is restored afterwards.
                getPageCache().put("createplan", "false");
                this.getModel().setValue("createorg", getPageCache().get("olddata"));
                getPageCache().put("createplan", "true");
            }
        }
        if (StringUtil.equalsIgnoreCase(fieldKey, "cardSwitch")) {
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                // Once the user confirms leaving a card, createplan is turned off, so the field
                // writes made while restoring the old row below do not trigger the createorg
                // confirmation.
                getPageCache().put("createplan", "false");
            }
        }
        if (StringUtil.equalsIgnoreCase(fieldKey, "cardSwitch")) {
            //切换卡片弹框处理
            if (MessageBoxResult.Yes.equals(messageBoxClosedEvent.getResult())) {
                //还原之前选中行数据
                String oldRow = getPageCache().get("oldRow");
                // oldRow and newRow are plan-row indexes the page cache must already hold as
                // numeric strings; Integer.parseInt fails on anything else.
                DynamicObjectCollection collection = getModel().getEntryEntity("planentity");
                DynamicObject oldObject = collection.get(Integer.parseInt(oldRow));
                // Discards unsaved edits on the row being left by reloading the stored plan. A
                // null result means the plan was never saved, so that row is removed instead.
                DynamicObject planRow = loadPlanData(oldObject.getLong("id"));
                if (null != planRow) {
                    // Captures the stored rule ids and project ids before the grids are cleared,
                    // because the rows are rebuilt from these lists.
                    List<String> ruleList = planRow.getDynamicObjectCollection("ruleentity").stream().map(o -> o.getString("rule.id")).collect(Collectors.toList());
                    List<String> orgList = planRow.getDynamicObjectCollection("orgentity").stream().map(o -> o.getString("prepayproject_id")).collect(Collectors.toList());
                    // 重置方案
                    oldObject.set("olddata", DynamicObjectSerializeUtil.serialize(new Object[]{planRow}, EntityMetadataCache.getDataEntityType(getSharePlanEntityName())));
                    for (Map.Entry<String, String> entry : planFieldMap.entrySet()) {
                        oldObject.set(entry.getValue(), planRow.get(entry.getKey()));
                    }
                    // Makes the old row current before rebuilding, so the rule and project rows
                    // created next are filled while it is the current plan.
                    getModel().setEntryCurrentRowIndex("planentity", Integer.parseInt(oldRow));
                    getModel().deleteEntryData("ruleentity");
                    ruleList.stream().forEach(o -> {
                        int subRowIndex = this.getModel().createNewEntryRow("ruleentity");
                        this.getModel().setValue("rule", Long.valueOf(o), subRowIndex);
                    });
                    getModel().deleteEntryData("orgentity");
                    orgList.stream().forEach(o -> {
                        int subRowIndex = this.getModel().createNewEntryRow("orgentity");
                        this.getModel().setValue("prepayproject", Long.valueOf(o), subRowIndex);
                    });
                    getView().updateView("planentity");
                } else {
                    getModel().deleteEntryRow("planentity", Integer.parseInt(oldRow));
                }
                //选中切换之后行
                selectListRow(Integer.parseInt(getPageCache().get("newRow")));
            } else {
                //选中之前行
                selectListRow(Integer.parseInt(getPageCache().get("oldRow")));
            }
            // Returns here so a cardSwitch answer is never passed on to the superclass handler.
            return;
        }
        // Reached for createorg answers that were not cut short above and for any other callback
        // id, such as orgDeleteConform or bar_close.
        super.confirmCallBack(messageBoxClosedEvent);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // On save, blank project rows and blank rule rows are deleted first, then the save is
        // cancelled with an error if either entry ends up empty. planName comes from the card-name
        // field of the plan row at getSelectRows().
        String operateKey = ((FormOperate) args.getSource()).getOperateKey();
        if (StringUtil.equalsIgnoreCase(operateKey, "save")) {
            String planName = getModel().getEntryEntity("planentity").get(getSelectRows()).getString("carname");
            DynamicObjectCollection orgentiy = getModel().getEntryEntity("orgentity");
            //过滤为空的行
            List<Integer> emptySeqList = orgentiy.stream().filter(o2 -> ObjectUtils.isEmpty(o2.getDynamicObject("prepayproject"))).map(o2 -> o2.getInt("seq")).collect(Collectors.toList());
            //删除为空的行
            for (int i = 1; i <= emptySeqList.size(); i++) {
                // Each deletion shifts later rows up by one, so the i-th deletion uses seq minus
                // i, which treats seq as the 1-based row position. For example, blank seqs 2 and 5
                // delete index 1, then index 3, which is the original fifth row after the first
                // removal.
                getModel().deleteEntryRow("orgentity", emptySeqList.get(i - 1) - i);
            }
            int orgentityCount = getModel().getEntryEntity("orgentity").getRowCount();
            if (orgentityCount == 0) {
                String errMsg = String.format(ResManager.loadKDString("方案（%s）配置有误，被共享项目为空，请至少选择一个被共享项目。", "PrepaySharePlanFormPlugin_6",
                        "taxc-tcvat", new Object[0]), planName);
                getView().showErrorNotification(errMsg);
                // Cancelling stops the save, so the user can fix the plan; the rule check below is
                // not reached.
                args.setCancel(true);
                return;
            }
            DynamicObjectCollection ruleentity = getModel().getEntryEntity("ruleentity");
            //过滤为空的行
            List<Integer> ruleEmptySeqList = ruleentity.stream().filter(o2 -> ObjectUtils.isEmpty(o2.getDynamicObject("rule")))
                    .map(o2 -> o2.getInt("seq")).collect(Collectors.toList());
            //删除为空的行
            for (int i = 1; i <= ruleEmptySeqList.size(); i++) {
                // Same shifting arithmetic as for the project rows, applied to the rule entry.
                getModel().deleteEntryRow("ruleentity", ruleEmptySeqList.get(i - 1) - i);
            }
            int ruleentityCount = getModel().getEntryEntity("ruleentity").getRowCount();
            if (ruleentityCount == 0) {
                String errMsg = String.format(ResManager.loadKDString("方案（%s）配置有误，共享规则为空，请至少选择一条共享规则。", "PrepaySharePlanFormPlugin_7",
                        "taxc-tcvat", new Object[0]), planName);
                getView().showErrorNotification(errMsg);
                args.setCancel(true);
                return;
            }
        }
        // Deleting a project row is always cancelled here and replaced by a confirmation naming
        // the project and the plan. The answer arrives with callback id orgDeleteConform, which
        // this class's confirmCallBack passes to the superclass.
        if (args.getSource() instanceof DeleteEntry) {
            DeleteEntry deleteEntry = (DeleteEntry) args.getSource();
            if ("deleteorg".equals(deleteEntry.getOperateKey())) {
                args.setCancel(true);
                EntryGrid entrye = (EntryGrid) getControl("orgentity");
                entrye.getSelectRows();
                // Builds the message from the first selected row only; with nothing selected,
                // index 0 of the empty selection array fails.
                DynamicObject row = getModel().getEntryRowEntity("orgentity", entrye.getSelectRows()[0]);
                String projectName = row.getString("prepayproject.name");
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("orgDeleteConform", this);
                Map<Integer, String> btnNameMaps = new HashMap<>();
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "SharingPlanEdit_8", "taxc-tcvat", new Object[0]));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确定", "SharingPlanEdit_9", "taxc-tcvat", new Object[0]));
                String msg = String.format(ResManager.loadKDString("是否将“%1$s”从“%2$s”方案的共享范围中剔除？", "SharingPlanEdit_10", "taxc-tcvat", new Object[0]),
                        projectName, getModel().getValue("planname"));
                this.getView().showConfirm(msg, "", MessageBoxOptions.OKCancel, ConfirmTypes.Save, confirmCallBacks, btnNameMaps);
            }
        }
        super.beforeDoOperation(args);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        // The user, number, creator organization and name are read from the model after the
        // operation has run, for use in the operation log messages below.
        String operateKey = args.getOperateKey();
        String userName = RequestContext.get().getUserName();
        Object number = getModel().getValue("number");
        DynamicObject createorg = (DynamicObject) getModel().getValue("createorg");
        OrmLocaleValue name = (OrmLocaleValue) getModel().getValue("name");
        if (StringUtil.equalsIgnoreCase(operateKey, "plandel")) {
            // After a plan is deleted, createplan is turned off so that field writes while the
            // form refreshes do not open the createorg confirmation.
            getPageCache().put("createplan", "false");
            Map<String, String> operateMap = SharingPlanOperateEnum.getOperateMap(args.getOperateKey());
            // A log entry is written only when SharingPlanOperateEnum knows the operation key and
            // the plan has a creator organization. createorg was read earlier, so its name is
            // available for the message.
            if (!operateMap.isEmpty() && getModel().getValue("createorg") != null) {
                //用户 %1$s 删除了编码为 %2$s 创建组织为 %3$s 的 %4$s 共享方案
                String msg = String.format(ResManager.loadKDString("用户 %1$s 删除了编码为 %2$s 创建组织为 %3$s 的 %4$s 共享方案", "PrepaySharePlanFormPlugin_5",
                        "taxc-tcvat", new Object[0]), userName, number, createorg.getString("name"), name.getLocaleValue());
                OperatorDialogUtils.operateDialog("zzs", "tcvat_prepay_shareplan_fo", operateMap.get("name"), msg);
            }
        }
        if (StringUtil.equalsIgnoreCase(operateKey, "save")) {
            OperationResult result = args.getOperationResult();
            // createplan is reset only after a successful save; a failed save leaves the flag as
            // it was.
            if (result.isSuccess()) {
                getPageCache().put("createplan", "false");
            }
            Map<String, String> operateMap = SharingPlanOperateEnum.getOperateMap(args.getOperateKey());
            // Same logging rule as for delete, with the edit-and-save message text.
            if (!operateMap.isEmpty() && getModel().getValue("createorg") != null) {
                //用户 %1$s 编辑保存了编码为 %2$s 创建组织为 %3$s 的 %4$s 共享方案
                String msg = String.format(ResManager.loadKDString("用户 %1$s 编辑保存了编码为 %2$s 创建组织为 %3$s 的 %4$s 共享方案", "PrepaySharePlanFormPlugin_10",
                        "taxc-tcvat", new Object[0]), userName, number, createorg.getString("name"), name.getLocaleValue());
                OperatorDialogUtils.operateDialog("zzs", "tcvat_prepay_shareplan_fo", operateMap.get("name"), msg);
            }
        }
        super.afterDoOperation(args);
    }

    /**
     * 检查方案变动数据
     */
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // 点击“关闭”时，需要提示所有未保存的数据，是否继续关闭(提供确定/取消，如果为确定，则直接关闭。
        // 注意：这里需判断所有未保存数据,并提示给用户所有未保存的方案都哪些)
        if (StringUtil.equalsIgnoreCase(evt.getItemKey(), "bar_close")) {
            // 变更的方案名称
            String resultMsg = checkChangeData();
            if (StringUtil.isNotBlank(resultMsg)) {
                evt.setCancel(true);
                // The bar_close answer goes through confirmCallBack to the superclass handler.
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("bar_close", this);
                Map<Integer, String> btnNameMaps = new HashMap<>(2);
                btnNameMaps.put(MessageBoxResult.No.getValue(), ResManager.loadKDString("返回编辑", "SharingPlanEdit_14", "taxc-tcvat", new Object[0]));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("直接退出", "SharingPlanEdit_15", "taxc-tcvat", new Object[0]));
                MessageBoxOptions options = MessageBoxOptions.YesNo;
                String msg = ResManager.loadKDString("检测到您有更改内容，是否不保存直接退出？\r\n若不保存，将丢失这些更改。",
                        "SharingPlanEdit_16", "taxc-tcvat", new Object[0]);
                this.getView().showConfirm(msg, resultMsg, options, ConfirmTypes.Default, confirmCallBacks, btnNameMaps);
            }
        }

    }

    /**
     * 校验修改/新增数据
     */
    private String checkChangeData() {
        // 所有方案
        DynamicObjectCollection planCollection = this.getModel().getEntryEntity("planentity");
        // An empty plan list means there is nothing to compare.
        if (planCollection.isEmpty()) {
            return "";
        }
        // 获取新的方案对象
        DynamicObject newPlan = getPlanObject(planCollection.get(getSelectRows()));
        StringBuilder msg = new StringBuilder();
        // 校验id是否存在，存在就说明是编辑，不存在就说明是新增操作
        Long planId = (Long) this.getModel().getValue("id");
        // A model id of null or 0 means the current plan was never saved, so a fixed notice is
        // returned without any field comparison.
        if (planId == null || planId.longValue() == 0L) {
            //新增共享方案均未保存！
            String name = ResManager.loadKDString("新增共享方案均未保存！", "SharingPlanEdit_17", "taxc-tcvat", new Object[0]);
            msg.append(name);
            return msg.toString();
        }
        // 获取数据库所有方案
        DynamicObject[] planObject = loadPlanDatas();
        // Indexes the stored plans the user may see by id; a plan whose creator organization is
        // outside the user's permitted orgs is missing here and is reported as new.
        Map<String, DynamicObject> oldPlanMap = Arrays.stream(planObject).collect(Collectors.toMap(a -> a.getString("id"), b -> b));
        StringBuilder words = new StringBuilder();
        // 比较历史数据
        String newName = newPlan.getLocaleString("name").getLocaleValue();
        String id = newPlan.getString("id");
        if (!oldPlanMap.containsKey(id)) {
            //共享方案（%s）为新增方案还未保存！
            String name = String.format(ResManager.loadKDString("共享方案（%s）为新增方案还未保存！", "SharingPlanEdit_18", "taxc-tcvat", new Object[0]), newName);
            if (StringUtil.isBlank(msg)) {
                msg.append(name);
            } else {
                msg.append(SEPARATOR).append(name);
            }
        } else {
            // 如果存在就比较一下方案名称有没有修改
            DynamicObject oldPlan = oldPlanMap.get(id);
            //获取历史数据的共享规则id集合
            List<String> ruleEntityList = oldPlan.getDynamicObjectCollection("ruleentity").
                    stream().filter(r -> !ObjectUtils.isEmpty(r.getDynamicObject("rule"))
                            && "1".equals(r.getString("rule.enable")))
                    .map(o -> o.getString("rule.id")).collect(Collectors.toList());
            //获取历史数据的被共享项目id集合
            List<String> orgEntityList = oldPlan.getDynamicObjectCollection("orgentity").stream().map(o -> o.getString("prepayproject.id")).collect(Collectors.toList());
            String oldName = oldPlan.getLocaleString("name").getLocaleValue();
            List<String> ruleList = new ArrayList<>();
            List<String> orgList = new ArrayList<>();
            //获取新方案的共享规则id集合
            DynamicObjectCollection ruleCol = newPlan.getDynamicObjectCollection("ruleentity");
            ruleCol.stream().filter(r -> !ObjectUtils.isEmpty(r.getDynamicObject("rule"))
                            && "1".equals(r.getString("rule.enable")))
                    .forEach(ruleRow -> ruleList.add(ruleRow.getString("rule.id")));
            //获取新方案的被共享项目id集合
            DynamicObjectCollection orgCol = newPlan.getDynamicObjectCollection("orgentity");
            // Blank project rows are skipped on the edited side; the stored side maps every row's
            // project id.
            orgCol.stream().filter(r -> !ObjectUtils.isEmpty(r.getDynamicObject("prepayproject"))).forEach(orgRow -> orgList.add(orgRow.getDynamicObject("prepayproject").getString("id")));
            //对比变更字段
            if (!StringUtil.equals(newName, oldName)) {
                //方案名称
                String name = ResManager.loadKDString("方案名称", "SharingPlanEdit_19", "taxc-tcvat", new Object[0]);
                words.append(name).append(",");
            }
            //对比变更自动共享
            if (oldPlan.containsProperty("entryautoshar") && newPlan.containsProperty("entryautoshar")) {
                String newAutoshar = newPlan.getString("entryautoshar");
                String oldAutoshar = oldPlan.getString("entryautoshar");
                if (!newAutoshar.equals(oldAutoshar)) {
                    //自动共享
                    String name = ResManager.loadKDString("自动共享", "SharingPlanEdit_21", "taxc-tcvat", new Object[0]);
                    words.append(name).append(",");
                }
            }
            // isEqualCollection ignores order but counts repeats, so reordering rules is no change
            // while adding a duplicate is one; for example, [r1, r2] against [r2, r1] is equal,
            // [r1, r1] against [r1] is not.
            if (!CollectionUtils.isEqualCollection(ruleList, ruleEntityList)) {
                //对比变更共享规则卡片
                String name = ResManager.loadKDString("共享规则卡片", "SharingPlanEdit_22", "taxc-tcvat", new Object[0]);
                words.append(name).append(",");
            }
            if (!CollectionUtils.isEqualCollection(orgList, orgEntityList)) {
                //共享项目范围
                String name = ResManager.loadKDString( "共享项目范围", "PrepaySharePlanFormPlugin_9","taxc-tcvat", new Object[0]);
                words.append(name).append(",");
            }
            //共享方案（%s）变更字段：
            String name = String.format(ResManager.loadKDString("共享方案（%s）变更字段：", "SharingPlanEdit_24", "taxc-tcvat", new Object[0]), newName);
            if (StringUtil.isNotBlank(words)) {
                // Each field name was appended with a trailing comma, so the last comma is
                // removed; for example, "方案名称,共享项目范围," becomes "方案名称,共享项目范围" after the plan
                // heading.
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

    /**
     * Returns false when no stored plan is given. Otherwise it returns true when the number and
     * name pair, the enabled rule ids or the project ids of the edited row differ from the stored
     * plan, each compared ignoring order.
     */
    protected boolean isDataChange(DynamicObject newRowPlan, DynamicObject planRow) {
        if (ObjectUtils.isNotEmpty(planRow)) {
            DynamicObject newRowObject = getPlanObject(newRowPlan);
            //获取历史数据的共享规则id集合
            List<String> ruleEntityList = planRow.getDynamicObjectCollection("ruleentity").stream().filter(r -> !ObjectUtils.isEmpty(r.getDynamicObject("rule")) && "1".equals(r.getString("rule.enable"))).map(o -> o.getString("rule.id")).collect(Collectors.toList());
            //获取历史数据的被共享项目ID集合
            List<String> orgEntityList = planRow.getDynamicObjectCollection("orgentity").stream().map(o -> o.getString("prepayproject.id")).collect(Collectors.toList());
            //获取历史数据的方案编码和名称
            List<String> planEntity = Arrays.asList(planRow.getString("number"), planRow.getString("name"));
            List<String> ruleList = new ArrayList<>();
            List<String> orgList = new ArrayList<>();
            //获取新方案的共享规则id集合
            DynamicObjectCollection ruleCol = newRowObject.getDynamicObjectCollection("ruleentity");
            ruleCol.stream().filter(r -> !ObjectUtils.isEmpty(r.getDynamicObject("rule")) && "1".equals(r.getString("rule.enable"))).forEach(ruleRow -> ruleList.add(ruleRow.getString("rule.id")));
            //获取新方案的被共享项目id集合
            DynamicObjectCollection orgCol = newRowObject.getDynamicObjectCollection("orgentity");
            // Every project row is mapped here, blank ones included, so a blank row yields an id
            // that the stored list does not contain and counts as a change.
            orgCol.stream().forEach(orgRow -> orgList.add(orgRow.getString("prepayproject.id")));
            // 获取新方案的方案编码和名称
            List<String> plan = Arrays.asList(newRowObject.getString("number"), newRowObject.getString("name"));
            // 方案编码名称、共享规则、被共享项目任一变动即视为有变动
            if (!CollectionUtils.isEqualCollection(plan, planEntity) || !CollectionUtils.isEqualCollection(ruleList, ruleEntityList) || !CollectionUtils.isEqualCollection(orgList, orgEntityList)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent event) {
        super.beforeF7Select(event);
        // The prepay project lookup hides projects already present in rows that have a primary
        // key. It is limited to the user's permitted orgs when that lookup succeeds, and only
        // offers projects whose projectstatus is "going" and status is "C".
        if (StringUtil.equalsIgnoreCase(event.getProperty().getName(), "prepayproject")) {
            //不包含已经选过的数据
            List<QFilter> qFilters = new ArrayList<>(10);
            DynamicObjectCollection prepayProjectCollection = this.getModel().getEntryEntity("orgentity");
            List<Long> prepayProjectId = prepayProjectCollection.stream().filter(o -> o.getPkValue() != null && o.getDynamicObject("prepayproject") != null)
                    .map(v -> v.getLong("prepayproject.id")).collect(Collectors.toList());
            qFilters.add(new QFilter("id", "not in", prepayProjectId));
            //当前用户有权限组织的数据
            TaxResult<List<Long>> result = PermDataServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId(), "10");
            // When the permission lookup fails or is empty, no organization filter is added, so
            // the other filters alone decide what is shown.
            if (result.isSuccess() && result.getData().size() > 0) {
                qFilters.add(new QFilter("org", "in", result.getData()));
            }
            qFilters.add(new QFilter("projectstatus", "=", "going"));
            qFilters.add(new QFilter("status", "=", "C"));
            event.getCustomQFilters().addAll(qFilters);
        }
        if (StringUtil.equalsIgnoreCase(event.getProperty().getName(), "createorg")) {
            // The creator organization lookup is limited to orgs that are both permitted and
            // enabled, the same intersection used for the default in createNewPlan. If the
            // permission lookup fails, the filter uses an empty id list.
            List<Long> createOrgList = new ArrayList<>(10);
            TaxResult<List<Long>> result = PermDataServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId(), "10");
            if (result.isSuccess() && result.getData().size() > 0) {
                //取启用的所有组织
                List<Long> enableOrgidList = OrgUnitServiceHelper.getAllOrgByViewNumber("10", false);
                //求两个list的交集
                result.getData().retainAll(enableOrgidList);
                createOrgList = result.getData();
            }
            event.getCustomQFilters().add(new QFilter("id", "in", createOrgList));
        }
    }

    @Override
    public void afterF7Select(AfterF7SelectEvent afterF7SelectEvent) {
        // Nothing happens when the selection is closed without a value.
        if (afterF7SelectEvent.getInputValues().size() == 0) {
            return;
        }
        // Only selections made in the rule entry are checked; prepayproject selections come from
        // orgentity and pass through.
        String entryKey = ((BasedataEdit) afterF7SelectEvent.getSource()).getEntryKey();
        if ("ruleentity".equalsIgnoreCase(entryKey)) {
            // Only the first selected value is checked. When checkRuleData rejects it, the current
            // rule row is deleted via ruledel and a fresh row is added via ruleadd.
            boolean flag = checkRuleData(Collections.singletonList(Long.valueOf(afterF7SelectEvent.getInputValues().get(0).toString())));
            if (flag) {
                return;
            }
            getView().invokeOperation("ruledel");
            getView().invokeOperation("ruleadd");
        }
    }

    /**
     * 同一预缴项目类型的规则只能选一个进行共享(主表特性)，否则共享规则选择成功后自动删除已选分录行
     */
    private boolean checkRuleData(List<Long> ruleid) {
        // Reads the prepay type of each given rule's prepay project from tcvat_rule_prepay. It
        // returns false, after an error notification, when two rules share a type; otherwise it
        // returns true, including when the query finds nothing.
        DynamicObjectCollection query = QueryServiceHelper.query("tcvat_rule_prepay", "prepayproject.prepaytype as prepaytype", new QFilter[]{new QFilter("id", "in", ruleid)});
        boolean anyMatch = query.stream().collect(Collectors.groupingBy(rs -> rs.get("prepaytype"))).values().stream().anyMatch(p -> p.size() > 1);
        if (anyMatch) {
            getView().showErrorNotification(ResManager.loadKDString("同一个预缴项目类型的规则仅能选择一个进行共享，请重新选择。", "PrepayRuleF7Plugin_0", "taxc-tcvat", new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Rule lookup requires a creator organization; without one the lookup is cancelled with an
     * error. Otherwise it offers public, enabled rules of that organization in the fixed group
     * parent that are not already chosen.
     */
    protected void setRuleFilter(BeforeF7SelectEvent event) {
        if (ObjectUtils.isEmpty(getModel().getValue("createorg"))) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择创建组织。", "SbxSharePlanFormPlugin_5", "taxc-tcvat", new Object[0]));
            event.setCancel(true);
            return;
        }
        // 已选创建组织
        DynamicObject createOrg = (DynamicObject) getModel().getValue("createorg");
        QFilter orgFilter = new QFilter("org", "=", createOrg.getLong("id"));
        QFilter ruletypeFilter = new QFilter("ruletype", "=", "public");
        QFilter enableFilter = new QFilter("enable", "=", "1");
        // 规则过滤已经选过的规则
        DynamicObjectCollection rules = getModel().getEntryEntity("ruleentity");
        // Only rows with a primary key and a rule count as chosen, so blank rule rows do not hide
        // anything from the list.
        List<Long> ruleIds = rules.stream().filter(o -> o.getPkValue() != null && o.getDynamicObject("rule") != null)
                .map(v -> v.getLong("rule.id")).collect(Collectors.toList());
        QFilter ruleIdsFilter = new QFilter("id", "not in", ruleIds);
        QFilter groupIdFilter = new QFilter("group.parent", "=", 1870275165167180800L);
        event.getCustomQFilters().add(orgFilter);
        event.getCustomQFilters().add(ruletypeFilter);
        event.getCustomQFilters().add(groupIdFilter);
        event.getCustomQFilters().add(ruleIdsFilter);
        event.getCustomQFilters().add(enableFilter);
        // The same group parent id used in groupIdFilter is handed to the list form as the custom
        // parameter "parent".
        event.getFormShowParameter().setCustomParam("parent", "1870275165167180800");
        ((ListShowParameter) event.getFormShowParameter()).setShowApproved(false);
        ListShowParameter formShowParameter = (ListShowParameter) event.getFormShowParameter();
        // The list form also runs PrepayRuleF7Plugin, added here by its class name.
        formShowParameter.addCustPlugin("kd.taxc.tcvat.formplugin.rule.shareplan.prepay.PrepayRuleF7Plugin");
    }

    /**
     * 获取当前方案
     */
    protected DynamicObject[] loadPlanDatas() {
        // Loads every plan whose creator organization is among the user's permitted orgs, newest
        // first, with rule and project rows in seq order. If the permission lookup fails, the id
        // list stays empty.
        List<Long> orgIdList = new ArrayList<>(10);
        TaxResult<List<Long>> result = PermDataServiceHelper.getUserHasPermOrgs(RequestContext.get().getCurrUserId(), "10");
        if (result.isSuccess() && result.getData().size() > 0) {
            orgIdList = result.getData();
        }
        return BusinessDataServiceHelper.load("tcvat_prepay_shareplan",
                "id,status,enable,createorg,number,name,creator,createtime,modifier,modifytime,ruleentity.seq,orgentity.seq," +
                        "ruleentity.rule,ruleentity.rule.prepayproject,orgentity.prepayproject,orgentity.org",
                new QFilter[]{new QFilter("createorg", "in", orgIdList)}, "createtime desc,ruleentity.seq asc,orgentity.seq asc");
    }

    /**
     * 根据id加载指定方案
     */
    protected DynamicObject loadPlanData(Long id) {
        // Loads one plan by id with the same fields as loadPlanDatas; the cardSwitch branch of
        // confirmCallBack treats a null result as a plan that was never saved.
        return BusinessDataServiceHelper.loadSingle("tcvat_prepay_shareplan",
                "id,status,enable,createorg,number,name,creator,createtime,modifier,modifytime,ruleentity.seq,orgentity.seq," +
                        "ruleentity.rule,ruleentity.rule.prepayproject,orgentity.prepayproject,orgentity.org",
                new QFilter[]{new QFilter("id", "=", id)});
    }

    /**
     * 获取共享方案entityname
     */
    protected String getSharePlanEntityName() {
        // Used both to create new plan objects and to serialize the olddata snapshots.
        return "tcvat_prepay_shareplan";
    }

    /**
     * 驱动页面数据
     */
    protected void innerLoadData(DynamicObject row) {
        // Appends a plan row and fills it from the stored plan. The modifier and modify time are
        // set to the current user and the current moment, not the stored values.
        int rowIndex = this.getModel().createNewEntryRow("planentity");
        getModel().setValue("id", row.get("id"), rowIndex);
        // 设置方案卡片字段
        setCardViewField(row, rowIndex);
        getModel().setValue("creator", row.get("creator"), rowIndex);
        getModel().setValue("createtime", row.get("createtime"), rowIndex);
        getModel().setValue("modifier", RequestContext.get().getCurrUserId(), rowIndex);
        getModel().setValue("modifytime", new Date(), rowIndex);
        // The serialized plan becomes the row's olddata snapshot, kept for later comparison.
        getModel().setValue("olddata", DynamicObjectSerializeUtil.serialize(new Object[]{row}, EntityMetadataCache.getDataEntityType(getSharePlanEntityName())), rowIndex);
        // The new row is made current before the rule and project rows are created, so they are
        // filled while this plan is selected.
        getModel().setEntryCurrentRowIndex("planentity", rowIndex);
        //获取共享规则
        DynamicObjectCollection ruleCol = row.getDynamicObjectCollection("ruleentity");
        //填充启用的共享规则分录
        ruleCol.stream().filter(r -> "1".equalsIgnoreCase(r.getString("rule.enable"))).forEach(ruleRow -> {
            int subRowIndex = this.getModel().createNewEntryRow("ruleentity");
            this.getModel().setValue("rule", ruleRow.get("rule"), subRowIndex);
            // ruleentryid and orgentryid keep the stored entry-row ids, which getPlanObject copies
            // back as row ids when it rebuilds the entries.
            this.getModel().setValue("ruleentryid", ruleRow.get("id"), subRowIndex);
            this.getModel().setValue("project", ruleRow.get("rule.prepayproject.id"), subRowIndex);
        });
        //获取被共享项目
        DynamicObjectCollection orgCol = row.getDynamicObjectCollection("orgentity");
        //填充被共享项目分录
        orgCol.stream().forEach(orgRow -> {
            int subRowIndex = this.getModel().createNewEntryRow("orgentity");
            // The org column is filled from the prepay project's own organization, so it always
            // follows the chosen project.
            this.getModel().setValue("org", orgRow.getDynamicObject("prepayproject").getLong("org.id"), subRowIndex);
            this.getModel().setValue("orgentryid", orgRow.get("id"), subRowIndex);
            this.getModel().setValue("prepayproject", orgRow.get("prepayproject"), subRowIndex);
        });
    }

    /**
     * 重置方案名称后异步操作
     */
    protected void afterRestPlanName(Integer startRowIndex) {
        // A start index of -1 is read as the first row. Only that single plan row is examined.
        if (-1 == startRowIndex) {
            startRowIndex = 0;
        }
        DynamicObject[] planentities = this.getModel().getEntryEntity("planentity", startRowIndex, startRowIndex + 1);
        if (planentities == null || planentities.length <= 0) {
            return;
        }
        //未保存的方案才允许修改创建组织
        if (planentities[0].getLong("id") == 0L) {
            getView().setEnable(true, new String[]{"createorg"});
        } else {
            getView().setEnable(false, new String[]{"createorg"});
        }
    }

    /**
     * 保存前校验方案
     * 1.创建组织未审核或不可用，无法执行
     * 2.方案为空，无法执行
     * 3.方案名称相同，无法执行
     * 4.同一预缴项目类型的规则重复，无法执行
     */
    protected boolean beforeSavePlan() {
        // 校验当前核算组织是否为可用的核算组织
        DynamicObject createOrg = (DynamicObject) this.getModel().getValue("createorg");
        // The organization check is skipped when no creator organization is set. An organization
        // that TaxcMainDataServiceHelper does not report as a tax main org stops the save with an
        // error.
        if (createOrg != null) {
            Boolean isTaxMainOrg = (Boolean) TaxcMainDataServiceHelper.isTaxcMainByOrgId(createOrg.getLong("id")).getData();
            // 当前核算组织未审核或不可用
            if (!isTaxMainOrg) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前核算组织未审核或不可用，无法执行当前操作。", "PrepaySharePlanFormPlugin_8", "taxc-tcvat", new Object[0]));
                return false;
            }
        }
        DynamicObjectCollection planentityCollection = this.getModel().getEntryEntity("planentity");
        int planCount = planentityCollection.getRowCount();
        // 当前单据没有方案
        if (planCount == 0) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前数据为空。", "SbxSharePlanFormPlugin_6", "taxc-tcvat", new Object[0]));
            return false;
        }
        // 方案名称唯一性校验
        Set<String> planMap = new HashSet<>(planentityCollection.size());
        // Names must be unique per creator organization. The key is the name text followed by the
        // org id, so plan "A" in org 123 gives "A123", and a second "A" in org 123 is rejected
        // while "A" in org 456 is allowed.
        for (int row = 0; row < planentityCollection.size(); row++) {
            String planName = planentityCollection.get(row).getString("carname");
            String planCreateOrg = planentityCollection.get(row).getDynamicObject("carcreateorg").getString("id");
            String uniqueFields = planName + planCreateOrg;
            // 方案名称重复
            if (planMap.contains(uniqueFields)) {
                String errMsg = String.format(ResManager.loadKDString("方案名称（%s）重复，请设置不同的方案名称。", "SbxSharePlanFormPlugin_7",
                        "taxc-tcvat", new Object[0]), planName);
                getView().showErrorNotification(errMsg);
                return false;
            } else {
                planMap.add(uniqueFields);
            }
        }
        //共享规则（主表），同一个预缴项目类型的规则仅能选一个进行共享
        DynamicObjectCollection ruleEntity = this.getModel().getEntryEntity("ruleentity");
        if (ruleEntity != null && !ruleEntity.isEmpty()) {
            // Rules whose project has no prepay type are left out. The rest are grouped by type,
            // and any group with two or more rules fails the check.
            boolean anyMatch = ruleEntity.stream().filter(p -> StringUtil.isNotBlank(p.getString("project.prepaytype"))).collect(Collectors.groupingBy(rs -> rs.get("project.prepaytype"))).values().stream().anyMatch(p -> p.size() > 1);
            if (anyMatch) {
                this.getView().showErrorNotification(ResManager.loadKDString("同一个预缴项目类型的规则仅能选择一个进行共享，请重新选择。", "PrepayRuleF7Plugin_0", "taxc-tcvat", new Object[0]));
                return false;
            }
        }
        return true;
    }

    /**
     * 获取方案model数据
     *
     * @param row 前端页面row行
     */
    @Override
    protected DynamicObject getPlanObject(DynamicObject row) {
        // An id that is null or not positive marks a new plan, which starts from an empty object
        // with the row's creator and creation time. A saved plan is reloaded so its stored values
        // form the base before the row's fields are applied.
        Long planId = row.getLong("id");
        DynamicObject planObject = BusinessDataServiceHelper.newDynamicObject(getSharePlanEntityName());
        if (ObjectUtils.isEmpty(planId) || planId <= 0L) {
            // 新增方案
            planObject.set("creator", row.get("creator"));
            planObject.set("createtime", row.get("createtime"));
        } else {
            // 编辑方案，重新加载
            planObject = loadPlanData(planId);
        }
        // 方案数据设置
        setPlanField(planObject, row);
        // 修改人和修改时间取页面行数据
        planObject.set("modifier", row.get("modifier"));
        planObject.set("modifytime", row.get("modifytime"));
        // 默认状态为已审核、表示启用
        planObject.set("status", "C");
        planObject.set("enable", 1);
        // 共享规则
        DynamicObjectCollection ruleCol = row.getDynamicObjectCollection("ruleentity");
        DynamicObjectCollection ruleCollection = planObject.getDynamicObjectCollection("ruleentity");
        // Both entries are cleared and rebuilt from the page rows, so the saved plan holds exactly
        // the rows on screen, in screen order.
        ruleCollection.clear();
        // The indexes run from 0 to size minus 1 and become seq, so seq is 0-based here; a row
        // with ruleentryid keeps its stored entry id.
        Stream.iterate(0, i -> i + 1).limit(ruleCol.size()).forEach(index -> {
            DynamicObject rule = ruleCol.get(index);
            DynamicObject ruleRow = ruleCollection.addNew();
            ruleRow.set("seq", index);
            ruleRow.set("id", rule.get("ruleentryid"));
            ruleRow.set("rule", rule.get("rule"));
        });
        // 被共享项目
        DynamicObjectCollection orgCol = row.getDynamicObjectCollection("orgentity");
        DynamicObjectCollection orgCollection = planObject.getDynamicObjectCollection("orgentity");
        orgCollection.clear();
        Stream.iterate(0, i -> i + 1).limit(orgCol.size()).forEach(index -> {
            DynamicObject org = orgCol.get(index);
            DynamicObject orgRow = orgCollection.addNew();
            orgRow.set("seq", index);
            orgRow.set("id", org.get("orgentryid"));
            orgRow.set("prepayproject", org.get("prepayproject"));
            // The project row's org is taken from the chosen prepay project's organization rather
            // than from the page's org column.
            orgRow.set("org", org.get("prepayproject.org.id"));
        });
        return planObject;
    }

    @Override
    protected void setVisible() {
        //设置公共按钮
        super.setVisible();
        //设置个性按钮，无方案，隐藏保存、删除
        int row = this.getModel().getEntryRowCount("planentity");
        // Save and delete buttons show only when at least one plan row exists.
        if (row > 0) {
            this.getView().setVisible(Boolean.TRUE, "bar_save", "bar_del");
        } else {
            this.getView().setVisible(Boolean.FALSE, "bar_save", "bar_del");
        }
    }

    @Override
    public void accept(BeforeF7ViewDetailEvent beforeF7ViewDetailEvent) {
        // Replaces the default detail view: the rule's group is read from tcvat_all_rule_config
        // and RuleTypeStrategyEnum maps that group to the form that edits this rule type. The rule
        // then opens read-only in a new main tab.
        beforeF7ViewDetailEvent.setCancel(true);
        Object pkId = beforeF7ViewDetailEvent.getPkId();
        DynamicObject prepayRuleObject = QueryServiceHelper.queryOne("tcvat_all_rule_config", "group", new QFilter[]{new QFilter("id", "=", pkId)});
        String formId = RuleTypeStrategyEnum.getStrategyByGroupId(prepayRuleObject.getString("group")).getFormId();
        BillShowParameter showParameter = new BillShowParameter();
        showParameter.setFormId(formId);
        showParameter.setPkId(pkId);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setStatus(OperationStatus.VIEW);
        getView().showForm(showParameter);
    }
}
