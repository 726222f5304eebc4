/*
 * Builds the accrual list rows, as maps, for a set of organisations and an accrual date. If the
 * "tcdrs" license check fails, it returns an empty list. Otherwise it runs draft verification for
 * each organisation and turns each successful, non-empty response into an AccrualListDto tagged
 * with the ZZS category and base tax id. It then drops duplicates and fills in bill status and
 * bill number from draft records found in a four-month window. Finally it converts each DTO back
 * to a map.
 */
package kd.taxc.tcvat.mservice.accrual;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;
import kd.taxc.bdtaxr.common.enums.AccrualListEnum;
import kd.taxc.bdtaxr.common.taxdeclare.dto.AccrualListDto;
import kd.taxc.bdtaxr.common.taxdeclare.dto.TaxableListDto;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.vo.EngineResponse;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.mservice.api.AccrualListQueryService;

public class AccrualListQueryServiceImpl implements AccrualListQueryService {
    private static Log LOGGER = LogFactory.getLog(AccrualListQueryServiceImpl.class);

    @Override
    public List<Map<String, Object>> query(List<Long> orgList, List<Long> baseTaxIds, Date accrualDate) {
        String serviceName = "tcdrs";
        LicenseCheckResult licenseCheckResult = LicenseCheckServiceHelper.checkTxftPerformGroup(serviceName);
        if (!licenseCheckResult.getHasLicense()) {
            LOGGER.info("没有增值税底稿许可无需编制底稿");
            return new ArrayList<>(0);
        }
        //调用引擎
        ArrayList<AccrualListDto> taxableListDtos = new ArrayList<>(orgList.size());
        // Normalised to the first day of the accrual month; it is used only to build the draft
        // lookup window below.
        Date month = DateUtils.getFirstDateOfMonth(accrualDate);
        for (Long org : orgList) {
            // One call can return several responses, one for each template the verification
            // produces, so one organisation may add more than one row.
            List<EngineResponse> engineResponses = TaxDeclareHelper.doDraftVerify(org, accrualDate, null, null, false, false, "sjjt");
            for (EngineResponse engineResponse : engineResponses) {
                if (engineResponse.getSuccess()) {
                    Map<String, Object> data = (Map<String, Object>) engineResponse.getData();
                    // Responses with null or empty data carry no period or template, so they are
                    // skipped rather than turned into empty DTOs.
                    if (data == null || data.size() <= 0) {
                        continue;
                    }

                    AccrualListDto taxableListDto = AccrualListDto.getInstanceFromMap(data);
                    taxableListDto.setCategory(AccrualListEnum.ZZS.getCategory());
                    taxableListDto.setTaxcatetory(AccrualListEnum.ZZS.getBaseTaxId());
                    taxableListDtos.add(taxableListDto);
                }
            }
        }
        //按组织、所属期间和模板类型去重
        ArrayList<AccrualListDto> results = taxableListDtos.stream()
                .collect(Collectors.collectingAndThen(Collectors.toCollection(() -> new TreeSet<>(Comparator.comparing(
                        a -> a.getOrg() + DateUtils.format(a.getSkssqq()) + DateUtils.format(a.getSkssqz()) + a.getTemplatetype()))), ArrayList::new));
        // The TreeSet above keeps the first DTO for each organisation + period start + period end
        // + template type string, and leaves the rows sorted by that string. doOrgs can therefore
        // repeat an organisation that has several templates; the "in" filter accepts repeats.
        List<Long> doOrgs = results.stream().map(a -> a.getOrg()).collect(Collectors.toList());
        // The window spans the accrual month and the three months before it. For example, an
        // accrual date in May gives a window from the first of February to the last day of May.
        Date startDate = DateUtils.getFirstDateOfMonth(DateUtils.addMonth(month, -3));
        Date endDate = DateUtils.getLastDateOfMonth(month);
        fillDgInfo(startDate, endDate, doOrgs, results);
        return results.stream().map(a -> a.transformToMap()).collect(Collectors.toList());
    }

    /**
     * 查询底稿信息并填充
     *
     * @param startDate 开始时间
     * @param endDate   结束时间
     * @param doOrgs    组织
     * @param results   底稿集合
     */
    private void fillDgInfo(Date startDate, Date endDate, List<Long> doOrgs, ArrayList<AccrualListDto> results) {
        // Draft records are limited to the listed organisations, to periods that lie fully inside
        // the window, and to the TCVAT_SJJT_TYPES template types.
        QFilter orgFilter = new QFilter("org", "in", doOrgs);
        QFilter dateFilter = new QFilter("skssqq", ">=", startDate).and("skssqz", "<=", endDate);
        QFilter typeFilter = new QFilter("templatetype", "in", TemplateTypeConstant.TCVAT_SJJT_TYPES);
        DynamicObjectCollection dgList = QueryServiceHelper.query("tcvat_sjjt_draft_query",
                "billstatus,billno,skssqq, skssqz, templatetype,org,id", new QFilter[]{orgFilter, dateFilter, typeFilter});
        // The key has no template type, so records that share an organisation and period collapse
        // into one. The merge function keeps the first such record, and every DTO for that period
        // then reads the same draft.
        Map<String, DynamicObject> dgMap = dgList.stream().collect(Collectors.toMap(a -> getUniqKey(a), b -> b, (m, n) -> m));
        for (AccrualListDto result : results) {
            // Rows already marked with DRAFTSTATUS_WXBZ keep their status and number and are not
            // matched against drafts.
            if (Objects.equals(result.getBillstatus(), TaxableListDto.DRAFTSTATUS_WXBZ)) continue;
            // This key must be built exactly like getUniqKey, since org is a Long here and a
            // string there; if the two drift apart, every lookup misses and each row becomes
            // "nodata".
            String key = result.getOrg().toString() + DateUtils.format(result.getSkssqq()) + DateUtils.format(result.getSkssqz());
            DynamicObject dynamicObject = dgMap.get(key);
            if (dynamicObject != null) {
                // A matching record with a blank status is reported as "nodata" rather than as an
                // empty status.
                result.setBillstatus(StringUtil.isEmpty(dynamicObject.getString("billstatus")) ? "nodata" : dynamicObject.getString("billstatus"));
                result.setBillno(dynamicObject.getString("billno"));
            } else {
                // With no matching draft, only the status is set, and billno keeps whatever value
                // the DTO already had.
                result.setBillstatus("nodata");
            }
        }
    }

    /**
     * Gives the record-side key: organisation text followed by the formatted period start and end,
     * in that order.
     */
    private String getUniqKey(DynamicObject a) {
        return a.getString("org") + DateUtils.format(a.getDate("skssqq")) + DateUtils.format(a.getDate("skssqz"));
    }

}
