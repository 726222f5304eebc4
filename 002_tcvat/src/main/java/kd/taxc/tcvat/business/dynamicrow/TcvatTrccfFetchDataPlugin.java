/*
 * Turns saved drafts of the agricultural-product approved-deduction declaration into rows for the
 * tcvat_ybnsr_trccfhdncp dynamic table. query checks the org id and period, then uses
 * isSpecialProvince to decide whether the org's registered address falls in either of two
 * administrative divisions. It loads the detail cells of every matching draft with
 * getDraftDetailCollection. For each draft, packDynrow groups the cells of dynamic row
 * "jxsejsdgdth#1" into one map per row index, and for special orgs packRow adds one map of the
 * fixed "jxsedeggdh#" cells. getResultMap turns each map into an output row, choosing cell codes
 * by the special flag and reading stock and price figures from the whole draft through
 * getDraftBigDecimalValue.
 */
package kd.taxc.tcvat.business.dynamicrow;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.refactor.template.plugin.AbstractDynamicListBasePlugin;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.admindivision.AdminDivisionUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.utils.BigDecimalUtil;
import kd.taxc.bdtaxr.common.vo.BussinessParamsVo;

import org.apache.commons.lang3.ObjectUtils;

/**
 * @description: 投入产出法核定农产品取数
 */
public class TcvatTrccfFetchDataPlugin extends AbstractDynamicListBasePlugin {
    public static final String TPO_DECLARE_MAIN_TSD = "tpo_declare_main_tsd";
    public static final String TPO_DECLARE_DETAIL_TSD = "tpo_declare_detail_tsd";

    @Override
    public List<Map<String, Object>> query(BussinessParamsVo bussinessParamsVo) {
        ArrayList<Map<String, Object>> maps = new ArrayList<>(16);

        Map<String, Object> extendParams = bussinessParamsVo.getExtendParams();
        String orgId = (String) extendParams.get("orgId");
        String startDate = (String) extendParams.get("startdate");
        String endDate = (String) extendParams.get("enddate");

        // A missing org id or date returns an empty list before any query runs; orgId must also
        // parse as a number for the Long.valueOf calls below.
        if (ObjectUtils.anyNull(orgId, startDate, endDate)) {
            return maps;
        }

        // 是否为特殊省份
        boolean isSpecialProvince = this.isSpecialProvince(Long.valueOf(orgId));

        // 获取草稿明细
        List<DynamicObjectCollection> draftDetailCollections = this.getDraftDetailCollection(Long.valueOf(orgId), DateUtils.stringToDate(startDate), DateUtils.stringToDate(endDate));
        // Reused only as a variable; getResultMap builds a new map for each row, so rows never
        // share entries.
        Map<String, Object> resultMap;
        for (DynamicObjectCollection draftDetailCollection : draftDetailCollections) {
            // Dynamic-row cell codes embed the 1-based row index, so i + 1 is passed: for i = 0,
            // getResultMap reads keys like "jxsejsdgdth#1#jxse_sbcpmc".
            List<Map<String, String>> list1 = this.packDynrow(draftDetailCollection, "jxsejsdgdth#1");
            for (int i = 0; i < list1.size(); i++) {
                resultMap = this.getResultMap(draftDetailCollection, list1.get(i), i + 1, false);
                maps.add(resultMap);
            }

            // For other orgs this stays empty and the loop below does nothing. For special orgs
            // packRow always returns exactly one map, so each draft adds one fixed row even when
            // no cell matches, filled with the "0" defaults.
            List<Map<String, String>> list2 = new ArrayList<>();
            if (isSpecialProvince) {
                list2 = this.packRow(draftDetailCollection, "jxsedeggdh#");
            }
            for (int i = 0; i < list2.size(); i++) {
                // The index is ignored when the flag is true, since fixed-row codes carry no
                // index.
                resultMap = this.getResultMap(draftDetailCollection, list2.get(i), i + 1, true);
                maps.add(resultMap);
            }
        }
        return maps;
    }

    /**
     * 获取农产品核定扣除草稿明细
     */
    public List<DynamicObjectCollection> getDraftDetailCollection(Long orgId, Date skssqq, Date skssqz) {
        ArrayList<DynamicObjectCollection> result = new ArrayList<>();

        // 查询草稿主表
        QFilter q1 = new QFilter("org", "=", orgId);
        // Drafts whose tax period lies inside the requested range are taken, not only exact
        // matches.
        QFilter q2 = new QFilter("skssqq", ">=", skssqq);
        QFilter q3 = new QFilter("skssqz", "<=", skssqz);
        QFilter q4 = new QFilter("templateid.number", "=", "NCP_HDKC_DG");
        QFilter q5 = new QFilter("templatetype.number", "=", "ncpdg");
        // Only ids are needed, and sorting by billno sets the order of drafts and so of the output
        // rows.
        DynamicObjectCollection draftCollection = QueryServiceHelper.query(TPO_DECLARE_MAIN_TSD, "id",
                new QFilter[]{q1, q2, q3, q4, q5}, "billno");
        if (ObjectUtils.isEmpty(draftCollection)) {
            return result;
        }

        // 查询草稿明细表
        for (DynamicObject ncphdkcDraft : draftCollection) {
            // One detail query runs per draft, linked by entryid to the draft id and sorted by
            // index. Each draft's cells stay in their own collection, so getResultMap reads
            // figures from that draft only.
            result.add(QueryServiceHelper.query(TPO_DECLARE_DETAIL_TSD,
                    "dynrowno,index,cellnumber,value", new QFilter[]{new QFilter("entryid", "=", ncphdkcDraft.getLong("id"))},
                    "index"));
        }
        return result;
    }

    public boolean isSpecialProvince(Long orgId) {
        TaxResult<DynamicObject> taxMain = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgId);
        // Without tax main data the org is treated as not special.
        if (EmptyCheckUtils.isNotEmpty(taxMain.getData())) {
            String registeradd = taxMain.getData().getString("registeraddress");
            // The registered address is compared at level "1" with two division codes, and a match
            // on either makes the org special.
            boolean isLiaoning = AdminDivisionUtils.isSameTargetLevel("1", "2215", registeradd);
            boolean isJiLin = AdminDivisionUtils.isSameTargetLevel("1", "2147", registeradd);
            return  isLiaoning || isJiLin;
        }
        return false;
    }

    /**
     * 整理动态行数据
     *
     * @param dynrowno 动态行编号
     */
    public List<Map<String, String>> packDynrow(DynamicObjectCollection collection, String dynrowno) {
        // Counts the distinct row indexes, and the list is sized to that count. Indexes must run
        // from 1 to the count without gaps, because a cell whose index is above the count makes
        // list.get throw IndexOutOfBoundsException. For example, indexes {1, 2} give two maps.
        long count = collection.stream().filter(e -> dynrowno.equals(e.getString("dynrowno"))).map(e -> e.getInt("index")).distinct().count();
        List<Map<String, String>> list = new ArrayList<>((int) count);
        for (int i = 0; i < count; i++) {
            list.add(new HashMap<>());
        }
        // Each cell lands in the map of its row, keyed by cell code; a repeated code in the same
        // row keeps the last value.
        collection.stream().filter(e -> dynrowno.equals(e.getString("dynrowno")))
                .forEach(e -> list.get(e.getInt("index") - 1).put(e.getString("cellnumber"), e.getString("value")));
        return list;
    }

    /**
     * 整理固定行数据
     *
     * @param row 固定行单元格编码前缀
     */
    public List<Map<String, String>> packRow(DynamicObjectCollection collection, String row) {
        // Gathers every cell whose code starts with the prefix into one map, so the list always
        // holds exactly one element, which is empty if nothing matched.
        List<Map<String, String>> list = new ArrayList<>(1);
        Map<String, String> map = new HashMap<>();
        collection.stream().filter(e -> e.getString("cellnumber").startsWith(row)).forEach(e -> {
            map.put(e.getString("cellnumber"), e.getString("value"));
        });
        list.add(map);
        return list;
    }

    /**
     * 获取动态行取数map
     *
     * @param draftDetailCollection 草稿数据
     * @param map                   数据
     * @param index                 索引
     * @param isSpecialProvince     是否特殊省份
     */
    public Map<String, Object> getResultMap(DynamicObjectCollection draftDetailCollection, Map<String, String> map, int index, boolean isSpecialProvince) {
        // Missing row cells default to "0". The two name fields are parsed with Long.valueOf, so
        // their cells must hold numeric text. The current purchased quantity is the bqxjgdh
        // quantity cell minus the opening-stock quantity cell used for qckcncpsl, for example 150
        // − 100 = 50.
        Map<String, Object> resultMap = new HashMap<>();
        // 产品名称
        resultMap.put("tcvat_ybnsr_trccfhdncp#cpmc",
                isSpecialProvince ? Long.valueOf(map.getOrDefault("jxsedeggdh#jxse_sbcpmc", "0")) :
                        Long.valueOf(map.getOrDefault("jxsejsdgdth#" + index + "#jxse_sbcpmc", "0")));
        // 耗用农产品名称
        resultMap.put("tcvat_ybnsr_trccfhdncp#hyncpmc",
                isSpecialProvince ? Long.valueOf(map.getOrDefault("jxsedeggdh#jxse_sbhyncpmc", "0")) :
                        Long.valueOf(map.getOrDefault("jxsejsdgdth#" + index + "#jxse_sbhyncpmc", "0")));
        // 核定单耗数量
        resultMap.put("tcvat_ybnsr_trccfhdncp#hddhsl",
                isSpecialProvince ? BigDecimalUtil.toBigDecimal(map.getOrDefault("jxsedeggdh#jxse_sbdh", "0")) :
                        BigDecimalUtil.toBigDecimal(map.getOrDefault("jxsejsdgdth#" + index + "#jxse_sbdh", "0")));
        // 期初库存农产品数量
        resultMap.put("tcvat_ybnsr_trccfhdncp#qckcncpsl",
                isSpecialProvince ? getDraftBigDecimalValue(draftDetailCollection, "gjzjxsdyggdh#gjzj_sl") :
                        getDraftBigDecimalValue(draftDetailCollection, "sjgdyhgdh#sjg_sl"));
        // 期初平均买价
        resultMap.put("tcvat_ybnsr_trccfhdncp#qcpjmj",
                isSpecialProvince ? getDraftBigDecimalValue(draftDetailCollection, "gjzjxsdyggdh#gjzj_pjgmdj") :
                        getDraftBigDecimalValue(draftDetailCollection, "sjgdyhgdh#sjg_pjgmdj"));
        // 当期购进农产品数量
        resultMap.put("tcvat_ybnsr_trccfhdncp#dqgjncpsl",
                isSpecialProvince ? getDraftBigDecimalValue(draftDetailCollection, "gjzjxsbqxjgdh#gjzj_sl")
                        .subtract(getDraftBigDecimalValue(draftDetailCollection, "gjzjxsdyggdh#gjzj_sl")) :
                        getDraftBigDecimalValue(draftDetailCollection, "sjgbqxjgdh#sjg_sl")
                                .subtract(getDraftBigDecimalValue(draftDetailCollection, "sjgdyhgdh#sjg_sl")));
        // 当期买价
        resultMap.put("tcvat_ybnsr_trccfhdncp#dqmj",
                isSpecialProvince ? getDraftBigDecimalValue(draftDetailCollection, "gjzjxsqmhjgdh#gjzj_dqmj") :
                        getDraftBigDecimalValue(draftDetailCollection, "sjgqmhjgdh#sjg_dqmj"));
        // 当期销售货物数量
        resultMap.put("tcvat_ybnsr_trccfhdncp#dqxshwsl",
                isSpecialProvince ? BigDecimalUtil.toBigDecimal(map.getOrDefault("jxsedeggdh#jxse_dqxshwsl", "0")) :
                        BigDecimalUtil.toBigDecimal(map.getOrDefault("jxsejsdgdth#" + index + "#jxse_dqxshwsl", "0")));
        // 扣除率
        resultMap.put("tcvat_ybnsr_trccfhdncp#kcl",
                isSpecialProvince ? BigDecimalUtil.toBigDecimal(map.getOrDefault("jxsedeggdh#jxse_kcl", "0")) :
                        BigDecimalUtil.toBigDecimal(map.getOrDefault("jxsejsdgdth#" + index + "#jxse_kcl", "0")));
        // Stock, price and purchase fields come from fixed codes searched across the whole draft,
        // so every row from one draft carries the same values for them. Only the names, unit
        // consumption, sales quantity and deduction rate differ per row.
        return resultMap;
    }

    /**
     * 获取草稿data值
     *
     * @param draftDetailCollection 草稿详情信息集合
     * @param cellNumber            单元格编码
     */
    public BigDecimal getDraftBigDecimalValue(DynamicObjectCollection draftDetailCollection, String cellNumber) {
        // Returns zero when no cell has the code; when several do, findFirst takes the first in
        // the collection's index order.
        BigDecimal result = BigDecimal.ZERO;
        Optional<DynamicObject> optional = draftDetailCollection.stream().filter(e ->
                cellNumber.equals(e.getString("cellnumber"))).findFirst();
        if (optional.isPresent()) {
            result = BigDecimalUtil.toBigDecimal(optional.get().getString("value"));
        }

        return result;
    }
}
