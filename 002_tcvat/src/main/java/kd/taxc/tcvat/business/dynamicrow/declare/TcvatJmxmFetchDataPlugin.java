/*
 * Produces the starting row data for the tcvat_ybnsr_jsxm dynamic rows, one map per reduction
 * code. query reads its inputs from the extend-params map. It sums the previous return's qmye per
 * swsxdm and the current period's reduction-detail currentamount per taxreductionid, then
 * buildDynamicRowMap merges the two key sets into rows. Each row holds the code, the previous
 * closing balance as qcye, the current amount as bqfse and a zero bqsjdjse, which the formula
 * plugin computes later. For one template id and three codes, getHeNanSqqmye writes into the
 * shared extendParams map and gets the opening balance from TcvatHenanDeclarePlugin.
 */
package kd.taxc.tcvat.business.dynamicrow.declare;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;
import kd.taxc.tcvat.business.dynamicrow.TcvatHenanDeclarePlugin;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataInfo;

public class TcvatJmxmFetchDataPlugin extends AbstractDynamicListBasePlugin {

    private static final String TCVAT_YBNSR_JSXM = "tcvat_ybnsr_jsxm";
    private static final String SPLIT = "#";


    /**
     * Rows are appended in the order built by buildDynamicRowMap; the formula plugin numbers them
     * from sequence 2 in that order.
     */
    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        ArrayList<Map<String, Object>> maps = new ArrayList<>(16);
        Map<String, Object> extendParams = bussinessParamsVo.getExtendParams();
        String orgId = (String) extendParams.get("orgId");
        String startPeriod = (String) extendParams.get("startPeriod");
        String middlePeriod = (String) extendParams.get("middlePeriod");
        String endPeriod = (String) extendParams.get("endPeriod");
        String deadline = ((String) extendParams.get("deadline"));
        String taxpayertype = (String) extendParams.get("taxpayertype");
        Long templateId = (Long) extendParams.get("templateId");
        String preSbbid = (String) extendParams.get("presbbid");
        //查询上期申报开具的数据
        QFilter preJsxmFilter = new QFilter("sbbid", "=", preSbbid).and("swsxdm", "!=", 0L);
        // <核查减免税事项，期末余额>
        Map<String, BigDecimal> reportSwsxdm = queryPerJsxmReportSwsxdmMap(preJsxmFilter);

        // Keys of both maps are code strings, so a code present in both merges into one row.
        Map<String, BigDecimal> draftswsxdm = queryCurrentTaxReductionDraftSwsxdmMap(extendParams, orgId, startPeriod, middlePeriod, endPeriod, deadline, taxpayertype);
        buildDynamicRowMap(maps, extendParams, templateId, reportSwsxdm, draftswsxdm);
        return maps;
    }


    /**
     * Sums currentamount per taxreductionid over ledger rows that match the org, deadline,
     * taxpayer type and either the skssqq–skssqz date window or the three periods.
     */
    public Map<String, BigDecimal> queryCurrentTaxReductionDraftSwsxdmMap(Map<String, Object> extendParams, String orgId, String startPeriod, String middlePeriod, String endPeriod, String deadline, String taxpayertype) {
        DraftMetaDataInfo taxReductionMetaData = DraftMetaDataDTO.getMetaDataByCustomParam(extendParams).getTaxReduction();

        // orgId must be a numeric string; a null or non-numeric value throws here.
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(orgId));
        QFilter deadLineFilter = new QFilter("deadline", "=", deadline);
        // 本次税款所属期只取起止日期落在税款所属期内的数据
        QFilter taxPeriodFilter = new QFilter("startdate", ">=", DateUtils.stringToDate2((String) extendParams.get("skssqq")))
                .and(new QFilter("enddate", "<=", DateUtils.stringToDate2((String) extendParams.get("skssqz"))));
        // For these two taxpayer types the date-window filter is replaced entirely by the
        // taxperiod filter, so skssqq and skssqz are still parsed but not used.
        if("zzsybnsr".equals(taxpayertype) || "zzsxgmnsr".equals(taxpayertype)){
            // 增值税申报按所属期间过滤
            taxPeriodFilter = new QFilter("taxperiod", "in", Arrays.asList(startPeriod, middlePeriod, endPeriod));
        }
        QFilter taxPayerTypeFilter = new QFilter("taxpayertype", "in", taxpayertype);

        // 查询综合减免税明细中的本期减免税额
        DynamicObjectCollection TaxReductionDraftListCollection = QueryServiceHelper.query(taxReductionMetaData.getAccountMetaDataName(), "taxreductionid,currentamount", new QFilter[]{orgFilter, taxPeriodFilter, deadLineFilter, taxPayerTypeFilter});

        // Several ledger lines with the same code add up; for example amounts 30 and 20 give 50.
        Map<String, BigDecimal> perJsxmReportSwsxdmMap = TaxReductionDraftListCollection.stream()
                .collect(Collectors.groupingBy(k -> k.getString("taxreductionid"),
                        Collectors.mapping(v -> v.getBigDecimal("currentamount"),
                                Collectors.reducing(BigDecimal.ZERO, BigDecimal::add))));
        return perJsxmReportSwsxdmMap;
    }

    /**
     * Adds up qmye per swsxdm from tcvat_ybnsr_jsxm rows that pass the given filter; the alias
     * makes its keys match the ledger's taxreductionid.
     */
    public Map<String, BigDecimal> queryPerJsxmReportSwsxdmMap(QFilter preJsxmFilter) {
        // 取出所有的减免性质的期末余额
        DynamicObjectCollection preJsxmReportCollection = QueryServiceHelper.query(TCVAT_YBNSR_JSXM, "swsxdm as taxreductionid,qmye", new QFilter[]{preJsxmFilter});
        Map<String, BigDecimal> reportSwsxdm = preJsxmReportCollection.stream()
                .collect(Collectors.groupingBy(k -> k.getString("taxreductionid"),
                        Collectors.mapping(v -> v.getBigDecimal("qmye"),
                                Collectors.reducing(BigDecimal.ZERO, BigDecimal::add))));
        return reportSwsxdm;
    }

    /**
     * Appends rows to maps for the union of codes from the previous return and the current ledger.
     */
    public void buildDynamicRowMap(ArrayList<Map<String, Object>> maps, Map<String, Object> extendParams, Long templateId, Map<String, BigDecimal> reportSwsxdm, Map<String, BigDecimal> draftswsxdm) {
        // HashSet iteration order is not defined, so the output row order, and with it each row's
        // deduction sequence, does not follow either source.
        Set<String> taxReductionIdSet = new HashSet<>(reportSwsxdm.size() + draftswsxdm.size());
        taxReductionIdSet.addAll(reportSwsxdm.keySet());
        taxReductionIdSet.addAll(draftswsxdm.keySet());
        for (String taxReductionId : taxReductionIdSet) {
            // 略过本期无发生额且上期期末余额为0的数据
            if (null == draftswsxdm.get(taxReductionId) && null != reportSwsxdm.get(taxReductionId) && BigDecimal.ZERO.compareTo(reportSwsxdm.get(taxReductionId)) == 0)
                continue;

            // A code with only a zero previous balance was skipped above; one with a zero current
            // amount and a zero balance, even after the template-specific lookup, is skipped
            // below.
            Map<String, Object> result = new HashMap<>();
            //取出上期申报开具的前期结余
            BigDecimal sqqmye = null == reportSwsxdm.get(taxReductionId) ? BigDecimal.ZERO : reportSwsxdm.get(taxReductionId);
            // 河南模板下，部分减免事项重新获取期末余额
            sqqmye = getHeNanSqqmye(extendParams, templateId, taxReductionId, sqqmye);
            // 取出本期综合减免税事项明细中的当前发生额
            BigDecimal currentamount = null == draftswsxdm.get(taxReductionId) ? BigDecimal.ZERO : draftswsxdm.get(taxReductionId);
            //若期末和本期实际减抵缴税额均为0，则略过不产出
            if (sqqmye.compareTo(BigDecimal.ZERO) == 0 && currentamount.compareTo(BigDecimal.ZERO) == 0) {
                // Skipping here means that code gets no row and no sequence in the formulas.
                continue;
            }
            // Keys use the "tcvat_ybnsr_jsxm#column" form that the formula plugin reads.
            result.put(TCVAT_YBNSR_JSXM + SPLIT + "swsxdm", taxReductionId);
            result.put(TCVAT_YBNSR_JSXM + SPLIT + "qcye", sqqmye);
            result.put(TCVAT_YBNSR_JSXM + SPLIT + "bqfse", currentamount);
            // bqsjdjse starts at zero here; the value comes from the dynamic formula built in the
            // formula plugin.
            result.put(TCVAT_YBNSR_JSXM + SPLIT + "bqsjdjse", BigDecimal.ZERO);
            maps.add(result);
        }
    }

    /**
     * Returns the given balance unchanged unless both the template id and the code match; in that
     * case the result comes from TcvatHenanDeclarePlugin.
     */
    public BigDecimal getHeNanSqqmye(Map<String, Object> extendParams, Long templateId, String taxReductionId, BigDecimal sqqmye) {
        if (templateId.compareTo(Long.valueOf(1636309081566231552L)) == 0 && ("789806480307039232".equals(taxReductionId) || "789806484266464256".equals(taxReductionId) || "789806484274850816".equals(taxReductionId))) {
            // These two keys stay in the caller's extendParams map after the call, and a later
            // matching code overwrites them.
            extendParams.put("judgeHenanMc", taxReductionId);
            extendParams.put("sqqmye", sqqmye);
            return new TcvatHenanDeclarePlugin().query(extendParams);
        }
        return sqqmye;
    }
}
