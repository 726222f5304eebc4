/*
 * Adds tax-type 3, 4 and 5 entries to VAT declaration list bills of types zzsybnsr, zzsxgmnsr and
 * zzsybnsr_ybhz from the cutoff date onward that have none of them yet, then removes tax-type '2'
 * entry rows. update checks that four metadata entities exist and loads the bills. It then builds
 * lookup maps keyed by bill id from the general and small-scale main tables and the pay record
 * table. addNewData fills the new entries in memory, save stores them in one new transaction, and
 * deletefjsf runs last. The deletefjsf button runs only the deletion step.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.control.Button;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;

import org.apache.commons.lang.StringUtils;

/**
 * 增值税数据升级服务
 *  为2021-07-01及之后、分录中尚无 taxtypes 为 3 4 5 的申报表新增对应分录
 *  数据规则（仅已申报的申报表）：
 *  1）已缴纳： 实际缴纳：tcvat_ybnsr_zb || tcvat_xgm_zb 对应本期应补退税额
 *  2）部分缴纳： 表：t_bdtaxr_pay_record
 *           实际缴纳：ftaxtype in ('cswhjss','jyffj','dfjyfj') fsjje
 *           期初结转：ftaxtype in ('cswhjss','jyffj','dfjyfj') fsyqjje
 *  3）否则： 实际缴纳：0   期初结转： tcvat_ybnsr_zb || tcvat_xgm_zb
 *  保存后删除主表中分录 包含申报表类型为 2 的数据
 */
public class TcvatDeclareUpgradeService extends AbstractUpgradeFormPlugin {
    private static final Log LOGGER = LogFactory.getLog(TcvatDeclareUpgradeService.class);
    private static final String YBNSR_ZB = "tcvat_ybnsr_zb";
    private static final String XGMNSR_ZB = "tcvat_xgm_zb";
    private static final String ENTRY_ENTITY = "entryentity";
    private static final String TAX_TYPES = "taxtypes";
    /**
     * Field keys set on each new entry: the due amount from the main table, and the sjje and qjje
     * amounts that addNewData chooses by pay status.
     */
    private static final String BQDYBTSE = "bqdybtse";
    private static final String SJJE = "sjje";
    private static final String QJJE = "qjje";

    @Override
    protected IUpgradeService getService() {
        return this;
    }

    @Override
    protected Log getLogger() {
        return LOGGER;
    }

    @Override
    public void registerListener(EventObject e) {
        this.addClickListeners(new String[]{"deletefjsf"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button source = (Button) evt.getSource();
        // A click on the deletefjsf button runs only the deletion, without adding entries; the
        // source is cast to Button, so another kind of source would throw.
        if (Objects.equals("deletefjsf",source.getKey())) {
            deletefjsf();
        }
    }

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        boolean success = true;
        String log = SUCCESS_INFO;
        String info = SUCCESS_INFO;
        addLog(INFO, "DATA UPGRADE START");
        long startTime = System.currentTimeMillis();
        try {
            // Any throwable from update, including the RuntimeException rethrown by save, ends
            // here; log and info then carry currentData and the error.
            update();
        } catch (Throwable t) {
            // 失败时仍标记成功，只记录错误信息
            success = true;
            log = currentData + '\n' + ERROR_INFO + '\n';
            info = currentData + '\n' + getStackTraceMessage(t);
            LOGGER.error(ERROR_INFO,t);
        }
        addLog(INFO, String.format("DATA UPGRADE END,USE TIME(MS)：%S",System.currentTimeMillis() - startTime));
        logs.append(log);
        logs.append('\n');
        result.setLog(logs.toString());
        result.setSuccess(success);
        result.setEl("");
        result.setErrorInfo(info);
        return result;
    }

    public void update() {
        // The first missing metadata entity is logged and stops the upgrade before any query, save
        // or deletion.
        for (String number : Arrays.asList("tcvat_zzs_declare_list",XGMNSR_ZB, YBNSR_ZB,"tcvat_sb_fjsf")) {
            Boolean isExist = metaIsExist(number);
            if (!isExist) {
                addLog(ERROR, String.format("The %s is not exist!", number));
                return;
            }
        }
        // 查询尚无 taxtypes 为 3 4 5 分录的申报表
        DynamicObject[] reportCollection = queryAllReport();
        // Ids are turned into strings because the three lookup maps are keyed by string bill id.
        List<String> sbbidList = Arrays.stream(reportCollection).map(r -> r.getString("id")).collect(Collectors.toList());
        // 一般纳税人 主表
        Map<String, DynamicObject> ybnsrZBMap = YbnsrZBMap(sbbidList);
        // 小规模纳税人
        Map<String, DynamicObject> xgmZBMap = xgmZBMap(sbbidList);
        // 缴纳流水
        Map<String, Map<String, Object>> payRecordMap = payRecordMap(sbbidList);
        // 处理业务数据
        addNewData(ybnsrZBMap, xgmZBMap, payRecordMap, reportCollection);
        // 保存数据
        save(reportCollection);
        // 删除主表中分录 包含申报表类型为 2 的数据
        deletefjsf();

    }

    private void deletefjsf() {
        // Uses the same date and type filter as queryAllReport but excludes no bills, so it
        // deletes tax-type '2' rows for every in-scope bill, including those upgraded in earlier
        // runs.
        QFilter qFilter = new QFilter("skssqq", ">=", DateUtils.stringToDate("2021-07-01")).and("type", "in", Arrays.asList("zzsybnsr", "zzsxgmnsr", "zzsybnsr_ybhz"));
        DynamicObject[] reportCollection = BusinessDataServiceHelper.load("tcvat_zzs_declare_list", "id", new QFilter[]{qFilter});
        List<Long> sbbidList = Arrays.stream(reportCollection).map(r -> r.getLong("id")).collect(Collectors.toList());
        // Returning on an empty list keeps the IN clause below from being empty.
        if (sbbidList.isEmpty()) {
            return;
        }
        String deletefjsf = "delete from  t_tctb_declare_entry where  fid in (" + StringUtils.join(sbbidList,",")+") and ftaxtype = '2' ";
        DBUtils.execute(deletefjsf);
    }

    /**
     * 此处只处理2021-07-01及之后的数据
     * 分录中已包含 taxtypes 为 3 4 5 的申报表不在处理范围
     */
    private DynamicObject[] queryAllReport() {
        Date date = DateUtils.stringToDate("2021-07-01");
        // First finds bills that already have any entry of type 3, 4 or 5; one row can come back
        // per matching entry, so the ids are made distinct below.
        QFilter qFilter1 = new QFilter("skssqq", ">=", date).and("type", "in", Arrays.asList("zzsybnsr", "zzsxgmnsr", "zzsybnsr_ybhz"))
                .and("entryentity.taxtypes", "in", Arrays.asList("3", "4", "5"));
        DynamicObjectCollection reportCollection = QueryServiceHelper.query("tcvat_zzs_declare_list", "id", new QFilter[]{qFilter1});
        List<Long> sbbidList = reportCollection.stream().map(r -> r.getLong("id")).distinct().collect(Collectors.toList());
        // The second query loads every field of the remaining bills, so a rerun skips bills that
        // already have the new entries and does not add them twice.
        QFilter qFilter = new QFilter("skssqq", ">=", date).and("type", "in", Arrays.asList("zzsybnsr", "zzsxgmnsr", "zzsybnsr_ybhz"))
                .and("id", "not in", sbbidList);
        DynamicObject[] reportCollection2 = BusinessDataServiceHelper.load("tcvat_zzs_declare_list", MetadataUtil.getAllSubFieldString("tcvat_zzs_declare_list"), new QFilter[]{qFilter});
        return reportCollection2;
    }

    /**
     * 一般纳税人 主表
     */
    private Map<String, DynamicObject> YbnsrZBMap(List<String> sbbidList) {
        // Keeps the general-taxpayer main-table row with ewblxh '1' for each bill; if several
        // match, the first one wins.
        QFilter ybnsrFilter = new QFilter("ewblxh", "=", "1").and("sbbid", "in", sbbidList);
        DynamicObjectCollection ybnsrZB = QueryServiceHelper.query(YBNSR_ZB
                , "sbbid,cswhjssbqybtse,jyffjbqybtsfe,dfjyfjbqybtsfe", ybnsrFilter.toArray());
        return ybnsrZB.stream().collect(Collectors.toMap(k -> k.getString("sbbid"), v -> v, (k1, k2) -> k1));
    }

    /**
     * 小规模纳税人
     */
    private Map<String, DynamicObject> xgmZBMap(List<String> sbbidList) {
        // Same as the general map, but reads the small-scale table and rows with ewblxh '5'.
        QFilter xgmFilter = new QFilter("ewblxh", "=", "5").and("sbbid", "in", sbbidList);
        DynamicObjectCollection xgmZB = QueryServiceHelper.query(XGMNSR_ZB
                , "sbbid,cswhjssbqybtse,jyffjbqybtsfe,dfjyfjbqybtsfe", xgmFilter.toArray());
        return xgmZB.stream().collect(Collectors.toMap(k -> k.getString("sbbid"), v -> v, (k1, k2) -> k1));
    }

    /**
     * 缴纳流水
     */
    private Map<String, Map<String, Object>> payRecordMap(List<String> sbbidList) {
        // Sums fsjje and fsyqjje per bill and tax type for the three surcharge types; the ids are
        // quoted and joined into the IN list.
        final String QUERY_SQL = "select fssbbid ,ftaxtype,sum(fsjje) as fsjje,sum(fsyqjje) as fsyqjje from t_bdtaxr_pay_record where ftaxtype in ('cswhjss', 'jyffj', 'dfjyfj')" +
                " and fssbbid in ('" + StringUtils.join(sbbidList,"','") + "') " +
                "group by fssbbid ,ftaxtype;";
        List<Map<String, Object>> query = DBUtils.query(QUERY_SQL);
        // Keys join the FSSBBID and FTAXTYPE values, e.g. bill 123 and jyffj give '123jyffj',
        // which addNewData rebuilds as sbbid plus tax type.
        Map<String, Map<String, Object>> fsjje = query.stream().collect(Collectors.toMap(k -> (String) k.get("FSSBBID") + (String) k.get("FTAXTYPE"), v -> v, (k1, k2) -> k1));
        return fsjje;
    }

    private void addNewData(Map<String, DynamicObject> ybnsrZBMap, Map<String, DynamicObject> xgmZBMap, Map<String, Map<String, Object>> payRecordMap, DynamicObject[] reportCollection) {
        for (DynamicObject report : reportCollection) {
            String sbbid = report.getString("id");
            // Small-scale bills read the small-scale map, and both general-taxpayer types read the
            // general map. A bill with no main-table row gets zero amounts everywhere.
            DynamicObject zbObject = "zzsxgmnsr".equals(report.getString("type")) ? xgmZBMap.get(sbbid) : ybnsrZBMap.get(sbbid);
            String declarestatus = report.getString("declarestatus");
            String paystatus = report.getString("paystatus");
            BigDecimal sjje3 = BigDecimal.ZERO;
            BigDecimal qjje3 = BigDecimal.ZERO;
            BigDecimal sjje4 = BigDecimal.ZERO;
            BigDecimal qjje4 = BigDecimal.ZERO;
            BigDecimal sjje5 = BigDecimal.ZERO;
            BigDecimal qjje5 = BigDecimal.ZERO;
            // Only declared bills get non-zero sjje or qjje; other bills still receive three
            // entries, with only the due amount filled.
            if ("declared".equals(declarestatus)) {
                // Paid: sjje equals the due amount and qjje stays zero.
                if ("paid".equals(paystatus)) {
                    sjje3 = Objects.isNull(zbObject) ? BigDecimal.ZERO : zbObject.getBigDecimal("cswhjssbqybtse");
                    sjje4 = Objects.isNull(zbObject) ? BigDecimal.ZERO : zbObject.getBigDecimal("jyffjbqybtsfe");
                    sjje5 = Objects.isNull(zbObject) ? BigDecimal.ZERO : zbObject.getBigDecimal("dfjyfjbqybtsfe");
                }
                // Partly paid: both amounts come from the summed pay records, and a tax type with
                // no record gives zero. The values are cast, so the columns must come back as
                // BigDecimal.
                if ("partpaid".equals(paystatus)) {
                    Map<String, Object> cswhjss = payRecordMap.get(sbbid + "cswhjss");
                    Map<String, Object> jyffj = payRecordMap.get(sbbid + "jyffj");
                    Map<String, Object> dfjyfj = payRecordMap.get(sbbid + "dfjyfj");
                    sjje3 = Objects.isNull(cswhjss) ? BigDecimal.ZERO : ((BigDecimal) cswhjss.get("FSJJE"));
                    sjje4 = Objects.isNull(jyffj) ? BigDecimal.ZERO : ((BigDecimal) jyffj.get("FSJJE"));
                    sjje5 = Objects.isNull(dfjyfj) ? BigDecimal.ZERO : ((BigDecimal) dfjyfj.get("FSJJE"));
                    qjje3 = Objects.isNull(cswhjss) ? BigDecimal.ZERO : ((BigDecimal) cswhjss.get("FSYQJJE"));
                    qjje4 = Objects.isNull(jyffj) ? BigDecimal.ZERO : ((BigDecimal) jyffj.get("FSYQJJE"));
                    qjje5 = Objects.isNull(dfjyfj) ? BigDecimal.ZERO : ((BigDecimal) dfjyfj.get("FSYQJJE"));
                }

                // Any other pay status: nothing counts as paid and the whole due amount goes to
                // qjje, e.g. a due amount of 30.00 gives sjje 0 and qjje 30.00.
                if (!"paid".equals(paystatus) && !"partpaid".equals(paystatus)) {
                    qjje3 = Objects.isNull(zbObject) ? BigDecimal.ZERO : zbObject.getBigDecimal("cswhjssbqybtse");
                    qjje4 = Objects.isNull(zbObject) ? BigDecimal.ZERO : zbObject.getBigDecimal("jyffjbqybtsfe");
                    qjje5 = Objects.isNull(zbObject) ? BigDecimal.ZERO : zbObject.getBigDecimal("dfjyfjbqybtsfe");
                }

            }
            // addNew appends to the loaded bill in memory; nothing is stored until save runs.
            DynamicObjectCollection entryObject = report.getDynamicObjectCollection(ENTRY_ENTITY);
            DynamicObject object3 = entryObject.addNew();
            object3.set(TAX_TYPES, "3");
            object3.set(BQDYBTSE, Objects.isNull(zbObject) ? BigDecimal.ZERO : zbObject.getBigDecimal("cswhjssbqybtse"));
            object3.set(SJJE, sjje3);
            object3.set(QJJE, qjje3);

            DynamicObject object4 = entryObject.addNew();
            object4.set(TAX_TYPES, "4");
            object4.set(BQDYBTSE, Objects.isNull(zbObject) ? BigDecimal.ZERO : zbObject.getBigDecimal("jyffjbqybtsfe"));
            object4.set(SJJE, sjje4);
            object4.set(QJJE, qjje4);

            DynamicObject object5 = entryObject.addNew();
            object5.set(TAX_TYPES, "5");
            object5.set(BQDYBTSE, Objects.isNull(zbObject) ? BigDecimal.ZERO : zbObject.getBigDecimal("dfjyfjbqybtsfe"));
            object5.set(SJJE, sjje5);
            object5.set(QJJE, qjje5);
        }
    }

    private void save(DynamicObject[] reportCollection) {
        // All batches run in one new transaction, and bills are saved 100 at a time. Any failure
        // marks the whole transaction for rollback and rethrows, so update stops before
        // deletefjsf.
        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                List<DynamicObject> result = Arrays.stream(reportCollection).collect(Collectors.toList());
                List<List<DynamicObject>> partition = Lists.partition(result, 100);
                for (List<DynamicObject> objectList : partition) {
                    SaveServiceHelper.save(objectList.toArray(new DynamicObject[objectList.size()]));
                }
            } catch (Throwable t) {
                txHandle.markRollback();
                LOGGER.error(ERROR_INFO, t);
                throw new RuntimeException(t);
            }
        }
    }
}
