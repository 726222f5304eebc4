/*
 * Supports the input-tax deduction draft: labels for cells and deduction types, checks on edited
 * amounts, the parameter map for opening a detail list page, and queries of stored deduction
 * drafts. The two ybnsr queries share getQueryConditin, which adds filters for org, period list,
 * top-level rows (pid 0) and deadline to the caller's list and returns the account metadata name.
 * createPageShowParams switches to the wait-deduction metadata and the "1"-suffixed fields when
 * the selected row's type is in DOWN_DEDUCTION. check and validateChange both compare the
 * immediate-refund input tax against the tax amount.
 */
package kd.taxc.tcvat.business.service.account;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;
import kd.taxc.tcvat.common.constant.DraftConstant;
import kd.taxc.tcvat.common.dto.draft.DraftDto;

public class DeductionService {

    /**
     * Deduction type codes that createPageShowParams sends to the wait-deduction metadata instead
     * of the deduction metadata.
     */
    public static final List<String> DOWN_DEDUCTION = Arrays.asList("VAT_JXDK_BQDK_11", "VAT_JXDK_BQDK_15", "VAT_JXDK_BQDK_16", "VAT_JXDK_BQDK_17", "VAT_JXDK_BQDK_18"
    );

    /**
     * Removes every occurrence of the suffix before matching, e.g. "amount1" with suffix "1" gives
     * "amount"; an unknown field returns an empty string.
     */
    public static Object getCellName(String fieldName, String suffix) {
        String name = fieldName.replace(suffix, "");
        switch (name) {
            case "count":
                return ResManager.loadKDString("份数", "DeductionService_0", "taxc-tcvat", new Object[0]);
            case "amount":
                return ResManager.loadKDString("金额", "DeductionService_1", "taxc-tcvat", new Object[0]);
            case "taxamount":
                return ResManager.loadKDString("税额", "DeductionService_2", "taxc-tcvat", new Object[0]);
            case "inputtaxamount":
                return ResManager.loadKDString("即征即退进项税额", "DeductionService_3", "taxc-tcvat", new Object[0]);
            default:
                return "";
        }
    }

    /**
     * Codes "3" and "21" share one text and resource key; any unknown code returns an empty
     * string.
     */
    public static Object getDescription(String deductiontype) {
        switch (deductiontype) {
            case "1":
                return ResManager.loadKDString("本期认证相符的增值税专用发票", "DeductionService_4", "taxc-tcvat", new Object[0]);
            case "2":
                return ResManager.loadKDString("本期认证相符的通行费发票", "DeductionService_5", "taxc-tcvat", new Object[0]);
            case "3":
                return ResManager.loadKDString("海关进口增值税专用缴款书", "DeductionService_6", "taxc-tcvat", new Object[0]);
            case "21":
                return ResManager.loadKDString("海关进口增值税专用缴款书", "DeductionService_6", "taxc-tcvat", new Object[0]);
            case "4":
                return ResManager.loadKDString("农产品收购发票或者销售发票", "DeductionService_7", "taxc-tcvat", new Object[0]);
            case "5":
                return ResManager.loadKDString("代扣代缴税收缴款凭证", "DeductionService_8", "taxc-tcvat", new Object[0]);
            case "6":
                return ResManager.loadKDString("加计扣除农产品进项税额", "DeductionService_9", "taxc-tcvat", new Object[0]);
            case "7":
                return ResManager.loadKDString("旅客运输服务扣税凭证", "DeductionService_10", "taxc-tcvat", new Object[0]);
            case "8":
                return ResManager.loadKDString("其他", "DeductionService_11", "taxc-tcvat", new Object[0]);
            case "9":
                return ResManager.loadKDString("本期认证相符的机动车销售统一发票", "DeductionService_12", "taxc-tcvat", new Object[0]);
            case "VAT_JXDK_BQDK_11":
                return ResManager.loadKDString("本期用于购建不动产的扣税凭证", "DeductionService_13", "taxc-tcvat", new Object[0]);
            case "VAT_JXDK_BQDK_15":
                return ResManager.loadKDString("旅客运输服务扣税凭证_增值税（电子）普通发票", "DeductionService_18", "taxc-tcvat", new Object[0]);
            case "VAT_JXDK_BQDK_16":
                return ResManager.loadKDString("旅客运输服务扣税凭证_注明旅客身份信息的航空运输电子客票行程单", "DeductionService_19", "taxc-tcvat", new Object[0]);
            case "VAT_JXDK_BQDK_17":
                return ResManager.loadKDString("旅客运输服务扣税凭证_铁路旅客运输票据", "DeductionService_20", "taxc-tcvat", new Object[0]);
            case "VAT_JXDK_BQDK_18":
                return ResManager.loadKDString("旅客运输服务扣税凭证_注明旅客身份信息的公路、水路其他客票", "DeductionService_21", "taxc-tcvat", new Object[0]);
            default:
                return "";
        }
    }

    /**
     * 校验即征即退不能大于本期增值税专票抵扣
     *
     * @param customParams
     * @param fieldName
     * @param jzjtAmount
     * @param taxAmount
     * @return
     */
    public boolean check(Map<String, Object> customParams, String fieldName, BigDecimal jzjtAmount, BigDecimal taxAmount) {
        // Returns true only when fieldName equals the field stored in customParams and jzjtAmount
        // is strictly greater than taxAmount, e.g. 120 against 100 gives true, 100 against 100
        // gives false.
        if (!fieldName.equals(customParams.get("fieldName"))) {
            return false;
        }
        if (jzjtAmountCompareToTaxAmount(jzjtAmount, taxAmount)) {
            return true;
        }
        return false;
    }

    /**
     * 查询对应字段值
     *
     * @param customParams
     * @param taxamount
     * @return
     */
    public BigDecimal queryUpdateDraft(Map<String, Object> customParams, String taxamount) {
        // updateDraft holds a metadata name, set by createPageShowParams; the record with the
        // stored id is loaded from it and the field named by taxamount is read.
        String updateDraft = (String) customParams.get("updateDraft");
        DynamicObject draftObj = BusinessDataServiceHelper.loadSingle(customParams.get("id"), updateDraft);
        return draftObj.getBigDecimal(taxamount);
    }

    /**
     * 即征即退大于增值税专票
     *
     * @param jzjtAmount
     * @param taxamount
     * @return
     */
    private boolean jzjtAmountCompareToTaxAmount(BigDecimal jzjtAmount, BigDecimal taxamount) {
        // compareTo ignores scale, so 1.0 and 1.00 count as equal and give false.
        if (jzjtAmount.compareTo(taxamount) > 0) {
            return true;
        }
        return false;
    }

    /**
     * 创建单据页面的参数
     *
     * @param customParamMap
     * @param selectedRow
     * @param fieldName
     * @return
     */
    public Map<String, Object> createPageShowParams(Map<String, Object> customParamMap, DynamicObject selectedRow, String fieldName, String entryKey) {
        // Derives the column suffix from the entry key, e.g. "entryentity1" gives "1", and
        // "entryentity" gives an empty suffix.
        String suffix = entryKey.replace("entryentity", "");
        DraftMetaDataDTO deductionMetaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParamMap);
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("draftpurpose", customParamMap.get("draftpurpose"));
        //进项抵扣修改增值税申报草稿的字段
        customParams.put("updateDraft", deductionMetaData.getDeduction().getAccountMetaDataName());
        customParams.put("orgid", customParamMap.get("orgid"));
        customParams.put("id", customParamMap.get("id"));
        customParams.put("taxpayertype", customParamMap.get("taxpayertype"));
        customParams.put("fieldName", fieldName);
        customParams.put("cellName", getCellName(fieldName, suffix));
        // The deduction type is read from the suffixed column of the selected row and decides the
        // branch below.
        String deductiontype = selectedRow.getString("deductiontype" + suffix);
        customParams.put("amount", customParamMap.get("amount"));
        customParams.put("draftnumber", customParamMap.get("draftnumber"));
        customParams.put("drafttype", customParamMap.get("drafttype"));
        customParams.put("billstatus", customParamMap.get("billstatus"));
        customParams.put("taxaccountserialno", selectedRow.getString("serialno" + suffix));
        customParams.put("entry", deductionMetaData.getDeduction().getDetailMetaDataNameMap().get(DraftConstant.YBNSR_DEDUCTION_DETAIL_BILL));
        customParams.put("type", fieldName);
        customParams.put("customCaption", ResManager.loadKDString("进项抵扣明细列表", "DeductionService_14", "taxc-tcvat", new Object[0]));
        // For listed types the id, entry, field, serial number, caption and update target are all
        // overwritten. replace("1", "") drops every "1" in the name, e.g. "taxamount1" becomes
        // "taxamount". The serial number always comes from serialno1, whatever the suffix.
        if (DOWN_DEDUCTION.contains(deductiontype)) {
            customParams.put("id", customParamMap.get("id1"));
            customParams.put("entry", deductionMetaData.getWaitDeduction().getDetailMetaDataNameMap().get(DraftConstant.PAGE_WAIT_DEDUCTION_DETAIL));
            customParams.put("fieldName", fieldName.replace("1", ""));
            customParams.put("type", fieldName.replace("1", ""));
            customParams.put("taxaccountserialno", selectedRow.getString("serialno1"));
            customParams.put("customCaption", String.format(ResManager.loadKDString("%s抵扣明细列表", "DeductionService_22", "taxc-tcvat", new Object[0]), getDescription(deductiontype)));
            customParams.put("updateDraft", deductionMetaData.getWaitDeduction().getAccountMetaDataName());
            customParams.put("description", getDescription(deductiontype));
        } else {
            // Other types keep the description column of the selected row, read without the
            // suffix.
            customParams.put("description", selectedRow.getString("description"));
        }
        return customParams;
    }

    /**
     * 查询进项抵扣草稿
     *
     * @param draftDto
     */
    public DynamicObjectCollection queryYbnsrDeductionDraftData(DraftDto draftDto) {
        // getQueryConditin fills this list as a side effect, so it must be mutable and is passed
        // in empty.
        List<QFilter> filter = Lists.newArrayList();
        String metaname = getQueryConditin(draftDto, filter);
        // Returns plain query rows; loadYbnsrDeductionDraftData uses the same fields and filters
        // but returns loaded entity objects.
        return QueryServiceHelper.query(metaname, "id,serialno,deductiontype,count,amount,taxamount,org,taxperiod,inputtaxamount",
                filter.toArray(new QFilter[0]), "taxperiod,deductiontype");
    }

    /**
     * 查询进项抵扣草稿
     *
     * @param draftDto
     */
    public DynamicObject[] loadYbnsrDeductionDraftData(DraftDto draftDto) {
        List<QFilter> filter = Lists.newArrayList();
        String metaname = getQueryConditin(draftDto, filter);
        return BusinessDataServiceHelper.load(metaname, "id,serialno,deductiontype,count,amount,taxamount,org,taxperiod,inputtaxamount", filter.toArray(new QFilter[0]), "taxperiod,deductiontype");
    }

    /**
     * Builds the shared filters into the caller's list and returns the deduction account metadata
     * name to query.
     */
    private String getQueryConditin(DraftDto draftDto, List<QFilter> filters) {
        QFilter orgFilter = new QFilter("org", "=", draftDto.getOrgId());
        QFilter taxPeriodFilter = new QFilter("taxperiod", "in", PeriodService.getPeriodList(draftDto.getStartDate(), draftDto.getEndDate()));
        //父级为0
        QFilter pidFilter = new QFilter("pid", "=", 0L);
        // The deadline is computed by TaxDeclareHelper from purpose, org and period dates rather
        // than passed in.
        String deadLine = TaxDeclareHelper.getDeadLine(draftDto.getDraftPurpose(), draftDto.getOrgId().toString(), draftDto.getStartDate(), draftDto.getEndDate());
        QFilter deadLineFilter = new QFilter("deadline", "=", deadLine);
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("draftpurpose", draftDto.getDraftPurpose());
        customParams.put("taxpayertype", draftDto.getTaxPayerType());
        // Only draftpurpose and taxpayertype are put in the map, and these are passed to choose
        // the metadata.
        DraftMetaDataInfo deductionMetaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParams).getDeduction();
        filters.addAll(Lists.newArrayList(orgFilter, taxPeriodFilter, pidFilter, deadLineFilter));
        return deductionMetaData.getAccountMetaDataName();
    }

    /**
     * 查询汇总进项抵扣草稿
     *
     * @param draftDto
     * @param selectFields
     * @param orderBy
     * @return
     */
    public DynamicObjectCollection queryHzDeductionDraftData(DraftDto draftDto, String selectFields, String orderBy) {
        // Unlike getQueryConditin, this matches a date range instead of a period list, has no
        // deadline filter and filters by taxpayer type.
        QFilter orgFilter = new QFilter("org", "=", draftDto.getOrgId());
        // A record matches only if its whole span lies inside the range: start on or after, end on
        // or before.
        QFilter taxPeriodFilter = new QFilter("startdate", ">=", draftDto.getStartDate()).and(new QFilter("enddate", "<=", draftDto.getEndDate()));
        QFilter taxpayertypeFilter = new QFilter("taxpayertype", "=", draftDto.getTaxPayerType());
        QFilter pidFilter = new QFilter("pid", "=", 0L);
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("draftpurpose", draftDto.getDraftPurpose());
        customParams.put("taxpayertype", draftDto.getTaxPayerType());
        DraftMetaDataDTO metaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParams);
        DraftMetaDataInfo deduction = metaData.getDeduction();
        return QueryServiceHelper.query(deduction.getAccountMetaDataName(), selectFields, new QFilter[]{orgFilter, taxPeriodFilter, pidFilter, taxpayertypeFilter}, orderBy);
    }

    /**
     * Returns an error message, or null when the value passes.
     */
    public String validateChange(DynamicObject dataEntity, String propertyName, BigDecimal inputtaxamount, BigDecimal taxamount) {
        BigDecimal changeValue = dataEntity.getBigDecimal(propertyName);
        // Any negative changed value is rejected first, whichever property changed.
        if (changeValue.compareTo(BigDecimal.ZERO) < 0) {
            return ResManager.loadKDString("金额不可以为负数，请重新录入。", "DeductionService_16", "taxc-tcvat", new Object[0]);
        }
        // Only edits to inputtaxamount or taxamount trigger this check, e.g. 120 against 100 is
        // rejected while equal amounts pass.
        if (("inputtaxamount".equals(propertyName) || "taxamount".equals(propertyName)) && inputtaxamount.compareTo(taxamount) > 0) {
            return ResManager.loadKDString("即征即退进项税额应当小于或等于税额，请重新录入。", "DeductionService_17", "taxc-tcvat", new Object[0]);
        }
        return null;
    }

}
