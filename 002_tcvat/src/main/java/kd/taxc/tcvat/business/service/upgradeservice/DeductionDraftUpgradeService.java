/*
 * Fills the deduction-draft detail table and the draft edit table from existing deduction
 * summaries, and can undo that fill. beforeExecuteSqlWithResult runs the general-taxpayer pass
 * (updateYbnsrData) and then the consolidated pass (updateHzData). Each pass selects summaries
 * whose fdescription is blank and works through their serial numbers in groups of at most 1000.
 * For each group, the query, execute, Dkdj and updateAdjust helpers add parameter rows to shared
 * lists, which are batch-inserted before the summaries are marked 'autoupdated'. The failure field
 * carries a caught batch error back to the result, and deleteData finds the rows to remove through
 * the 'autoupdated' mark and the remark text.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.control.Button;
import kd.bos.form.control.CodeEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Acts both as the upgrade form plugin and, since getService returns this, as the upgrade service.
 * Its failure field is reset at the start of each run and read at its end.
 */
public class DeductionDraftUpgradeService extends AbstractUpgradeFormPlugin {
    private static final Log LOGGER = LogFactory.getLog(DeductionDraftUpgradeService.class);

    /**
     * Localized remark written into ftzsm of every edit row that updateAdjust creates. deleteData
     * matches on this exact text, so rows written under a different text would be left out of a
     * later revert.
     */
    private final String remark = ResManager.loadKDString("系统新增数据下钻弹框，“调整数值”为之前在底稿里的填写的值。", "DeductionDraftUpgradeService_0", "taxc-tcvat");
    /**
     * Supplies, through getRuleDynamicObject, the rule objects whose entry rows give the filter
     * condition, condition json, business name, amount field and table of each inserted detail
     * row.
     */
    private DeductRuleAndDraftUpgradeService service = new DeductRuleAndDraftUpgradeService();
    /**
     * Set to true when a group's inserts or its summary update throw. The passes go on with the
     * next group, and beforeExecuteSqlWithResult turns the flag into an unsuccessful result.
     */
    private boolean failure;

    /**
     * The base class runs the upgrade through the service returned here, which is this plugin
     * itself.
     */
    @Override
    protected IUpgradeService getService() {
        return this;
    }

    @Override
    protected Log getLogger() {
        return LOGGER;
    }

    /**
     * Besides the base registration, listens to the updatedata and delete buttons. Only delete is
     * acted on in click below; other keys get only the super.click handling.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners("updatedata", "delete");
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The cast assumes that every registered click source is a Button.
        Button source = (Button)evt.getSource();
        String key = source.getKey();
        if ("delete".equals(key)){
            deleteData();
        }
    }

    /**
     * Reverts a fill in three steps for each table family: remove the edit rows, remove the detail
     * rows, then blank the summary mark. The first two statements find their rows through
     * summaries still marked 'autoupdated', so the summary update must run last; in any other
     * order the subqueries would match nothing and the rows would stay. Summaries are reset to a
     * single space, which both summary queries treat as not yet filled, so the next upgrade run
     * picks them up again.
     */
    public void deleteData(){
        StringBuilder message = new StringBuilder();
        message.append("DeductionDraftUpgradeService revert start\n");
        // Only edit rows that carry the remark text are removed, so other edit rows on the same
        // drafts, with a different ftzsm, remain.
        String deleteAdjustSql = "delete from t_tcvat_draft_edit where fdraftid in (select fid from t_tcvat_deduction_summary where fdescription = 'autoupdated' and fdeductiontype " +
                "in ('1','2','21','4','5','6','8','9')) and ftzsm= '" + remark + "'";
        String deleteDetailSql = "delete from t_tcvat_deduct_detail_bil where ftaxaccountserialno in (select fserialno from t_tcvat_deduction_summary where fdescription = 'autoupdated' and " +
                "fdeductiontype in ('1','2','21','4','5','6','8','9'))";
        String summaryUpdateSql = "update t_tcvat_deduction_summary set fdescription = ' ' where fdescription = 'autoupdated' and fdeductiontype in ('1','2','21','4','5','6','8','9')";

        String deleteHzAdjustSql = "delete from t_tcvat_draft_edit where fdraftid in (select fid from t_tcvat_hz_deduction_sum where fdescription = 'autoupdated' and fdeductiontype " +
                "in ('1','2','21','4','5','6','8','9')) and ftzsm= '" + remark + "'";
        // Unlike the general-taxpayer delete above, this one also filters on the detail rows' own
        // fdeductiontype, which updateHzExecute and updateHzDkdj write, to the eight handled
        // types.
        String deleteHzDetailSql = "delete from t_tcvat_ybhz_deduct_det where ftaxaccountserialno in (select fserialno from t_tcvat_hz_deduction_sum where fdescription = 'autoupdated' and " +
                "fdeductiontype in ('1','2','21','4','5','6','8','9')) and fdeductiontype in ('1','2','21','4','5','6','8','9')";
        String summaryHzUpdateSql = "update t_tcvat_hz_deduction_sum set fdescription = ' ' where fdescription = 'autoupdated' and fdeductiontype in ('1','2','21','4','5','6','8','9')";

        // The general-taxpayer tables are reverted first and the consolidated ones second; the two
        // families share only t_tcvat_draft_edit, and there they are told apart by fdraftid.
        DB.execute(DBRoute.of("taxc"),deleteAdjustSql);
        DB.execute(DBRoute.of("taxc"),deleteDetailSql);
        DB.execute(DBRoute.of("taxc"),summaryUpdateSql);
        message.append("DeductionDraftUpgradeService revert ybnsr complete\n");
        DB.execute(DBRoute.of("taxc"),deleteHzAdjustSql);
        DB.execute(DBRoute.of("taxc"),deleteHzDetailSql);
        DB.execute(DBRoute.of("taxc"),summaryHzUpdateSql);
        message.append("DeductionDraftUpgradeService revert hz complete\n");
       // getView is null when deleteData is called outside a form; the progress text is then built
       // but not shown.
       if (getView() != null){
           CodeEdit codeSQLshow = getView().getControl("ksqltext");
           codeSQLshow.setText(message.toString());
           getView().updateView();
       }

    }

    /**
     * Upgrade entry point. The result is successful unless an exception escapes the passes or a
     * group set failure. The log holds the per-group messages and the elapsed milliseconds.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        StringBuilder message = new StringBuilder("DeductionDraftUpgradeService update start\n");
        long l = System.currentTimeMillis();
        // Reset on each run because the field stays on the instance between calls.
        failure = false;
        try {
            // Both summary queries select organizations from t_tctb_draft_main. Without that
            // table, the run logs only start and completion, and it succeeds.
            if (DB.exitsTable(DBRoute.of("taxc"), "t_tctb_draft_main")){
                updateYbnsrData(message);
                // The consolidated pass runs after the general-taxpayer one. An exception thrown
                // in updateYbnsrData outside its group try skips the consolidated pass.
                updateHzData(message);
            }
            message.append("\nDeductionDraftUpgradeService update complete ")
                    .append(System.currentTimeMillis() - l)
                    .append("ms");
        } catch (Exception e) {
            // Exceptions that reach this point come from code outside the groups' own try blocks,
            // such as rule lookups, date and number parsing, or queries. They stop the remaining
            // groups and passes.
            message.append(getStackTraceMessage(e))
                    .append(System.currentTimeMillis() - l)
                    .append("ms");
            result.setSuccess(false);
        }
        // A caught group failure does not throw, so this flag is the only route by which it
        // reaches the result.
        if (failure) {
            result.setSuccess(false);
        }
        result.setLog(message.toString());
        return result;
    }

    /**
     * 汇总逻辑
     *
     * @param message
     */
    public void updateHzData(StringBuilder message) {
        // Consolidated pass, shaped like updateYbnsrData, but over t_tcvat_hz_deduction_sum. It
        // writes rows per sub-organization and uses 19-column detail inserts. Exceptions from the
        // helper calls arise outside the try below and end the whole run.
        List<Map<String, String>> deductionSum = queryHzDeductionSum();
        if (CollectionUtils.isEmpty(deductionSum)) {
            message.append("The Hz deduct draft detail already upgraded and does not need to be upgraded \n");
            return;
        }
        List<String> allSerialNoList = deductionSum.stream().map(o -> o.get("FSERIALNO")).collect(Collectors.toList());
        // Slices the serial numbers into groups of at most 1000; i is advanced inside the inner
        // loop, so each serial is taken once. For example, 2500 serials give groups of 1000, 1000
        // and 500.
        int i = 0;
        while (i < allSerialNoList.size()) {
            List<String> serialNoList = new ArrayList<>();
            for (int j = 0; j < 1000 && i < allSerialNoList.size(); j++) {
                serialNoList.add(allSerialNoList.get(i++));
            }
            List<Object[]> countParamList = new ArrayList<>();
            List<Object[]> invoiceamountParamList = new ArrayList<>();
            List<Object[]> taxamountParamList = new ArrayList<>();
            List<Object[]> adjustList = new ArrayList<>();
            // 只处理本批次的总单
            Set<String> batchSerialNos = new HashSet<>(serialNoList);
            // Summaries of this group only, keyed by deduction type. get returns null for a type
            // with no summaries here, and the execute helpers treat null as nothing to do.
            Map<String, List<Map<String, String>>> deductionSumMap = deductionSum.stream().filter(o -> batchSerialNos.contains(o.get("FSERIALNO"))).collect(Collectors.groupingBy(o -> o.get("FDEDUCTIONTYPE")));
            // Type 1 is processed against rule entry indexes 0, 1 and 2, each with its own
            // invoice-type filter. The index 2 call passes no details, and updateHzExecute returns
            // at once on empty details, so that call adds no rows.
            updateHzExecute(countParamList, invoiceamountParamList, taxamountParamList, "VAT_JXDK_BQDK_1", 0, queryHz("961640097369875456,961639304377984000", "1", serialNoList), deductionSumMap.get("1"));
            updateHzExecute(countParamList, invoiceamountParamList, taxamountParamList, "VAT_JXDK_BQDK_1", 1, queryHz("1376129725579325440", "1", serialNoList), deductionSumMap.get("1"));
            updateHzExecute(countParamList, invoiceamountParamList, taxamountParamList, "VAT_JXDK_BQDK_1", 2, Collections.emptyList(), deductionSumMap.get("1"));
            updateHzExecute(countParamList, invoiceamountParamList, taxamountParamList, "VAT_JXDK_BQDK_5", 0, queryHz("961641829533496320", "9", serialNoList), deductionSumMap.get("9"));
            updateHzExecute(countParamList, invoiceamountParamList, taxamountParamList, "VAT_JXDK_BQDK_3", 0, queryHz("961642468384760832", "2", serialNoList), deductionSumMap.get("2"));
            // Type 21 details come from the consolidated customs table rather than the invoice
            // detail table.
            updateHzExecute(countParamList, invoiceamountParamList, taxamountParamList, "VAT_JXDK_BQDK_7", 0, queryHzCustomDetail(serialNoList), deductionSumMap.get("21"));
            // Type 5 values, and those of types 4, 6 and 8 below, are read from the summary table
            // itself rather than from detail lists.
            updateHzDkdj(countParamList, taxamountParamList, serialNoList);
            updateAdjust("4", serialNoList, adjustList, "t_tcvat_hz_deduction_sum", "tcvat_hz_deduction_list");
            updateAdjust("6", serialNoList, adjustList, "t_tcvat_hz_deduction_sum", "tcvat_hz_deduction_list");
            updateAdjust("8", serialNoList, adjustList, "t_tcvat_hz_deduction_sum", "tcvat_hz_deduction_list");
            String hzDeductSql = "INSERT INTO t_tcvat_ybhz_deduct_det(FID,FSTARTDATE,FENDDATE,FFILTERCONDITION,FCONDITIONJSON,FBIZNAME,FAMOUNT,FFETCHAMOUNT,FABSOLUTE,FDATADIRECTION,FDATATYPE," +
                    "FAMOUNTFIELD,FORGID,FTYPE,FTAXACCOUNTSERIALNO,FTABLE,FTAXPAYERTYPE,FSUBORG,FDEDUCTIONTYPE) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            String adjustSql = "INSERT INTO t_tcvat_draft_edit (fid,fadjusttype,fitemname,ftaxorg,ftzszq,ftzszh,ftzsm,fdraftid,frowcode,foriginamount,fdraftnumber,fdrafttype) " +
                    "VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
            // Inserts run in the order count, amount, tax amount, edits, and only then is the
            // group marked. If any insert throws, the group stays unmarked, and the next run
            // selects its summaries again.
            try {
                if (countParamList.size() > 0){
                    DBUtils.executeBatch(hzDeductSql,countParamList);
                }
                if (invoiceamountParamList.size() > 0){
                    DBUtils.executeBatch(hzDeductSql,invoiceamountParamList);
                }
                if (taxamountParamList.size() > 0){
                    DBUtils.executeBatch(hzDeductSql,taxamountParamList);
                }
                if (adjustList.size() > 0){
                    DBUtils.executeBatch(adjustSql,adjustList);
                }
                // Marks every serial of the group, with one batched statement per serial. The
                // statement uses the same type filter as the summary query, so later runs skip
                // these summaries.
                if (serialNoList.size() > 0) {
                    String updateDeduct = "update t_tcvat_hz_deduction_sum set fdescription='autoupdated' where fdeductiontype in ('1','2','21','4','5','6','8','9') and fserialno = ?";
                    DBUtils.executeBatch(updateDeduct, serialNoList.stream().map(o -> new Object[]{o}).collect(Collectors.toList()));
                }
                message.append("DeductionDraftUpgradeService Hz SUCCESS").append('\n');
            } catch (Throwable t) {
                message.append("DeductionDraftUpgradeService Hz FAILURE:").append(t).append('\n');
                LOGGER.info("DeductionDraftUpgradeService Hz FAILURE:", t);
                failure = true;
            }
        }
    }

    /**
     * 初次运行service， 批量更新数据
     *
     * @param message
     */
    public void updateYbnsrData(StringBuilder message) {
        // General-taxpayer pass: reads unmarked summaries, builds detail and edit rows group by
        // group, inserts them and marks the group. Detail rows here have 16 columns, and their
        // period bounds are the month of FTAXPERIOD.
        List<Map<String, String>> deductionSum = queryDeductionSum();
        if (CollectionUtils.isEmpty(deductionSum)) {
            message.append("The deduct draft detail already upgraded and does not need to be upgraded \n");
            return;
        }
        List<String> allSerialNoList = deductionSum.stream().map(o -> o.get("FSERIALNO")).collect(Collectors.toList());
        int i = 0;
        while (i < allSerialNoList.size()) {
            List<String> serialNoList = new ArrayList<>();
            for (int j = 0; j < 1000 && i < allSerialNoList.size(); j++) {
                serialNoList.add(allSerialNoList.get(i++));
            }
            List<Object[]> countParamList = new ArrayList<>();
            List<Object[]> invoiceamountParamList = new ArrayList<>();
            List<Object[]> taxamountParamList = new ArrayList<>();
            List<Object[]> adjustList = new ArrayList<>();
            // 只处理本批次的总单
            Set<String> batchSerialNos = new HashSet<>(serialNoList);
            Map<String, List<Map<String, String>>> deductionSumMap = deductionSum.stream().filter(o -> batchSerialNos.contains(o.get("FSERIALNO"))).collect(Collectors.groupingBy(o -> o.get("FDEDUCTIONTYPE")));
            // Type 1 uses rule entries 0, 1 and 2. The index 2 call gets an empty detail list, but
            // updateExecute still writes rows for each summary, so every type-1 summary gets
            // zero-valued rows for that entry.
            updateExecute(countParamList, invoiceamountParamList, taxamountParamList, "VAT_JXDK_BQDK_1", 0, query("961640097369875456,961639304377984000", "1", serialNoList), deductionSumMap.get("1"));
            updateExecute(countParamList, invoiceamountParamList, taxamountParamList, "VAT_JXDK_BQDK_1", 1, query("1376129725579325440", "1", serialNoList), deductionSumMap.get("1"));
            updateExecute(countParamList, invoiceamountParamList, taxamountParamList, "VAT_JXDK_BQDK_1", 2, Collections.emptyList(), deductionSumMap.get("1"));
            updateExecute(countParamList, invoiceamountParamList, taxamountParamList, "VAT_JXDK_BQDK_5", 0, query("961641829533496320", "9", serialNoList), deductionSumMap.get("9"));
            updateExecute(countParamList, invoiceamountParamList, taxamountParamList, "VAT_JXDK_BQDK_3", 0, query("961642468384760832", "2", serialNoList), deductionSumMap.get("2"));
            // Type 21 summaries are matched against customs details. queryCustomDetail reads
            // FUNIT_PRICE as FAMOUNT and FEFFECTIVE_TAX_AMOUNT as FTAXAMOUNT.
            updateExecute(countParamList, invoiceamountParamList, taxamountParamList, "VAT_JXDK_BQDK_7", 0, queryCustomDetail(serialNoList), deductionSumMap.get("21"));
            // updateDkdj adds only tax amount and count rows for type 5, and no amount row.
            updateDkdj(countParamList, taxamountParamList, serialNoList);
            // Types 4, 6 and 8 get no detail rows; their non-zero summary values become draft edit
            // rows instead.
            updateAdjust("4", serialNoList, adjustList, "t_tcvat_deduction_summary", "tcvat_deduction_list");
            updateAdjust("6", serialNoList, adjustList, "t_tcvat_deduction_summary", "tcvat_deduction_list");
            updateAdjust("8", serialNoList, adjustList, "t_tcvat_deduction_summary", "tcvat_deduction_list");
            // One statement serves the count, amount and tax amount lists, because every parameter
            // array follows this 16-column order.
            String ybnsrDeductSql = "INSERT INTO t_tcvat_deduct_detail_bil(FID,FSKSSQQ,FSKSSQZ,FFILTERCONDITION,FCONDITIONJSON,FBIZNAME,FAMOUNT,FFETCHAMOUNT,FABSOLUTE,FDATADIRECTION,FDATATYPE,FAMOUNTFIELD," +
                    "FORGID,FTYPE,FTAXACCOUNTSERIALNO,FTABLE) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            String adjustSql = "INSERT INTO t_tcvat_draft_edit (fid,fadjusttype,fitemname,ftaxorg,ftzszq,ftzszh,ftzsm,fdraftid,frowcode,foriginamount,fdraftnumber,fdrafttype) " +
                    "VALUES (?,?,?,?,?,?,?,?,?,?,?,?)";
            try {
                if (countParamList.size() > 0){
                    DBUtils.executeBatch(ybnsrDeductSql,countParamList);
                }
                if (invoiceamountParamList.size() > 0){
                    DBUtils.executeBatch(ybnsrDeductSql,invoiceamountParamList);
                }
                if (taxamountParamList.size() > 0){
                    DBUtils.executeBatch(ybnsrDeductSql,taxamountParamList);
                }
                if (adjustList.size() > 0){
                    DBUtils.executeBatch(adjustSql,adjustList);
                }
                if (serialNoList.size() > 0) {
                    String updateDeduct = "update t_tcvat_deduction_summary set fdescription='autoupdated' where fdeductiontype in ('1','2','21','4','5','6','8','9') and fserialno = ?";
                    DBUtils.executeBatch(updateDeduct, serialNoList.stream().map(o -> new Object[]{o}).collect(Collectors.toList()));
                }
                message.append("DeductionDraftUpgradeService SUCCESS").append('\n');
            } catch (Throwable t) {
                message.append("DeductionDraftUpgradeService FAILURE:").append(t).append('\n');
                LOGGER.info("DeductionDraftUpgradeService FAILURE:", t);
                failure = true;
            }
        }
    }

    /**
     * Lists general-taxpayer summaries not yet filled: fdescription is null, empty or a single
     * space (the value deleteData leaves). Results are limited to the eight handled deduction
     * types and to organizations that have a draft_zzsybnsr draft. Each row becomes a string map
     * keyed by upper-case column name. An empty result makes updateYbnsrData stop without
     * inserting anything.
     */
    public List<Map<String, String>> queryDeductionSum() {
        String draftSql = "select fid,fserialno,forgid,ftaxperiod,fdeductiontype from t_tcvat_deduction_summary " +
                "where forgid in (select forgid from t_tctb_draft_main where ftemplatetype = 'draft_zzsybnsr') and (fdescription is null or fdescription = '' or fdescription = ' ') " +
                "and fdeductiontype in ('1','2','21','4','5','6','8','9')";
        // The emptiness check comes before iterating, and an empty set yields the immutable
        // Collections.emptyList.
        DataSet deductDraftList = DB.queryDataSet("TaxCategoryUpgradeService", DBRoute.of("taxc"), draftSql);
        if (deductDraftList.isEmpty()) {
            return Collections.emptyList();
        }
        List<Map<String, String>> deductionSumList = new ArrayList<>(8);
        while (deductDraftList.hasNext()){
            Row row = deductDraftList.next();
            Map<String, String> map = new HashMap<>(8);
            map.put("FID", row.getString("FID"));
            map.put("FSERIALNO", row.getString("FSERIALNO"));
            map.put("FORGID", row.getString("FORGID"));
            map.put("FTAXPERIOD", row.getString("FTAXPERIOD"));
            map.put("FDEDUCTIONTYPE", row.getString("FDEDUCTIONTYPE"));
            deductionSumList.add(map);
        }
        return deductionSumList;
    }

    /**
     * Same selection over the consolidated summary table, for organizations with any of the three
     * consolidated template types. It also keeps start date, end date and taxpayer type, which the
     * consolidated detail rows carry.
     */
    public List<Map<String, String>> queryHzDeductionSum() {
        String draftSql = "select fid,fserialno,forgid,fstartdate,fenddate,fdeductiontype,ftaxpayertype from t_tcvat_hz_deduction_sum where forgid in " +
                "(select forgid from t_tctb_draft_main where ftemplatetype in ('draft_zzsybnsr_ybhz','draft_zzsybnsr_hz_zjg','draft_zzsybnsr_yz_zjg')) and " +
                "(fdescription is null or fdescription = '' or fdescription = ' ')  and fdeductiontype in ('1','2','21','4','5','6','8','9')";
        DataSet deductDraftList = DB.queryDataSet("TaxCategoryUpgradeService", DBRoute.of("taxc"), draftSql);
        if (deductDraftList.isEmpty()) {
            return Collections.emptyList();
        }
        List<Map<String, String>> deductionSumList = new ArrayList<>(8);
        while (deductDraftList.hasNext()){
            Row row = deductDraftList.next();
            Map<String, String> map = new HashMap<>(8);
            map.put("FID", row.getString("FID"));
            map.put("FSERIALNO", row.getString("FSERIALNO"));
            map.put("FORGID", row.getString("FORGID"));
            map.put("FSTARTDATE", row.getString("FSTARTDATE"));
            map.put("FENDDATE", row.getString("FENDDATE"));
            map.put("FDEDUCTIONTYPE", row.getString("FDEDUCTIONTYPE"));
            map.put("FTAXPAYERTYPE", row.getString("FTAXPAYERTYPE"));
            deductionSumList.add(map);
        }
        return deductionSumList;
    }

    /**
     * Builds one amount row, one tax amount row and one count row for each summary of one type.
     * Details are grouped by FTAXACCOUNTSERIALNO and joined to summaries by FSERIALNO; the count
     * is the number of matching details, and the amounts are their sums. A summary without details
     * still gets three zero-valued rows. For example, two details with amounts 100 and 50 and tax
     * 13 and 6.5 give count 2, amount 150 and tax amount 19.5.
     */
    private void updateExecute(List<Object[]> countParamList, List<Object[]> invoiceamountParamList, List<Object[]> taxamountParamList, String deductType, int index, List<Map<String, String>> draftDetailListSumList, List<Map<String, String>> deductionSum) {
        // Returns when the type has no summaries in this group, which is the case when get on the
        // grouped map returns null.
        if (CollectionUtils.isEmpty(deductionSum)){
            return;
        }
        Map<String, List<Map<String, String>>> ftaxaccountserialno = new HashMap<>();
        if (CollectionUtils.isNotEmpty(draftDetailListSumList)) {
            ftaxaccountserialno = draftDetailListSumList.stream().collect(Collectors.groupingBy(d -> String.valueOf(d.get("FTAXACCOUNTSERIALNO"))));
        }
        // Ids are drawn in advance, one per summary for each of the three kinds, and the loop
        // below indexes them with i.
        long[] countDetailFid = DB.genLongIds(null, deductionSum.size());
        long[] amountDetailFid = DB.genLongIds(null, deductionSum.size());
        long[] taxAmountDetailFid = DB.genLongIds(null, deductionSum.size());
        // Entries at the same index in entryentity, entryentity1 and entryentity11 supply the
        // settings for the amount, tax amount and count rows respectively. The index must exist in
        // all three collections.
        DynamicObject ruleDynamicObject = service.getRuleDynamicObject(deductType);
        DynamicObject rule = (DynamicObject)ruleDynamicObject.getDynamicObjectCollection("entryentity").get(index);
        DynamicObject rule1 = (DynamicObject)ruleDynamicObject.getDynamicObjectCollection("entryentity1").get(index);
        DynamicObject rule11 = (DynamicObject)ruleDynamicObject.getDynamicObjectCollection("entryentity11").get(index);
        int i = 0;
        for (Map<String, String> map : deductionSum) {
            BigDecimal count = BigDecimal.ZERO;
            BigDecimal amount = BigDecimal.ZERO;
            BigDecimal taxAmount = BigDecimal.ZERO;
            String serialno = map.get("FSERIALNO");
            Long orgid = Long.valueOf(map.get("FORGID"));
            String taxperiod = map.get("FTAXPERIOD");
            // FTAXPERIOD is parsed as yyyy-MM and widened to the first and last day of that month
            // for FSKSSQQ and FSKSSQZ.
            Date skssqq = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(taxperiod, "yyyy-MM"));
            Date skssqz = DateUtils.getLastDateOfMonth2(DateUtils.stringToDate(taxperiod, "yyyy-MM"));
            // A summary with no matching details gets null here and keeps the zero defaults.
            List<Map<String, String>> invoiceList = ftaxaccountserialno.get(serialno);
            if (CollectionUtils.isNotEmpty(invoiceList)) {
                count = new BigDecimal(invoiceList.size());

                for (Map<String, String> invoiceMap : invoiceList) {
                    amount = amount.add(new BigDecimal(invoiceMap.get("FAMOUNT")));
                    taxAmount = taxAmount.add(new BigDecimal(invoiceMap.get("FTAXAMOUNT")));
                }
            }
            // Constant columns are fetched amount zero, absolute flag "0", direction "positive"
            // and data type "zjjs". FTYPE tells the three rows apart as amount, taxamount or
            // count.
            invoiceamountParamList.add(new Object[]{amountDetailFid[i], skssqq, skssqz, rule.getString("filtercondition"), rule.getString("conditionjson"), rule.getString("bizname"), amount, BigDecimal.ZERO, "0", "positive", "zjjs", rule.getLong("amountfield"), orgid, "amount", serialno, rule.getLong("table")});
            taxamountParamList.add(new Object[]{taxAmountDetailFid[i], skssqq, skssqz, rule1.getString("filtercondition1"), rule1.getString("conditionjson1"), rule1.getString("bizname1"), taxAmount, BigDecimal.ZERO, "0", "positive", "zjjs", rule1.getLong("amountfield1"), orgid, "taxamount", serialno, rule1.getLong("table1")});
            countParamList.add(new Object[]{countDetailFid[i], skssqq, skssqz, rule11.getString("filtercondition11"), rule11.getString("conditionjson11"), rule11.getString("bizname11"), count, BigDecimal.ZERO, "0", "positive", "zjjs", rule11.getLong("amountfield11"), orgid, "count", serialno, rule11.getLong("table11")});
            i++;
        }
    }

    /**
     * Consolidated variant. It returns at once when either the summaries or the details are empty,
     * so summaries without details get no rows here. Each summary's details are split by FSUBORG,
     * and each sub-organization gets its own amount, tax amount and count row, with taxpayer type,
     * sub-organization and deduction type appended. For example, details in sub-organization A
     * (two of them) and B (one) give two rows of each kind, with counts 2 and 1.
     */
    private void updateHzExecute(List<Object[]> countParamList, List<Object[]> invoiceamountParamList, List<Object[]> taxamountParamList, String deductType, int index, List<Map<String, String>> draftDetailListSumList, List<Map<String, String>> deductionSum){
        if (CollectionUtils.isEmpty(deductionSum) || CollectionUtils.isEmpty(draftDetailListSumList)){
            return;
        }
        Map<String, List<Map<String, String>>> ftaxaccountserialno = new HashMap<>();
        if (CollectionUtils.isNotEmpty(draftDetailListSumList)) {
            ftaxaccountserialno = draftDetailListSumList.stream().collect(Collectors.groupingBy(d -> String.valueOf(d.get("FTAXACCOUNTSERIALNO"))));
        }
        DynamicObject ruleDynamicObject = service.getRuleDynamicObject(deductType);
        DynamicObject rule = (DynamicObject)ruleDynamicObject.getDynamicObjectCollection("entryentity").get(index);
        DynamicObject rule1 = (DynamicObject)ruleDynamicObject.getDynamicObjectCollection("entryentity1").get(index);
        DynamicObject rule11 = (DynamicObject)ruleDynamicObject.getDynamicObjectCollection("entryentity11").get(index);
        // 第一步，循环每个总单
        for (Map<String, String> map : deductionSum) {
            String serialno = map.get("FSERIALNO");
            String ftaxpayertype = map.get("FTAXPAYERTYPE");
            // The summary's own taxpayer type and deduction type go onto every row, and
            // deleteData's filter on the detail table's fdeductiontype relies on this value.
            String fdeductiontype = map.get("FDEDUCTIONTYPE");
            Long orgid = Long.valueOf(map.get("FORGID"));
            String fstartdate = map.get("FSTARTDATE");
            String fenddate = map.get("FENDDATE");
            // Start and end dates are parsed as yyyy-MM-dd HH:mm:ss and widened to the first day
            // of the start month and the last day of the end month.
            Date skssqq = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(fstartdate, "yyyy-MM-dd HH:mm:ss"));
            Date skssqz = DateUtils.getLastDateOfMonth2(DateUtils.stringToDate(fenddate, "yyyy-MM-dd HH:mm:ss"));
            List<Map<String, String>> invoiceList = ftaxaccountserialno.get(serialno);
            // 第二步，循环每个组织
            if (CollectionUtils.isNotEmpty(invoiceList)) {
                // groupingBy rejects a null key, so every detail needs a FSUBORG, and Long.valueOf
                // below requires it to be numeric.
                Map<String, List<Map<String, String>>> orgInvoiceMap = invoiceList.stream().collect(Collectors.groupingBy(o -> o.get("FSUBORG")));
                for (Map.Entry<String, List<Map<String, String>>> entry : orgInvoiceMap.entrySet()){
                    Long suborg = Long.valueOf(entry.getKey());
                    List<Map<String, String>> invoices = entry.getValue();
                    BigDecimal count = BigDecimal.ZERO;
                    BigDecimal amount = BigDecimal.ZERO;
                    BigDecimal taxAmount = BigDecimal.ZERO;
                    count = new BigDecimal(invoices.size());
                    // 第三步，增加合计金额、税额
                    for (Map<String, String> invoiceMap : invoices){
                        amount = amount.add(new BigDecimal(invoiceMap.get("FAMOUNT")));
                        taxAmount = taxAmount.add(new BigDecimal(invoiceMap.get("FTAXAMOUNT")));
                    }
                    // Ids are drawn one at a time because the number of rows depends on how many
                    // sub-organizations appear.
                    invoiceamountParamList.add(new Object[]{genLongId(), skssqq, skssqz, rule.getString("filtercondition"), rule.getString("conditionjson"), rule.getString("bizname"),
                            amount, BigDecimal.ZERO, "0", "positive", "zjjs", rule.getLong("amountfield"), orgid, "amount", serialno, rule.getLong("table"), ftaxpayertype, suborg, fdeductiontype});
                    taxamountParamList.add(new Object[]{genLongId(), skssqq, skssqz, rule1.getString("filtercondition1"), rule1.getString("conditionjson1"), rule1.getString("bizname1"),
                            taxAmount, BigDecimal.ZERO, "0", "positive", "zjjs", rule1.getLong("amountfield1"), orgid, "taxamount", serialno, rule1.getLong("table1"), ftaxpayertype, suborg, fdeductiontype});
                    countParamList.add(new Object[]{genLongId(),skssqq, skssqz, rule11.getString("filtercondition11"), rule11.getString("conditionjson11"), rule11.getString("bizname11"),
                            count, BigDecimal.ZERO, "0", "positive", "zjjs", rule11.getLong("amountfield11"), orgid, "count", serialno, rule11.getLong("table11"), ftaxpayertype, suborg, fdeductiontype});
                }
            }
        }
    }

    private long genLongId(){
        return DB.genLongId(null);
    }

    /**
     * Type 5 summaries supply their own count and tax amount. A draft edit row of type
     * tcvat_deduction_list for the same summary and row code takes precedence with its
     * foriginamount. Only tax amount and count rows are added, built from entry 0 of entryentity1
     * and entryentity11 of the VAT_JXDK_BQDK_9 rule. For example, summary fid 100 with FTAXAMOUNT
     * 30 and FCOUNT 2, plus one edit row with frowcode taxamount and foriginamount 45, gives tax
     * amount 45 and count 2.
     */
    private void updateDkdj(List<Object[]> countParamList, List<Object[]> taxamountParamList, List<String> serialNoList) {
        if (CollectionUtils.isEmpty(serialNoList)){
            return;
        }
        String serials = String.join("','", serialNoList);
        // Serials are joined with ',' so that, inside the outer quotes, the in-list reads
        // 'a','b','c'.
        String dkdjDetailSql = "select fid,forgid,fcount,famount,ftaxamount,fserialno,ftaxperiod from t_tcvat_deduction_summary where fdeductiontype = '5' and fserialno in ('" + serials + "')";
        DataSet dkdjDetailList =  DB.queryDataSet("DeductionDraftUpgradeService", DBRoute.of("taxc"), dkdjDetailSql);
        if (!dkdjDetailList.isEmpty()) {
            DynamicObject customRuleObject = service.getRuleDynamicObject("VAT_JXDK_BQDK_9");
            List<Map<String, String>> dkdjDetailSumList = new ArrayList<>(500);
            List<Long> ids = new ArrayList<>(512);
            while (dkdjDetailList.hasNext()) {
                Map<String, String> map = new HashMap<>(8);
                Row row = dkdjDetailList.next();
                ids.add(Long.valueOf(row.getString("FID")));
                map.put("FID", row.getString("FID"));
                map.put("FSERIALNO", row.getString("FSERIALNO"));
                map.put("FORGID", row.getString("FORGID"));
                map.put("FTAXPERIOD", row.getString("FTAXPERIOD"));
                map.put("FAMOUNT", row.getString("FAMOUNT"));
                map.put("FTAXAMOUNT", row.getString("FTAXAMOUNT"));
                map.put("FCOUNT", row.getString("FCOUNT"));
                dkdjDetailSumList.add(map);
            }
            String fdraftids =
                    ids.stream().map(Objects::toString).collect(Collectors.joining(","));
            // Edit rows are fetched for the summary ids just read; ids is non-empty because the
            // data set was non-empty.
            String adjustSql = "select fdraftid,foriginamount,frowcode from t_tcvat_draft_edit where fdrafttype='tcvat_deduction_list' and fdraftid in (" + fdraftids + ")";
            DataSet adjustList = DB.queryDataSet("DeductionDraftUpgradeService", DBRoute.of("taxc"), adjustSql);
            Map<String, String> adjustMap = new HashMap<>(16);
            while (adjustList.hasNext()) {
                Row row = adjustList.next();
                String fdraftid = row.getString("FDRAFTID");
                String foriginamount = row.getString("FORIGINAMOUNT");
                String frowcode = row.getString("FROWCODE");
                // The key is the summary id plus the row code, for example 100_taxamount. When
                // several edit rows share a key, the last one read wins.
                adjustMap.put(fdraftid + "_" + frowcode, foriginamount);
            }
            // One pair of ids is drawn per summary, and the loop indexes them with seq.
            long[] dkdjCountDetailFid = DB.genLongIds(null, dkdjDetailSumList.size());
            long[] dkdjTaxAmountDetailFid = DB.genLongIds(null, dkdjDetailSumList.size());
            int seq = 0;
            for (Map<String, String> map : dkdjDetailSumList) {
                // Rule entries are always taken at index 0, so every summary uses the same two
                // rule rows.
                DynamicObject rule1 = (DynamicObject) customRuleObject.getDynamicObjectCollection("entryentity1").get(0);
                DynamicObject rule11 = (DynamicObject) customRuleObject.getDynamicObjectCollection("entryentity11").get(0);
                Long orgid = Long.valueOf(map.get("FORGID"));
                Date skssqq = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(String.valueOf(map.get("FTAXPERIOD")), "yyyy-MM"));
                Date skssqz = DateUtils.getLastDateOfMonth2(DateUtils.stringToDate(String.valueOf(map.get("FTAXPERIOD")), "yyyy-MM"));
                String serialno = String.valueOf(map.get("FSERIALNO"));
                String fid = map.get("FID");

                // 计算最终行次数值
                BigDecimal taxAmount;
                String taxamt = adjustMap.get(fid + "_taxamount");
                // A missing or blank edit value falls back to the summary column.
                if (StringUtils.isNotBlank(taxamt)) {
                    taxAmount = new BigDecimal(taxamt);
                } else {
                    taxAmount = new BigDecimal(map.get("FTAXAMOUNT"));
                }

                BigDecimal count;
                String cnt = adjustMap.get(fid + "_count");
                if (StringUtils.isNotBlank(cnt)) {
                    count = new BigDecimal(cnt);
                } else {
                    count = new BigDecimal(map.get("FCOUNT"));
                }

                // These rows follow the same 16-column layout as those from updateExecute, so they
                // share its lists and its insert statement.
                taxamountParamList.add(new Object[]{dkdjTaxAmountDetailFid[seq], skssqq, skssqz, rule1.getString("filtercondition1"), rule1.getString("conditionjson1"), rule1.getString("bizname1"), taxAmount, BigDecimal.ZERO, "0", "positive", "zjjs", rule1.getLong("amountfield1"), orgid, "taxamount", serialno, rule1.getLong("table1")});
                countParamList.add(new Object[]{dkdjCountDetailFid[seq], skssqq, skssqz, rule11.getString("filtercondition11"), rule11.getString("conditionjson11"), rule11.getString("bizname11"), count, BigDecimal.ZERO, "0", "positive", "zjjs", rule11.getLong("amountfield11"), orgid, "count", serialno, rule11.getLong("table11")});
                seq++;
            }
        }
    }

    /**
     * Consolidated variant of updateDkdj over t_tcvat_hz_deduction_sum and edit rows of type
     * tcvat_hz_deduction_list. Its rows carry the summary's taxpayer type and deduction type, and
     * the organization id goes into both FORGID and FSUBORG. Edit values override summary values
     * in the same way, keyed by summary id and row code.
     */
    private void updateHzDkdj(List<Object[]> countParamList, List<Object[]> taxamountParamList, List<String> serialNoList) {
        if (CollectionUtils.isEmpty(serialNoList)){
            return;
        }
        DynamicObject customRuleObject = service.getRuleDynamicObject("VAT_JXDK_BQDK_9");
        String serials = String.join("','", serialNoList);
        String dkdjDetailSql = "select fid,forgid,fcount,famount,ftaxamount,fserialno,fstartdate,fenddate,ftaxpayertype,fdeductiontype from t_tcvat_hz_deduction_sum where " +
                "fdeductiontype = '5' and fserialno in ('" + serials + "')";
        DataSet dkdjDetailList = DB.queryDataSet("DeductionDraftUpgradeService", DBRoute.of("taxc"), dkdjDetailSql);
        if (!dkdjDetailList.isEmpty()) {
            List<Map<String, String>> dkdjDetailSumList = new ArrayList<>(500);
            List<Long> ids = new ArrayList<>(512);
            while (dkdjDetailList.hasNext()) {
                Map<String, String> map = new HashMap<>(8);
                Row row = dkdjDetailList.next();
                ids.add(Long.valueOf(row.getString("FID")));
                map.put("FID", row.getString("FID"));
                map.put("FSERIALNO", row.getString("FSERIALNO"));
                map.put("FORGID", row.getString("FORGID"));
                map.put("FSTARTDATE", row.getString("FSTARTDATE"));
                map.put("FENDDATE", row.getString("FENDDATE"));
                map.put("FTAXPAYERTYPE", row.getString("FTAXPAYERTYPE"));
                map.put("FAMOUNT", row.getString("FAMOUNT"));
                map.put("FTAXAMOUNT", row.getString("FTAXAMOUNT"));
                map.put("FDEDUCTIONTYPE", row.getString("FDEDUCTIONTYPE"));
                map.put("FCOUNT", row.getString("FCOUNT"));
                dkdjDetailSumList.add(map);
            }
            String fdraftids = ids.stream().map(Objects::toString).collect(Collectors.joining(","));
            String adjustSql = "select fdraftid,foriginamount,frowcode from t_tcvat_draft_edit where fdrafttype='tcvat_hz_deduction_list' and fdraftid in (" + fdraftids + ")";
            DataSet adjustList = DB.queryDataSet("DeductionDraftUpgradeService", DBRoute.of("taxc"), adjustSql);
            Map<String, String> adjustMap = new HashMap<>(16);
            while (adjustList.hasNext()) {
                Row row = adjustList.next();
                String fdraftid = row.getString("FDRAFTID");
                String foriginamount = row.getString("FORIGINAMOUNT");
                String frowcode = row.getString("FROWCODE");
                adjustMap.put(fdraftid + "_" + frowcode, foriginamount);
            }
            long[] dkdjCountDetailFid = DB.genLongIds(null, dkdjDetailSumList.size());
            long[] dkdjTaxAmountDetailFid = DB.genLongIds(null, dkdjDetailSumList.size());
            int seq = 0;
            for (Map<String, String> map : dkdjDetailSumList) {
                DynamicObject rule1 = (DynamicObject) customRuleObject.getDynamicObjectCollection("entryentity1").get(0);
                DynamicObject rule11 = (DynamicObject) customRuleObject.getDynamicObjectCollection("entryentity11").get(0);
                Long orgid = Long.valueOf(map.get("FORGID"));
                // Period bounds come from the summary's own start and end dates, widened to whole
                // months.
                Date skssqq = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(String.valueOf(map.get("FSTARTDATE")), "yyyy-MM-dd HH:mm:ss"));
                Date skssqz = DateUtils.getLastDateOfMonth2(DateUtils.stringToDate(String.valueOf(map.get("FENDDATE")), "yyyy-MM-dd HH:mm:ss"));
                String fdeductiontype = String.valueOf(map.get("FDEDUCTIONTYPE"));
                String serialno = String.valueOf(map.get("FSERIALNO"));
                String ftaxpayertype = String.valueOf(map.get("FTAXPAYERTYPE"));
                String fid = map.get("FID");
                // 计算最终行次数值
                BigDecimal taxAmount;
                String taxamt = adjustMap.get(fid + "_taxamount");
                if (StringUtils.isNotBlank(taxamt)) {
                    taxAmount = new BigDecimal(taxamt);
                } else {
                    taxAmount = new BigDecimal(map.get("FTAXAMOUNT"));
                }

                BigDecimal count;
                String cnt = adjustMap.get(fid + "_count");
                if (StringUtils.isNotBlank(cnt)) {
                    count = new BigDecimal(cnt);
                } else {
                    count = new BigDecimal(map.get("FCOUNT"));
                }

                taxamountParamList.add(new Object[]{dkdjTaxAmountDetailFid[seq], skssqq, skssqz, rule1.getString("filtercondition1"), rule1.getString("conditionjson1"), rule1.getString("bizname1"), taxAmount, BigDecimal.ZERO, "0", "positive", "zjjs", rule1.getLong("amountfield1"), orgid, "taxamount", serialno, rule1.getLong("table1"), ftaxpayertype, orgid, fdeductiontype});
                countParamList.add(new Object[]{dkdjCountDetailFid[seq], skssqq, skssqz, rule11.getString("filtercondition11"), rule11.getString("conditionjson11"), rule11.getString("bizname11"), count, BigDecimal.ZERO, "0", "positive", "zjjs", rule11.getLong("amountfield11"), orgid, "count", serialno, rule11.getLong("table11"), ftaxpayertype, orgid, fdeductiontype});
                seq++;
            }
        }
    }

    /**
     * 更新调整数值
     * @param deductType
     * @param serialNoList
     * @param adjustList
     * @param tableName
     * @param drafttype
     */
    private void updateAdjust(String deductType, List<String> serialNoList, List<Object[]> adjustList, String tableName, String drafttype) {
        // Turns the non-zero summary values of one deduction type into draft edit rows. Each row
        // has adjust type "2", ftzszq zero, ftzszh the summary value, the remark text, fdraftid
        // the summary id and frowcode count, amount or taxamount. tableName chooses the summary
        // table, and drafttype separates general-taxpayer edits from consolidated ones. For
        // example, a summary with count 3, amount 0 and tax 12.5 yields a count row and a
        // taxamount row, but no amount row.
        if (CollectionUtils.isEmpty(serialNoList)){
            return;
        }
        String serials = String.join("','", serialNoList);
        // The SQL filter skips summaries whose three values are all zero, and the checks in the
        // loop skip each single zero value.
        String summarySql = "select fid,forgid,fcount,famount,ftaxamount from " + tableName + " where (fcount!=0 or famount!=0 or ftaxamount!=0) and fdeductiontype = '" + deductType + "' and fserialno in ('" + serials + "')";
        DataSet summarySet = DB.queryDataSet("TaxCategoryUpgradeService", DBRoute.of("taxc"), summarySql);
        if (!summarySet.isEmpty()) {
            List<Map<String, String>> sumList = new ArrayList<>(500);
            while (summarySet.hasNext()){
                Map<String, String> map = new HashMap<>(8);
                Row row = summarySet.next();
                map.put("FID", row.getString("FID"));
                map.put("FORGID", row.getString("FORGID"));
                map.put("FAMOUNT", row.getString("FAMOUNT"));
                map.put("FTAXAMOUNT", row.getString("FTAXAMOUNT"));
                map.put("FCOUNT", row.getString("FCOUNT"));
                sumList.add(map);
            }
            // Three ids are reserved per summary whether or not each is used; the ids of zero
            // values are left unused.
            long[] countFid = DB.genLongIds(null, sumList.size());
            long[] amountFid = DB.genLongIds(null, sumList.size());
            long[] taxAmountFid = DB.genLongIds(null, sumList.size());
            int seq = 0;
            String rmk = remark;
            for (Map<String, String> map : sumList){
                Long id = Long.valueOf(map.get("FID"));
                Long orgid = Long.valueOf(map.get("FORGID"));
                BigDecimal count = new BigDecimal(map.get("FCOUNT"));
                BigDecimal amount = new BigDecimal(map.get("FAMOUNT"));
                BigDecimal taxAmount = new BigDecimal(map.get("FTAXAMOUNT"));
                // compareTo treats scaled zeros such as 0.00 as zero, which BigDecimal.equals
                // would not.
                if (BigDecimal.ZERO.compareTo(count) != 0){
                    adjustList.add(new Object[]{countFid[seq], "2","",orgid,BigDecimal.ZERO,count,rmk,id,"count", BigDecimal.ZERO,"",drafttype});
                }
                if (BigDecimal.ZERO.compareTo(amount) != 0){
                    adjustList.add(new Object[]{amountFid[seq], "2","",orgid,BigDecimal.ZERO,amount,rmk, id,"amount", BigDecimal.ZERO,"",drafttype});
                }
                if (BigDecimal.ZERO.compareTo(taxAmount) != 0){
                    adjustList.add(new Object[]{taxAmountFid[seq], "2","",orgid,BigDecimal.ZERO,taxAmount,rmk, id,"taxamount", BigDecimal.ZERO,"",drafttype});
                }
                seq++;
            }
        }

    }

    /**
     * 查询一般纳税人
     *
     * @param baseInvoiceTypeId
     * @param deductType
     * @return
     */
    private List<Map<String, String>> query(String baseInvoiceTypeId, String deductType, List<String> serialNoList) {
        // Reads general-taxpayer deduction details of one type whose base invoice type is in
        // baseInvoiceTypeId, for the given serials. baseInvoiceTypeId is a comma-separated list
        // placed unquoted in the IN clause. The method returns an empty list when there are no
        // serials or no rows. Otherwise it returns one string map per detail, which updateExecute
        // joins to summaries through FTAXACCOUNTSERIALNO.
        if (CollectionUtils.isEmpty(serialNoList)){
            return Collections.emptyList();
        }
        String serials = String.join("','", serialNoList);
        String specialDetailSql = "select forgid,ftaxaccountserialno,ftaxperiod,fdeductiontype,fbaseinvoicetype,famount,ftaxamount from t_tcvat_deduction_detail where " +
                "fbaseinvoicetype in (" + baseInvoiceTypeId + ") and fdeductiontype = '" + deductType + "' and ftaxaccountserialno in ('" + serials + "')";
        DataSet draftDetailList = DB.queryDataSet("DeductionDraftUpgradeService", DBRoute.of("taxc"), specialDetailSql);
        if (draftDetailList.isEmpty()) {
            return  Collections.emptyList();
        }
        List<Map<String, String>> draftDetailListSumList = new ArrayList<>(500);
        while (draftDetailList.hasNext()){
            Map<String, String> map = new HashMap<>(8);
            Row row = draftDetailList.next();
            map.put("FTAXACCOUNTSERIALNO", row.getString("FTAXACCOUNTSERIALNO"));
            map.put("FAMOUNT", row.getString("FAMOUNT"));
            map.put("FTAXAMOUNT", row.getString("FTAXAMOUNT"));
            map.put("FDEDUCTIONTYPE", row.getString("FDEDUCTIONTYPE"));
            map.put("FTAXPERIOD", row.getString("FTAXPERIOD"));
            map.put("FBASEINVOICETYPE", row.getString("FBASEINVOICETYPE"));
            map.put("FORGID", row.getString("FORGID"));
            draftDetailListSumList.add(map);
        }
        return draftDetailListSumList;
    }

    /**
     * 查询汇总
     * @param baseInvoiceTypeId
     * @param deductType
     * @return
     */
    private List<Map<String, String>> queryHz(String baseInvoiceTypeId, String deductType, List<String> serialNoList) {
        // Consolidated counterpart reading t_tcvat_hz_deduct_detail. It keeps start and end dates
        // instead of the period, and it keeps FSUBORG, which updateHzExecute needs to split rows
        // by sub-organization.
        if (CollectionUtils.isEmpty(serialNoList)){
            return Collections.emptyList();
        }
        String serials = String.join("','", serialNoList);
        String specialDetailSql = "select forgid,ftaxaccountserialno,fstartdate,fenddate,fdeductiontype,fbaseinvoicetype,famount,ftaxamount,ftaxpayertype,fsuborg from t_tcvat_hz_deduct_detail where " +
                "fbaseinvoicetype in (" + baseInvoiceTypeId + ") and fdeductiontype = '" + deductType + "' and ftaxaccountserialno in ('" + serials + "')";
        DataSet draftDetailList = DB.queryDataSet("DeductionDraftUpgradeService", DBRoute.of("taxc"), specialDetailSql);
        if (draftDetailList.isEmpty()) {
            return  Collections.emptyList();
        }
        List<Map<String, String>> draftDetailListSumList = new ArrayList<>(500);
        while (draftDetailList.hasNext()){
            Map<String, String> map = new HashMap<>(8);
            Row row = draftDetailList.next();
            map.put("FORGID", row.getString("FORGID"));
            map.put("FTAXACCOUNTSERIALNO", row.getString("FTAXACCOUNTSERIALNO"));
            map.put("FSTARTDATE", row.getString("FSTARTDATE"));
            map.put("FENDDATE", row.getString("FENDDATE"));
            map.put("FDEDUCTIONTYPE", row.getString("FDEDUCTIONTYPE"));
            map.put("FBASEINVOICETYPE", row.getString("FBASEINVOICETYPE"));
            map.put("FAMOUNT", row.getString("FAMOUNT"));
            map.put("FTAXAMOUNT", row.getString("FTAXAMOUNT"));
            map.put("FTAXPAYERTYPE", row.getString("FTAXPAYERTYPE"));
            map.put("FSUBORG", row.getString("FSUBORG"));
            draftDetailListSumList.add(map);
        }
        return draftDetailListSumList;
    }

    /**
     * 查询海关明细
     * @param serialNoList
     * @return
     */
    private List<Map<String, String>> queryCustomDetail(List<String> serialNoList) {
        // Reads customs details for the serials without any type or invoice-type filter.
        // FUNIT_PRICE is stored under FAMOUNT, FEFFECTIVE_TAX_AMOUNT under FTAXAMOUNT and
        // FTAX_PERIOD under FTAXPERIOD, so updateExecute can sum these rows like invoice details.
        // The selected total tax amount column is not kept.
        if (CollectionUtils.isEmpty(serialNoList)) {
            return Collections.emptyList();
        }
        String serials = String.join("','", serialNoList);
        String specialDetailSql = "select ftaxaccountserialno,forgid,ftax_period,fcustom_declaration_no,ftotal_tax_amount,feffective_tax_amount,funit_price from t_tcvat_customs_detail where " +
                "ftaxaccountserialno in ('" + serials + "')";
        DataSet draftDetailList = DB.queryDataSet("DeductionDraftUpgradeService", DBRoute.of("taxc"), specialDetailSql);
        if (draftDetailList.isEmpty()) {
            return Collections.emptyList();
        }
        List<Map<String, String>> draftDetailListSumList = new ArrayList<>(500);
        while (draftDetailList.hasNext()) {
            Map<String, String> map = new HashMap<>(8);
            Row row = draftDetailList.next();
            map.put("FTAXACCOUNTSERIALNO", row.getString("FTAXACCOUNTSERIALNO"));
            map.put("FORGID", row.getString("FORGID"));
            map.put("FCUSTOM_DECLARATION_NO", row.getString("FCUSTOM_DECLARATION_NO"));
            map.put("FTAXPERIOD", row.getString("FTAX_PERIOD"));
            map.put("FTAXAMOUNT", row.getString("FEFFECTIVE_TAX_AMOUNT"));
            map.put("FAMOUNT", row.getString("FUNIT_PRICE"));
            draftDetailListSumList.add(map);
        }
        return draftDetailListSumList;
    }

    /**
     * 查询汇总海关明细
     * @param serialNoList
     * @return
     */
    private List<Map<String, String>> queryHzCustomDetail(List<String> serialNoList){
        // Consolidated customs counterpart over t_tcvat_hz_customs_detail. It uses the same column
        // renaming as queryCustomDetail and adds FSUBORG, so that updateHzExecute can group the
        // rows by sub-organization.
        if (CollectionUtils.isEmpty(serialNoList)){
            return Collections.emptyList();
        }
        String serials = String.join("','", serialNoList);
        String specialDetailSql = "select fsuborg,ftaxaccountserialno,forgid,ftax_period,fcustom_declaration_no,ftotal_tax_amount,feffective_tax_amount,funit_price from " +
                "t_tcvat_hz_customs_detail where ftaxaccountserialno in ('" + serials + "')";
        DataSet draftDetailList = DB.queryDataSet("DeductionDraftUpgradeService", DBRoute.of("taxc"), specialDetailSql);
        if (draftDetailList.isEmpty()) {
            return Collections.emptyList();
        }
        List<Map<String, String>> draftDetailListSumList = new ArrayList<>(500);
        while (draftDetailList.hasNext()) {
            Map<String, String> map = new HashMap<>(8);
            Row row = draftDetailList.next();
            map.put("FTAXACCOUNTSERIALNO", row.getString("FTAXACCOUNTSERIALNO"));
            map.put("FORGID", row.getString("FORGID"));
            map.put("FSUBORG",row.getString("FSUBORG"));
            map.put("FCUSTOM_DECLARATION_NO", row.getString("FCUSTOM_DECLARATION_NO"));
            map.put("FTAXPERIOD", row.getString("FTAX_PERIOD"));
            map.put("FTAXAMOUNT", row.getString("FEFFECTIVE_TAX_AMOUNT"));
            map.put("FAMOUNT", row.getString("FUNIT_PRICE"));
            draftDetailListSumList.add(map);
        }
        return draftDetailListSumList;
    }

}
