/*
 * Drives a form that builds a comparison result for one taxpayer org over a tax period and a
 * separate write-off period. On new data it picks an org and fills the tax period. Editing any of
 * the five header fields sets a page-cache flag, and that flag blocks save. The "generate"
 * operation checks the header and sends org, dates and write-off type to TcvatWfRecordService. It
 * then loads the five returned collections into the five entry grids, recomputes the header sums
 * and clears the flag.
 */
package kd.taxc.tcvat.formplugin.account.wfrecord;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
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

import org.apache.commons.collections4.CollectionUtils;

public class AccInvCompareResultPlugin extends AbstractBillPlugIn {
    private static final String SAVE = "save";
    private static final String ORG = "org";
    private static final String START_DATE = "startdate";
    private static final String END_DATE = "enddate";
    private static final String CURWFDATA = "curwfdata";
    private static final String NOWRITEOFF = "nowriteoff";
    private static final String DATACHANGE = "datachange";
    private static final String WRITEOFFTYPEID = "writeofftypeid";
    private static final String WF_START_DATE = "wfstartdate";
    private static final String WF_END_DATE = "wfenddate";
    private static final String ENTRYENTITY = "entryentity";
    private static final String TCVAT_ACC_INV_COMP = "tcvat_acc_inv_comp";
    private TcvatWfRecordService service = new TcvatWfRecordService();
    /**
     * Keys are entry column names and values are header sum fields. A key's trailing digit picks
     * the grid it is summed from: "nowriteoff3" sums column nowriteoff3 of entryentity3 into
     * bqwkpbqqramtsum. "curwfdata" has no digit, so it reads the grid entryentity.
     */
    private Map<String, String> sumMap = new HashMap<String, String>() {
        {
            this.put("curwfdata", "bqkpbqqramtsum");
            this.put("curwfdata1", "wqkpbqqramtsum");
            this.put("curwfdata2", "bqkpwqqramtsum");
            this.put("nowriteoff3", "bqwkpbqqramtsum");
            this.put("nowriteoff4", "bqkpbqwqramtsum");
        }
    };

    /**
     * Only an empty org is filled in: with the request org if that org is a taxpayer main org,
     * otherwise from the user's permitted taxpayer orgs. A preset org that fails the check is
     * shown as an error and cleared. Either way the period is set from the resulting org, or both
     * dates are cleared.
     */
    public void afterCreateNewData(EventObject e) {

        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        if (org == null) {
            Long orgId = RequestContext.get().getOrgId();
            TaxResult<Boolean> taxcMainByOrgId = TaxcMainDataServiceHelper.isTaxcMainByOrgId(orgId);
            if (Boolean.TRUE.equals(taxcMainByOrgId.getData())) {
                this.getModel().setValue(ORG, orgId);
            } else {
                TaxResult<List<Long>> orgIdTaxResult = TaxcCombineDataServiceHelper.queryTaxcMainOrgIdByIsTaxpayerWithPerm(Long.valueOf(RequestContext.get().getCurrUserId()));
                List<Long> orgIdList = orgIdTaxResult.getData();
                Long orgid = null;
                // The loop has no break, so the last id that passes the check wins. If none pass,
                // orgid stays null and the org field is set to null.
                for (Long id : orgIdList) {
                    String failInfo = ZzsOrgCheckUtil.checkOrg(id.toString(), TCVAT_ACC_INV_COMP);
                    if (StringUtils.isBlank(failInfo)) {
                        orgid = id;
                    }
                }
                this.getModel().setValue(ORG, orgid);
            }
            // Read back as a DynamicObject because the value was set from a Long id.
            org = (DynamicObject) this.getModel().getValue(ORG);
        } else {
            String failInfo = ZzsOrgCheckUtil.checkOrg(org.getString("id"), TCVAT_ACC_INV_COMP);
            if (StringUtils.isNotBlank(failInfo)) {
                this.getView().showErrorNotification(failInfo);
                this.getModel().setValue(ORG, null);
                org = null;
            }
        }
        if (org != null) {
            initPeriod(org.getString("id"));
        } else {
            initPeriod(null);
        }
    }


    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String name = args.getProperty().getName();
        // Date edits also run invalidData so its messages appear at once; its return value is
        // ignored here.
        if (START_DATE.equals(name) || END_DATE.equals(name)) {
            invalidData();
            this.getPageCache().put(DATACHANGE, "1");
        } else if (ORG.equals(name) || WRITEOFFTYPEID.equals(name) || WF_START_DATE.equals(name) || WF_END_DATE.equals(name)) {
            this.getPageCache().put(DATACHANGE, "1");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if (SAVE.equals(operateKey)) {
            String dataChange = this.getPageCache().get(DATACHANGE);

            // Any non-blank flag cancels save. Only a generate that passes validation removes the
            // flag.
            if (StringUtils.isNotBlank(dataChange)) {
                this.getView().showTipNotification(ResManager.loadKDString("单据头字段有更改，请点击生成结果按钮后再保存。", "AccInvCompareResultPlugin_0", "taxc-tcvat"));
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        OperationResult result = args.getOperationResult();
        String operateKey = args.getOperateKey();
        if ("generate".equals(operateKey) && result != null && result.isSuccess()) {
            // If validation fails, the method returns with the flag still set, so save stays
            // blocked.
            if (invalidData()) {
                return;
            }
            AccInvCompareResultDto request = buildDto();
            AccInvCompareResultDto dto = service.generateResult(request);
            showEntryData(ENTRYENTITY, dto.getEntry());
            showEntryData("entryentity1", dto.getEntry1());
            showEntryData("entryentity2", dto.getEntry2());
            showEntryData("entryentity3", dto.getEntry3());
            showEntryData("entryentity4", dto.getEntry4());

            // Runs after all grids are refilled, because each sum reads its grid's new rows.
            sumMap.keySet().forEach(this::updateSum);

            this.getPageCache().remove(DATACHANGE);
            this.getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "AccInvCompareResultPlugin_1", "taxc-tcvat"));
        }
    }

    /**
     * Replaces every row of grid entryName with the rows in dto. Grid column names carry the
     * grid's suffix, and that suffix is stripped to find the source field. For "entryentity2",
     * column "curwfdata2" reads "curwfdata", and a column ending in "_id" also loses "_id". Every
     * occurrence of the suffix in the name is removed. A null dto or blank name leaves the grid as
     * it is.
     */
    private void showEntryData(String entryName, DynamicObjectCollection dto) {
        if (StringUtils.isBlank(entryName) || dto == null) {
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(entryName);
        DynamicObjectType dot = entryEntity.getDynamicObjectType();
        String suffix = entryName.replace(ENTRYENTITY, "");
        // The delete and the row writes are done between beginInit and endInit. The cache and this
        // grid's view are then refreshed so the page shows the new rows.
        this.getModel().beginInit();
        this.getModel().deleteEntryData(entryName);
        for (DynamicObject entryDatum : dto) {
            DataEntityPropertyCollection properties = dot.getProperties();
            int index = this.getModel().createNewEntryRow(entryName);
            for (IDataEntityProperty property : properties) {
                String name = property.getName();
                // Skipped so the new row keeps its own key and sequence.
                if ("id".equals(name) || "seq".equals(name)) {
                    continue;
                }
                if (name.endsWith("_id")) {
                    this.getModel().setValue(name, entryDatum.get(name.replace(suffix, "").replace("_id", "")), index);
                } else {
                    this.getModel().setValue(name, entryDatum.get(name.replace(suffix, "")), index);
                }
            }
        }

        this.getModel().endInit();
        this.getModel().updateCache();
        this.getView().updateView(entryName);

    }

    /**
     * Casts org and write-off type to DynamicObject and reads their ids, so both must be filled
     * before calling. invalidData checks org and the tax dates, not the write-off type.
     */
    private AccInvCompareResultDto buildDto() {
        AccInvCompareResultDto request = new AccInvCompareResultDto();
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        request.setOrgId(org.getLong("id"));
        request.setStartDate((Date) this.getModel().getValue(START_DATE));
        request.setEndDate((Date) this.getModel().getValue(END_DATE));
        DynamicObject writeOffType = (DynamicObject) this.getModel().getValue(WRITEOFFTYPEID);
        request.setWriteoffTypeId(writeOffType.getLong("id"));
        request.setWfStartDate((Date) this.getModel().getValue(WF_START_DATE));
        request.setWfEndDate((Date) this.getModel().getValue(WF_END_DATE));
        return request;
    }

    /**
     * With an org, the dates come from PeriodService.preTaxPeriod for today, and the end date is
     * passed through DateUtils.trunc. Without an org, both dates are cleared.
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
     * The suffix is the text after the prefix: "curwfdata1" gives "1", so the sum reads
     * entryentity1, and "curwfdata" gives "", so it reads entryentity. An empty grid sets the sum
     * field to zero.
     */
    private void updateSum(String field) {
        if (StringUtils.isBlank(field)) {
            return;
        }
        String suffix = "";
        if (field.startsWith("curwfdata")) {
            suffix = field.replace("curwfdata", "");
        } else if (field.startsWith("nowriteoff")) {
            suffix = field.replace("nowriteoff", "");
        }
        String sumField = sumMap.get(field);
        if (StringUtils.isNotBlank(sumField)) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity" + suffix);
            if (CollectionUtils.isNotEmpty(entryEntity)) {
                BigDecimal sum = entryEntity.stream().map(o -> o.getBigDecimal(field)).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                this.getModel().setValue(sumField, sum);
            } else {
                this.getModel().setValue(sumField, BigDecimal.ZERO);
            }
        }
    }

    /**
     * Returns true when generation must stop. A missing org or date returns without a message. A
     * failed org check, a period that is not a whole month or quarter, or a range that does not
     * fit the filing deadline each show a notification first.
     */
    private boolean invalidData() {
        Date startdate = (Date) this.getModel().getValue(START_DATE);
        Date enddate = (Date) this.getModel().getValue(END_DATE);
        DynamicObject org = (DynamicObject) this.getModel().getValue(ORG);
        if (org == null || startdate == null || enddate == null) {
            // 必录
            return true;
        }
        // 增值税权限控制
        String failInfo = ZzsOrgCheckUtil.checkOrg(org.getString("id"), TCVAT_ACC_INV_COMP);
        if (StringUtils.isNotBlank(failInfo)) {
            this.getView().showErrorNotification(failInfo);
            return true;
        }

        //同征期校验
        boolean nature = TaxDeclarationService.isNature(startdate, enddate);
        if (nature) {
            // The deadline code "aysb" maps to month and "ajsb" to season. Any other code leaves
            // taxlimit null, and null is passed to validDateRange as it is.
            String deadLine = TaxDeclareHelper.getDeadLine("nssb", org.getString("id"), startdate, enddate);
            String taxlimit = null;
            if ("aysb".equals(deadLine)) {
                taxlimit = "month";
            }
            if ("ajsb".equals(deadLine)) {
                taxlimit = "season";
            }
            if (!DateUtils.validDateRange(taxlimit, startdate, enddate)) {
                this.getView().showTipNotification(ResManager.loadKDString("所选择的期间与缴纳期限不符，请重新选择", "AccInvCompareResultPlugin_3", "taxc-tcvat"));
                return true;
            }
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("所属税期需为整月或整季度", "AccInvCompareResultPlugin_2", "taxc-tcvat"));
            return true;
        }
        return false;
    }
}
