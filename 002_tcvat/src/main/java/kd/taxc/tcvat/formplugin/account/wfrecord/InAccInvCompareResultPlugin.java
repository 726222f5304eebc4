/*
 * Drives a bill form that compares input-side accounting and invoice data for one tax organization
 * over a declaration period. On a new bill it picks a default organization and fills the period
 * dates from it. Later edits to header fields set a page-cache flag, and saving is refused while
 * that flag is set. The generate operation validates the header again, sends the header values to
 * TcvatWfRecordService, loads the three returned collections into entryentity, entryentity1 and
 * entryentity2, and clears the flag, so a result can only be saved once it has been regenerated
 * from the current header.
 */
package kd.taxc.tcvat.formplugin.account.wfrecord;

import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.draft.TaxDeclarationService;
import kd.taxc.tcvat.business.service.wfrecord.TcvatWfRecordService;
import kd.taxc.tcvat.common.dto.wfrecord.AccInvCompareResultDto;
import kd.taxc.tcvat.common.util.ZzsOrgCheckUtil;

public class InAccInvCompareResultPlugin extends AbstractBillPlugIn {
    private static final String SAVE = "save";
    private static final String ORG = "org";
    private static final String START_DATE = "startdate";
    private static final String END_DATE = "enddate";
    /**
     * Page-cache key for the changed-header flag. propertyChanged writes "1", beforeDoOperation
     * reads it on save, and it is removed only after a successful generate.
     */
    private static final String DATACHANGE = "datachange";
    private static final String WRITEOFFTYPEID = "writeofftypeid";
    private static final String WF_START_DATE = "wfstartdate";
    private static final String WF_END_DATE = "wfenddate";
    private static final String ENTRYENTITY  = "entryentity";
    /**
     * Form key passed to ZzsOrgCheckUtil.checkOrg; a blank message from that check means the
     * organization is accepted for this form.
     */
    private static final String TCVAT_ACC_INV_COMP = "tcvat_in_accinv_comp";

    private TcvatWfRecordService service = new TcvatWfRecordService();
    /**
     * The organization is chosen before the period. With no preset org, the login org is used when
     * it is a tax main org; otherwise the user's permitted taxpayer orgs are scanned. A preset org
     * that fails checkOrg is cleared. The period is then derived from whichever org remains, or
     * both dates are cleared.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // 设置组织和日期
        DynamicObject org = (DynamicObject)this.getModel().getValue(ORG);
        if (org == null) {
            Long orgId = RequestContext.get().getOrgId();
            //查询当前组织是否是主体组织
            TaxResult<Boolean> taxcMainByOrgId = TaxcMainDataServiceHelper.isTaxcMainByOrgId(orgId);
            if (Boolean.TRUE.equals(taxcMainByOrgId.getData())) {
                this.getModel().setValue(ORG, orgId);
            } else {
                //获取自己用户具有权限并且是纳税主体的组织
                TaxResult<List<Long>> orgIdTaxResult = TaxcCombineDataServiceHelper.queryTaxcMainOrgIdByIsTaxpayerWithPerm(Long.valueOf(RequestContext.get().getCurrUserId()));
                List<Long> orgIdList = orgIdTaxResult.getData();
                Long orgid = null;
                // Each id that passes checkOrg overwrites orgid, so the last passing id in the
                // returned order wins; if none passes, ORG is set to null.
                for (Long id : orgIdList) {
                    String failInfo = ZzsOrgCheckUtil.checkOrg(id.toString(), TCVAT_ACC_INV_COMP);
                    if (StringUtils.isBlank(failInfo)) {
                        orgid = id;
                    }
                }
                this.getModel().setValue(ORG, orgid);
            }
            org = (DynamicObject)this.getModel().getValue(ORG);
        } else {
            String failInfo = ZzsOrgCheckUtil.checkOrg(org.getString("id"), TCVAT_ACC_INV_COMP);
            if (StringUtils.isNotBlank(failInfo)) {
                this.getView().showErrorNotification(failInfo);
                this.getModel().setValue(ORG, null);
                org = null;
            }
        }
        if (org != null) {
            this.initPeriod(org.getString("id"));
        } else {
            this.initPeriod(null);
        }
    }

    /**
     * A change to either period date runs the validation at once, so period errors are shown
     * immediately; its return value is ignored here. Changes to the dates, org, write-off type or
     * write-off dates all raise the flag that blocks saving.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        if (START_DATE.equals(name) || END_DATE.equals(name)) {
            this.invalidData();
            this.getPageCache().put(DATACHANGE, "1");
        } else if (ORG.equals(name) || WRITEOFFTYPEID.equals(name) || WF_START_DATE.equals(name) || WF_END_DATE.equals(name)) {
           this.getPageCache().put(DATACHANGE, "1");
        }
    }

    /**
     * Only save is guarded: any non-blank flag value cancels it with a tip asking the user to
     * generate first.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (SAVE.equals(operateKey)) {
            String dataChange = this.getPageCache().get(DATACHANGE);
            if (StringUtils.isNotBlank(dataChange)) {
                this.getView().showTipNotification(ResManager.loadKDString("单据头字段有更改，请点击生成结果按钮后再保存。", "InAccInvCompareResultPlugin_0", "taxc-tcvat", new Object[0]));
                args.setCancel(true);
            }
        }
    }

    /**
     * After a successful generate the header is checked again, and a true result leaves the grids
     * and the flag untouched. The flag is removed only after all three grids are loaded, so an
     * exception while loading leaves saving blocked.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult result = args.getOperationResult();
        String operateKey = args.getOperateKey();
        if ("generate".equals(operateKey)) {
            if (result != null && result.isSuccess()) {
                if (this.invalidData()) {
                    return;
                }
                AccInvCompareResultDto request = buildDto();
                AccInvCompareResultDto dto = service.generateInResult(request);
                this.showEntryData(ENTRYENTITY,dto.getEntry());
                // ENTRYENTITY + 1 gives "entryentity1"; showEntryData strips that trailing suffix
                // to find source field names.
                this.showEntryData(ENTRYENTITY + 1,dto.getEntry1());
                this.showEntryData(ENTRYENTITY + 2,dto.getEntry2());
                this.getPageCache().remove(DATACHANGE);
                this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "InAccInvCompareResultPlugin_1", "taxc-tcvat", new Object[0]));
            }
        }
    }

    // 将生成的分录数据显示在列表上
    private void showEntryData(String entryName,DynamicObjectCollection entryData) {
        // A blank grid name or null collection leaves the grid as it is. Otherwise the grid is
        // emptied, one row is created per source object, and every property except id and seq is
        // copied.
        if (StringUtils.isBlank(entryName) || entryData == null) {
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryName);
        DynamicObjectType dot = entryEntity.getDynamicObjectType();
        // The suffix is the grid name minus "entryentity": "" for entryentity, "1" for
        // entryentity1. Each occurrence is removed from a grid field name to get the source key,
        // so a field "amount1" reads "amount"; with the empty suffix, names stay unchanged.
        String suffix = entryName.replace(ENTRYENTITY, "");
        this.getModel().beginInit();
        this.getModel().deleteEntryData(entryName);
        for (DynamicObject entryDatum : entryData) {
            DataEntityPropertyCollection properties = dot.getProperties();
            int index = this.getModel().createNewEntryRow(entryName);
            for (IDataEntityProperty property : properties) {
                String name = property.getName();
                if ("id".equals(name) || "seq".equals(name)) {
                } else {
                    // For names ending in "_id", both the suffix and "_id" are removed:
                    // "invoicetype1_id" in entryentity1 reads "invoicetype".
                    if (name.endsWith("_id")) {
                        this.getModel().setValue(name, entryDatum.get(name.replace(suffix,"").replace("_id","")), index);
                    } else {
                        this.getModel().setValue(name, entryDatum.get(name.replace(suffix,"")), index);

                    }
                }
            }
        }
        this.getModel().endInit();
        this.getModel().updateCache();
        this.getView().updateView(entryName);
    }


    /**
     * Needs a non-null org and write-off type, because both ids are read directly; invalidData
     * checks the org and dates before this runs, but not the write-off type.
     */
    private AccInvCompareResultDto buildDto() {
        AccInvCompareResultDto request = new AccInvCompareResultDto();
        DynamicObject org = (DynamicObject)this.getModel().getValue(ORG);
        request.setOrgId(org.getLong("id"));
        request.setStartDate((Date)this.getModel().getValue(START_DATE));
        request.setEndDate((Date)this.getModel().getValue(END_DATE));
        DynamicObject writeOffType = (DynamicObject)this.getModel().getValue(WRITEOFFTYPEID);
        request.setWriteoffTypeId(writeOffType.getLong("id"));
        request.setWfStartDate((Date)this.getModel().getValue(WF_START_DATE));
        request.setWfEndDate((Date)this.getModel().getValue(WF_END_DATE));
        return request;
    }


    /**
     * With an org id, the start date and truncated end date come from the map that PeriodService
     * returns for that org and today. With null, both dates are cleared, and invalidData then
     * returns true until dates are entered.
     */
    private void initPeriod(String orgId) {
        if (orgId != null) {
            Map<String, Date> periodMap = PeriodService.preTaxPeriod(orgId, new Date());
            Date startDate = periodMap.get("startDate");
            Date endDate = periodMap.get("endDate");
            this.getModel().setValue(START_DATE, startDate);
            this.getModel().setValue(END_DATE, DateUtils.trunc(endDate));
        } else {
            this.getModel().setValue(START_DATE, null);
            this.getModel().setValue(END_DATE, null);
        }
    }

    /**
     * Returns true when generate must stop. A missing org or date stops it silently. Otherwise
     * each failed check shows its own message: checkOrg first, then the whole-month-or-quarter
     * test, then agreement with the org's filing deadline.
     */
    private boolean invalidData() {
        Date startdate = (Date)this.getModel().getValue(START_DATE);
        Date enddate = (Date)this.getModel().getValue(END_DATE);
        DynamicObject org = (DynamicObject)this.getModel().getValue(ORG);
        if (org != null && startdate != null && enddate != null) {
            String failInfo = ZzsOrgCheckUtil.checkOrg(org.getString("id"), TCVAT_ACC_INV_COMP);
            if (StringUtils.isNotBlank(failInfo)) {
                this.getView().showErrorNotification(failInfo);
                return true;
            } else {
                boolean nature = TaxDeclarationService.isNature(startdate, enddate);
                if (!nature) {
                    this.getView().showTipNotification(ResManager.loadKDString("所属税期需为整月或整季度", "InAccInvCompareResultPlugin_2", "taxc-tcvat", new Object[0]));
                    return true;
                } else {
                    // "aysb" maps to month and "ajsb" to season; any other code leaves taxlimit
                    // null when it is passed to validDateRange.
                    String deadLine = TaxDeclareHelper.getDeadLine("nssb", org.getString("id"), startdate, enddate);
                    String taxlimit = null;
                    if ("aysb".equals(deadLine)) {
                        taxlimit = "month";
                    }

                    if ("ajsb".equals(deadLine)) {
                        taxlimit = "season";
                    }

                    if (!DateUtils.validDateRange(taxlimit, startdate, enddate)) {
                        this.getView().showTipNotification(ResManager.loadKDString("所选择的期间与缴纳期限不符，请重新选择", "InAccInvCompareResultPlugin_3", "taxc-tcvat", new Object[0]));
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        } else {
            return true;
        }
    }
}
