/*
 * Backfills the jzjt input-tax draft tables from the deduction summary drafts. For each org,
 * deadline and tax period that has a deduction summary draft but no row in the paired jzjt table,
 * it inserts three rows: the jzjt input tax, the input tax that cannot be split ("wfhf"), and a
 * manual adjustment that balances the total. The upgrade hook first checks that all tables and
 * metadata exist, then runs update once for the regular table pair and once for the sjjt pair.
 * update finds the missing periods with a left-join SQL and passes orgs to batchUpdate fifty at a
 * time, and batchUpdate computes the amounts and batch-inserts them in its own transaction.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.json.JsonUtil;
import kd.taxc.tcvat.common.util.UUID;

/**
 * @Description: 即征即退进项税额底稿升级处理-兼容即征即退扩展底稿为无法划分的进项税额或手工调整
 */
public class JzjtJxseYbnsrDraftUpgradeService extends AbstractUpgradeFormPlugin {
    /**
     * Returned by getLogger and used for progress and failure messages.
     */
    private Log LOGGER = LogFactory.getLog(JzjtJxseYbnsrDraftUpgradeService.class);
    /**
     * Database route key used for every table check, SQL query and insert here.
     */
    private String TAXC = "taxc";
    private static final String TCVAT_DEDUCTION_SUMMARY = "tcvat_deduction_summary";
    private static final String TCVAT_DEDUCTION_SUMMARY_SJJT = "tcvat_deduction_sum_sjjt";
    public static final String TCVAT_DRAFT_EDIT = "tcvat_draft_edit";
    public static final String TCVAT_QUERY_YBNSR = "tcvat_query_ybnsr";
    public static final String TCVAT_DEDUCT_INPUT_AUTH = "tcvat_deduct_input_auth";

    /**
     * Physical table names: the first two hold deduction summary drafts, and the last two hold the
     * jzjt drafts they are paired with in update.
     */
    private static final String T_TCVAT_DEDUCTION_SUMMARY = "t_tcvat_deduction_summary";
    private static final String T_TCVAT_DEDUCTION_SUMMARY_SJJT = "t_tcvat_deduction_sum_jt";
    private static final String T_TCVAT_JZJT_JXSE_SUMMARY = "t_tcvat_jzjt_jxse_summary";
    private static final String T_TCVAT_JZJT_JXSE_SUMMARY_SJJT = "t_tcvat_jzjt_jxse_sum_sj";
    /**
     * The first %s is the deduction table (a) and the second is the jzjt table (b). The left join
     * with b.fid is null keeps only org/period/deadline combinations that have no jzjt row; org >
     * 0 and the non-blank period and deadline checks drop incomplete rows.
     */
    private static final String QUERY_TIGHT_RANGE_DRAFT = "select distinct a.forgid  as forgid,a.fdeadline  as fdeadline,a.ftaxperiod  as ftaxperiod from %s a  left join %s b on a.forgid =b.forgid and a.ftaxperiod =b.ftaxperiod  and a.fdeadline =b.fdeadline  where b.fid is null and a.forgid > 0 and (a.ftaxperiod !=' ' and a.ftaxperiod is not null) and (a.fdeadline !=' ' and a.fdeadline is not null)";
    /**
     * The second placeholder receives the comma-joined org id list built in batchUpdate.
     */
    private static final String QUERY_JZJT_JXSE_DRAFT = "SELECT distinct forgid,fdeadline,ftaxperiod FROM %s WHERE forgid in (%s)";
    /**
     * Fifteen placeholders, filled in the same order as the Object[] rows built in batchUpdate; %s
     * takes the jzjt table name.
     */
    private static final String INSERTMAINTABLE_SQL = "INSERT INTO %s (fid,forgid,fserialno,fruleid,ftaxperiod,fdeadline,fbizname,fjzjtlx,finputtax,fjzjtamount,famountsum,fsplitrate,fjzjtjxtax,fcreaterid,fmodifierid) VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?);";

    /**
     * 增值税：即征即退进项税额底稿升级处理-兼容即征即退扩展底稿为无法划分的进项税额或手工调整
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        // The result starts as a success; the early returns for a missing table or missing
        // metadata keep success true and only replace the log text.
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        result.setLog(ResManager.loadKDString("增值税：即征即退进项税额底稿升级处理成功！", "JzjtJxseDraftUpgradeService_0", "taxc-tcvat", new Object[0]));
        try {
            LOGGER.info("开始执行增值税：即征即退进项税额底稿升级处理===>>>>>>");
            // If any one of the four tables is missing, the whole upgrade is skipped rather than
            // running only one pair.
            List<String> tables = Arrays.asList(T_TCVAT_DEDUCTION_SUMMARY, T_TCVAT_DEDUCTION_SUMMARY_SJJT, T_TCVAT_JZJT_JXSE_SUMMARY, T_TCVAT_JZJT_JXSE_SUMMARY_SJJT);
            for (String table : tables) {
                if(!DB.exitsTable(DBRoute.of(TAXC), table)) {
                    result.setLog("Not exist table,no run process," + JsonUtil.toJson(tables));
                    return result;
                }
            }
            List<String> metas = Arrays.asList(TCVAT_DEDUCTION_SUMMARY, TCVAT_DRAFT_EDIT, TCVAT_QUERY_YBNSR, TCVAT_DEDUCT_INPUT_AUTH, TCVAT_DEDUCTION_SUMMARY_SJJT);
            for (String meta : metas) {
                if(!metaIsExist(meta)){
                    LOGGER.info(">>>>>>元数据不存在");
                    result.setLog("Not exist metadata,no run process," + JsonUtil.toJson(metas));
                    return result;
                }
            }
            LOGGER.info(">>>>>>开始升级");
            // The regular pair runs first, then the sjjt pair, and each pair queries its own
            // summary entity.
            update(T_TCVAT_JZJT_JXSE_SUMMARY, T_TCVAT_DEDUCTION_SUMMARY, TCVAT_DEDUCTION_SUMMARY);
            update(T_TCVAT_JZJT_JXSE_SUMMARY_SJJT, T_TCVAT_DEDUCTION_SUMMARY_SJJT, TCVAT_DEDUCTION_SUMMARY_SJJT);
        } catch (Exception e) {
            // An exception from either pair turns the result into a failure that carries the stack
            // trace.
            result.setLog(ResManager.loadKDString("即征即退进项税额底稿升级处理失败！", "JzjtJxseDraftUpgradeService_1", "taxc-tcvat", new Object[0]));
            LOGGER.error("JzjtJxseDraftUpgradeService FAILURE", e);
            result.setSuccess(false);
            result.setErrorInfo(getStackTraceMessage(e));
        }
        return result;
    }

    private void update(String jzjtDraftTable, String deductionDraftTable, String deductionSummaryKey) {
        // The deduction table goes into the first slot because it is the left side of the join.
        List<Map<String, Object>> range = query(TAXC, String.format(QUERY_TIGHT_RANGE_DRAFT, deductionDraftTable, jzjtDraftTable));
        if(range.size() == 0){
            return;
        }
        // Groups rows by org so that each batch carries all periods of its orgs; the cast holds
        // because query stores FORGID through getLong.
        Map<Long, List<Map<String, Object>>> rangeGroup = range.stream().collect(Collectors.groupingBy(a -> (Long) a.get("FORGID")));
        List<Long> orgs = new ArrayList<>(rangeGroup.keySet());
        // Fifty orgs per batch bounds the IN lists and the number of rows inserted per
        // transaction.
        List<List<Long>> partition = Lists.partition(orgs, 50);
        for (List<Long> orgPart : partition) {
            batchUpdate(orgPart, rangeGroup, jzjtDraftTable, deductionDraftTable, deductionSummaryKey);
        }
    }

    private void batchUpdate(List<Long> orgPart, Map<Long, List<Map<String, Object>>> rangeGroup, String jzjtDraftTable, String deductionDraftTable, String deductionSummaryKey) {
        String jzjtBizname = ResManager.loadKDString("即征即退的进项税额", "JzjtJxseDraftUpgradeService_2", "taxc-tcvat", new Object[0]);
        String wfhfBizname = ResManager.loadKDString("无法划分的进项税额", "JzjtJxseDraftUpgradeService_3", "taxc-tcvat", new Object[0]);
        String sgtzBizname = ResManager.loadKDString("手工调整", "JzjtJxseDraftUpgradeService_4", "taxc-tcvat", new Object[0]);

        // Combined with the org filter this acts as a cross product, so an org can return a period
        // that already has a jzjt draft; the jzjtGroup check below skips those.
        Set<Object> ftaxperiod = orgPart.stream().flatMap(a -> rangeGroup.get(a).stream().map(b -> b.get("FTAXPERIOD"))).collect(Collectors.toSet());
        QFilter[] filters = new QFilter[]{
                new QFilter("org", "in", orgPart),
                new QFilter("taxperiod", "in", ftaxperiod)
        };
        DynamicObjectCollection deductionDrafts = QueryServiceHelper.query(deductionSummaryKey,
                "org,taxperiod,deadline,serialno,type,deductiontype,count,amount,taxamount,inputtaxamount,description",
                filters);
        if(deductionDrafts.size() == 0){
            return;
        }
        // Keys are built as org_deadline_taxperiod, in the same field order as jzjtGroup, so the
        // two maps can be matched.
        Map<String, List<DynamicObject>> deductionGroup = deductionDrafts.stream().collect(Collectors.groupingBy(a -> a.get("org") + "_" +  a.get("deadline") + "_" + a.get("taxperiod")));
        String orgstr = orgPart.stream().map(a -> a.toString()).collect(Collectors.joining(","));
        // Existing jzjt drafts for these orgs, used to skip keys that are already present.
        List<Map<String, Object>> jzjtDgList = query(TAXC, String.format(QUERY_JZJT_JXSE_DRAFT, jzjtDraftTable, orgstr));
        Map<String, List<Map<String, Object>>> jzjtGroup = jzjtDgList.stream().collect(Collectors.groupingBy(a -> a.get("FORGID") + "_" + a.get("FDEADLINE") + "_" + a.get("FTAXPERIOD")));
        List<Object[]> paramList0 = new ArrayList(256);
        for (Map.Entry<String, List<DynamicObject>> entry : deductionGroup.entrySet()) {
            String key = entry.getKey();
            // Only periods that have no jzjt draft are backfilled.
            if(!jzjtGroup.containsKey(key)){
                List<DynamicObject> jxdkDrafts = entry.getValue();
                BigDecimal inputtaxamountSum = jxdkDrafts.stream().map(a -> a.getBigDecimal("inputtaxamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                // A period whose summed input tax is zero gets no rows at all.
                if(inputtaxamountSum.compareTo(BigDecimal.ZERO) == 0){
                    continue;
                }
                Set<String> serialno = jxdkDrafts.stream().map(a -> a.getString("serialno")).collect(Collectors.toSet());
                // Detail rows are linked to the summaries through the summary serial numbers,
                // which are stored as taxaccountserialno.
                DynamicObjectCollection detailDatas = QueryServiceHelper.query(TCVAT_DEDUCT_INPUT_AUTH,
                        "org,consumertype,currentsigntaxamount,jzjtxse,jzjsjxse,xsehe,hfbl",
                        new QFilter[]{new QFilter("taxaccountserialno", "in", serialno)});

                BigDecimal wfhfJxse = BigDecimal.ZERO;
                BigDecimal wfhfJzjtJxse = BigDecimal.ZERO;
                BigDecimal jzjtJzjtJxse = BigDecimal.ZERO;
                DynamicObject wfhfOne = null;
                // Consumer type "5" rows feed the wfhf row: their currentsigntaxamount adds to its
                // input tax and their jzjsjxse to its jzjt share, and the last such row supplies
                // jzjtxse, xsehe and hfbl. Type "4" rows only add jzjsjxse to the jzjt row, and
                // all other types are ignored.
                for (DynamicObject detailData : detailDatas) {
                    String consumertype = detailData.getString("consumertype");
                    if("5".equals(consumertype)){
                        wfhfJxse = wfhfJxse.add(detailData.getBigDecimal("currentsigntaxamount"));
                        wfhfJzjtJxse = wfhfJzjtJxse.add(detailData.getBigDecimal("jzjsjxse"));
                        wfhfOne = detailData;
                    }else if("4".equals(consumertype)){
                        jzjtJzjtJxse = jzjtJzjtJxse.add(detailData.getBigDecimal("jzjsjxse"));
                    }
                }
                // The adjustment makes the three rows' fjzjtjxtax add up to the summary input tax.
                // Example: a sum of 100, a type-5 jzjsjxse of 30 and a type-4 jzjsjxse of 50 give
                // 100-30-50 = 20, and 50+30+20 = 100. The adjustment is negative when the details
                // exceed the summary.
                BigDecimal adjAmount = inputtaxamountSum.subtract(wfhfJzjtJxse).subtract(jzjtJzjtJxse);

                // One id for each of the three rows inserted for this key.
                long[] ids = DB.genLongIds(jzjtDraftTable, 3);
                // The key guarantees that every row in the group shares org, period and deadline,
                // so the first row is enough.
                Object org = jxdkDrafts.get(0).get("org");
                Object taxperiod = jxdkDrafts.get(0).get("taxperiod");
                Object deadline = jxdkDrafts.get(0).get("deadline");
                String uuid = UUID.randomUUID();
                // fruleid, fcreaterid and fmodifierid are 0. The jzjt row carries no sales split,
                // so its amount, sum and rate are zero and its input tax equals its jzjt share.
                paramList0.add(new Object[]{ids[0],org, uuid,0L,taxperiod,deadline,jzjtBizname,"jzjt",jzjtJzjtJxse, BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO,jzjtJzjtJxse,0L,0L});

                String uuid1 = UUID.randomUUID();
                // Without any type-5 detail, the split figures default to zero.
                BigDecimal jzjtxse = wfhfOne != null ? wfhfOne.getBigDecimal("jzjtxse") : BigDecimal.ZERO;
                BigDecimal xsehe = wfhfOne != null ? wfhfOne.getBigDecimal("xsehe") : BigDecimal.ZERO;
                BigDecimal hfbl = wfhfOne != null ? wfhfOne.getBigDecimal("hfbl") : BigDecimal.ZERO;
                paramList0.add(new Object[]{ids[1],org, uuid1,0L,taxperiod,deadline,wfhfBizname,"wfhf",wfhfJxse, jzjtxse,xsehe,hfbl,wfhfJzjtJxse,0L,0L});

                String uuid2 = UUID.randomUUID();
                // The manual adjustment row also uses fjzjtlx "jzjt" and stores adjAmount both as
                // input tax and as jzjt input tax.
                paramList0.add(new Object[]{ids[2],org, uuid2,0L,taxperiod,deadline,sgtzBizname,"jzjt", adjAmount, BigDecimal.ZERO,BigDecimal.ZERO,BigDecimal.ZERO, adjAmount,0L,0L});
            }
        }
        // A new transaction, independent of the caller's, so each org batch commits or rolls back
        // on its own.
        TXHandle h = TX.requiresNew("JzjtJxseYbnsrDraftUpgradeService");
        try {
            if (EmptyCheckUtils.isNotEmpty(paramList0)) {
                String sql = String.format(INSERTMAINTABLE_SQL, jzjtDraftTable);
                DBUtils.executeBatch(TAXC, sql, paramList0);
            }
        } catch (Throwable e) {
            h.markRollback();
            LOGGER.error("save error", e);
            throw e;
        } finally {
            if (h != null) {
                h.close();
            }
        }
    }

    /**
     * Keeps only FORGID as a long and FDEADLINE and FTAXPERIOD as strings, so any SQL passed in
     * must return these three columns.
     */
    public static List<Map<String, Object>> query(String dbKey, String sql) {
        List<Map<String, Object>> list = new ArrayList<>(10);
        TXHandle h = TX.required();
        try {
            try {
                list = DB.query(DBRoute.of(dbKey), sql, rs -> {
                    List<Map<String, Object>> list1 = new ArrayList<>(16);
                    Map<String, Object> hm;
                    while (rs.next()) {
                        hm = new HashMap<>();
                        hm.put("FORGID", rs.getLong("FORGID"));
                        hm.put("FDEADLINE", rs.getString("FDEADLINE"));
                        hm.put("FTAXPERIOD", rs.getString("FTAXPERIOD"));
                        list1.add(hm);
                    }
                    return list1;
                });
            } catch (Exception e) {
                h.markRollback();
            }
        } finally {
            if (h != null) {
                h.close();
            }
        }
        return list;
    }

    @Override
    protected IUpgradeService getService() {
        return this;
    }

    @Override
    protected Log getLogger() {
        return LOGGER;
    }

}
