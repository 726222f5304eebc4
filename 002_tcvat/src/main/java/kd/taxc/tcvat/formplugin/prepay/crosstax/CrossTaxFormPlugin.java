/*
 * Drives the cross-region inspection form: it fills and validates the tax organization, narrows
 * the project, contract and tax-org pickers, checks the inspected amount against the contract, and
 * moves the record's checkstatus through its states. Saving is split over two hooks that share the
 * page cache: beforeDoOperation stores the saved amount and contract id, and afterDoOperation,
 * once the save succeeds, uses them to adjust the contracts' cumulative amounts. The status
 * actions (check, delay, feedback, trash and their cancels) run after their operation key
 * completes. Each action only changes model values and shows a notification.
 */
package kd.taxc.tcvat.formplugin.prepay.crosstax;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.control.events.AttachmentMarkListener;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.DateEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.errorcode.TaxcErrorCode;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.tcvat.business.service.OrgService;
import kd.taxc.tcvat.business.service.crosstax.CrossTaxService;
import kd.taxc.tcvat.common.constant.CrossTaxConstant;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 跨区域报验单表单插件
 *
 */
public class CrossTaxFormPlugin extends AbstractFormPlugin implements BeforeF7SelectListener, AfterF7SelectListener, ClickListener, UploadListener, AttachmentMarkListener, CrossTaxConstant {
    /**
     * SQL prefix that selects the entry ids of contract rows; contractNoListener appends the
     * chosen project's masterid to finish the statement.
     */
    private static final String QUERY_CONTRACT_ENTRYID = "select a.fentryid as entryid from t_tcvat_contract_info a where a.fid = ";

    /**
     * Each key in pops gets both F7 listeners. taxorg and baseproject get only the before-select
     * listener, so afterF7Select never fires for them.
     */
    @Override
    public void registerListener(EventObject e) {
        pops.forEach(s -> {
            BasedataEdit type = (BasedataEdit)this.getControl(s);
            type.addBeforeF7SelectListener(this);
            type.addAfterF7SelectListener(this);
        });
        BasedataEdit taxorg = (BasedataEdit)this.getControl("taxorg");
        taxorg.addBeforeF7SelectListener(this);
        BasedataEdit taxation = (BasedataEdit)this.getControl("baseproject");
        taxation.addBeforeF7SelectListener(this);
    }

    /**
     * 数据新建后事件
     *
     * @param e 事件
     */
    public void afterCreateNewData(EventObject e) {
        // fillTaxorg runs first so that checkOrg can clear the tax org it just filled if the
        // license check rejects it.
        this.fillTaxorg();
        this.checkOrg();
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        // The contract totals are adjusted only after a Save whose result is present and
        // successful, so a failed save leaves the contracts alone.
        if (evt.getSource() instanceof Save && evt.getOperationResult() != null && evt.getOperationResult().isSuccess()) {
            //保存成功后同步更新合同的累计报验金额
            this.updateContractTotalAmount();
        }
        // The status actions run after the operation itself and then act on the current model
        // values.
        String itemKey = evt.getOperateKey();
        switch (itemKey) {
            case "check": // 报验
                this.check();
                break;
            case "cancel_check": // 取消报验
                this.cancelCheck();
                break;
            case "feedback": // 反馈
                this.feedback();
                break;
            case "cancel_feedback": // 取消反馈
                this.cancelFeedback();
                break;
            case "delay": // 延期
                this.delay();
                break;
            case "cancel_delay": // 取消延期
                this.cancelDelay();
                break;
            case "trash": // 作废
                this.trash();
                break;
            case "cancel_trash": // 取消作废
                this.cancelTrash();
                break;
            default:
                break;
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        Object source = args.getSource();
        // The page cache holds only strings, so the amount and contract id are written as text
        // here and parsed back in updateContractTotalAmount. They must be captured before the save
        // overwrites the stored record.
        if (source instanceof Save) {
            //记下保存前的报验金额与合同，保存成功后据此更新合同的累计报验金额
            getPageCache().put("oldcurrentamount", CrossTaxService.getOldCurrentAmount(getModel().getValue("id")).toPlainString());
            getPageCache().put("oldcontractid", String.valueOf(CrossTaxService.getOldContractId(getModel().getValue("id"))));
        }
        super.beforeDoOperation(args);
    }

    /**
     * Keeps the contract's totalamount in step with this record. The amount stored before the save
     * is taken off the old contract and the new amount is added to the contract now selected.
     */
    private void updateContractTotalAmount() {
        //本次报验金额变化时，同步更新合同的累计报验金额
        BigDecimal currentAmount = (BigDecimal) getModel().getValue("currentamount");
        BigDecimal oldCurrentAmount = new BigDecimal(getPageCache().get("oldcurrentamount"));
        long oldContractId = Long.parseLong(getPageCache().get("oldcontractid"));
        DynamicObject contractInfo = (DynamicObject) getModel().getValue("contractno");
        // The contract changed or was cleared. Example: saved amount 100 on contract A (total
        // 500), now 150 on contract B (total 200). A drops to 400, oldCurrentAmount becomes 0, and
        // B rises to 350.
        if (oldContractId != 0L && (contractInfo == null || contractInfo.getLong("id") != oldContractId)) {
            //换了合同：原合同的累计报验金额减去原本报验金额
            DynamicObject oldContract = BusinessDataServiceHelper.loadSingle(oldContractId, TCVAT_BASE_CONTRACT_INFO);
            oldContract.set("totalamount", oldContract.getBigDecimal("totalamount").subtract(oldCurrentAmount));
            SaveServiceHelper.update(oldContract);
            // Zeroing the old amount makes the next block add the full current amount to the new
            // contract instead of only the difference.
            oldCurrentAmount = BigDecimal.ZERO;
        }
        // Same contract, saved 100 and now 120 with total 500: the total becomes 500 - 100 + 120 =
        // 520. An unchanged amount on the same contract writes nothing.
        if (contractInfo != null && currentAmount.compareTo(oldCurrentAmount) != 0) {
            //合同的累计报验金额-原本报验金额+本次报验金额
            contractInfo.set("totalamount",contractInfo.getBigDecimal("totalamount").subtract(oldCurrentAmount).add(currentAmount));
            SaveServiceHelper.update(contractInfo);
        }
    }

    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        switch (name) {
            case "org":
                this.fillTaxorg();
                break;
            case "taxorg":
                this.checkOrg();
                break;
            case "checkstatus":
                this.openCheckFields();
                break;
            case "datestart":
                this.setDateRange();
                break;
            // Besides tightening the date pickers, a new end date is copied into newdateend, so
            // the latest end date follows the end date until a delay is granted.
            case "dateend":
                this.setDateRange();
                this.cpDateEnd();
                break;
            case "newdateend":
                this.checkDelayDate();
                break;
            case "currentamount":
                this.checkCurrentAmount(e);
                break;
            default:
                break;
        }
    }

    /**
     * Keeps the pickers consistent: end dates before the start and start dates after the end
     * cannot be picked. Each bound is set only when the other date has a value.
     */
    private void setDateRange() {
        Date datestart = (Date)this.getModel().getValue("datestart");
        Date dateend = (Date)this.getModel().getValue("dateend");
        if (ObjectUtils.isNotEmpty(datestart)) {
            ((DateEdit)this.getControl("dateend")).setMinDate(datestart);
        }

        if (ObjectUtils.isNotEmpty(dateend)) {
            ((DateEdit)this.getControl("datestart")).setMaxDate(dateend);
        }

    }

    /**
     * A true result from the license check clears taxorg. Because setValue is used, the model sees
     * the change as if the user had made it.
     */
    private void checkOrg() {
        DynamicObject org = (DynamicObject)this.getModel().getValue("taxorg");
        if (org != null) {
            Long orgid = org.getLong("id");
            boolean notAuthorize = LicenseCheckServiceHelper.check(orgid, this.getView(), "tcvat");
            if (notAuthorize) {
                this.getModel().setValue("taxorg", (Object)null);
            }
        }

    }

    /**
     * Validates a new currentamount. Without a contract the amount is reset to zero. A negative
     * value is reverted to the amount CrossTaxService reports for this record's id.
     */
    private void checkCurrentAmount(PropertyChangedArgs e) {
        ChangeData[] changeSet = e.getChangeSet();
        DynamicObject contract = (DynamicObject)this.getModel().getValue("contractno");
        if (ObjectUtils.isEmpty(contract)) {
            this.getModel().setValue("currentamount", BigDecimal.ZERO);
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择合同编号", "CrossTaxFormPlugin_28", "taxc-tcvat", new Object[0]));
        } else {
            BigDecimal oldcurrentamount = CrossTaxService.getOldCurrentAmount(this.getModel().getValue("id"));
            BigDecimal currentamount = (BigDecimal)changeSet[0].getNewValue();
            if (currentamount.compareTo(BigDecimal.ZERO) < 0) {
                this.getModel().setValue("currentamount", oldcurrentamount);
            } else {
                //本次报验金额 - 上次报验金额
                BigDecimal subtract = contract.getLong("id") == CrossTaxService.getOldContractId(this.getModel().getValue("id")) ? currentamount.subtract(oldcurrentamount) : currentamount;
                BigDecimal amount = contract.getBigDecimal("amount"); //合同签订金额
                BigDecimal totalamount = contract.getBigDecimal("totalamount"); //累计报验金额
                if (subtract.add(totalamount).compareTo(amount) > 0) {
                    this.getModel().setValue("currentamount", oldcurrentamount);
                    this.getView().showErrorNotification(ResManager.loadKDString("【本次报验合同金额】不得超过【合同签订金额】", "CrossTaxFormPlugin_29", "taxc-tcvat", new Object[0]));
                }
            }

        }
    }

    public void afterBindData(EventObject e) {
        // newdateend starts disabled on every load; only delay() enables it, and cancelDelay
        // disables it again.
        this.getView().setEnable(Boolean.FALSE, new String[]{"newdateend"});
        this.setDateRange();
        String checkStatus = (String)this.getModel().getValue("checkstatus");
        // Checked and feedback records require the inspection number and both dates, the same rule
        // openCheckFields applies when the status changes.
        if ("checked".equals(checkStatus) || "feedback".equals(checkStatus)) {
            this.isMustInput(Boolean.TRUE, new String[]{"checkno", "datestart", "dateend"});
        }

    }

    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String name = evt.getProperty().getName();
        if ("baseproject".equals(name)) {
            this.baseProjectListener(evt);
        } else if ("contractno".equals(name)) {
            this.contractNoListener(evt);
        } else if ("taxorg".equals(name)) {
            // The tax-org list is filtered by OrgService according to the accounting org on the
            // form.
            DynamicObject org = (DynamicObject)this.getModel().getValue("org");
            OrgService.addFilterByConditionBeforeF7Select(evt, this.getView(), org);
        }

    }

    /**
     * When a contract is picked, currentamount defaults to what is left on it. Example: amount
     * 1000 with 700 already inspected gives 300.
     */
    public void afterF7Select(AfterF7SelectEvent evt) {
        BasedataEdit source = (BasedataEdit)evt.getSource();
        String key = source.getKey();
        if ("contractno".equals(key)) {
            ListSelectedRow listSelectedRow = evt.getListSelectedRow();
            QFilter filter = null;
            if (null != listSelectedRow) {
                filter = new QFilter("id", "=", listSelectedRow.getPrimaryKeyValue());
            }

            // Values typed into the field replace the filter built from the selected row and match
            // every typed id; queryOne then reads a single matching contract.
            if ((evt.getInputValues()).size() > 0) {
                List<Long> idList = (List)evt.getInputValues().stream().map((v) -> {
                    return Long.valueOf(v.toString());
                }).collect(Collectors.toList());
                filter = new QFilter("id", "in", idList);
            }

            if (null != filter) {
                DynamicObject contractInfo = QueryServiceHelper.queryOne("tcvat_base_contract_info", "amount,totalamount", new QFilter[]{filter});
                BigDecimal amount = contractInfo.getBigDecimal("amount"); //合同金额
                BigDecimal totalamount = contractInfo.getBigDecimal("totalamount"); //累计报验金额
                getModel().setValue("currentamount", amount.subtract(totalamount));
            }
        }

    }

    /**
     * Finds the tax orgs linked to the accounting org as of today and fills taxorg with the first
     * one that passes checkOrgPerm. With exactly one candidate, checkOrgPerm shows the specific
     * error itself. The generic message here appears only when several candidates exist and none
     * passes. No candidate at all asks the user to maintain the relation.
     */
    private void fillTaxorg() {
        DynamicObject org = (DynamicObject)this.getModel().getValue("org");
        if (org != null) {
            List<Long> taxOrgID = TaxOrgTakeRelationServiceHelper.getTaxOrgByAccountingOrg(org.getLong("id"), new Date());
            if (!CollectionUtils.isEmpty(taxOrgID)) {
                List<Long> taxOrgIds = this.checkOrgPerm(taxOrgID);
                if (!CollectionUtils.isEmpty(taxOrgIds)) {
                    this.getModel().setValue("taxorg", taxOrgIds.get(0));
                } else if (taxOrgID.size() > 1) {
                    this.getView().showErrorNotification(ResManager.loadKDString("未找到合适的税务组织，请确认是否建立了可用的税务组织或者税务组织是否开启了增值税卡片。", "ProjectFormPlugin_4", "taxc-tcvat", new Object[0]));
                }
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("请在业务单元协作中维护税务组织信息。", "ProjectFormPlugin_5", "taxc-tcvat", new Object[0]));
            }
        }

    }

    /**
     * Keeps a tax org only if the license check returns false, it is reported as a main tax org,
     * and the VAT category check returns false. flag is true only for a single candidate, and it
     * decides whether each failure is shown to the user.
     */
    private List<Long> checkOrgPerm(List<Long> taxorgs) {
        Boolean flag = org.apache.commons.collections4.CollectionUtils.isNotEmpty(taxorgs) && taxorgs.size() == 1;
        List<Long> result = Lists.newArrayList();
        taxorgs.forEach((taxorg) -> {
            Boolean license = LicenseCheckServiceHelper.check(taxorg, null, "tcvat");
            // With several candidates a failed license check shows nothing here and falls into the
            // later checks. The final condition then still excludes the org because license is
            // true.
            if (license && flag) {
                this.getView().showErrorNotification(ResManager.loadKDString("请维护有许可的税务组织", "ProjectFormPlugin_6", "taxc-tcvat", new Object[0]));
            } else {
                TaxResult<Boolean> isTaxcMainOrg = TaxcMainDataServiceHelper.isTaxcMainByOrgId(taxorg);
                Boolean isEnableOrApprove = !(Boolean)isTaxcMainOrg.getData();
                if (isEnableOrApprove && flag) {
                    // The message depends on the result code. The status-code error asks for an
                    // org whose status is usable; any other code asks the user to confirm the org
                    // has been approved.
                    String msg = TaxcErrorCode.TAXC_STATUS_CODE.getCode().equals(isTaxcMainOrg.getCode()) ? ResManager.loadKDString("请维护“税务组织状态”=“可用”的税务组织。", "ProjectFormPlugin_10", "taxc-tcvat", new Object[0]) : ResManager.loadKDString("请确认税务组织是否审核通过。", "ProjectFormPlugin_7", "taxc-tcvat", new Object[0]);
                    this.getView().showErrorNotification(msg);
                } else {
                    boolean taxCategoryEnable = OrgCheckUtil.taxCategoryEnable(String.valueOf(taxorg), this.getView(), "tcvat", "zzs", false);
                    if (taxCategoryEnable && flag) {
                        this.getView().showErrorNotification(ResManager.loadKDString("未找到启用了增值税卡片的税务组织", "ProjectFormPlugin_8", "taxc-tcvat", new Object[0]));
                    } else if (!license && !isEnableOrApprove && !taxCategoryEnable) {
                        result.add(taxorg);
                    }

                }
            }
        });
        return result;
    }

    /**
     * The contract picker needs a project first. It lists only the contract entries whose fid
     * equals the project's masterid.
     */
    private void contractNoListener(BeforeF7SelectEvent evt) {
        DynamicObject baseproject = (DynamicObject)this.getModel().getValue("baseproject");
        if (baseproject == null) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择预缴项目", "CrossTaxFormPlugin_7", "taxc-tcvat", new Object[0]));
            evt.setCancel(true);
        } else {
            Object masterid = baseproject.getLong("masterid");
            String querySql = QUERY_CONTRACT_ENTRYID + masterid;
            List<Map<String, Object>> contractList = DBUtils.query(querySql);
            ListShowParameter ls = (ListShowParameter)evt.getFormShowParameter();
            if (!CollectionUtils.isEmpty(contractList)) {
                List<Object> entryIds = (List)contractList.stream().map((a) -> {
                    // Each row holds a single column, so its first value is the entry id. An empty
                    // row yields an empty string.
                    Optional<Object> first = a.values().stream().findFirst();
                    return first.orElse("");
                }).collect(Collectors.toList());
                ls.getListFilterParameter().setFilter(new QFilter("id", "in", entryIds));
            } else {
                // With no matching contracts, the list gets an in-condition on null rather than
                // being left unfiltered.
                ls.getListFilterParameter().setFilter(new QFilter("id", "in", (Object)null));
            }
        }

    }

    /**
     * The project picker needs an accounting org and offers only projects of that org whose
     * projectstatus is going.
     */
    private void baseProjectListener(BeforeF7SelectEvent evt) {
        Object org = this.getModel().getValue("org");
        if (StringUtils.isBlank(org)) {
            this.getView().showErrorNotification(ResManager.loadKDString("请先选择核算组织", "CrossTaxFormPlugin_1", "taxc-tcvat", new Object[0]));
            evt.setCancel(true);
        } else {
            DynamicObject dynamicObject = (DynamicObject)org;
            ListShowParameter ls = (ListShowParameter)evt.getFormShowParameter();
            //只能选择本核算组织下执行中的预缴项目
            ls.getListFilterParameter().setFilter(new QFilter("org", "=", dynamicObject.getLong("id"))
                    .and(new QFilter("projectstatus", "=", "going")));
        }

    }

    /**
     * Copies dateend into newdateend. This is used when dateend changes, when a delay date is
     * rejected, and when a delay is cancelled, so equal dates mean no extension is in force.
     */
    private void cpDateEnd() {
        this.getModel().setValue("newdateend", this.getModel().getValue("dateend"));
    }

    /**
     * The latest end date may equal the end date but not fall before it. Example: dateend on the
     * 30th and newdateend set to the 20th shows an error and resets newdateend to the 30th.
     */
    private void checkDelayDate() {
        Date dateEnd = (Date)this.getModel().getValue("dateend");
        Date newDateEnd = (Date)this.getModel().getValue("newdateend");
        if (dateEnd != null && newDateEnd != null) {
            if (dateEnd.after(newDateEnd)) {
                this.getView().showErrorNotification(ResManager.loadKDString("“最新有效期止”不得小于“有效期止”", "CrossTaxFormPlugin_18", "taxc-tcvat", new Object[0]));
                this.cpDateEnd();
            }

        }
    }

    /**
     * Inspection number and dates are required only in checked or feedback status. remark is
     * required only once the record is trashed.
     */
    private void openCheckFields() {
        String checkStatus = (String)this.getModel().getValue("checkstatus");
        if (!"checked".equals(checkStatus) && !"feedback".equals(checkStatus)) {
            this.isMustInput(Boolean.FALSE, new String[]{"checkno", "datestart", "dateend"});
        } else {
            this.isMustInput(Boolean.TRUE, new String[]{"checkno", "datestart", "dateend"});
        }

        if ("trash".equals(checkStatus)) {
            this.isMustInput(Boolean.TRUE, new String[]{"remark"});
        } else {
            this.isMustInput(Boolean.FALSE, new String[]{"remark"});
        }

    }

    /**
     * Every key passed must name a FieldEdit control, because each control is cast before
     * setMustInput is called.
     */
    private void isMustInput(Boolean must, String... inputs) {
        for (String input : inputs) {
            FieldEdit control = (FieldEdit)this.getControl(input);
            control.setMustInput(must);
        }

    }

    /**
     * Any status other than checked moves straight to checked.
     */
    private void check() {
        String checkStatus = (String)this.getModel().getValue("checkstatus");
        if ("checked".equals(checkStatus)) {
            this.getView().showErrorNotification(ResManager.loadKDString("报验状态为已报验，请勿重复报验", "CrossTaxFormPlugin_6", "taxc-tcvat", new Object[0]));
        } else {
            this.getModel().setValue("checkstatus", "checked");
            this.getView().showSuccessNotification(ResManager.loadKDString("报验成功", "CrossTaxFormPlugin_20", "taxc-tcvat", new Object[0]));
        }

    }

    /**
     * Only a checked record can go back to nocheck.
     */
    private void cancelCheck() {
        String checkStatus = (String)this.getModel().getValue("checkstatus");
        if ("checked".equals(checkStatus)) {
            this.getModel().setValue("checkstatus", "nocheck");
            this.getView().showSuccessNotification(ResManager.loadKDString("取消报验成功", "CrossTaxFormPlugin_21", "taxc-tcvat", new Object[0]));
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("取消报验时，报验状态必须为已报验", "CrossTaxFormPlugin_8", "taxc-tcvat", new Object[0]));
        }

    }

    /**
     * Shared guard for delay, feedback and trash. It passes only when the inspection number and
     * both dates are filled, and otherwise shows one combined error.
     */
    private boolean checkMustInput() {
        Object checkNo = this.getModel().getValue("checkno");
        Object dateStart = this.getModel().getValue("datestart");
        Object dateEnd = this.getModel().getValue("dateend");
        if (checkNo != null && dateStart != null && dateEnd != null) {
            return true;
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("报验或延期时，“报验管理编号”、“有效期起”、“有效期止”必录。", "CrossTaxFormPlugin_30", "taxc-tcvat", new Object[0]));
            return false;
        }
    }

    /**
     * checked moves to delay and newdateend becomes editable for the extension. delay and all
     * other statuses are rejected with their own messages.
     */
    private void delay() {
        String checkStatus = (String)this.getModel().getValue("checkstatus");
        if ("checked".equals(checkStatus)) {
            if (!this.checkMustInput()) {
                return;
            }

            this.getModel().setValue("checkstatus", "delay");
            this.getView().setEnable(Boolean.TRUE, new String[]{"newdateend"});
            this.getView().showSuccessNotification(ResManager.loadKDString("延期成功", "CrossTaxFormPlugin_22", "taxc-tcvat", new Object[0]));
        } else if (checkStatus.equals("delay")) {
            this.getView().showErrorNotification(ResManager.loadKDString("报验状态为已延期，请勿重复延期", "CrossTaxFormPlugin_10", "taxc-tcvat", new Object[0]));
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("延期时，报验状态必须为已报验", "CrossTaxFormPlugin_9", "taxc-tcvat", new Object[0]));
        }

    }

    /**
     * Reverting to checked disables newdateend and resets it to dateend, which removes any
     * extension that was entered.
     */
    private void cancelDelay() {
        String checkStatus = (String)this.getModel().getValue("checkstatus");
        if ("delay".equals(checkStatus)) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"newdateend"});
            this.getModel().setValue("checkstatus", "checked");
            this.cpDateEnd();
            this.getView().showSuccessNotification(ResManager.loadKDString("取消延期成功", "CrossTaxFormPlugin_23", "taxc-tcvat", new Object[0]));
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("取消延期时，报验状态必须为已延期", "CrossTaxFormPlugin_11", "taxc-tcvat", new Object[0]));
        }

    }

    /**
     * Feedback is allowed from checked or delay and needs the mandatory fields. Repeating it from
     * feedback gets its own message.
     */
    private void feedback() {
        String checkStatus = (String)this.getModel().getValue("checkstatus");
        if (!"checked".equals(checkStatus) && !"delay".equals(checkStatus)) {
            if (checkStatus.equals("feedback")) {
                this.getView().showErrorNotification(ResManager.loadKDString("报验状态为已反馈，请勿重复反馈", "CrossTaxFormPlugin_13", "taxc-tcvat", new Object[0]));
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("反馈时，报验状态必须为已延期或已报验", "CrossTaxFormPlugin_12", "taxc-tcvat", new Object[0]));
            }

        } else {
            if (!this.checkMustInput()) {
                return;
            }

            this.getModel().setValue("checkstatus", "feedback");
            this.getView().showSuccessNotification(ResManager.loadKDString("反馈成功", "CrossTaxFormPlugin_24", "taxc-tcvat", new Object[0]));
        }
    }

    /**
     * Restores the status that preceded feedback from the dates. Unequal dates mean an extension
     * was granted, so the status becomes delay; equal dates give checked. If either date is empty
     * the action ends silently.
     */
    private void cancelFeedback() {
        String checkStatus = (String)this.getModel().getValue("checkstatus");
        if ("feedback".equals(checkStatus)) {
            Date dateEnd = (Date)this.getModel().getValue("dateend");
            Date newDateEnd = (Date)this.getModel().getValue("newdateend");
            if (dateEnd == null || newDateEnd == null) {
                return;
            }

            this.getModel().setValue("checkstatus", dateEnd.equals(newDateEnd) ? "checked" : "delay");
            this.getView().showSuccessNotification(ResManager.loadKDString("取消反馈成功", "CrossTaxFormPlugin_25", "taxc-tcvat", new Object[0]));
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("取消反馈时，报验状态必须为已反馈", "CrossTaxFormPlugin_14", "taxc-tcvat", new Object[0]));
        }

    }

    /**
     * Trashing follows the same entry rule as feedback: it needs checked or delay plus the
     * mandatory fields.
     */
    private void trash() {
        String checkStatus = (String)this.getModel().getValue("checkstatus");
        if (!"delay".equals(checkStatus) && !"checked".equals(checkStatus)) {
            if ("trash".equals(checkStatus)) {
                this.getView().showErrorNotification(ResManager.loadKDString("报验状态为已作废，请勿重复作废", "CrossTaxFormPlugin_16", "taxc-tcvat", new Object[0]));
            } else {
                this.getView().showErrorNotification(ResManager.loadKDString("作废时，报验状态必须为已延期或已报验", "CrossTaxFormPlugin_15", "taxc-tcvat", new Object[0]));
            }

        } else {
            if (!this.checkMustInput()) {
                return;
            }

            this.getModel().setValue("checkstatus", "trash");
            this.getView().showSuccessNotification(ResManager.loadKDString("作废成功", "CrossTaxFormPlugin_26", "taxc-tcvat", new Object[0]));
        }
    }

    /**
     * Restores checked or delay by comparing dateend with newdateend, as cancelFeedback does, and
     * returns without a message when either date is empty.
     */
    private void cancelTrash() {
        String checkStatus = (String)this.getModel().getValue("checkstatus");
        if ("trash".equals(checkStatus)) {
            Date dateEnd = (Date)this.getModel().getValue("dateend");
            Date newDateEnd = (Date)this.getModel().getValue("newdateend");
            if (dateEnd == null || newDateEnd == null) {
                return;
            }

            this.getModel().setValue("checkstatus", dateEnd.equals(newDateEnd) ? "checked" : "delay");
            this.getView().showSuccessNotification(ResManager.loadKDString("取消作废成功", "CrossTaxFormPlugin_27", "taxc-tcvat", new Object[0]));
        } else {
            this.getView().showErrorNotification(ResManager.loadKDString("取消作废时，报验状态必须为已作废", "CrossTaxFormPlugin_31", "taxc-tcvat", new Object[0]));
        }

    }
}
