/*
 * Supports VAT working-paper (draft) handling: it checks whether a draft already exists for an
 * organization and period, looks up policy confirmations and draft records, picks a calculation
 * strategy by taxpayer type, and writes selected draft values into the matching declare report
 * cells. It also flags entry rows whose recorded tax differs from amount times rate by more than
 * 5, and builds realtime background job forms. checkAlreadyExistsDraft routes to
 * getAllSjjtDraftByCondition or to getAllNssbDraftByCondition, and the latter narrows dates
 * through buildDateFilter according to the deadline type. The static dgSbbCellMap is read only by
 * updateDeclareReport. createJobFormInfo builds on createJobInfo.
 */
package kd.taxc.tcvat.business.service.draft;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;
import kd.taxc.bdtaxr.common.db.DataSaveService;
import kd.taxc.bdtaxr.common.enums.TemplateEnum;
import kd.taxc.bdtaxr.common.taxdeclare.DeclarePageType;
import kd.taxc.bdtaxr.common.taxdeclare.TaxStepsConstant;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.dao.declare.DeclareReportDao;
import kd.taxc.tcvat.business.dao.draft.DraftDao;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.strategy.TcvatStrategy;
import kd.taxc.tcvat.common.dto.draft.DraftDto;
import kd.taxc.tcvat.common.enums.StrategyEnum;

import org.apache.commons.collections4.CollectionUtils;

public class TcvatDraftService {
    private DeclareReportDao declareReportDao = new DeclareReportDao();
    private DraftDao draftDao = new DraftDao();
    // Draft cell key (entity#row#field) -> declare report cell key (entity#row#field)
    private static final Map<String, String> dgSbbCellMap = new HashMap() {
        {
            // updateDeclareReport reads each key with '#' replaced by '_', so the caller's
            // updateMap must use keys such as tcvat_zlb_ybnsr_11_ybxm. The value side is split on
            // '#' into the target entity, its ewblxh row number and the field to write.
            put("tcvat_zlb_ybnsr#11#ybxm", "tcvat_ybnsr_zb#1#mdtytse");
            put("tcvat_zlb_ybnsr#12#ybxm", "tcvat_ybnsr_zb#1#sqldse");
            put("tcvat_zlb_ybnsr#12#jzjtxm", "tcvat_ybnsr_zb#3#sqldse");
            put("tcvat_zlb_ybnsr#16#ybxm", "tcvat_ybnsr_jjdj#1#qcye");
            put("tcvat_zlb_ybnsr#16#jzjtxm", "tcvat_ybnsr_jjdj#2#qcye");
        }
    };

    /**
     * Returns a localized message naming the organization, the first found draft's period and its
     * template type label, or null when nothing exists. A draftpurpose of "sjjt" selects the sjjt
     * query; any other value, null included, selects the nssb query.
     */
    public String checkAlreadyExistsDraft(String draftpurpose, String orgId, Date startDate, Date endDate) {
        List<DraftDto> allDraft;
        if ("sjjt".equals(draftpurpose)) {
            allDraft = getAllSjjtDraftByCondition(orgId, startDate, endDate);
        } else {
            allDraft = getAllNssbDraftByCondition(orgId, startDate, endDate);
        }
        if (CollectionUtils.isNotEmpty(allDraft)) {
            DraftDto dto = allDraft.get(0);
            String orgName = OrgUtils.getOrgNameById(orgId);
            // The label comes from TemplateTypeConstant's map, keyed by the draft's stored
            // template type.
            String draftType = (String) TemplateTypeConstant.getMap().get(dto.getTemplateType());
            return String.format(ResManager.loadKDString("组织【%1$s】已存在属期为【%2$s】至【%3$s】的【%4$s】底稿,无需生成。", "TcvatDraftService_0", "taxc-tcvat", new Object[0]), new Object[]{orgName, DateUtils.format(dto.getStartDate()), DateUtils.format(dto.getEndDate()), draftType});
        }
        return null;
    }

    /**
     * Long.valueOf makes a non-numeric orgId throw NumberFormatException. Each returned DTO
     * carries only the template type and the skssqq/skssqz period, which is all
     * checkAlreadyExistsDraft reads.
     */
    public List<DraftDto> getAllSjjtDraftByCondition(String orgId, Date startDate, Date endDate) {
        DraftDto draftDto = new DraftDto();
        draftDto.setOrgId(Long.valueOf(orgId));
        draftDto.setStartDate(startDate);
        draftDto.setEndDate(endDate);
        draftDto.setDraftPurpose("sjjt");
        DynamicObjectCollection collection = draftDao.querAllSjjtDraft(draftDto);
        List<DraftDto> draftDtos = new ArrayList(collection.size());
        Iterator iterator = collection.iterator();

        while (iterator.hasNext()) {
            DynamicObject object = (DynamicObject) iterator.next();
            DraftDto dto = new DraftDto();
            dto.setTemplateType(object.getString("templatetype"));
            dto.setStartDate(object.getDate("skssqq"));
            dto.setEndDate(object.getDate("skssqz"));
            draftDtos.add(dto);
        }

        return draftDtos;
    }

    public List<DraftDto> getAllNssbDraftByCondition(String orgId, Date startDate, Date endDate) {
        List<QFilter> filterList = new ArrayList();
        // Limits the search to the organization's six listed draft template types, covering
        // general, prepaid, summary and small-scale drafts.
        QFilter and = (new QFilter("org", "=", Long.valueOf(orgId))).and(new QFilter("templatetype", "in", Arrays.asList("draft_zzsybnsr_yz_zjg", "draft_zzsybnsr_yz_fzjg", "draft_zzsybnsr", "draft_zzsxgmnsr", "draft_zzsybnsr_ybhz", "draft_zzsybnsr_hz_zjg")));
        filterList.add(and);
        // The deadline type for the "nssb" purpose decides whether buildDateFilter demands an
        // exact or a seasonal match or accepts any contained period.
        String deadLine = TaxDeclareHelper.getDeadLine("nssb", orgId, startDate, endDate);
        buildDateFilter(startDate, endDate, filterList, deadLine);
        DynamicObjectCollection collection = draftDao.querAllDraft(filterList);
        List<DraftDto> draftDtos = new ArrayList(collection.size());
        Iterator iterator = collection.iterator();

        while (iterator.hasNext()) {
            DynamicObject object = (DynamicObject) iterator.next();
            DraftDto draftDto = new DraftDto();
            draftDto.setTemplateType(object.getString("templatetype"));
            draftDto.setStartDate(object.getDate("startdate"));
            draftDto.setEndDate(object.getDate("enddate"));
            draftDtos.add(draftDto);
        }

        return draftDtos;
    }

    /**
     * Appends one date filter to filterList. When deadLine is "aysb", a draft matches if its
     * period equals the given one or spans the whole season around it, for example a one-month
     * period inside a quarter also matches a draft covering that full quarter. Any other deadline
     * accepts every draft lying within startDate to endDate.
     */
    public void buildDateFilter(Date startDate, Date endDate, List<QFilter> filterList, String deadLine) {
        if ("aysb".equals(deadLine)) {
            // End dates are compared after DateUtils.trunc, while startDate and the season's first
            // date are used as returned.
            filterList.add((new QFilter("startdate", "=", startDate)).and(new QFilter("enddate", "=", DateUtils.trunc(endDate))).or(new QFilter("startdate", "=", DateUtils.getFirstDateOfSeason(startDate)).and(new QFilter("enddate", "=", DateUtils.trunc(DateUtils.getLastDateOfSeason(endDate))))));
        } else {
            filterList.add((new QFilter("startdate", ">=", startDate)).and(new QFilter("enddate", "<=", endDate)));
        }

    }

    /**
     * Returns null when no metadata exists for the purpose and taxpayer type, or when no
     * confirmation is found. Otherwise it reloads the full record by id from the confirmation's
     * account metadata entity, since only the id of getPolicyConfirm's result is used.
     */
    public static DynamicObject loadPolicyConfirm(String draftPurpose, String taxpayerType, String templateType, String orgId, String startdate, String enddate) {
        DraftMetaDataDTO metaDataDTO = DraftMetaDataDTO.getMetaData(draftPurpose, taxpayerType);
        if (metaDataDTO == null) {
            return null;
        } else {
            DynamicObject policyConfirm = TaxDeclareHelper.getPolicyConfirm(metaDataDTO.getDraftPurpose(), metaDataDTO.getPolicyConfirm().getAccountMetaDataName(), templateType, orgId, startdate, enddate);
            if (policyConfirm != null) {
                return BusinessDataServiceHelper.loadSingle(policyConfirm.getLong("id"), metaDataDTO.getPolicyConfirm().getAccountMetaDataName());
            }
            return null;
        }
    }

    /**
     * Does the same lookup as loadPolicyConfirm but returns the query result without reloading it.
     */
    public static DynamicObject queryPolicyConfirmId(String draftPurpose, String taxpayerType, String templateType, String orgId, String startdate, String enddate, String planid) {
        DraftMetaDataDTO metaDataDTO = DraftMetaDataDTO.getMetaData(draftPurpose, taxpayerType);
        if (metaDataDTO == null) {
            return null;
        } else {
            DynamicObject policyConfirm = TaxDeclareHelper.getPolicyConfirm(metaDataDTO.getDraftPurpose(), metaDataDTO.getPolicyConfirm().getAccountMetaDataName(), templateType, orgId, startdate, enddate);
            // A missing confirmation is an error only when planid is null and the taxpayer type is
            // none of zzsybnsr, zzsxgmnsr or zzs. The thrown message asks the user to regenerate
            // the draft or change the summary plan.
            if (policyConfirm == null && planid == null && !"zzsybnsr".equals(taxpayerType) && !"zzsxgmnsr".equals(taxpayerType) && !"zzs".equals(taxpayerType)) {
                String orgName = OrgUtils.getOrgNameById(orgId);
                throw new KDBizException(String.format(ResManager.loadKDString("【%1$s】在【%2$s】-【%3$s】期间所属的汇总方案状态发生变更，请确认重新生成底稿还是修改汇总方案。", "TcvatDraftService_1", "taxc-tcvat", new Object[0]), orgName, startdate, enddate));
            } else {
                return policyConfirm;
            }
        }
    }

    /**
     * Finds one draft of the listed template types whose period covers startDate to endDate. For
     * "sjjt" it searches tcvat_sjjt_draft_query on skssqq/skssqz, and otherwise tcvat_query_ybnsr
     * on startdate/enddate. It fetches only the id, then loads the full record, and returns null
     * when none matches.
     */
    public static DynamicObject queryDraftData(String draftPurpose, List<String> templateTypeList, Long orgid, Date startDate, Date endDate) {
        QFilter filterList = (new QFilter("org", "=", orgid)).and(new QFilter("templatetype", "in", templateTypeList));
        DynamicObject dynamicObject;
        String entryName;
        if ("sjjt".equals(draftPurpose)) {
            entryName = "tcvat_sjjt_draft_query";
            filterList.and(new QFilter("skssqq", "<=", startDate)).and(new QFilter("skssqz", ">=", endDate));
        } else {
            entryName = "tcvat_query_ybnsr";
            filterList.and(new QFilter("startdate", "<=", startDate)).and(new QFilter("enddate", ">=", endDate));
        }

        dynamicObject = QueryServiceHelper.queryOne(entryName, "id", new QFilter[]{filterList});
        if (dynamicObject != null) {
            return BusinessDataServiceHelper.loadSingle(dynamicObject.get("id"), entryName);
        } else {
            return null;
        }
    }

    /**
     * Starts from the StrategyEnum entry for the taxpayer type. The two prepaid types
     * zzsybnsr_yz_zjg and zzsybnsr_yz_fzjg are then overridden: prelevyrate "3" selects
     * ZZSYBNSR_YZ_ZJG3, and any other value, null included, selects ZZSYBNSR_YZ_ZJG.
     */
    public static TcvatStrategy getStrategy(String taxPayerType, String prelevyrate) {
        TcvatStrategy strategy = StrategyEnum.getByTaxPayerType(taxPayerType).getStrategy();
        if ("zzsybnsr_yz_zjg".equals(taxPayerType) || "zzsybnsr_yz_fzjg".equals(taxPayerType)) {
            if ("3".equals(prelevyrate)) {
                strategy = StrategyEnum.ZZSYBNSR_YZ_ZJG3.getStrategy();
            } else {
                strategy = StrategyEnum.ZZSYBNSR_YZ_ZJG.getStrategy();
            }
        }

        return strategy;
    }

    /**
     * For example, "zzsybnsr" with purpose "sjjt" gives "draft_zzsybnsr_sjjt", and with any other
     * purpose gives "draft_zzsybnsr". A null taxpayer type gives null.
     */
    public static String getDraftTemplateType(String draftPurpose, String taxPayerType) {
        if (taxPayerType == null) {
            return null;
        } else {
            String templateType = "draft_" + taxPayerType;
            if ("sjjt".equals(draftPurpose)) {
                templateType = templateType + "_sjjt";
            }

            return templateType;
        }
    }

    /**
     * zzsybnsr_ybhz, zzsybnsr_hz_zjg, zzsybnsr_ybfz and zzsybnsr_yz_zjg get the summary step map.
     * zzsxgmnsr or draft_zzsxgmnsr get the small-scale steps, and every other value,
     * zzsybnsr_yz_fzjg included, gets the general-taxpayer draft steps.
     */
    public static Map<String, DeclarePageType> getDeclareMapAndStatusMap(String taxPayType) {
        return (!"zzsybnsr_ybhz".equals(taxPayType) && !"zzsybnsr_hz_zjg".equals(taxPayType) && !"zzsybnsr_ybfz".equals(taxPayType) && !"zzsybnsr_yz_zjg".equals(taxPayType) ? (!"zzsxgmnsr".equals(taxPayType) && !"draft_zzsxgmnsr".equals(taxPayType) ? TaxStepsConstant.getTcvatDraftYbnsr() : TaxStepsConstant.getTcvatXgmnsr()) : TaxStepsConstant.getTcvatYbnsrYBHz());
    }

    /**
     * Copies mapped draft values into one declare report for the same organization whose
     * skssqq/skssqz lie within the draft period and whose type is the template's declare type. It
     * does nothing when the declare type is blank, updateMap is null or empty, or no report is
     * found.
     */
    public void updateDeclareReport(DraftDto draftDto, Map<String, String> updateMap) {
        TemplateEnum template = TemplateEnum.getEnumByDraftType(draftDto.getTemplateType());
        String declareType = template.getDeclareType();
        if (StringUtils.isNotBlank(declareType) && updateMap != null && !updateMap.isEmpty()) {
            Map<String, String> sbbUpdMap = new HashMap();
            Map<String, Long> sbbCellIdMap = new HashMap();
            List<QFilter> filterList = new ArrayList();
            filterList.add(new QFilter("org", "=", draftDto.getOrgId()));
            filterList.add(new QFilter("skssqq", ">=", draftDto.getStartDate()));
            filterList.add(new QFilter("skssqz", "<=", draftDto.getEndDate()));
            filterList.add(new QFilter("type", "=", declareType));
            DynamicObject sbb = this.declareReportDao.queryOneDeclareReport(filterList);
            if (sbb != null) {
                String sbbid = sbb.getString("id");
                QFilter sbbIdFilter = new QFilter("sbbid", "=", sbbid);
                // Each mapped draft value that is not blank is written to its target cell. The
                // target row's record id is looked up once per entity#row pair and cached in
                // sbbCellIdMap. For example, both tcvat_ybnsr_zb#1 targets (mdtytse and sqldse)
                // share the key tcvat_ybnsr_zb#1#id, so the second reuses the cached id instead of
                // querying again.
                Iterator entryIterator = dgSbbCellMap.entrySet().iterator();

                while (entryIterator.hasNext()) {
                    Map.Entry<String, String> entry = (Map.Entry) entryIterator.next();
                    String vk = ((String) entry.getKey()).replaceAll("#", "_");
                    String v = (String) updateMap.get(vk);
                    if (StringUtils.isNotBlank(v)) {
                        String sbbCellKey = (String) entry.getValue();
                        String[] split = sbbCellKey.split("#");
                        String sbbCellIdKey = split[0] + "#" + split[1] + "#id";
                        Long sbbCellId = sbbCellIdMap.get(sbbCellIdKey);
                        if (sbbCellId != null) {
                            sbbUpdMap.put(sbbCellIdKey, String.valueOf(sbbCellId));
                        } else {
                            // The row is found by the report id plus its ewblxh number. If no row
                            // exists, no id key is added, but the cell value is still put into
                            // sbbUpdMap.
                            DynamicObject sbbCellIdDyo = QueryServiceHelper.queryOne(split[0], "id", new QFilter[]{sbbIdFilter, new QFilter("ewblxh", "=", split[1])});
                            if (sbbCellIdDyo != null) {
                                sbbCellIdMap.put(sbbCellIdKey, sbbCellIdDyo.getLong("id"));
                                sbbUpdMap.put(sbbCellIdKey, sbbCellIdDyo.getString("id"));
                            }
                        }

                        sbbUpdMap.put(sbbCellKey, v);
                    }
                }
                // The report id goes in as the header row key, and the whole flat map of
                // entity#row#field entries is saved through DataSaveService with tcvat_nsrxx as
                // the main table.
                sbbUpdMap.put("tcvat_nsrxx#1#id", sbbid);
                DataSaveService.mapToTable("tcvat_nsrxx", sbbUpdMap);
            }
        }
    }

    /**
     * For each row, the rate is the first run of digits in the taxrate text divided by 100 at two
     * decimals; "13%" gives 0.13, and blank or digit-free text gives 0. The offset is amount times
     * rate minus recorded tax, and a row is flagged when the offset falls outside -5 to 5. For
     * example, 1000 at 0.13 with tax 125 gives an offset of 5 and is not flagged, while tax 124
     * gives 6 and is flagged.
     */
    public void getInvalidNone(DynamicObjectCollection entryentity, List<Map<String, Object>> invalidOther, List<Map<String, Object>> invalidNone) {
        BigDecimal hundred = new BigDecimal("100");
        BigDecimal five = new BigDecimal("5");
        BigDecimal negateFive = five.negate();

        for (int row = 0; row < entryentity.size(); ++row) {
            DynamicObject en = (DynamicObject) entryentity.get(row);
            BigDecimal otherinvoiceamount = en.getBigDecimal("otherinvoiceamount");
            BigDecimal othertaxamount = en.getBigDecimal("othertaxamount");
            BigDecimal noneinvoiceamount = en.getBigDecimal("noneinvoiceamount");
            BigDecimal nonetaxamount = en.getBigDecimal("nonetaxamount");
            String taxrate = en.getString("taxrate");
            BigDecimal rate = BigDecimal.ZERO;
            if (StringUtils.isNotBlank(taxrate)) {
                Pattern compile = Pattern.compile("\\d+");
                Matcher matcher = compile.matcher(taxrate);
                if (matcher.find()) {
                    String rateStr = matcher.group();
                    rate = (new BigDecimal(rateStr)).divide(hundred, 2, RoundingMode.HALF_UP);
                }
            }

            BigDecimal otherTaxOffset = otherinvoiceamount.multiply(rate).subtract(othertaxamount);
            BigDecimal noneTaxOffset = noneinvoiceamount.multiply(rate).subtract(nonetaxamount);
            // One map per row; when both checks fail, the same map object is added to both lists
            // and carries both column pairs.
            Map<String, Object> map = new HashMap();
            // Row labels are 1-based, so index 0 is reported as row 1.
            map.put("rowno", String.format(ResManager.loadKDString("第%s行", "TcvatDraftService_2", "taxc-tcvat", new Object[0]), row + 1));
            map.put("description", en.get("description"));
            map.put("taxmethod", en.get("taxmethod"));
            map.put("taxrate", en.get("taxrate"));
            map.put("jzjt", en.get("jzjt"));
            if (otherTaxOffset.compareTo(five) > 0 || otherTaxOffset.compareTo(negateFive) < 0) {
                map.put("otherinvoiceamount", en.get("otherinvoiceamount"));
                map.put("othertaxamount", en.get("othertaxamount"));
                invalidOther.add(map);
            }

            if (noneTaxOffset.compareTo(five) > 0 || noneTaxOffset.compareTo(negateFive) < 0) {
                map.put("noneinvoiceamount", en.get("noneinvoiceamount"));
                map.put("nonetaxamount", en.get("nonetaxamount"));
                invalidNone.add(map);
            }
        }

    }

    /**
     * Wraps the JobInfo from createJobInfo in a form captioned with the job name, allowed to run
     * in the background and tied to the given click class. The close callback is set only when one
     * is passed.
     */
    public JobFormInfo createJobFormInfo(String appId, String jobName, String jobId, String taskClassName, String clickClassName, Map<String, Object> customParam, CloseCallBack closeCallBack) {
        JobInfo jobInfo = this.createJobInfo(appId, jobName, jobId, taskClassName, customParam);
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCaption(jobInfo.getName());
        if (null != closeCallBack) {
            jobFormInfo.setCloseCallBack(closeCallBack);
        }

        jobFormInfo.setCanBackground(true);
        jobFormInfo.setClickClassName(clickClassName);
        return jobFormInfo;
    }

    /**
     * Always builds a REALTIME job; the custom parameter map is passed to setParams as given.
     */
    public JobInfo createJobInfo(String appId, String jobName, String jobId, String taskClassName, Map<String, Object> customParam) {
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(appId);
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(jobName);
        jobInfo.setId(jobId);
        jobInfo.setTaskClassname(taskClassName);
        jobInfo.setParams(customParam);
        return jobInfo;
    }
}
