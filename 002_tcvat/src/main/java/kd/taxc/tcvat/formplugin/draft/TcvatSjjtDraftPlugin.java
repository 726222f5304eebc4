/*
 * Specialises the base draft form plugin for the "sjjt" draft. It checks the chosen period against
 * the organisation's provision plan cycle and snaps the period to that plan's provision period
 * before loading. It also shows or enables the recalc and provision-bill buttons by bill status,
 * and runs, deletes or views provision bills. Methods share state through the page cache: orgid,
 * skssqq, skssqz, draftpurpose, draftId, planid and taxPayerType. Provision-bill operations always
 * target the "tcvat_sjjt_draft_query" entity, using the cached draftId.
 */
package kd.taxc.tcvat.formplugin.draft;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.draft.TcvatDraftService;
import kd.taxc.tcvat.business.service.draft.vatrta.VatRtaService;
import kd.taxc.tcvat.common.dto.draft.DraftDto;

import org.apache.commons.lang3.ObjectUtils;

public class TcvatSjjtDraftPlugin extends TcvatDraftPlugin {
    private static Log logger = LogFactory.getLog(TcvatSjjtDraftPlugin.class);
    /**
     * Builds the provision-bill list parameters and turns operation results into notification
     * text.
     */
    private VatRtaService service = new VatRtaService();

    /**
     * These keys serve both as operation keys matched in afterDoOperation and as control keys
     * passed to setVisible and setEnable.
     */
    public static final String CHECKJTD_KEY = "checkjtd";
    public static final String DELETEJTD_KEY = "deletejtd";

    @Override
    protected String getDraftNumber(String draftpurpose, String readNumber, String draftNumberPrefix) {
        // Replaces every literal "X" in the read number and ignores the purpose and prefix
        // arguments, so "ZZS-X-01" becomes "ZZS-VATACCURE-01".
        return readNumber.replaceAll("X", "VATACCURE");
    }

    @Override
    public Boolean checkDatas(Date sTime, Date eTime) {
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        // Cycle checks run only when the form was not opened with both skssqq and skssqz custom
        // params; otherwise validation goes straight to the base class.
        if (customParams.get("skssqq") == null || customParams.get("skssqz") == null) {
            // The cached orgid must parse as a long, or parseLong throws; start and end dates are
            // both passed to resolve the plan cycle.
            String cycle = PeriodService.getCycleByProvisionPlan(Collections.singletonList(Long.parseLong(this.getPageCache().get("orgid"))), sTime, eTime);
            logger.info("TcvatSjjtDraftPlugin 入参 " + this.getPageCache().get("orgid") + "- " + DateUtils.format(sTime) + "- " + DateUtils.format(eTime) + "计提查询结果：" + cycle);
            if (StringUtils.isBlank(cycle)) {
                this.getView().showErrorNotification(ResManager.loadKDString("当前组织无可用计提方案。", "TcvatSjjtDraftPlugin_0", "taxc-tcvat", new Object[0]));
                return Boolean.FALSE;
            }
            String taxpayertype = this.getPageCache().get("taxPayerType");
            // The cached taxpayer type is preferred and is looked up by org and period only when
            // blank.
            if (StringUtils.isBlank(taxpayertype)) {
                taxpayertype = this.getTaxpayerType(this.getPageCache().get("orgid"), sTime, eTime);
            }
            // A season cycle is rejected only for the three listed summary taxpayer types; other
            // types with a season cycle pass on to the base check.
            if ("season".equals(cycle) && Arrays.asList("zzsybnsr_yz_zjg", "zzsybnsr_ybhz", "zzsybnsr_hz_zjg").contains(taxpayertype)) {
                this.getView().showErrorNotification(ResManager.loadKDString("汇总计提底稿暂不支持按季计提", "TcvatSjjtDraftPlugin_1", "taxc-tcvat", new Object[0]));
                // Clearing both period fields makes the user pick a new period after the error.
                this.getModel().setValue("skssqq", null);
                this.getModel().setValue("skssqz", null);
                return Boolean.FALSE;
            } else if ("year".equals(cycle)) {
                this.getView().showErrorNotification(ResManager.loadKDString("增值税计提底稿暂不支持按年计提", "TcvatSjjtDraftPlugin_2", "taxc-tcvat", new Object[0]));
                this.getModel().setValue("skssqq", null);
                this.getModel().setValue("skssqz", null);
                return Boolean.FALSE;
            }
        }
        // Reached only when no cycle rule rejected the period.
        return super.checkDatas(sTime, eTime);
    }

    @Override
    protected List<DraftDto> getDraftByCondition(Date skssqq, Date skssqz) {
        // Looks drafts up by the cached orgid and the given period through the inherited draft
        // service.
        return tcvatDraftService.getAllSjjtDraftByCondition(this.getPageCache().get("orgid"), skssqq, skssqz);
    }

    @Override
    protected String[] getTaxLimits() {
        // Only season and month periods are offered for this draft.
        return new String[]{"season", "month"};
    }

    @Override
    protected boolean beforeLoadData(Date skssqq) {
        // Passing skssqq as both start and end resolves the cycle in force on that single date.
        String cycle = PeriodService.getCycleByProvisionPlan(Collections.singletonList(Long.parseLong(this.getPageCache().get("orgid"))), skssqq, skssqq);
        if (StringUtils.isBlank(cycle)) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前组织无可用计提方案。", "TcvatSjjtDraftPlugin_0", "taxc-tcvat", new Object[0]));
            return Boolean.FALSE;
        }
        // The returned map's startDate and endDate replace the chosen period in the model and, as
        // formatted strings, in the page cache. setButtonVisible and afterDoOperation later read
        // the period from the cache.
        Map<String, Date> sjjtDate = PeriodService.nowProvisionPeriod(skssqq, cycle);
        this.getModel().setValue("skssqq", sjjtDate.get("startDate"));
        this.getModel().setValue("skssqz", sjjtDate.get("endDate"));
        this.getPageCache().put("skssqq", DateUtils.format(sjjtDate.get("startDate")));
        this.getPageCache().put("skssqz", DateUtils.format(sjjtDate.get("endDate")));
        String templateType = this.getTemplateType();
        // A template type such as "orgmsgABC" carries a message after its six-character prefix, so
        // "ABC" is shown. Only this case returns true; a missing plan and the normal path both
        // return false.
        if (ObjectUtils.isNotEmpty(templateType) && templateType.startsWith("orgmsg")) {
            this.getView().showErrorNotification(templateType.substring(6));
            return true;
        }
        return false;
    }

    @Override
    protected DynamicObject queryDynamicObject(String focuspage, String templateType, String orgId, String sTime, String eTime) {
        // Only focuspage "1" yields a record; any other value returns null.
        if ("1".equals(focuspage)) {
            // 计提
            String taxpayertype = getTaxpayerType(orgId, DateUtils.stringToDate(sTime), DateUtils.stringToDate(eTime));
            logger.info("sjjtdraft: taxpayertype : " + taxpayertype);
            // Looks up the policy record for the "sjjt" purpose, passing the cached planid along
            // with the taxpayer type resolved for the period.
            DynamicObject dynamicObject = TcvatDraftService.queryPolicyConfirmId(
                    "sjjt", taxpayertype, templateType, orgId, sTime, eTime,
                    this.getPageCache().get("planid"));

            return dynamicObject;
        }
        return null;
    }

    @Override
    protected void setButtonVisible(String focuspage) {
        super.setButtonVisible(focuspage);
        // After the base visibility rules, bill-status rules are applied to the draft found by
        // template type, cached org, period and purpose.
        DynamicObject dynamicObject = this.queryDraftBillObject(this.getTemplateType(), this.getPageCache().get("orgid"),
                this.getPageCache().get("skssqq"), this.getPageCache().get("skssqz"), this.getPageCache().get("draftpurpose"));
        setBtnStatus(dynamicObject);


    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String itemKey = afterDoOperationEventArgs.getOperateKey();
        FormOperate operate = (FormOperate) afterDoOperationEventArgs.getSource();
        String operateName = operate.getOperateName().getLocaleValue();
        String entityId = operate.getEntityId();
        // The draft is queried before the switch for every operation key, although only the submit
        // and audit family uses it.
        DynamicObject dynamicObject = this.queryDraftBillObject(this.getTemplateType(), this.getPageCache().get("orgid"),
                this.getPageCache().get("skssqq"), this.getPageCache().get("skssqz"), this.getPageCache().get("draftpurpose"));
        switch (itemKey) {
            case "submit":
            case "unsubmit":
            case "audit":
            case "unaudit":
                setBtnStatus(dynamicObject);
                break;
            // New and delete both run through operateJtd, which executes the same key as an
            // operation on the draft entity.
            case "newjtd":
                operateJtd(itemKey, entityId, operateName);
                break;
            case DELETEJTD_KEY:
                operateJtd(itemKey, entityId, operateName);
                break;
            case CHECKJTD_KEY:
                checkJtd(operateName, entityId);
                break;
            default:
                break;
        }
    }

    /**
     * A null draft leaves the buttons as they are, and statuses other than A, B and C change
     * nothing. Under A, recalc shows and the provision-bill buttons are hidden. B and C act the
     * same: the bill buttons show, recalc is hidden, and check and delete are enabled unless
     * generatebusinessdoc reads "false".
     */
    private void setBtnStatus(DynamicObject dynamicObject) {
        if (dynamicObject != null) {
            String billstatus = dynamicObject.getString("billstatus");
            if ("A".equals(billstatus)) {
                this.getView().setVisible(Boolean.TRUE, "recalc");
                this.getView().setVisible(Boolean.FALSE, "newjtd", CHECKJTD_KEY, DELETEJTD_KEY);
            }
            if ("B".equals(billstatus)) {
                this.getView().setVisible(Boolean.TRUE, "newjtd", CHECKJTD_KEY, DELETEJTD_KEY);
                this.getView().setVisible(Boolean.FALSE, "recalc");
                if (dynamicObject.getString("generatebusinessdoc").equals("false")) {
                    this.getView().setEnable(Boolean.FALSE, CHECKJTD_KEY, DELETEJTD_KEY);
                } else {
                    this.getView().setEnable(Boolean.TRUE, CHECKJTD_KEY, DELETEJTD_KEY);
                }
            }
            if ("C".equals(billstatus)) {
                this.getView().setVisible(Boolean.TRUE, "newjtd", CHECKJTD_KEY, DELETEJTD_KEY);
                this.getView().setVisible(Boolean.FALSE, "recalc");
                if (dynamicObject.getString("generatebusinessdoc").equals("false")) {
                    this.getView().setEnable(Boolean.FALSE, CHECKJTD_KEY, DELETEJTD_KEY);
                } else {
                    this.getView().setEnable(Boolean.TRUE, CHECKJTD_KEY, DELETEJTD_KEY);
                }
            }
        }

    }

    private void checkJtd(String operateName, String entityId) {
        // An empty draftId means there is no saved draft, so no list opens and a failure entry is
        // logged using the model's draftnumber.
        Object id = this.getPageCache().get("draftId");
        if (ObjectUtils.isNotEmpty(id)) {
            DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(id, "tcvat_sjjt_draft_query");
            String appId = this.getView().getFormShowParameter().getAppId();
            // Opens the provision-bill list filtered by the draft's org, tax system and bill
            // number, with the four type codes joined as "001,006,019,020".
            ListShowParameter parameter = service.getProvistonBillPageParameter(appId, dynamicObject.getString("org.id"), dynamicObject.getString("taxsystem.id"), dynamicObject.getString("billno"), String.join(",", Lists.newArrayList("001", "006", "019", "020")));
            this.getView().showForm(parameter);
            String billEntity = dynamicObject.getDataEntityType().getName();
            String operateDescription = String.format(ResManager.loadKDString("编码:%s查看计提单成功。", "TcvatSjjtDraftPlugin_3", "taxc-tcvat", new Object[0]), dynamicObject.getString("billno"));

            // Records the operation against the loaded draft's entity name rather than the form's
            // entityId.
            OperatorDialogUtils.operateDialog("zzs", billEntity, operateName, operateDescription);
        } else {
            String operateDescription = String.format(ResManager.loadKDString("编码:%s查看计提单失败。", "TcvatSjjtDraftPlugin_4", "taxc-tcvat", new Object[0]),
                    this.getModel().getValue("draftnumber"));
            OperatorDialogUtils.operateDialog("zzs", entityId, operateName, operateDescription);
        }
    }

    private void operateJtd(String itemKey, String entityId, String operateName) {
        // On failure the operation result is shown and button enablement stays unchanged. On
        // success, new enables check and delete, while delete disables them.
        OperationResult operationResult = OperationServiceHelper.executeOperate(itemKey,
                "tcvat_sjjt_draft_query", new Object[]{this.getPageCache().get("draftId")}, OperateOption.create());
        if (!operationResult.isSuccess()) {
            this.getView().showOperationResult(operationResult);
            return;
        }
        if ("newjtd".equals(itemKey)) {
            this.getView().setEnable(Boolean.TRUE, CHECKJTD_KEY, DELETEJTD_KEY);
        } else if (DELETEJTD_KEY.equals(itemKey)) {
            this.getView().setEnable(Boolean.FALSE, CHECKJTD_KEY, DELETEJTD_KEY);
        }
        String msg = service.processJtdMsg(operationResult, entityId, operateName);
        // A success notice appears only when the service produced non-blank text.
        if (StringUtils.isNotBlank(msg)) {
            this.getView().showSuccessNotification(msg);
        }
    }

    @Override
    protected boolean doCustomInAfterCreateNewData(String orgId, String skssqq, String skssqz) {
        boolean result = true;
        // The extra check runs only for the "sjjt" purpose; other purposes fall through with
        // result true.
        if ("sjjt".equals(this.getPageCache().get("draftpurpose"))) {
            Date startDate = (Date) this.getModel().getValue("skssqq");
            Date endDate = (Date) this.getModel().getValue("skssqz");
            // The returned taxpayer type is not used here.
            this.getTaxpayerType(orgId, startDate, endDate);
            // A true result from the strategy check clears the org field and makes this method
            // return false.
            Boolean aBoolean = strategy.propertyChangedCheck(null, this.getPageCache(), this.getView());
            if (aBoolean) {
                this.getModel().setValue("org", null);
            }
            result = !aBoolean;

        }
        // The && short-circuits, so the base method is skipped once result is false.
        return result && super.doCustomInAfterCreateNewData(orgId, skssqq, skssqz);
    }
}
