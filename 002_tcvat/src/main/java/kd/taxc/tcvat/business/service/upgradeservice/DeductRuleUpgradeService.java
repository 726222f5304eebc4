/*
 * Migrates saved deduction figures from older summary and detail tables into newer per-measure
 * deduction detail tables during a system upgrade. There is one path for general taxpayers and one
 * for consolidated-filing organisations. beforeExecuteSqlWithResult checks that the source tables
 * exist, then runs each path. Both paths share one StringBuilder that gathers the log returned in
 * the UpgradeResult. Each path skips itself if its target table already has rows, indexes summary
 * rows by FID, joins detail rows to them through FPID, and maps each invoice code to an
 * invoiceTypeEnum constant. It then inserts count, amount and tax-amount rows in one transaction.
 * The form's click handler only shows the text of delete calls in a code editor and deletes
 * nothing.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.control.Button;
import kd.bos.form.control.CodeEdit;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.bdtaxr.common.i18n.MultiLangEnumBridge;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;

/**
 * The class is both the upgrade form plugin and, through getService, the upgrade service that the
 * base class runs.
 */
public class DeductRuleUpgradeService extends AbstractUpgradeFormPlugin {
    private static final Log LOGGER = LogFactory.getLog(DeductRuleUpgradeService.class);

    /**
     * Returning this makes the base class call beforeExecuteSqlWithResult on this same instance.
     */
    protected IUpgradeService getService() {
        return this;
    }

    protected Log getLogger() {
        return LOGGER;
    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // These keys must match the ones compared in click, or a button press shows only the
        // header line.
        this.addClickListeners(new String[]{"deleterule", "deleteybnsr", "deleteybhz"});
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        // The cast assumes the event source is a Button; any other control would throw
        // ClassCastException here.
        Button source = (Button)evt.getSource();
        StringBuilder message = new StringBuilder("DeductRuleUpgradeService update start\n");
        // Each check is independent, but a button has a single key, so at most one statement is
        // appended per click.
        if (Objects.equals("deleterule", source.getKey())) {
            message.append("DeleteServiceHelper.delete(\"tcvat_rule_deduct\", new QFilter[]{new QFilter(\"deducttype\", QCP.equals,1377425530827072512L)})");
        }
        if (Objects.equals("deleteybnsr", source.getKey())) {
            message.append("DeleteServiceHelper.delete(\"tcvat_deduct_detail_bill\", null);");
        }
        if (Objects.equals("deleteybhz", source.getKey())) {
            message.append("DeleteServiceHelper.delete(\"tcvat_ybhz_deduct_detail\",null);");
        }
        // The text goes only into the ksqltext editor for the user to read; no delete is run by
        // this handler.
        CodeEdit codeSQLshow = (CodeEdit)getView().getControl("ksqltext");
        codeSQLshow.setText(message.toString());
    }
    /**
     * The result starts as success and turns false only when an exception escapes both helper
     * calls. Insert failures are caught inside the helpers and reported as FAILURE text while
     * success stays true. The four parameters are not read here.
     */
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        StringBuilder message = new StringBuilder("DeductRuleUpgradeService update start\n");
        long startTime = System.currentTimeMillis();
        try{
            // All three tables must exist on the taxc route before the general-taxpayer migration
            // runs; if any is missing, that path is skipped with no message.
            if (DB.exitsTable(DBRoute.of("taxc"), "t_tctb_draft_main")
                    && DB.exitsTable(DBRoute.of("taxc"), "t_tcvat_deduction_summary")
                    && DB.exitsTable(DBRoute.of("taxc"), "t_tcvat_deduct_count_det")){
                executeYbnsrDraftUpdate(message);
            }
            // The consolidated path is checked separately, so either path can run without the
            // other.
            if (DB.exitsTable(DBRoute.of("taxc"), "t_tctb_draft_main")
                    && DB.exitsTable(DBRoute.of("taxc"), "t_tcvat_hz_deduction_sum")
                    && DB.exitsTable(DBRoute.of("taxc"), "t_tcvat_hz_deduct_cou_det")){
                executeHzDraftUpdate(message);
            }
            message.append("\nDeductRuleUpgradeService update complete ").append(System.currentTimeMillis() - startTime).append("ms");
        }catch(Exception e){
            result.setSuccess(false);
            // The exception's toString and the elapsed time are logged in place of the completion
            // line.
            message.append('\n').append(e).append(' ').append(System.currentTimeMillis() - startTime).append("ms");
        }
        result.setLog(message.toString());
        return result;
    }
    //汇总纳税人
    private void executeHzDraftUpdate(StringBuilder message) {
        // Guards against running twice: any existing row in the target table means the migration
        // already ran, so nothing is inserted.
        String exists = "select fid from t_tcvat_ybhz_deduct_det";
        List<Map<String, Object>> deductDetail = DBUtils.query(exists);
        if (!deductDetail.isEmpty()) {
            message.append("The hz deduct draft detail already upgraded and does not need to be upgraded \n");
            return;
        }
        // Only summaries whose organisation has a draft with one of the two listed template types
        // are migrated.
        String draftSql = "select fid,fserialno,forgid,fstartdate,fenddate,ftaxpayertype "
                + "from t_tcvat_hz_deduction_sum where forgid in (select forgid from t_tctb_draft_main where ftemplatetype in ('draft_zzsybnsr_ybhz','draft_zzsybnsr_yz_zjg'))";
        DataSet data = DB.queryDataSet("TaxCategoryUpgradeService", DBRoute.of("taxc"), draftSql);
        // With no matching summaries the method returns without appending any message.
        if (data.isEmpty()) {
            return;
        }
        List<Map<String, String>> deductionSumList = new ArrayList<>(500);
        while (data.hasNext()) {
            Map<String, String> map = new HashMap<>(8);
            Row row = data.next();
            map.put("FSERIALNO", row.getString("FSERIALNO"));
            // convertToLong stores the raw string; FID and FORGID are parsed with Long.valueOf
            // only where they are used.
            convertToLong(map, row, "FID");
            convertToLong(map, row, "FORGID");
            map.put("FSTARTDATE", row.getString("FSTARTDATE"));
            map.put("FENDDATE", row.getString("FENDDATE"));
            map.put("FTAXPAYERTYPE", row.getString("FTAXPAYERTYPE"));
            deductionSumList.add(map);
        }
        // Keyed by the FID string so a detail's FPID string can look up its summary. On duplicate
        // FIDs the merge function keeps the first row.
        Map<String, Map<String, String>> idToDeductMap =
                deductionSumList.stream().collect(Collectors.toMap(k -> String.valueOf(k.get("FID")), v -> v, (k1, k2) -> k1));

        // All detail rows are read unfiltered. Rows whose FPID has no summary in the map are
        // dropped at the null check below.
        String draftDetailSql =
                "select finvoicetype,fcount,finvoiceamount,ftaxamount,fpid,fbaseinvoicetype from t_tcvat_hz_deduct_cou_det";
        DataSet draftDetailList = DB.queryDataSet("TaxCategoryUpgradeService", DBRoute.of("taxc"),
                draftDetailSql);

        // There is no empty check here, unlike the general-taxpayer path. An empty result gives
        // three empty lists, no batch runs, and SUCCESS is still logged.
        List<Map<String, String>> draftDetailListSumList = new ArrayList<>(500);
        while (draftDetailList.hasNext()) {
            Map<String, String> map = new HashMap<>(8);
            Row row = draftDetailList.next();
            map.put("FINVOICETYPE", row.getString("FINVOICETYPE"));
            map.put("FCOUNT", row.getString("FCOUNT"));
            map.put("FINVOICEAMOUNT", row.getString("FINVOICEAMOUNT"));
            map.put("FTAXAMOUNT", row.getString("FTAXAMOUNT"));
            map.put("FPID", row.getString("FPID"));
            map.put("FBASEINVOICETYPE", row.getString("FBASEINVOICETYPE"));
            draftDetailListSumList.add(map);
        }
        // Eighteen placeholders; every Object[] built below must list values in exactly this
        // column order.
        String hzDeductSql =
                "INSERT INTO t_tcvat_ybhz_deduct_det(FID,FSTARTDATE,FENDDATE,FFILTERCONDITION,FBIZNAME,FAMOUNT,FFETCHAMOUNT,FABSOLUTE,FDATADIRECTION,FDATATYPE,FAMOUNTFIELD,FORGID,FTYPE,FTAXACCOUNTSERIALNO,FTABLE,FDECLARETYPE,FSUBORG,FTAXPAYERTYPE)"
                        + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        // One list per measure. Each becomes its own batch, so a detail row yields up to three
        // inserted rows per assignment.
        List<Object[]> countParamList = new ArrayList<>();
        List<Object[]> invoiceamountParamList = new ArrayList<>();
        List<Object[]> taxamountParamList = new ArrayList<>();

        for (int i = 0; i < draftDetailListSumList.size(); i++) {
            Map<String, String> draftDetail = draftDetailListSumList.get(i);
            Map<String, String> deductAccount = idToDeductMap.get(String.valueOf(draftDetail.get("FPID")));
            if(null != deductAccount) {
                String serialno = deductAccount.get("FSERIALNO");
                // Long.valueOf throws NumberFormatException on a null or non-numeric FORGID. That
                // escapes to beforeExecuteSqlWithResult and fails the whole upgrade before any
                // insert.
                Long orgid = Long.valueOf(deductAccount.get("FORGID"));
                Date skssqq = DateUtils.stringToDate(deductAccount.get("FSTARTDATE"));
                Date skssqz = DateUtils.stringToDate(deductAccount.get("FENDDATE"));
                String taxpayertype = deductAccount.get("FTAXPAYERTYPE");
                String invoiceType = draftDetail.get("FINVOICETYPE");

                // Invoice codes not present in the enum produce no rows. A null FINVOICETYPE
                // throws inside getByInvoiceType.
                invoiceTypeEnum invoiceEnum = invoiceTypeEnum.getByInvoiceType(invoiceType);
                if(null != invoiceEnum) {

                    // This runs once per detail row and finds the assignment lines of the policy
                    // configuration matching this organisation and the exact start and end dates.
                    String assignSql =
                            "select fid,flevelname,fassignorg from t_tcvat_ybhz_assign where fid in (select fid from t_tcvat_ybhz_policy_conf where forgid = ? and fstartdate = ? and fenddate = ?)";
                    DataSet assignList = DBUtils.queryDataSet("TaxCategoryUpgradeService", assignSql,
                            new Object[]{orgid,skssqq,skssqz});

                    // Without assignment lines there is no sub-organisation to write for, so the
                    // detail row is dropped.
                    if (assignList.isEmpty()) {
                        continue;
                    }
                    List<Map<String, String>> assignListSumList = new ArrayList<>(500);
                    while (assignList.hasNext()) {
                        Map<String, String> map = new HashMap<>(8);
                        Row row = assignList.next();
                        convertToLong(map, row, "FID");
                        convertToLong(map, row, "FASSIGNORG");
                        map.put("FLEVELNAME", row.getString("FLEVELNAME"));
                        assignListSumList.add(map);
                    }
                    if(assignListSumList.size()!=0) {
                        // Only lines whose FID equals the first line's FID are used, so if several
                        // configurations match, only the first one returned counts.
                        Map<String, String> firstAssign = assignListSumList.get(0);
                        Long fid = Long.valueOf(firstAssign.get("FID"));
                        // One id per assignment line is drawn for each measure and indexed by j,
                        // so each line's rows get ids from its own position.
                        long[] countDetailFid = DBUtils.getLongIds(null, assignListSumList.size());
                        long[] amountDetailFid = DBUtils.getLongIds(null, assignListSumList.size());
                        long[] taxAmountDetailFid = DBUtils.getLongIds(null, assignListSumList.size());
                        for (int j = 0; j < assignListSumList.size(); j++) {
                            Map<String, String> assignRow = assignListSumList.get(j);
                            if(fid.compareTo(Long.valueOf(assignRow.get("FID")))==0){
                                Long suborg = Long.valueOf(assignRow.get("FASSIGNORG"));
                                String levelname = assignRow.get("FLEVELNAME");
                                BigDecimal count;
                                BigDecimal invoiceamount;
                                BigDecimal taxamount;
                                // Only the assignment line for the summary's own organisation
                                // carries the real figures; every other sub-organisation gets zero
                                // rows. Example: org 100 with lines for 100 and 200 gives two
                                // count rows, 100 with the detail's FCOUNT and 200 with 0.
                                if(orgid.compareTo(suborg)==0){
                                    suborg=orgid;
                                    // new BigDecimal throws NumberFormatException on a null or
                                    // non-numeric string, which escapes the method.
                                    count = new BigDecimal(draftDetail.get("FCOUNT"));
                                    invoiceamount = new BigDecimal(draftDetail.get("FINVOICEAMOUNT"));
                                    taxamount = new BigDecimal(draftDetail.get("FTAXAMOUNT"));
                                }else {
                                    count = BigDecimal.ZERO;
                                    invoiceamount = BigDecimal.ZERO;
                                    taxamount = BigDecimal.ZERO;
                                }
                                // Fixed values are fetch amount 0, absolute "0", direction
                                // "positive" and data type "zjjs". The level name fills
                                // FDECLARETYPE and the assigned org fills FSUBORG.
                                countParamList.add(new Object[]{countDetailFid[j], skssqq, skssqz, invoiceEnum.getFilterCondition(),
                                        invoiceEnum.getBizName(), count, BigDecimal.ZERO, "0","positive","zjjs", invoiceEnum.getAmountfieldid(), orgid,
                                        "count", serialno, invoiceEnum.getTableid(),levelname,suborg,taxpayertype});

                                invoiceamountParamList.add(new Object[]{amountDetailFid[j], skssqq, skssqz, invoiceEnum.getFilterCondition(),
                                        invoiceEnum.getBizName(), invoiceamount, BigDecimal.ZERO, "0","positive","zjjs", invoiceEnum.getAmountfieldid(), orgid,
                                        "amount", serialno, invoiceEnum.getTableid(),levelname,suborg,taxpayertype});

                                taxamountParamList.add(new Object[]{taxAmountDetailFid[j], skssqq, skssqz, invoiceEnum.getFilterCondition(),
                                        invoiceEnum.getBizName(), taxamount, BigDecimal.ZERO, "0","positive","zjjs", invoiceEnum.getAmountfieldid(), orgid,
                                        "taxamount", serialno, invoiceEnum.getTableid(),levelname,suborg,taxpayertype});
                                // Code "10" is AIR. For each assignment line it also gets an AIR_1
                                // row with a zero count, added only to the count list, so no
                                // amount or tax-amount row exists for AIR_1.
                                if ("10".equals(invoiceType)) {
                                    long id = DBUtils.getLongId(null);
                                    invoiceTypeEnum airSurchargeEnum = invoiceTypeEnum.AIR_1;
                                    countParamList.add(new Object[]{id, skssqq, skssqz, airSurchargeEnum.getFilterCondition(),
                                            airSurchargeEnum.getBizName(), BigDecimal.ZERO, BigDecimal.ZERO, "0","positive","zjjs", airSurchargeEnum.getAmountfieldid(),
                                            orgid, "count", serialno, airSurchargeEnum.getTableid(),levelname,suborg,taxpayertype});
                                }
                            }                        }
                    }
                }
            }
        }

        // All three batches share one transaction. Any Throwable marks it for rollback, so either
        // all rows are inserted or none are. The error is logged and appended but not rethrown.
        try (TXHandle h = TX.required()) {
            try {
                if(countParamList.size()>0){
                    DBUtils.executeBatch(hzDeductSql, countParamList);
                }
                if(invoiceamountParamList.size()>0){
                    DBUtils.executeBatch(hzDeductSql, invoiceamountParamList);
                }
                if(taxamountParamList.size()>0){
                    DBUtils.executeBatch(hzDeductSql, taxamountParamList);
                }
                message.append("HzDraftUpdate SUCCESS").append('\n');
            } catch (Throwable t) {
                h.markRollback();
                message.append("HzDraftUpdate FAILURE:").append(t).append('\n');
                LOGGER.info("HzDraftUpdate FAILURE:", t);
            }
        }
    }


    //一般纳税人
    private void executeYbnsrDraftUpdate(StringBuilder message) {
        // Same run-once guard as the consolidated path, checked against this path's own target
        // table.
        String exists = "select fid from t_tcvat_deduct_detail_bil";
        List<Map<String, Object>> deductDetail = DBUtils.query(exists);

        if (!deductDetail.isEmpty()) {
            message.append("The deduct draft detail already upgraded and does not need to be upgraded \n");
            return;
        }
        // Only summaries whose organisation has a draft_zzsybnsr template draft are migrated.
        String draftSql = "select fid,fserialno,forgid,ftaxperiod "
                + "from t_tcvat_deduction_summary where forgid in (select forgid from t_tctb_draft_main where ftemplatetype = 'draft_zzsybnsr')";
        DataSet data = DB.queryDataSet("TaxCategoryUpgradeService", DBRoute.of("taxc"), draftSql);
        if (data.isEmpty()) {
            return;
        }
        List<Map<String, String>> deductionSumList = new ArrayList<>(500);
        while (data.hasNext()) {
            Map<String, String> map = new HashMap<>(8);
            Row row = data.next();
            convertToLong(map, row, "FID");
            convertToLong(map, row, "FORGID");
            map.put("FSERIALNO", row.getString("FSERIALNO"));
            map.put("FTAXPERIOD", row.getString("FTAXPERIOD"));
            deductionSumList.add(map);
        }
        Map<String, Map<String, String>> idToDeductMap =
                deductionSumList.stream().collect(Collectors.toMap(k -> String.valueOf(k.get("FID")), v -> v, (k1, k2) -> k1));

        String draftDetailSql =
                "select finvoicetype,fcount,finvoiceamount,ftaxamount,fpid,fbaseinvoicetype from t_tcvat_deduct_count_det";
        DataSet draftDetailList = DB.queryDataSet("TaxCategoryUpgradeService", DBRoute.of("taxc"),
                draftDetailSql);

        // An empty detail set returns with no message, unlike the consolidated path, which still
        // logs SUCCESS.
        if (draftDetailList.isEmpty()){
            return;
        }
        List<Map<String, String>> draftDetailListSumList = new ArrayList<>(500);
        while (draftDetailList.hasNext()) {
            Map<String, String> map = new HashMap<>(8);
            Row row = draftDetailList.next();
            map.put("FINVOICETYPE", row.getString("FINVOICETYPE"));
            map.put("FCOUNT", row.getString("FCOUNT"));
            map.put("FINVOICEAMOUNT", row.getString("FINVOICEAMOUNT"));
            map.put("FTAXAMOUNT", row.getString("FTAXAMOUNT"));
            // FPID is kept as a string so that String.valueOf yields the same key format used for
            // FID in idToDeductMap.
            convertToLong(map, row, "FPID");
            map.put("FBASEINVOICETYPE", row.getString("FBASEINVOICETYPE"));
            draftDetailListSumList.add(map);
        }
        // Fifteen columns; this table has no declare type, sub-organisation or taxpayer type, so
        // no assignment lookup is needed.
        String ybnsrDeductSql =
                "INSERT INTO t_tcvat_deduct_detail_bil(FID,FSKSSQQ,FSKSSQZ,FFILTERCONDITION,FBIZNAME,FAMOUNT,FFETCHAMOUNT,FABSOLUTE,FDATADIRECTION,FDATATYPE,FAMOUNTFIELD,FORGID,FTYPE,FTAXACCOUNTSERIALNO,FTABLE)"
                        + " VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
        List<Object[]> countParamList = new ArrayList<>();
        List<Object[]> invoiceamountParamList = new ArrayList<>();
        List<Object[]> taxamountParamList = new ArrayList<>();
        // Ids are drawn per detail row and indexed by i. A row skipped for a missing summary or an
        // unknown code simply leaves its ids unused.
        long[] countDetailFid = DB.genLongIds(null,draftDetailListSumList.size());
        long[] amountDetailFid = DB.genLongIds(null,draftDetailListSumList.size());
        long[] taxAmountDetailFid = DB.genLongIds(null,draftDetailListSumList.size());
        for (int i = 0; i < draftDetailListSumList.size(); i++) {
            Map<String, String> draftDetail = draftDetailListSumList.get(i);
            Map<String, String> deductAccount = idToDeductMap.get(String.valueOf(draftDetail.get("FPID")));
            if(null != deductAccount) {
                String serialno = deductAccount.get("FSERIALNO");
                Long orgid = Long.valueOf(deductAccount.get("FORGID"));
                // FTAXPERIOD is parsed with the pattern yyyy-MM, for example "2021-03". The period
                // start and end come from the first-date and last-date helpers applied to that
                // parsed month.
                String taxperiod = deductAccount.get("FTAXPERIOD");
                Date skssqq = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(taxperiod, "yyyy-MM"));
                Date skssqz = DateUtils.getLastDateOfMonth2(DateUtils.stringToDate(taxperiod, "yyyy-MM"));
                // The amounts are parsed before the invoice code is checked, so a malformed amount
                // throws even for a row whose code would be skipped.
                BigDecimal count = new BigDecimal(draftDetail.get("FCOUNT"));
                BigDecimal invoiceamount = new BigDecimal(draftDetail.get("FINVOICEAMOUNT"));
                BigDecimal taxamount = new BigDecimal(draftDetail.get("FTAXAMOUNT"));
                String invoiceType = draftDetail.get("FINVOICETYPE");

                invoiceTypeEnum invoiceEnum = invoiceTypeEnum.getByInvoiceType(invoiceType);

                if(null != invoiceEnum) {
                // Unlike the consolidated path, each summary gives one row per measure with the
                // detail's real figures and no per-sub-organisation split.
                countParamList.add(new Object[]{countDetailFid[i], skssqq, skssqz, invoiceEnum.getFilterCondition(),
                        invoiceEnum.getBizName(), count, BigDecimal.ZERO, "0","positive","zjjs", invoiceEnum.getAmountfieldid(), orgid,
                        "count", serialno, invoiceEnum.getTableid()});

                invoiceamountParamList.add(new Object[]{amountDetailFid[i], skssqq, skssqz, invoiceEnum.getFilterCondition(),
                        invoiceEnum.getBizName(), invoiceamount, BigDecimal.ZERO,"0","positive","zjjs", invoiceEnum.getAmountfieldid(), orgid,
                        "amount", serialno, invoiceEnum.getTableid()});

                taxamountParamList.add(new Object[]{taxAmountDetailFid[i], skssqq, skssqz, invoiceEnum.getFilterCondition(),
                        invoiceEnum.getBizName(), taxamount, BigDecimal.ZERO,"0","positive","zjjs", invoiceEnum.getAmountfieldid(), orgid,
                        "taxamount", serialno, invoiceEnum.getTableid()});
                //航空运输电子公共发票(电子发票)需要升级单独插入两条数据  航空运输电子公共发票_行程单和航空运输电子公共发票_燃油附加费
                if ("10".equals(invoiceType)){
                    // The AIR_1 row takes a single id of its own because the pre-drawn arrays hold
                    // just one id per detail row.
                    long id = DBUtils.getLongId(null);
                    invoiceTypeEnum airSurchargeEnum = invoiceTypeEnum.AIR_1;
                    countParamList.add(new Object[]{id, skssqq, skssqz, airSurchargeEnum.getFilterCondition(), airSurchargeEnum.getBizName(),
                            BigDecimal.ZERO, BigDecimal.ZERO, "0","positive","zjjs", airSurchargeEnum.getAmountfieldid(), orgid, "count", serialno,
                            airSurchargeEnum.getTableid()});
                }
            }
        }
     }
        // Same all-or-nothing batch transaction as the consolidated path. Failures are recorded in
        // the message and at info level.
        try (TXHandle h = TX.required()) {
            try {
                if(countParamList.size()>0){
                    DBUtils.executeBatch(ybnsrDeductSql, countParamList);
                }
                if(invoiceamountParamList.size()>0){
                    DBUtils.executeBatch(ybnsrDeductSql, invoiceamountParamList);
                }
                if(taxamountParamList.size()>0){
                    DBUtils.executeBatch(ybnsrDeductSql, taxamountParamList);
                }
                message.append("YbnsrDraftUpdate SUCCESS").append('\n');
            } catch (Throwable t) {
                h.markRollback();
                message.append("YbnsrDraftUpdate FAILURE:").append(t).append('\n');
                LOGGER.info("YbnsrDraftUpdate FAILURE:", t);
            }
        }
    }
    /**
     * Copies the row's value under the same key as a string with no conversion. Numeric parsing
     * happens later with Long.valueOf.
     */
    private void convertToLong(Map<String, String> map, Row row, String field) {
        map.put(field, row.getString(field));
    }

    @Override
    protected Boolean metaIsExist(String entityName) {
        try {
        MetadataUtil.getEntityById(entityName);
            return Boolean.TRUE;
        } catch (Exception e) {
            LOGGER.error(e);
            return Boolean.FALSE;
        }
    }
    /**
     * Maps the invoice codes found in detail rows to the texts and ids written to the new rows.
     * bizName and filterCondition fill FBIZNAME and FFILTERCONDITION; tableid fills FTABLE and
     * amountfieldid fills FAMOUNTFIELD.
     */
    public enum invoiceTypeEnum{
        ORDINARY("1", new MultiLangEnumBridge(ResManager.loadKDString("电子普通发票", "DeductRuleUpgradeService_2", "taxc-tcvat", new Object[0]), "DeductRuleUpgradeService_2", "taxc-tcvat"), new MultiLangEnumBridge(ResManager.loadKDString("可用状态 等于 可用  并且            旅客运输抵扣 等于 已抵扣  并且    发票状态 等于 正常  并且    发票类型名称 等于 增值税电子普通发票  ", "DeductRuleUpgradeService_3", "taxc-tcvat", new Object[0]), "DeductRuleUpgradeService_3", "taxc-tcvat"), 1341331302799962112L, 1341331302841905186L),
        TRAIN("9", new MultiLangEnumBridge(ResManager.loadKDString("火车票(含高铁)", "DeductRuleUpgradeService_34", "taxc-tcvat", new Object[0]), "DeductRuleUpgradeService_34", "taxc-tcvat"), new MultiLangEnumBridge(ResManager.loadKDString("可用状态 等于 可用  并且            旅客运输抵扣 等于 已抵扣  ", "DeductRuleUpgradeService_17", "taxc-tcvat", new Object[0]), "DeductRuleUpgradeService_17", "taxc-tcvat"), 1560742903603629056L, 1560742903628794891L),
        AIR("10", new MultiLangEnumBridge(ResManager.loadKDString("飞机行程单飞机票价", "DeductRuleUpgradeService_35", "taxc-tcvat", new Object[0]), "DeductRuleUpgradeService_35", "taxc-tcvat"), new MultiLangEnumBridge(ResManager.loadKDString("可用状态 等于 可用  并且            旅客运输抵扣 等于 已抵扣  ", "DeductRuleUpgradeService_17", "taxc-tcvat", new Object[0]), "DeductRuleUpgradeService_17", "taxc-tcvat"), 1560778065032899584L, 1560778072599424015L),

        /**
         * AIR_1 shares AIR's table and amount-field ids. The migrations add it explicitly for code
         * "10", but a detail row carrying the code "10_1" would also match it through
         * getByInvoiceType.
         */
        AIR_1("10_1", new MultiLangEnumBridge(ResManager.loadKDString("飞机行程单燃油附加费", "DeductRuleUpgradeService_36", "taxc-tcvat", new Object[0]), "DeductRuleUpgradeService_36", "taxc-tcvat"), new MultiLangEnumBridge(ResManager.loadKDString("可用状态 等于 可用  并且            旅客运输抵扣 等于 已抵扣  ", "DeductRuleUpgradeService_17", "taxc-tcvat", new Object[0]), "DeductRuleUpgradeService_17", "taxc-tcvat"), 1560778065032899584L, 1560778072599424015L),
        /**
         * CAR and SHIP share the same table and amount-field ids and differ only in code, name and
         * filter text.
         */
        CAR("16",  new MultiLangEnumBridge(ResManager.loadKDString("公路汽车票", "DeductRuleUpgradeService_37", "taxc-tcvat", new Object[0]), "DeductRuleUpgradeService_37", "taxc-tcvat"), new MultiLangEnumBridge(ResManager.loadKDString("可用状态 等于 可用  并且            旅客运输抵扣 等于 已抵扣  并且    发票类型名称 等于 汽车票  ", "DeductRuleUpgradeService_38", "taxc-tcvat", new Object[0]), "DeductRuleUpgradeService_38", "taxc-tcvat"), 1560740606819535872L, 1560740606878256139L),
        SHIP("20", new MultiLangEnumBridge(ResManager.loadKDString("轮船票", "DeductRuleUpgradeService_39", "taxc-tcvat", new Object[0]), "DeductRuleUpgradeService_39", "taxc-tcvat"), new MultiLangEnumBridge(ResManager.loadKDString("可用状态 等于 可用  并且            旅客运输抵扣 等于 已抵扣  并且    发票类型名称 等于 轮船票  ", "DeductRuleUpgradeService_40", "taxc-tcvat", new Object[0]), "DeductRuleUpgradeService_40", "taxc-tcvat"), 1560740606819535872L, 1560740606878256139L);

        private String invoiceType;
        private MultiLangEnumBridge bizName;
        private MultiLangEnumBridge filterCondition;

        private Long tableid;
        private Long amountfieldid;

        private invoiceTypeEnum(String invoiceType, MultiLangEnumBridge bizName, MultiLangEnumBridge filterCondition, Long tableid, Long amountfieldid) {
            this.invoiceType = invoiceType;
            this.bizName = bizName;
            this.filterCondition = filterCondition;
            this.tableid = tableid;
            this.amountfieldid = amountfieldid;
        }
        public String getInvoiceType() {
            return invoiceType;
        }

        /**
         * The text is resolved on each call, so the value written depends on the language active
         * when the upgrade runs.
         */
        public String getBizName() {
            return bizName.loadKDString();
        }

        public String getFilterCondition() {
            return filterCondition.loadKDString();
        }

        public Long getTableid() {
            return tableid;
        }

        public Long getAmountfieldid() {
            return amountfieldid;
        }

        /**
         * A linear scan that returns the first constant whose code equals type, or null when none
         * does. A null type throws NullPointerException at the equals call.
         */
        public static invoiceTypeEnum getByInvoiceType(String type) {
            invoiceTypeEnum[] values = invoiceTypeEnum.values();
            for (invoiceTypeEnum value : values) {
                if (type.equals(value.getInvoiceType())) {
                    return value;
                }
            }
            return null;
        }
    }
    }
