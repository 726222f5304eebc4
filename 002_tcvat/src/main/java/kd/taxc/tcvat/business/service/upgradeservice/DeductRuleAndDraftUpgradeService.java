/*
 * Moves value-added-tax deduction setup into a rule-based layout, either as an upgrade step or
 * through delete buttons on a form. beforeExecuteSqlWithResult first runs deductRuleUpdate, which
 * reads every organisation and batch-inserts one rule per deduction type with its amount, tax and
 * count entries, copied from the in-memory templates built by getRuleDynamicObject. It then runs
 * deductDraftUpdate, which remaps draft deduction types, sums draft details, customs lines and
 * withholding certificates per serial number, and inserts detail bill rows tied to the same
 * templates. Each step writes its batches in one transaction and returns early when rows from an
 * earlier run exist.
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
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.form.control.Button;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;

/**
 * Serves both as a form plugin, reacting to delete buttons, and as the upgrade service the base
 * class runs, since getService hands back this same instance. No instance fields are kept: every
 * method works on local lists and on the database, so each call starts from what the tables hold
 * at that moment.
 */
public class DeductRuleAndDraftUpgradeService extends AbstractUpgradeFormPlugin {

    /**
     * Shared logger, handed to the base class through getLogger and used directly for errors in
     * the upgrade entry point and for failures inside the two batch transactions.
     */
    private static final Log LOGGER = LogFactory.getLog(DeductRuleAndDraftUpgradeService.class);

    /**
     * Returns this instance, so the upgrade hooks of the base class call back into
     * beforeExecuteSqlWithResult defined here.
     */
    protected IUpgradeService getService() {
        return this;
    }

    /**
     * Gives the base class the same logger this class writes to, so messages from both land in one
     * log.
     */
    protected Log getLogger() {
        return LOGGER;
    }

    /**
     * Keeps the base class registration and adds click listeners for three button keys. click then
     * forwards the key of whichever button fired to deleteData, which decides by that key what to
     * delete.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("deleterule","deleteybnsr","deleteybhz");
    }

    /**
     * Runs the base handling first, then passes the key of the pressed button to deleteData. The
     * cast assumes the event source is a Button, which holds for the listeners registered above.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Button source = (Button) evt.getSource();
        deleteData(source.getKey());
    }

    /**
     * Deletes by button key through DeleteServiceHelper, which removes the rows of the named
     * entity that match the filters. A key that matches neither branch deletes nothing.
     */
    public void deleteData(String btnKey) {
        // Rules inserted by executeOtherTypeUpdate are written with FISSYSTEM set to "1", so this
        // filter removes exactly that kind of rule, across all organisations, and keeps any rule
        // with another flag.
        if (Objects.equals("deleterule", btnKey)) {
            DeleteServiceHelper.delete("tcvat_rule_deduct", new QFilter[]{new QFilter("issystem", "=", "1")});
        }
        // Removes every deduction detail bill except those whose table field equals the one id
        // kept by the filter, including the rows that sjjtExecuteYbnsrDraftUpdate inserted.
        if (Objects.equals("deleteybnsr", btnKey)) {
            DeleteServiceHelper.delete("tcvat_deduct_detail_bill", new QFilter[]{new QFilter("table", "!=", 1560740606819535872L)});
        }
    }

    /**
     * Upgrade hook that runs both migrations before the SQL file is applied and reports a log
     * text. The version, iteration, database key and file name are not read. The result starts as
     * successful and turns false only when an exception escapes one of the two steps; failures
     * caught inside their own transactions are written to the message and leave the flag
     * untouched.
     */
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        result.setSuccess(true);
        // The message builder is passed down to both steps, which append their skip, success or
        // failure lines to it; the whole text becomes the result log below.
        StringBuilder message = new StringBuilder("DeductRuleUpgradeService update start\n");
        long l = System.currentTimeMillis();
        // Order matters: rules are created before drafts are moved, and an exception in
        // deductRuleUpdate skips deductDraftUpdate entirely because both share this one try block.
        try {
            deductRuleUpdate(message);
            deductDraftUpdate(message);
            // Appends the elapsed milliseconds measured from the start time taken above, so a run
            // of 1200 ms ends the log with the complete line and 1200ms.
            message.append("\nDeductRuleUpgradeService update complete ").append(System.currentTimeMillis() - l).append("ms");
        } catch (Exception e) {
            result.setSuccess(false);
            LOGGER.error(e);
            message.append(e).append(' ').append(System.currentTimeMillis() - l).append("ms");
        }
        // The log is set on both paths, so the caller always receives the accumulated message,
        // whether the run succeeded or not.
        result.setLog(message.toString());
        return result;
    }

    // Moves the group deduction drafts into deduction detail bills
    public void deductDraftUpdate(StringBuilder message){
        // Runs the draft migration only when the draft main table, the group deduction summary
        // table and the detail bill table all exist in the taxc route; if any is missing the step
        // silently does nothing and adds no message.
        if(DB.exitsTable(DBRoute.of("taxc"), "t_tctb_draft_main")
                && DB.exitsTable(DBRoute.of("taxc"), "t_tcvat_deduction_sum_jt")
                && DB.exitsTable(DBRoute.of("taxc"), "t_tcvat_deduct_detail_bil")){
            // All draft reading, remapping and detail bill inserting happens inside this call.
            sjjtExecuteYbnsrDraftUpdate(message);
        }
    }


    // Creates the deduction rules for every taxpayer organisation
    public void deductRuleUpdate(StringBuilder message){
        // Guards on the rule main table and two of its entry tables. The count entry table written
        // later is not part of this check.
        if(DB.exitsTable(DBRoute.of("taxc"), "t_tcvat_rule_deduct")
                && DB.exitsTable(DBRoute.of("taxc"), "t_tcvat_rule_deduct_entry")
                && DB.exitsTable(DBRoute.of("taxc"), "t_tcvat_deduct_tax_entry")){
            // Collects one map per organisation row with its id under the key FORGID; an empty
            // list leads executeOtherTypeUpdate to report that nothing is upgraded.
            List<Map<String, String>> OrgSumList = getNsrxxMap();

            // Builds and inserts the rules for all listed organisations, unless a rule from an
            // earlier run is found first.
            executeOtherTypeUpdate(message, OrgSumList);

        }
    }



    /**
     * Copies the row value as a string into the map under the same key; no numeric conversion
     * takes place here, and callers parse the string with Long.valueOf when they need a number.
     */
    private void convertToLong(Map<String, String> map, Row row,String field) {
        map.put(field, row.getString(field));
    }



    /**
     * Turns group draft data into deduction detail bill rows. It checks for earlier output, remaps
     * the draft deduction types, then fills three parameter lists (count, amount, tax) from draft
     * details via updateExecute, from customs lines, and from withholding certificates, and
     * finally inserts all three lists with one SQL statement inside one transaction.
     */
    private void sjjtExecuteYbnsrDraftUpdate(StringBuilder message){

        // skip when the detail bills were already written
        String exists = "select fid from t_tcvat_deduct_detail_bil where ftable = 1467494794577053696";
        List<Map<String, Object>> deductDetail = DBUtils.query(exists);
        if(!deductDetail.isEmpty()){
            message.append("The sjjt deduct draft detail already upgraded and does not need to be upgraded \n");
            return;
        }

        // Returns serial numbers of summaries whose organisation has a declaration of template
        // type draft_zzsybnsr_sjjt; the values are only used to decide whether there is anything
        // to migrate.
        String draftSql = "select fserialno from t_tcvat_deduction_sum_jt where forgid in (select forgid from t_tpo_declare_main_tsd where ftemplatetype = 'draft_zzsybnsr_sjjt')";
        DataSet deductDraftList = DB.queryDataSet("TaxCategoryUpgradeService", DBRoute.of("taxc"), draftSql);
        // No matching summaries means no group drafts to move, so the method returns without a
        // message and before the type remapping below runs.
        if(deductDraftList.isEmpty()){
            return;
        }

        // Must run before the withholding query further down, which selects summaries by the new
        // deduction type id that this remapping writes. It executes outside the transaction opened
        // at the end, so its updates stay even if the later inserts are rolled back.
        updateDeductDraft();

        // Shared accumulators: updateExecute and the two blocks below all append rows to these
        // lists, and the final transaction inserts them in the order count, amount, tax.
        List<Object[]> countParamList = new ArrayList<>();
        List<Object[]> invoiceamountParamList = new ArrayList<>();
        List<Object[]> taxamountParamList = new ArrayList<>();


        // Each call rereads all draft details, keeps those with the given base invoice type id,
        // and maps them with the entry at the given index of the named rule template. This first
        // call and the third filter on the same base invoice type id but take entries 0 and 2, so
        // matching details yield a row set for each of those two entries.
        updateExecute(countParamList,invoiceamountParamList,taxamountParamList, 961640097369875456L,"VAT_JXDK_BQDK_1",0);
        // Index 1 selects the second entry of each VAT_JXDK_BQDK_1 collection; that template holds
        // three entries per collection, so indexes 0 to 2 are valid for it.
        updateExecute(countParamList,invoiceamountParamList,taxamountParamList, 1376129725579325440L,"VAT_JXDK_BQDK_1",1);
        updateExecute(countParamList,invoiceamountParamList,taxamountParamList, 961640097369875456L,"VAT_JXDK_BQDK_1",2);
        // The VAT_JXDK_BQDK_5 template has a single entry per collection, so only index 0 is valid
        // here.
        updateExecute(countParamList,invoiceamountParamList,taxamountParamList, 961641829533496320L,"VAT_JXDK_BQDK_5",0);

        // VAT_JXDK_BQDK_3 likewise has one entry per collection, so index 0 is used.
        updateExecute(countParamList,invoiceamountParamList,taxamountParamList, 961642468384760832L,"VAT_JXDK_BQDK_3",0);

        // customs payment details
        String customDetailSql = "select ftaxaccountserialno,forgid,ftax_period,fcustom_declaration_no,ftotal_tax_amount,feffective_tax_amount,funit_price from t_tcvat_customs_detail where ftaxaccountserialno in (select fserialno from t_tcvat_deduction_sum_jt where forgid in (select forgid from t_tpo_declare_main_tsd where ftemplatetype = 'draft_zzsybnsr_sjjt'))";
        // The customs query selects the same organisations as the summaries above, through a
        // nested subquery on the serial number; the total tax amount and declaration number it
        // reads are not used in any sum.
        DataSet customDetailList = DB.queryDataSet("TaxCategoryUpgradeService", DBRoute.of("taxc"), customDetailSql);
        if(!customDetailList.isEmpty()){
            // Each map holds the serial number, organisation id, declaration number, period,
            // effective tax amount and unit price as strings, ready for grouping.
            List<Map<String, String>> customDetailSumList = new ArrayList<>(500);
            while (customDetailList.hasNext()) {
                Map<String, String> map = new HashMap<>(8);
                Row row = customDetailList.next();
                map.put("FTAXACCOUNTSERIALNO",row.getString("FTAXACCOUNTSERIALNO"));
                convertToLong(map,row,"FORGID");
                map.put("FCUSTOM_DECLARATION_NO",row.getString("FCUSTOM_DECLARATION_NO"));
                map.put("FTAX_PERIOD",row.getString("FTAX_PERIOD"));
                map.put("FEFFECTIVE_TAX_AMOUNT",row.getString("FEFFECTIVE_TAX_AMOUNT"));
                map.put("FUNIT_PRICE",row.getString("FUNIT_PRICE"));
                customDetailSumList.add(map);
            }
            // Groups customs lines by serial number so that each serial yields one amount, one tax
            // and one count row. Example: three lines for serial S1 with unit prices 100, 200 and
            // 50 give a count of 3 and an amount of 350.
            Map<String, List<Map<String, String>>> ftaxaccountserialno = customDetailSumList.stream().collect(Collectors.groupingBy(d -> String.valueOf(d.get("FTAXACCOUNTSERIALNO"))));

            // One id per serial number for each of the three row kinds; index walks the groups in
            // step with these arrays, so the arrays must be exactly as long as the group map.
            long[] customCountDetailFid = DB.genLongIds((String)null, ftaxaccountserialno.size());
            long[] customAmountDetailFid = DB.genLongIds((String)null, ftaxaccountserialno.size());
            long[] customTaxAmountDetailFid = DB.genLongIds((String)null, ftaxaccountserialno.size());

            int index = 0;

            // Groups are visited in HashMap order, so which id lands on which serial is not fixed
            // between runs, though every serial still gets distinct ids.
            for(List<Map<String, String>> invoiceList : ftaxaccountserialno.values()){
                // The count is the number of customs lines in the group, not a stored quantity.
                BigDecimal count = new BigDecimal(invoiceList.size());
                BigDecimal amount = BigDecimal.ZERO;
                BigDecimal taxAmount = BigDecimal.ZERO;

                for(Map<String, String> map : invoiceList){
                    // Amount sums the unit price column and tax sums the effective tax amount; a
                    // null or non-numeric value throws, which is outside any catch here and so
                    // fails the whole upgrade.
                    amount = amount.add(new BigDecimal(map.get("FUNIT_PRICE")));
                    taxAmount = taxAmount.add(new BigDecimal(map.get("FEFFECTIVE_TAX_AMOUNT")));
                }

                // Takes the first entry of each collection in the VAT_JXDK_BQDK_7 template, whose
                // collections each hold one entry. The template is rebuilt on every group.
                DynamicObject customRuleObject = getRuleDynamicObject("VAT_JXDK_BQDK_7");
                DynamicObject rule = (DynamicObject) customRuleObject.getDynamicObjectCollection("entryentity").get(0);
                DynamicObject rule1 = (DynamicObject) customRuleObject.getDynamicObjectCollection("entryentity1").get(0);
                DynamicObject rule11 = (DynamicObject) customRuleObject.getDynamicObjectCollection("entryentity11").get(0);

                // Organisation, period and serial come from the first line of the group; all lines
                // share the serial, and the code assumes they also share organisation and period.
                Long orgid = Long.valueOf(invoiceList.get(0).get("FORGID"));

                // The tax period is parsed without an explicit pattern and widened to the first
                // and last day of its month, which become the period start and end columns of the
                // detail bill.
                Date skssqq = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(invoiceList.get(0).get("FTAX_PERIOD")));
                Date skssqz = DateUtils.getLastDateOfMonth2(DateUtils.stringToDate(invoiceList.get(0).get("FTAX_PERIOD")));

                // The three arrays added below follow the column order of the INSERT statement
                // further down: id, period start, period end, filter text, business name, amount,
                // fetched amount zero, absolute flag, direction, data type, amount field,
                // organisation, row kind, serial number and table, so any change here must keep
                // that order.
                String serialno = String.valueOf(invoiceList.get(0).get("FTAXACCOUNTSERIALNO"));

                //amount
                invoiceamountParamList.add(new Object[]{customAmountDetailFid[index],skssqq, skssqz,rule.getString("filtercondition"),rule.getString("bizname"), amount, BigDecimal.ZERO,"0","positive","zjjs", rule.getLong("amountfield"),orgid,"amount",serialno,rule.getLong("table")});

                //taxamount
                taxamountParamList.add(new Object[]{customTaxAmountDetailFid[index],skssqq, skssqz,rule1.getString("filtercondition1"),rule1.getString("bizname1"),taxAmount , BigDecimal.ZERO,"0","positive","zjjs", rule1.getLong("amountfield1"),orgid,"taxamount",serialno,rule1.getLong("table1")});

                //count
                countParamList.add(new Object[]{customCountDetailFid[index],skssqq, skssqz,rule11.getString("filtercondition11"),rule11.getString("bizname11"),count , BigDecimal.ZERO,"0","positive","zjjs", rule11.getLong("amountfield11"),orgid,"count",serialno,rule11.getLong("table11")});
                // Advances to the next id slot, shared by all three arrays for this group.
                index++;

            }
        }

        // withholding tax payment certificates
        String dkdjDetailSql = "select  forgid,fcount,famount,ftaxamount,fserialno,ftaxperiod from t_tcvat_deduction_sum_jt where fdeductiontype = '1377424673628775424' and forgid in (select forgid from t_tpo_declare_main_tsd where ftemplatetype = 'draft_zzsybnsr_sjjt')";
        // Withholding certificates are taken straight from the summaries: the type id in the
        // filter is the one updateDeductDraft assigns to the old code 5, and it equals the
        // deducttype of the VAT_JXDK_BQDK_9 template.
        DataSet dkdjDetailList = DB.queryDataSet("TaxCategoryUpgradeService", DBRoute.of("taxc"), dkdjDetailSql);
        if(!dkdjDetailList.isEmpty()){
            // Each summary row becomes one map holding its serial, organisation, period, amount,
            // tax amount and count as strings; no grouping follows, so every summary yields its
            // own rows.
            List<Map<String, String>> dkdjDetailSumList = new ArrayList<>(500);
            while (dkdjDetailList.hasNext()) {
                Map<String, String> map = new HashMap<>(8);
                Row row = dkdjDetailList.next();
                map.put("FSERIALNO",row.getString("FSERIALNO"));
                convertToLong(map,row,"FORGID");
                map.put("FTAXPERIOD",row.getString("FTAXPERIOD"));
                map.put("FAMOUNT",row.getString("FAMOUNT"));
                map.put("FTAXAMOUNT",row.getString("FTAXAMOUNT"));
                map.put("FCOUNT",row.getString("FCOUNT"));
                dkdjDetailSumList.add(map);
            }
            // Only count and tax ids are generated, one per summary, since this block adds no
            // amount rows, matching the VAT_JXDK_BQDK_9 template whose amount collection is left
            // empty.
            long[] dkdjCountDetailFid = DB.genLongIds((String)null, dkdjDetailSumList.size());
            long[] dkdjTaxAmountDetailFid = DB.genLongIds((String)null, dkdjDetailSumList.size());

            int seq = 0;

            // seq indexes both id arrays in list order, so the first summary takes the first id of
            // each array.
            for(Map<String, String> map : dkdjDetailSumList){
                // Uses the first tax entry and the first count entry of the VAT_JXDK_BQDK_9
                // template, each of which holds exactly one entry.
                DynamicObject customRuleObject = getRuleDynamicObject("VAT_JXDK_BQDK_9");
                DynamicObject rule1 = (DynamicObject) customRuleObject.getDynamicObjectCollection("entryentity1").get(0);
                DynamicObject rule11 = (DynamicObject) customRuleObject.getDynamicObjectCollection("entryentity11").get(0);

                Long orgid = Long.valueOf(map.get("FORGID"));

                // Unlike the customs block, the period here is parsed with the yyyy-MM pattern, so
                // a stored period of month M gives the first and last day of M.
                Date skssqq = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(String.valueOf(map.get("FTAXPERIOD")),"yyyy-MM"));
                Date skssqz = DateUtils.getLastDateOfMonth2(DateUtils.stringToDate(String.valueOf(map.get("FTAXPERIOD")),"yyyy-MM"));

                String serialno = String.valueOf(map.get("FSERIALNO"));

                // Tax amount and count come directly from the summary columns; a null or
                // non-numeric value throws and fails the upgrade, as there is no catch around this
                // block.
                BigDecimal taxAmount = new BigDecimal(map.get("FTAXAMOUNT"));
                BigDecimal count = new BigDecimal(map.get("FCOUNT"));

                //taxamount
                taxamountParamList.add(new Object[]{dkdjTaxAmountDetailFid[seq],skssqq, skssqz,rule1.getString("filtercondition1"),rule1.getString("bizname1"),taxAmount , BigDecimal.ZERO,"0","positive","zjjs", rule1.getLong("amountfield1"),orgid,"taxamount",serialno,rule1.getLong("table1")});

                //count
                countParamList.add(new Object[]{dkdjCountDetailFid[seq],skssqq, skssqz,rule11.getString("filtercondition11"),rule11.getString("bizname11"),count , BigDecimal.ZERO,"0","positive","zjjs", rule11.getLong("amountfield11"),orgid,"count",serialno,rule11.getLong("table11")});
                // Keeps seq aligned with the position of the current map in dkdjDetailSumList.
                seq++;

            }
        }


        // One statement serves all three row kinds; the FTYPE column, filled with amount,
        // taxamount or count, tells them apart, and each parameter array must list its fifteen
        // values in this column order.
        String ybnsrDeductSql = "INSERT INTO t_tcvat_deduct_detail_bil(FID,FSKSSQQ,FSKSSQZ,FFILTERCONDITION,FBIZNAME,FAMOUNT,FFETCHAMOUNT,FABSOLUTE,FDATADIRECTION,FDATATYPE,FAMOUNTFIELD,FORGID,FTYPE,FTAXACCOUNTSERIALNO,FTABLE) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

        // All three batches share one transaction, so a failure in any of them undoes all inserted
        // detail bills while the type remapping done earlier stays in place.
        try (TXHandle h = TX.required()) {
            try {
                // Empty lists are skipped so no empty batch is sent; if all three lists are empty
                // the success line is still written.
                if(countParamList.size() > 0){
                    DBUtils.executeBatch(ybnsrDeductSql, countParamList);
                }
                if(invoiceamountParamList.size() > 0){
                    DBUtils.executeBatch(ybnsrDeductSql, invoiceamountParamList);
                }
                if(taxamountParamList.size() > 0){
                    DBUtils.executeBatch(ybnsrDeductSql, taxamountParamList);
                }
                // Success is reported only after all three batches completed without throwing.
                message.append("YbnsrDraftUpdate SUCCESS").append('\n');
            } catch (Throwable t) {
                // Catching Throwable keeps the upgrade running: the transaction is marked for
                // rollback, the failure goes into the message and log, and the method returns
                // normally.
                h.markRollback();
                message.append("YbnsrDraftUpdate FAILURE:").append(t).append('\n');
                LOGGER.info("YbnsrDraftUpdate FAILURE:" , t);
            }
        }
    }

    // Maps the old numeric deduction types of the drafts to the new deduction type ids
    private void updateDeductDraft(){
        // Rewrites the deduction type of group summaries from old numeric codes to new type ids
        // and sets a matching localized description; each parameter row is description, new type
        // id, old code.
        String updateSql = "update t_tcvat_deduction_sum_jt set fdescription = ? , fdeductiontype = ? where fdeductiontype = ? ";

        // Every row runs the update once; the new ids written differ from all old codes in the
        // list, so one row does not feed into another within this batch.
        List<Object[]> paramsList = new ArrayList<>();
        // The description text comes from ResManager by resource key, with the literal as default,
        // and the same keys 0 to 8 name the rule templates built in getRuleDynamicObject.
        paramsList.add(new Object[]{ResManager.loadKDString("\u672c\u671f\u8ba4\u8bc1\u76f8\u7b26\u7684\u589e\u503c\u7a0e\u4e13\u7528\u53d1\u7968", "DeductRuleAndDraftUpgradeService_0", "taxc-tcvat", new Object[0]),"1376813763545544704","1"});
        paramsList.add(new Object[]{ResManager.loadKDString("\u672c\u671f\u8ba4\u8bc1\u76f8\u7b26\u7684\u901a\u884c\u8d39\u53d1\u7968", "DeductRuleAndDraftUpgradeService_1", "taxc-tcvat", new Object[0]),"1377423028203316224","2"});
        paramsList.add(new Object[]{ResManager.loadKDString("\u672c\u671f\u8ba4\u8bc1\u76f8\u7b26\u7684\u673a\u52a8\u8f66\u9500\u552e\u7edf\u4e00\u53d1\u7968", "DeductRuleAndDraftUpgradeService_2", "taxc-tcvat", new Object[0]),"1377423719802102784","9"});
        paramsList.add(new Object[]{ResManager.loadKDString("\u6d77\u5173\u8fdb\u53e3\u589e\u503c\u7a0e\u4e13\u7528\u7f34\u6b3e\u4e66", "DeductRuleAndDraftUpgradeService_3", "taxc-tcvat", new Object[0]),"1377424194228324352","21"});
        paramsList.add(new Object[]{ResManager.loadKDString("\u52a0\u8ba1\u6263\u9664\u519c\u4ea7\u54c1\u8fdb\u9879\u7a0e\u989d", "DeductRuleAndDraftUpgradeService_4", "taxc-tcvat", new Object[0]),"1377424982371600384","6"});
        // Old code 8 maps to the type id 0, unlike the other codes which map to long type ids.
        paramsList.add(new Object[]{ResManager.loadKDString("\u5176\u4ed6", "DeductRuleAndDraftUpgradeService_5", "taxc-tcvat", new Object[0]),"0","8"});
        paramsList.add(new Object[]{ResManager.loadKDString("\u65c5\u5ba2\u8fd0\u8f93\u6263\u7a0e\u51ed\u8bc1", "DeductRuleAndDraftUpgradeService_6", "taxc-tcvat", new Object[0]),"1377425530827072512","7"});
        paramsList.add(new Object[]{ResManager.loadKDString("\u4ee3\u6263\u4ee3\u7f34\u7a0e\u6536\u7f34\u6b3e\u51ed\u8bc1", "DeductRuleAndDraftUpgradeService_7", "taxc-tcvat", new Object[0]),"1377424673628775424","5"});
        paramsList.add(new Object[]{ResManager.loadKDString("\u519c\u4ea7\u54c1\u6536\u8d2d\u53d1\u7968\u6216\u8005\u9500\u552e\u53d1\u7968", "DeductRuleAndDraftUpgradeService_8", "taxc-tcvat", new Object[0]),"1377424440996005888","4"});

        // Runs directly without an explicit transaction; a second run finds no rows with the old
        // codes left, apart from the code mapped to id 0 which no old code equals.
        DBUtils.executeBatch(updateSql, paramsList);
    }


    // Sums the draft details per serial number and collects detail bill rows for the given rule entry
    private void updateExecute(List<Object[]> countParamList, List<Object[]> invoiceamountParamList, List<Object[]> taxamountParamList,Long baseInvoiceTypeId,String deductType,int index){
        // Reads every draft detail on each call and filters in memory, so five calls mean five
        // full reads of this table.
        String specialDetailSql = "select forgid,ftaxaccountserialno,ftaxperiod,fdeductiontype,fbaseinvoicetype,famount,ftaxamount from t_tcvat_deduction_detail ";
        DataSet draftDetailList = DB.queryDataSet("TaxCategoryUpgradeService", DBRoute.of("taxc"), specialDetailSql);
        // An empty detail table ends the call without touching the shared lists.
        if(draftDetailList.isEmpty()){
            return;
        }
        List<Map<String, String>> draftDetailListSumList = new ArrayList<>(500);
        while (draftDetailList.hasNext()) {
            Map<String, String> map = new HashMap<>(8);
            Row row = draftDetailList.next();
            // Keeps only details whose base invoice type id, compared as a string, equals the one
            // given. A detail with a null base invoice type never matches, since the left side is
            // a non-null string.
            if (!String.valueOf(baseInvoiceTypeId).equals(row.getString("FBASEINVOICETYPE"))) {
                continue;
            }
            map.put("FTAXACCOUNTSERIALNO",row.getString("FTAXACCOUNTSERIALNO"));
            map.put("FAMOUNT",row.getString("FAMOUNT"));
            map.put("FTAXAMOUNT",row.getString("FTAXAMOUNT"));
            map.put("FDEDUCTIONTYPE",row.getString("FDEDUCTIONTYPE"));
            map.put("FTAXPERIOD",row.getString("FTAXPERIOD"));
            // Both values are kept as strings; only the organisation id is parsed later, while the
            // base invoice type copy is not read again.
            convertToLong(map,row,"FBASEINVOICETYPE");
            convertToLong(map,row,"FORGID");
            draftDetailListSumList.add(map);
        }
        // No matching details means no rows for this invoice type, so the shared lists stay as
        // they were.
        if(draftDetailListSumList.isEmpty()){
            return;
        }
        // Groups matching details by serial number; a serial with two details of amounts 100 and
        // 20 and tax 13 and 2.6 yields an amount of 120, a tax of 15.6 and a count of 2.
        Map<String, List<Map<String, String>>> ftaxaccountserialno = draftDetailListSumList.stream().collect(Collectors.groupingBy(d -> String.valueOf(d.get("FTAXACCOUNTSERIALNO"))));

        // One id per serial for each row kind; the counter i below walks the groups alongside
        // these arrays.
        long[] countDetailFid = DB.genLongIds((String)null, ftaxaccountserialno.size());
        long[] amountDetailFid = DB.genLongIds((String)null, ftaxaccountserialno.size());
        long[] taxAmountDetailFid = DB.genLongIds((String)null, ftaxaccountserialno.size());

        int i = 0;

        for(List<Map<String, String>> invoiceList : ftaxaccountserialno.values()){
            // groupingBy never yields an empty group, so this skip never triggers; i only advances
            // for groups that add rows.
            if(invoiceList.size() == 0) continue;
            BigDecimal count = new BigDecimal(invoiceList.size());
            BigDecimal amount = BigDecimal.ZERO;
            BigDecimal taxAmount = BigDecimal.ZERO;

            // A null or non-numeric amount or tax amount throws here and fails the upgrade, as no
            // catch surrounds updateExecute.
            for(Map<String, String> invoiceMap : invoiceList){
                amount = amount.add(new BigDecimal(invoiceMap.get("FAMOUNT")));
                taxAmount = taxAmount.add(new BigDecimal(invoiceMap.get("FTAXAMOUNT")));
            }

            // The template is rebuilt for every serial; the entry at index is taken from each of
            // the three collections, so the index must be below the entry count of each collection
            // of that template, or get throws.
            DynamicObject ruleDynamicObject = getRuleDynamicObject(deductType);
            DynamicObject rule = (DynamicObject) ruleDynamicObject.getDynamicObjectCollection("entryentity").get(index);
            DynamicObject rule1 = (DynamicObject) ruleDynamicObject.getDynamicObjectCollection("entryentity1").get(index);
            DynamicObject rule11 = (DynamicObject) ruleDynamicObject.getDynamicObjectCollection("entryentity11").get(index);

            // Organisation, serial and period come from the first detail of the group, so all
            // details of one serial are treated as belonging to one organisation and period.
            Long orgid = Long.valueOf(invoiceList.get(0).get("FORGID"));
            String serialno = invoiceList.get(0).get("FTAXACCOUNTSERIALNO");
            String taxperiod = invoiceList.get(0).get("FTAXPERIOD");

            // The period string must match yyyy-MM; its month gives the start and end dates of the
            // detail bill.
            Date skssqq = DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(taxperiod,"yyyy-MM"));
            Date skssqz = DateUtils.getLastDateOfMonth2(DateUtils.stringToDate(taxperiod,"yyyy-MM"));

            // Amount row: filter text, business name, amount field and table come from the amount
            // entry, and the summed amount goes into the amount column.
            invoiceamountParamList.add(new Object[]{amountDetailFid[i],skssqq, skssqz,rule.getString("filtercondition"),rule.getString("bizname"), amount, BigDecimal.ZERO,"0","positive","zjjs", rule.getLong("amountfield"),orgid,"amount",serialno,rule.getLong("table")});

            // Tax row: uses the entry from the tax collection, whose field names carry the suffix
            // 1.
            taxamountParamList.add(new Object[]{taxAmountDetailFid[i],skssqq, skssqz,rule1.getString("filtercondition1"),rule1.getString("bizname1"),taxAmount , BigDecimal.ZERO,"0","positive","zjjs", rule1.getLong("amountfield1"),orgid,"taxamount",serialno,rule1.getLong("table1")});

            // Count row: uses the entry from the count collection, whose field names carry the
            // suffix 11, with the number of details as the amount.
            countParamList.add(new Object[]{countDetailFid[i],skssqq, skssqz,rule11.getString("filtercondition11"),rule11.getString("bizname11"),count , BigDecimal.ZERO,"0","positive","zjjs", rule11.getLong("amountfield11"),orgid,"count",serialno,rule11.getLong("table11")});

            // Moves to the next id slot for the next serial group.
            i++;
        }

    }

    /**
     * The six deduction types for which every organisation receives a rule; executeOtherTypeUpdate
     * reserves six ids per organisation, so the list size and that factor must change together,
     * and the list order sets which id and number each type receives.
     */
    private static final List<String> deductTypeNumberList = new ArrayList<String>(10){{
        add("VAT_JXDK_BQDK_1");
        add("VAT_JXDK_BQDK_5");
        add("VAT_JXDK_BQDK_7");
        add("VAT_JXDK_BQDK_8");
        add("VAT_JXDK_BQDK_9");
        add("VAT_JXDK_BQDK_3");
    }};


    /**
     * Builds one rule per organisation and per listed deduction type, with localized names and
     * amount, tax and count entries copied from the templates, then inserts everything in one
     * transaction. It stops early when rules from an earlier run exist, when no organisation is
     * found, or when rule numbers cannot be generated.
     */
    private void executeOtherTypeUpdate( StringBuilder message ,List<Map<String, String>> OrgSumList){
        // The type id checked is the deducttype of the VAT_JXDK_BQDK_1 template; rules written
        // here carry FISSYSTEM "1" and a real organisation, while the templates use organisation
        // 100000, so a hit means an earlier run already inserted rules.
        String exists = "select fdeducttype from t_tcvat_rule_deduct where fdeducttype = 1376813763545544704 and fissystem = '1' and forgid != 100000";
        List<Map<String, Object>> DeductRuleList = DBUtils.query(exists);
        if(!DeductRuleList.isEmpty()){
            message.append("The VAT_JXDK_BQDK rule already exists and does not need to be upgraded \n");
            return;
        }


        // one rule per organisation and deduction type
        long[] fidArray = DB.genLongIds("tcvat_rule_deduct", OrgSumList.size()*6);
        // An empty organisation list also produces an empty id array, and either case ends the
        // method with a message and no inserts.
        if(OrgSumList.size() == 0 || fidArray.length == 0){
            message.append("orgList is empty, does not need to be upgraded \n");
            return;
        }

        // Rule numbers are drawn in one batch, as many as ids, using the id of the first
        // organisation for every rule; slot k of the numbers pairs with slot k of the ids.
        String[] batchRuleNumber = generateBatchRuleNumber("tcvat_rule_deduct",String.valueOf(OrgSumList.get(0).get("FORGID")),fidArray.length);
        // A null array comes from generateBatchRuleNumber when the rule entity metadata cannot be
        // loaded, and the method then stops before any insert.
        if(null ==  batchRuleNumber) {
            message.append("RuleNumber generate failed, upgraded fail \n");
            return;
        }

        // The capacities given are only starting sizes. Per organisation the lists receive 6 main
        // rows, 12 localized rows, 7 amount entries, 8 tax entries and 9 count entries, counted
        // from the entry collections of the six templates.
        List<Object[]> mainTableParamList = new ArrayList<>(OrgSumList.size());
        List<Object[]> mainTable_LparamList = new ArrayList<>(OrgSumList.size()*2);

        List<Object[]> amountRuleparamList = new ArrayList<>(OrgSumList.size()*6);
        List<Object[]> taxRuleparamList = new ArrayList<>(OrgSumList.size()*5);
        List<Object[]> numRuleparamList = new ArrayList<>(OrgSumList.size()*5);

        // Eighteen columns; the main row array built below fills them by position, so column and
        // value order must stay in step.
        String mainTable = "INSERT INTO t_tcvat_rule_deduct(FID,FMASTERID,FORGID,FSTATUS,FNAME,FNUMBER,FRULETYPE,FCREATETIME,FINVOICE,FENABLE,FMODIFIERID,FMODIFYTIME,FDEDUCTTYPE,FTAXPAYERTYPE," +
                "FCREATORID,FJZJT,FRULEPURPOSE,FISSYSTEM) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";

        // Two localized name rows are written per rule, one for each listed locale.
        String mainTable_L = "INSERT INTO t_tcvat_rule_deduct_l(FID,FPKID,FLOCALEID,FNAME) VALUES (?,?,?,?)";

        // Thirteen columns for amount entries; the array below places the entry id in the fifth
        // position and the condition JSON in the tenth.
        String amountRuleEntrty = "INSERT INTO t_tcvat_rule_deduct_entry(FABSOLUTE,FID,FBIZNAME,FFILTERCONDITION,FENTRYID,FDATATYPE,FAMOUNTFIELD,FENTRYENTITYCONFJSON,FSEQ,FFCONDITIONJSON," +
                "FDATADIRECTION,FTABLE,FENTRYENTITYCONF) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";

        // Tax entries also take thirteen columns, but in a different order from amount entries, so
        // their arrays are not interchangeable.
        String taxRuleEntrty = "INSERT INTO t_tcvat_deduct_tax_entry(FABSOLUTE,FID,FBIZNAME,FFILTERCONDITION,FCONDITIONJSON,FENTRYID,FDATATYPE,FAMOUNTFIELD,FENTRYENTITYCONF,FSEQ,FDATADIRECTION," +
                "FTABLE,FENTRYENTITYCONFJSON) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?)";

        // Count entries take eleven columns and start with the rule id followed by the table.
        String numRuleEntrty = "INSERT INTO t_tcvat_deduct_num_entry(FID,FTABLE,FENTRYID,FBIZNAME,FDATADIRECTION,FCONDITIONJSON,FDATATYPE,FSEQ,FABSOLUTE,FFILTERCONDITION,FAMOUNTFIELD) VALUES (?,?,?,?,?,?,?,?,?,?,?)";

        // Runs across all organisations and types together, so it ends at the organisation count
        // times six, the length of fidArray and batchRuleNumber.
        int index = 0;

        for (int i = 0; i < OrgSumList.size(); i++) {
            Map<String, String> selectFieldMap = OrgSumList.get(i);

            // For each type the template is rebuilt; only its deducttype, name and entry
            // collections are read, while the main row takes status, enable flag, creator and
            // purpose from constants below, so FENABLE is written as "0" and FISSYSTEM as "1"
            // whatever the template holds.
            for(String deductTypeNumber : deductTypeNumberList){
                DynamicObject ruleDynamicObject = getRuleDynamicObject(deductTypeNumber);

                // The same id fills both FID and FMASTERID of the main row and is the FID of every
                // entry and localized row of this rule.
                long fid = fidArray[index];
                String fnumber = batchRuleNumber[index];

                //MAINENTRITY
                mainTableParamList.add(new Object[] {fid,fid,Long.valueOf(selectFieldMap.get("FORGID")),"A"," ",fnumber,"private",new Date( ), "0","0", 13466739,new Date(),ruleDynamicObject.getLong("deducttype"),"ybnsr",13466739, "0",",sjjt,","1"});

                // Two fresh ids per rule, one for each localized row, placed in the FPKID column
                // as strings.
                long[] fpkid = DBUtils.getLongIds("tcvat_rule_deduct", 2);

                // The name is resolved through ResManager with the template name as default text;
                // both locales use the same key and thus receive the same resolved text.
                mainTable_LparamList.add(new Object[] {fid, String.valueOf(fpkid[0]), "zh_CN",ResManager.loadKDString(ruleDynamicObject.getString("name"),"DeductRuleAndDraftUpgradeService_31", "taxc-tcvat", new Object[0])});
                mainTable_LparamList.add(new Object[] {fid, String.valueOf(fpkid[1]), "zh_TW",ResManager.loadKDString(ruleDynamicObject.getString("name"), "DeductRuleAndDraftUpgradeService_31", "taxc-tcvat", new Object[0])});

                //AMOUNTENTRITY
                long[] amountRulepkid = DBUtils.getLongIds("tcvat_rule_deduct", 3);
                // Entry ids come from the three reserved ids, so this loop relies on no template
                // holding more than three amount entries; the largest, VAT_JXDK_BQDK_1, holds
                // exactly three, and VAT_JXDK_BQDK_9 holds none.
                for(int j = 0; j < ruleDynamicObject.getDynamicObjectCollection("entryentity").size(); j ++){
                    DynamicObject object = ruleDynamicObject.getDynamicObjectCollection("entryentity").get(j);

                    // Absolute flag, data type, sequence and both configuration columns are
                    // constants; FSEQ is 1 for every entry, so entry order is not stored.
                    amountRuleparamList.add(new Object[] {"0",fid,object.getString("bizname"),object.getString("filtercondition"),amountRulepkid[j],"zjqs", object.getLong("amountfield"),
                            " ",1,object.getString("conditionjson"), object.getString("datadirection"),object.getLong("table")," "});

                }

                //TAXENTITY
                long[] taxRulepkid = DBUtils.getLongIds("tcvat_rule_deduct", 3);
                // Same three-id limit for tax entries; every template holds one to three tax
                // entries.
                for(int j = 0; j < ruleDynamicObject.getDynamicObjectCollection("entryentity1").size(); j ++){
                    DynamicObject object = ruleDynamicObject.getDynamicObjectCollection("entryentity1").get(j);

                    // The entry configuration column receives rate and the configuration JSON
                    // column receives 0.00 for every tax entry.
                    taxRuleparamList.add(new Object[] {"0",fid,object.getString("bizname1"), object.getString("filtercondition1"),object.getString("conditionjson1"),taxRulepkid[j],"zjqs",object.getLong("amountfield1"),
                            "rate",1,object.getString("datadirection1"), object.getLong("table1"),"0.00" });
                }

                // Count entries also get three reserved ids; VAT_JXDK_BQDK_8 holds two count
                // entries and VAT_JXDK_BQDK_1 three.
                long[] numRulepkid = DBUtils.getLongIds("tcvat_rule_deduct", 3);
                for(int j = 0; j < ruleDynamicObject.getDynamicObjectCollection("entryentity11").size(); j ++){
                    DynamicObject object = ruleDynamicObject.getDynamicObjectCollection("entryentity11").get(j);

                    // The data type is always written as zjjs, regardless of the datatype11 value
                    // in the template entry.
                    numRuleparamList.add(new Object[] {fid, object.getLong("table11"),numRulepkid[j],object.getString("bizname11"),object.getString("datadirection11"), object.getString("conditionjson11"),
                            "zjjs",1,"0",object.getString("filtercondition11"),object.getLong("amountfield11") });
                }

                // Moves to the next id and number slot after each rule.
                index ++;
            }
        }


        // Main rows, localized rows and the three entry kinds are inserted in one transaction, so
        // a failure in any batch leaves no rules from this run.
        try (TXHandle h = TX.required()) {
            try {
                // Main rows go in before their localized rows and entries, which all refer to the
                // rule id.
                if(mainTableParamList.size() > 0){
                    DBUtils.executeBatch(mainTable, mainTableParamList);
                }
                if(mainTable_LparamList.size() > 0){
                    DBUtils.executeBatch(mainTable_L, mainTable_LparamList);
                }
                if(amountRuleparamList.size() > 0){
                    DBUtils.executeBatch(amountRuleEntrty, amountRuleparamList);
                }
                if(taxRuleparamList.size() > 0){
                    DBUtils.executeBatch(taxRuleEntrty, taxRuleparamList);
                }
                if(numRuleparamList.size() > 0){
                    DBUtils.executeBatch(numRuleEntrty, numRuleparamList);
                }
                message.append("ruleUpgrade SUCCESS").append('\n');
            } catch (Throwable t) {
                // The failure is kept inside this method: rollback is marked, the message and log
                // record it, and no exception reaches beforeExecuteSqlWithResult.
                h.markRollback();
                message.append("YbnsrDraftUpdate FAILD:").append(t).append('\n');
                LOGGER.info("ruleUpgrade FAILURE" , t);
            }
        }
    }


    /**
     * Returns one map per row of the tax main table, each holding only the organisation id as a
     * string. Organisation ids are not deduplicated, so an id listed twice gets two full sets of
     * rules.
     */
    private List<Map<String, String>> getNsrxxMap() {
        String orgSql = "select forgid from t_tctb_tax_main";
        DataSet OrgList = DB.queryDataSet("TaxCategoryUpgradeService", DBRoute.of("taxc"), orgSql);

        List<Map<String, String>> OrgSumList = new ArrayList<>(500);
        // Reads the data set to its end, keeping the row order of the query, which then decides
        // the order of rule ids and numbers.
        while (OrgList.hasNext()) {
            Map<String, String> map = new HashMap<>(8);
            Row row = OrgList.next();
            convertToLong(map,row,"FORGID");
            OrgSumList.add(map);
        }
        return OrgSumList;
    }

    /**
     * Returns count rule numbers for the entity and organisation, or null when the entity metadata
     * cannot be loaded.
     */
    protected String[] generateBatchRuleNumber(String entityName, String orgid, int count) {
        // Checking metadata first turns a missing entity into a null result rather than an
        // exception from the number services.
        if (!metaIsExist(entityName)) {
            return null;
        }

        // A new empty object of the entity serves as context for the coding rule; it is never
        // saved.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(entityName);
        // The single number returned here is not kept; only the batch below is used.
        CodeRuleServiceHelper.getNumber(entityName, dynamicObject, orgid);
        // The batch is requested for the same object and organisation, so all rule numbers of this
        // run follow the coding rule of that one organisation.
        return CodeRuleServiceHelper.getBatchNumber(entityName, dynamicObject, orgid, count);
    }

    /**
     * Treats any exception from loading the entity metadata as absence: it is logged and FALSE is
     * returned, so callers never see the exception.
     */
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
     * Builds, in memory and anew on each call, the template rule for one of the six deduction type
     * numbers: a tcvat_rule_deduct object with fixed ids, number, deduction type and three entry
     * collections. Callers read entries by position, so entry order and count in each collection
     * form part of the contract with updateExecute and the upgrade code.
     */
    public DynamicObject getRuleDynamicObject(String deductTypeNumber){

        // String comparison is on the exact number; a null argument throws here because equals is
        // called on it.
        if(deductTypeNumber.equals("VAT_JXDK_BQDK_1")){
            DynamicObject mainObject0 = BusinessDataServiceHelper.newDynamicObject("tcvat_rule_deduct");

            // The template ids and number are never written to the database;
            // executeOtherTypeUpdate generates fresh ids and numbers and copies only type, name
            // and entries.
            mainObject0.set("id",1624659188489887744L);
            mainObject0.set("number","VAT-RULE-INPUT-006104");

            mainObject0.set("name",ResManager.loadKDString("\u672c\u671f\u8ba4\u8bc1\u76f8\u7b26\u7684\u589e\u503c\u7a0e\u4e13\u7528\u53d1\u7968", "DeductRuleAndDraftUpgradeService_0", "taxc-tcvat", new Object[0]));
            mainObject0.set("status","A");
            mainObject0.set("creator",13466739L);
            mainObject0.set("modifier",13466739L);
            mainObject0.set("enable","1");
            mainObject0.set("createtime", DateUtils.stringToDate("2023-02-20 13:42:31", "yyyy-MM-dd HH:mm:ss"));
            mainObject0.set("modifytime",DateUtils.stringToDate("2023-02-20 14:27:47", "yyyy-MM-dd HH:mm:ss"));
            mainObject0.set("masterid",1624659188489887744L);
            mainObject0.set("ruletype","private");
            // The template organisation and issystem value of "0" are what the existence check in
            // executeOtherTypeUpdate relies on to tell templates apart from inserted rules.
            mainObject0.set("org",100000L);
            mainObject0.set("rulepurpose",",sjjt,");
            mainObject0.set("issystem","0");
            // This deduction type id is the one updateDeductDraft assigns to old code 1 and the
            // one executeOtherTypeUpdate looks for to detect an earlier run.
            mainObject0.set("deducttype",1376813763545544704L);
            mainObject0.set("jzjt","0");
            mainObject0.set("invoice","0");
            mainObject0.set("taxpayertype","ybnsr");
            mainObject0.set("creator_id",13466739L);
            mainObject0.set("modifier_id",13466739L);
            mainObject0.set("org_id",100000L);
            mainObject0.set("deducttype_id",1376813763545544704L);

            DynamicObjectCollection entryentity0 = new DynamicObjectCollection();
            // Entries are appended with addNew on the object's own collection, so position 0, 1
            // and 2 correspond to seq 1, 2 and 3; updateExecute picks these by the index it
            // receives.
            DynamicObjectCollection entryentity0Collection = mainObject0.getDynamicObjectCollection("entryentity");

            // Entry 0 of the amount collection: its table id is the same id the draft migration
            // checks to detect earlier output.
            DynamicObject entryentity00 = entryentity0Collection.addNew();
            entryentity00.set("id",1624659188489887745L);
            entryentity00.set("seq",1);
            entryentity00.set("datadirection","positive");
            entryentity00.set("bizname",ResManager.loadKDString("\u589e\u503c\u7a0e\u4e13\u7528\u53d1\u7968", "DeductRuleAndDraftUpgradeService_9", "taxc-tcvat", new Object[0]));
            entryentity00.set("datatype","zjqs");
            entryentity00.set("conditionjson","{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"2\",\"Id\":\"32JIC/5G0W6G\"},{\"_Type_\":\"FilterValue\",\"Value\":\"3\",\"Id\":\"32JIC/5G2ZNI\"}],\"CompareType\":\"17\",\"Id\":\"32JIC/5G2ZNH\",\"Logic\":\"0\",\"FieldName\":\"authenticate_flag\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"1\",\"Id\":\"32JIC/5G2ZNJ\"}],\"CompareType\":\"105\",\"Id\":\"32JIC/5G0W6H\",\"Logic\":\"0\",\"FieldName\":\"deduction_purpose\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"0\",\"Id\":\"32JIC/5G2ZNK\"}],\"CompareType\":\"105\",\"Id\":\"32JIC/5G0W6I\",\"Logic\":\"0\",\"FieldName\":\"invoice_status\"}]}");
            entryentity00.set("filtercondition",ResManager.loadKDString("\u8ba4\u8bc1\u72b6\u6001 \u5728\u2026\u2026\u4e2d \u52fe\u9009\u8ba4\u8bc1;\u626b\u63cf\u8ba4\u8bc1  \u5e76\u4e14            \u62b5\u6263\u7528\u9014 \u7b49\u4e8e \u62b5\u6263  \u5e76\u4e14    \u53d1\u7968\u72b6\u6001 \u7b49\u4e8e \u6b63\u5e38  ", "DeductRuleAndDraftUpgradeService_10", "taxc-tcvat", new Object[0]));
            // Here amountfield and amountfield_id hold different ids; the upgrade code reads only
            // amountfield.
            entryentity00.set("amountfield",1467494794627385364L);
            entryentity00.set("table",1467494794577053696L);
            entryentity00.set("absolute","false");
            entryentity00.set("entryentityconfjson","0");
            entryentity00.set("entryentityconf","");
            entryentity00.set("amountfield_id",1341339526118830101L);
            entryentity00.set("table_id",1467494794577053696L);

            entryentity0.add(entryentity00);

            DynamicObject entryentity01 = entryentity0Collection.addNew();
            entryentity01.set("id",1624659188489887746L);
            entryentity01.set("seq",2);
            entryentity01.set("datadirection","positive");
            entryentity01.set("bizname",ResManager.loadKDString("\u5168\u7535\u4e13\u7968", "DeductRuleAndDraftUpgradeService_43", "taxc-tcvat", new Object[0]));
            entryentity01.set("datatype","zjqs");
            entryentity01.set("conditionjson","{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"BaseDataIds\":[{\"_Type_\":\"FilterValue\",\"Value\":\"1376129725579325440\",\"Id\":\"33ZEGUV03WGQ\"}],\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"\u6570\u7535\u7968\uff08\u589e\u503c\u7a0e\u4e13\u7528\u53d1\u7968\uff09\",\"Id\":\"33ZEGUV03VTF\"}],\"CompareType\":\"67\",\"Id\":\"33ZEGUV03WGP\",\"Logic\":\"0\",\"FieldName\":\"invoice_type.name\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"2\",\"Id\":\"33ZEGUV03WGR\"},{\"_Type_\":\"FilterValue\",\"Value\":\"3\",\"Id\":\"33ZEGUV03VTH\"}],\"CompareType\":\"17\",\"Id\":\"33ZEGUV03VTG\",\"Logic\":\"0\",\"FieldName\":\"authenticate_flag\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"1\",\"Id\":\"33ZEGUV03VTI\"}],\"CompareType\":\"105\",\"Id\":\"33ZEGUV03WGS\",\"Logic\":\"0\",\"FieldName\":\"deduction_purpose\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"0\",\"Id\":\"33ZEGUV3R=+Z\"}],\"CompareType\":\"105\",\"Id\":\"33ZEGUV03WGT\",\"Logic\":\"0\",\"FieldName\":\"invoice_status\"}]}");
            entryentity01.set("filtercondition",ResManager.loadKDString("\u53d1\u7968\u7c7b\u578b.\u540d\u79f0 \u7b49\u4e8e \u6570\u7535\u7968\uff08\u589e\u503c\u7a0e\u4e13\u7528\u53d1\u7968\uff09  \u5e76\u4e14            \u8ba4\u8bc1\u72b6\u6001 \u5728\u2026\u2026\u4e2d \u52fe\u9009\u8ba4\u8bc1;\u626b\u63cf\u8ba4\u8bc1  \u5e76\u4e14    \u62b5\u6263\u7528\u9014 \u7b49\u4e8e \u62b5\u6263  \u5e76\u4e14    \u53d1\u7968\u72b6\u6001 \u7b49\u4e8e \u6b63\u5e38", "DeductRuleAndDraftUpgradeService_44", "taxc-tcvat", new Object[0]));
            entryentity01.set("amountfield",1407439936369483814L);
            entryentity01.set("table",1407439936361095168L);
            entryentity01.set("absolute","false");
            entryentity01.set("entryentityconfjson","0");
            entryentity01.set("entryentityconf","");
            entryentity01.set("amountfield_id",1407439936369483814L);
            entryentity01.set("table_id",1407439936361095168L);

            entryentity0.add(entryentity01);

            // Entry 2 is the only one in this template with direction reverse; the detail bill
            // rows still record positive, since that column is a constant in the insert
            // parameters.
            DynamicObject entryentity02 = entryentity0Collection.addNew();
            entryentity02.set("id",1624659188489887747L);
            entryentity02.set("seq",3);
            entryentity02.set("datadirection","reverse");
            entryentity02.set("bizname",ResManager.loadKDString("\u519c\u4ea7\u54c1\u8ba1\u7b97\u62b5\u6263-\u5c0f\u89c4\u6a21\u7eb3\u7a0e\u4eba\u4e13\u7968", "DeductRuleAndDraftUpgradeService_45", "taxc-tcvat", new Object[0]));
            entryentity02.set("datatype","zjqs");
            entryentity02.set("conditionjson","{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"4\",\"Id\":\"32JJ+VGSNXV9\"},{\"_Type_\":\"FilterValue\",\"Value\":\"27\",\"Id\":\"32JJ+VGSLUD9\"}],\"CompareType\":\"17\",\"Id\":\"32JJ+VGSLUD8\",\"Logic\":\"0\",\"FieldName\":\"datasources\"}]}");
            entryentity02.set("filtercondition",ResManager.loadKDString("\u6570\u636e\u6765\u6e90 \u5728\u2026\u2026\u4e2d \u5c0f\u89c4\u6a21\u7eb3\u7a0e\u4eba\u589e\u503c\u7a0e\u4e13\u7528\u53d1\u7968;\u5c0f\u89c4\u6a21\u7eb3\u7a0e\u4eba\u589e\u503c\u7a0e\u5168\u7535\u4e13\u7968  ", "DeductRuleAndDraftUpgradeService_46", "taxc-tcvat", new Object[0]));
            entryentity02.set("amountfield",1624630098651225100L);
            entryentity02.set("table",1624630098433121280L);
            entryentity02.set("absolute","false");
            entryentity02.set("entryentityconfjson","0");
            entryentity02.set("entryentityconf","");
            entryentity02.set("amountfield_id",1624630098651225100L);
            entryentity02.set("table_id",1624630098433121280L);

            entryentity0.add(entryentity02);

            DynamicObjectCollection entryentity10 = new DynamicObjectCollection();
            // The tax collection repeats the three-entry layout of the amount collection, with its
            // own amount fields and condition JSON under keys ending in 1.
            DynamicObjectCollection entryentity10Collection = mainObject0.getDynamicObjectCollection("entryentity1");

            DynamicObject entryentity100 = entryentity10Collection.addNew();
            entryentity100.set("id",1624659188489763842L);
            entryentity100.set("seq",1);
            entryentity100.set("bizname1",ResManager.loadKDString("\u589e\u503c\u7a0e\u4e13\u7528\u53d1\u7968", "DeductRuleAndDraftUpgradeService_9", "taxc-tcvat", new Object[0]));
            entryentity100.set("table1",1467494794577053696L);
            entryentity100.set("amountfield1",1467494794627385388L);
            entryentity100.set("absolute1","false");
            entryentity100.set("datatype1","zjqs");
            entryentity100.set("datadirection1","positive");
            entryentity100.set("filtercondition1",ResManager.loadKDString("\u62b5\u6263\u7528\u9014 \u7b49\u4e8e \u62b5\u6263  \u5e76\u4e14            \u53d1\u7968\u72b6\u6001 \u7b49\u4e8e \u6b63\u5e38  \u5e76\u4e14    \u8ba4\u8bc1\u72b6\u6001 \u5728\u2026\u2026\u4e2d \u52fe\u9009\u8ba4\u8bc1;\u626b\u63cf\u8ba4\u8bc1  ", "DeductRuleAndDraftUpgradeService_47", "taxc-tcvat", new Object[0]));
            entryentity100.set("conditionjson1","{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"1\",\"Id\":\"32JJ3YCR0NB+\"}],\"CompareType\":\"105\",\"Id\":\"32JJ3YCR2QT/\",\"Logic\":\"0\",\"FieldName\":\"deduction_purpose\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"0\",\"Id\":\"32JJ3YCR0NB/\"}],\"CompareType\":\"105\",\"Id\":\"32JJ3YCR2QT0\",\"Logic\":\"0\",\"FieldName\":\"invoice_status\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"2\",\"Id\":\"32JJ3YCR0NB0\"},{\"_Type_\":\"FilterValue\",\"Value\":\"3\",\"Id\":\"32JJ3YCR2QT2\"}],\"CompareType\":\"17\",\"Id\":\"32JJ3YCR2QT1\",\"Logic\":\"0\",\"FieldName\":\"authenticate_flag\"}]}");
            entryentity100.set("entryentity1confjson","0");
            entryentity100.set("entryentity1conf","");
            entryentity100.set("table1_id",1467494794577053696L);
            entryentity100.set("amountfield1_id",1467494794627385388L);

            entryentity10.add(entryentity100);

            DynamicObject entryentity101 = entryentity10Collection.addNew();
            entryentity101.set("id",1624659188489763843L);
            entryentity101.set("seq",2);
            entryentity101.set("bizname1",ResManager.loadKDString("\u5168\u7535\u4e13\u7968", "DeductRuleAndDraftUpgradeService_43", "taxc-tcvat", new Object[0]));
            entryentity101.set("table1",1407439936361095168L);
            entryentity101.set("amountfield1",1407439936369483798L);
            entryentity101.set("absolute1","false");
            entryentity101.set("datatype1","zjqs");
            entryentity101.set("datadirection1","positive");
            entryentity101.set("filtercondition1",ResManager.loadKDString("\u53d1\u7968\u7c7b\u578b.\u540d\u79f0 \u7b49\u4e8e \u6570\u7535\u7968\uff08\u589e\u503c\u7a0e\u4e13\u7528\u53d1\u7968\uff09  \u5e76\u4e14            \u8ba4\u8bc1\u72b6\u6001 \u5728\u2026\u2026\u4e2d \u52fe\u9009\u8ba4\u8bc1;\u626b\u63cf\u8ba4\u8bc1  \u5e76\u4e14    \u62b5\u6263\u7528\u9014 \u7b49\u4e8e \u62b5\u6263  \u5e76\u4e14    \u53d1\u7968\u72b6\u6001 \u7b49\u4e8e \u6b63\u5e38", "DeductRuleAndDraftUpgradeService_44", "taxc-tcvat", new Object[0]));
            entryentity101.set("conditionjson1","{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"BaseDataIds\":[{\"_Type_\":\"FilterValue\",\"Value\":\"1376129725579325440\",\"Id\":\"33ZEGUV03WGQ\"}],\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"\u6570\u7535\u7968\uff08\u589e\u503c\u7a0e\u4e13\u7528\u53d1\u7968\uff09\",\"Id\":\"33ZEGUV03VTF\"}],\"CompareType\":\"67\",\"Id\":\"33ZEGUV03WGP\",\"Logic\":\"0\",\"FieldName\":\"invoice_type.name\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"2\",\"Id\":\"33ZEGUV03WGR\"},{\"_Type_\":\"FilterValue\",\"Value\":\"3\",\"Id\":\"33ZEGUV03VTH\"}],\"CompareType\":\"17\",\"Id\":\"33ZEGUV03VTG\",\"Logic\":\"0\",\"FieldName\":\"authenticate_flag\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"1\",\"Id\":\"33ZEGUV03VTI\"}],\"CompareType\":\"105\",\"Id\":\"33ZEGUV03WGS\",\"Logic\":\"0\",\"FieldName\":\"deduction_purpose\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"0\",\"Id\":\"33ZEGUV3R=+Z\"}],\"CompareType\":\"105\",\"Id\":\"33ZEGUV03WGT\",\"Logic\":\"0\",\"FieldName\":\"invoice_status\"}]}");
            entryentity101.set("entryentity1confjson","0");
            entryentity101.set("entryentity1conf","");
            entryentity101.set("table1_id",1407439936361095168L);
            entryentity101.set("amountfield1_id",1407439936369483798L);

            entryentity10.add(entryentity101);

            DynamicObject entryentity102 = entryentity10Collection.addNew();
            entryentity102.set("id",1624659188489763844L);
            entryentity102.set("seq",3);
            entryentity102.set("bizname1",ResManager.loadKDString("\u519c\u4ea7\u54c1\u8ba1\u7b97\u62b5\u6263-\u5c0f\u89c4\u6a21\u7eb3\u7a0e\u4eba\u4e13\u7968", "DeductRuleAndDraftUpgradeService_45", "taxc-tcvat", new Object[0]));
            entryentity102.set("table1",1624630098433121280L);
            entryentity102.set("amountfield1",1637677098460306432L);
            entryentity102.set("absolute1","false");
            entryentity102.set("datatype1","zjqs");
            entryentity102.set("datadirection1","reverse");
            entryentity102.set("filtercondition1",ResManager.loadKDString("\u6570\u636e\u6765\u6e90 \u5728\u2026\u2026\u4e2d \u5c0f\u89c4\u6a21\u7eb3\u7a0e\u4eba\u589e\u503c\u7a0e\u4e13\u7528\u53d1\u7968;\u5c0f\u89c4\u6a21\u7eb3\u7a0e\u4eba\u589e\u503c\u7a0e\u5168\u7535\u4e13\u7968  ", "DeductRuleAndDraftUpgradeService_46", "taxc-tcvat", new Object[0]));
            entryentity102.set("conditionjson1","{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"4\",\"Id\":\"32JJ7O44Y=YA\"},{\"_Type_\":\"FilterValue\",\"Value\":\"27\",\"Id\":\"32JJ7O45+DDC\"}],\"CompareType\":\"17\",\"Id\":\"32JJ7O45+DDB\",\"Logic\":\"0\",\"FieldName\":\"datasources\"}]}");
            entryentity102.set("entryentity1confjson","0");
            entryentity102.set("entryentity1conf","");
            entryentity102.set("table1_id",1624630098433121280L);
            entryentity102.set("amountfield1_id",1637677098460306432L);

            entryentity10.add(entryentity102);

            DynamicObjectCollection entryentity110 = new DynamicObjectCollection();
            // The count collection also holds three entries, so index 2 from updateExecute
            // resolves in all three collections of this template.
            DynamicObjectCollection entryentity110Collection = mainObject0.getDynamicObjectCollection("entryentity11");

            DynamicObject entryentity1100 = entryentity110Collection.addNew();
            entryentity1100.set("id",1624659188489887748L);
            entryentity1100.set("seq",1);
            entryentity1100.set("bizname11",ResManager.loadKDString("\u589e\u503c\u7a0e\u4e13\u7528\u53d1\u7968", "DeductRuleAndDraftUpgradeService_9", "taxc-tcvat", new Object[0]));
            entryentity1100.set("table11",1467494794577053696L);
            entryentity1100.set("amountfield11",1467494794627385353L);
            entryentity1100.set("absolute11","false");
            entryentity1100.set("datatype11","zjjs");
            entryentity1100.set("datadirection11","positive");
            entryentity1100.set("filtercondition11",ResManager.loadKDString("\u62b5\u6263\u7528\u9014 \u7b49\u4e8e \u62b5\u6263  \u5e76\u4e14            \u8ba4\u8bc1\u72b6\u6001 \u5728\u2026\u2026\u4e2d \u52fe\u9009\u8ba4\u8bc1;\u626b\u63cf\u8ba4\u8bc1  \u5e76\u4e14    \u53d1\u7968\u72b6\u6001 \u7b49\u4e8e \u6b63\u5e38  ", "DeductRuleAndDraftUpgradeService_48", "taxc-tcvat", new Object[0]));
            entryentity1100.set("conditionjson11","{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"1\",\"Id\":\"32JJBLI8NP4Z\"}],\"CompareType\":\"105\",\"Id\":\"32JJBLI8LLOY\",\"Logic\":\"0\",\"FieldName\":\"deduction_purpose\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"2\",\"Id\":\"32JJBLI8NP5+\"},{\"_Type_\":\"FilterValue\",\"Value\":\"3\",\"Id\":\"32JJBLI8LLP+\"}],\"CompareType\":\"17\",\"Id\":\"32JJBLI8LLOZ\",\"Logic\":\"0\",\"FieldName\":\"authenticate_flag\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"0\",\"Id\":\"32JJBLI8LLP/\"}],\"CompareType\":\"105\",\"Id\":\"32JJBLI8NP5/\",\"Logic\":\"0\",\"FieldName\":\"invoice_status\"}]}");
            entryentity1100.set("table11_id",1467494794577053696L);
            entryentity1100.set("amountfield11_id",1467494794627385353L);

            entryentity110.add(entryentity1100);

            DynamicObject entryentity1101 = entryentity110Collection.addNew();
            entryentity1101.set("id",1624659188489887749L);
            entryentity1101.set("seq",2);
            entryentity1101.set("bizname11",ResManager.loadKDString("\u5168\u7535\u4e13\u7968", "DeductRuleAndDraftUpgradeService_43", "taxc-tcvat", new Object[0]));
            entryentity1101.set("table11",1407439936361095168L);
            entryentity1101.set("amountfield11",1407439936369483823L);
            entryentity1101.set("absolute11","false");
            entryentity1101.set("datatype11","zjjs");
            entryentity1101.set("datadirection11","positive");
            entryentity1101.set("filtercondition11",ResManager.loadKDString("\u53d1\u7968\u7c7b\u578b.\u540d\u79f0 \u7b49\u4e8e \u6570\u7535\u7968\uff08\u589e\u503c\u7a0e\u4e13\u7528\u53d1\u7968\uff09  \u5e76\u4e14            \u8ba4\u8bc1\u72b6\u6001 \u5728\u2026\u2026\u4e2d \u52fe\u9009\u8ba4\u8bc1;\u626b\u63cf\u8ba4\u8bc1  \u5e76\u4e14    \u62b5\u6263\u7528\u9014 \u7b49\u4e8e \u62b5\u6263  \u5e76\u4e14    \u53d1\u7968\u72b6\u6001 \u7b49\u4e8e \u6b63\u5e38", "DeductRuleAndDraftUpgradeService_44", "taxc-tcvat", new Object[0]));
            entryentity1101.set("conditionjson11","{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"BaseDataIds\":[{\"_Type_\":\"FilterValue\",\"Value\":\"1376129725579325440\",\"Id\":\"33ZEGUV03WGQ\"}],\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"\u6570\u7535\u7968\uff08\u589e\u503c\u7a0e\u4e13\u7528\u53d1\u7968\uff09\",\"Id\":\"33ZEGUV03VTF\"}],\"CompareType\":\"67\",\"Id\":\"33ZEGUV03WGP\",\"Logic\":\"0\",\"FieldName\":\"invoice_type.name\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"2\",\"Id\":\"33ZEGUV03WGR\"},{\"_Type_\":\"FilterValue\",\"Value\":\"3\",\"Id\":\"33ZEGUV03VTH\"}],\"CompareType\":\"17\",\"Id\":\"33ZEGUV03VTG\",\"Logic\":\"0\",\"FieldName\":\"authenticate_flag\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"1\",\"Id\":\"33ZEGUV03VTI\"}],\"CompareType\":\"105\",\"Id\":\"33ZEGUV03WGS\",\"Logic\":\"0\",\"FieldName\":\"deduction_purpose\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"0\",\"Id\":\"33ZEGUV3R=+Z\"}],\"CompareType\":\"105\",\"Id\":\"33ZEGUV03WGT\",\"Logic\":\"0\",\"FieldName\":\"invoice_status\"}]}");
            entryentity1101.set("table11_id",1407439936361095168L);
            entryentity1101.set("amountfield11_id",1407439936369483823L);

            entryentity110.add(entryentity1101);

            DynamicObject entryentity1102 = entryentity110Collection.addNew();
            entryentity1102.set("id",1624659188489887750L);
            entryentity1102.set("seq",3);
            entryentity1102.set("bizname11",ResManager.loadKDString("\u519c\u4ea7\u54c1\u8ba1\u7b97\u62b5\u6263-\u5c0f\u89c4\u6a21\u7eb3\u7a0e\u4eba\u4e13\u7968", "DeductRuleAndDraftUpgradeService_45", "taxc-tcvat", new Object[0]));
            entryentity1102.set("table11",1624630098433121280L);
            entryentity1102.set("amountfield11",1624630098651225104L);
            entryentity1102.set("absolute11","false");
            // This third count entry has data type zjqs in the template, while the other two use
            // zjjs; the rule insert ignores this value and writes zjjs.
            entryentity1102.set("datatype11","zjqs");
            entryentity1102.set("datadirection11","reverse");
            entryentity1102.set("filtercondition11",ResManager.loadKDString("\u6570\u636e\u6765\u6e90 \u5728\u2026\u2026\u4e2d \u5c0f\u89c4\u6a21\u7eb3\u7a0e\u4eba\u589e\u503c\u7a0e\u4e13\u7528\u53d1\u7968;\u5c0f\u89c4\u6a21\u7eb3\u7a0e\u4eba\u589e\u503c\u7a0e\u5168\u7535\u4e13\u7968  ", "DeductRuleAndDraftUpgradeService_46", "taxc-tcvat", new Object[0]));
            entryentity1102.set("conditionjson11","{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"4\",\"Id\":\"32JJV+KYQ=JX\"},{\"_Type_\":\"FilterValue\",\"Value\":\"27\",\"Id\":\"32JJV+KYSD/Z\"}],\"CompareType\":\"17\",\"Id\":\"32JJV+KYSD/Y\",\"Logic\":\"0\",\"FieldName\":\"datasources\"}]}");
            entryentity1102.set("table11_id",1624630098433121280L);
            entryentity1102.set("amountfield11_id",1624630098651225104L);

            entryentity110.add(entryentity1102);

            return mainObject0;

        }else if(deductTypeNumber.equals("VAT_JXDK_BQDK_5")){
            // Template for VAT_JXDK_BQDK_5: one entry in each collection, all reading from one
            // table with different amount fields, so only index 0 is valid for it.
            DynamicObject mainObject1 = BusinessDataServiceHelper.newDynamicObject("tcvat_rule_deduct");

            mainObject1.set("id",1624667222519816192L);
            mainObject1.set("number","VAT-RULE-INPUT-006106");

            mainObject1.set("name",ResManager.loadKDString("\u672c\u671f\u8ba4\u8bc1\u76f8\u7b26\u7684\u673a\u52a8\u8f66\u9500\u552e\u7edf\u4e00\u53d1\u7968", "DeductRuleAndDraftUpgradeService_2", "taxc-tcvat", new Object[0]));
            mainObject1.set("status","A");
            mainObject1.set("creator",13466739L);
            mainObject1.set("modifier",13466739L);
            mainObject1.set("enable","1");
            mainObject1.set("createtime",DateUtils.stringToDate("2023-02-20 14:39:23", "yyyy-MM-dd HH:mm:ss"));
            mainObject1.set("modifytime",DateUtils.stringToDate("2023-02-20 14:43:45", "yyyy-MM-dd HH:mm:ss"));
            mainObject1.set("masterid",1624667222519816192L);
            mainObject1.set("ruletype","private");
            mainObject1.set("org",100000L);
            mainObject1.set("rulepurpose",",sjjt,");
            mainObject1.set("issystem","0");
            mainObject1.set("deducttype",1377423719802102784L);
            mainObject1.set("jzjt","0");
            mainObject1.set("invoice","0");
            mainObject1.set("taxpayertype","ybnsr");
            mainObject1.set("creator_id",13466739L);
            mainObject1.set("modifier_id",13466739L);
            mainObject1.set("org_id",100000L);
            mainObject1.set("deducttype_id",1377423719802102784L);

            DynamicObjectCollection entryentity1 = new DynamicObjectCollection();
            // The single amount entry shares its filter text key with the tax and count entries of
            // this template.
            DynamicObjectCollection entryentity1Collection = mainObject1.getDynamicObjectCollection("entryentity");

            DynamicObject entryentity1010 = entryentity1Collection.addNew();
            entryentity1010.set("id",1624667222519816193L);
            entryentity1010.set("seq",1);
            entryentity1010.set("datadirection","positive");
            entryentity1010.set("bizname",ResManager.loadKDString("\u8fdb\u9879\u62b5\u6263\u91d1\u989d\u53d6\u6570\u914d\u7f6e", "DeductRuleAndDraftUpgradeService_49", "taxc-tcvat", new Object[0]));
            entryentity1010.set("datatype","zjqs");
            entryentity1010.set("conditionjson","{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"2\",\"Id\":\"32JM+U+EQKD0\"},{\"_Type_\":\"FilterValue\",\"Value\":\"3\",\"Id\":\"32JM+U+EOGY0\"}],\"CompareType\":\"17\",\"Id\":\"32JM+U+EOGY/\",\"Logic\":\"0\",\"FieldName\":\"authenticate_flag\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"1\",\"Id\":\"32JM+U+EOGY1\"}],\"CompareType\":\"105\",\"Id\":\"32JM+U+EQKD1\",\"Logic\":\"0\",\"FieldName\":\"deduction_purpose\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"0\",\"Id\":\"32JM+U+EOGY2\"}],\"CompareType\":\"105\",\"Id\":\"32JM+U+EQKD2\",\"Logic\":\"0\",\"FieldName\":\"invoice_status\"}]}");
            entryentity1010.set("filtercondition",ResManager.loadKDString("\u8ba4\u8bc1\u72b6\u6001 \u5728\u2026\u2026\u4e2d \u52fe\u9009\u8ba4\u8bc1;\u626b\u63cf\u8ba4\u8bc1  \u5e76\u4e14            \u62b5\u6263\u7528\u9014 \u7b49\u4e8e \u62b5\u6263  \u5e76\u4e14    \u53d1\u7968\u72b6\u6001 \u7b49\u4e8e \u6b63\u5e38  ", "DeductRuleAndDraftUpgradeService_10", "taxc-tcvat", new Object[0]));
            entryentity1010.set("amountfield",1381723694149174305L);
            entryentity1010.set("table",1381723694140785664L);
            entryentity1010.set("absolute","false");
            entryentity1010.set("entryentityconfjson","0");
            entryentity1010.set("entryentityconf","");
            entryentity1010.set("amountfield_id",1381723694149174305L);
            entryentity1010.set("table_id",1381723694140785664L);

            entryentity1.add(entryentity1010);

            DynamicObjectCollection entryentity11 = new DynamicObjectCollection();
            DynamicObjectCollection entryentity11Collection = mainObject1.getDynamicObjectCollection("entryentity1");

            DynamicObject entryentity11011 = entryentity11Collection.addNew();
            entryentity11011.set("id",1624667222519692290L);
            entryentity11011.set("seq", 1);
            entryentity11011.set("bizname1",ResManager.loadKDString("\u7a0e\u989d\u53d6\u6570\u914d\u7f6e", "DeductRuleAndDraftUpgradeService_50", "taxc-tcvat", new Object[0]));
            entryentity11011.set("table1",1381723694140785664L);
            entryentity11011.set("amountfield1",1381723694149174324L);
            entryentity11011.set("absolute1","false");
            entryentity11011.set("datatype1","zjqs");
            entryentity11011.set("datadirection1","positive");
            entryentity11011.set("filtercondition1",ResManager.loadKDString("\u8ba4\u8bc1\u72b6\u6001 \u5728\u2026\u2026\u4e2d \u52fe\u9009\u8ba4\u8bc1;\u626b\u63cf\u8ba4\u8bc1  \u5e76\u4e14            \u62b5\u6263\u7528\u9014 \u7b49\u4e8e \u62b5\u6263  \u5e76\u4e14    \u53d1\u7968\u72b6\u6001 \u7b49\u4e8e \u6b63\u5e38  ", "DeductRuleAndDraftUpgradeService_10", "taxc-tcvat", new Object[0]));
            entryentity11011.set("conditionjson1","{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"2\",\"Id\":\"32JM+U+EQKD0\"},{\"_Type_\":\"FilterValue\",\"Value\":\"3\",\"Id\":\"32JM+U+EOGY0\"}],\"CompareType\":\"17\",\"Id\":\"32JM+U+EOGY/\",\"Logic\":\"0\",\"FieldName\":\"authenticate_flag\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"1\",\"Id\":\"32JM+U+EOGY1\"}],\"CompareType\":\"105\",\"Id\":\"32JM+U+EQKD1\",\"Logic\":\"0\",\"FieldName\":\"deduction_purpose\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"0\",\"Id\":\"32JM+U+EOGY2\"}],\"CompareType\":\"105\",\"Id\":\"32JM+U+EQKD2\",\"Logic\":\"0\",\"FieldName\":\"invoice_status\"}]}");
            entryentity11011.set("entryentity1confjson","0");
            entryentity11011.set("entryentity1conf","");
            entryentity11011.set("table1_id",1381723694140785664L);
            entryentity11011.set("amountfield1_id",1381723694149174324L);

            entryentity11.add(entryentity11011);

            DynamicObjectCollection entryentity111 = new DynamicObjectCollection();
            DynamicObjectCollection entryentity111Collection = mainObject1.getDynamicObjectCollection("entryentity11");

            DynamicObject entryentity1110 = entryentity111Collection.addNew();
            entryentity1110.set("id",1624667222519816194L);
            entryentity1110.set("seq", 1);
            entryentity1110.set("bizname11",ResManager.loadKDString("\u4efd\u6570\u53d6\u6570\u914d\u7f6e", "DeductRuleAndDraftUpgradeService_51", "taxc-tcvat", new Object[0]));
            entryentity1110.set("table11",1381723694140785664L);
            entryentity1110.set("amountfield11",1381723694149174329L);
            entryentity1110.set("absolute11","false");
            entryentity1110.set("datatype11","zjjs");
            entryentity1110.set("datadirection11","positive");
            entryentity1110.set("filtercondition11",ResManager.loadKDString("\u8ba4\u8bc1\u72b6\u6001 \u5728\u2026\u2026\u4e2d \u52fe\u9009\u8ba4\u8bc1;\u626b\u63cf\u8ba4\u8bc1  \u5e76\u4e14            \u62b5\u6263\u7528\u9014 \u7b49\u4e8e \u62b5\u6263  \u5e76\u4e14    \u53d1\u7968\u72b6\u6001 \u7b49\u4e8e \u6b63\u5e38  ", "DeductRuleAndDraftUpgradeService_10", "taxc-tcvat", new Object[0]));
            entryentity1110.set("conditionjson11","{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"2\",\"Id\":\"32JM23BH0W0T\"},{\"_Type_\":\"FilterValue\",\"Value\":\"3\",\"Id\":\"32JM23BH2ZHV\"}],\"CompareType\":\"17\",\"Id\":\"32JM23BH2ZHU\",\"Logic\":\"0\",\"FieldName\":\"authenticate_flag\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"1\",\"Id\":\"32JM23BH2ZHW\"}],\"CompareType\":\"105\",\"Id\":\"32JM23BH0W0U\",\"Logic\":\"0\",\"FieldName\":\"deduction_purpose\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"0\",\"Id\":\"32JM23BH2ZHX\"}],\"CompareType\":\"105\",\"Id\":\"32JM23BH0W0V\",\"Logic\":\"0\",\"FieldName\":\"invoice_status\"}]}");
            entryentity1110.set("table11_id",1381723694140785664L);
            entryentity1110.set("amountfield11_id",1381723694149174329L);

            entryentity111.add(entryentity1110);

            return mainObject1;

        }else if(deductTypeNumber.equals("VAT_JXDK_BQDK_7")){
            // Template for VAT_JXDK_BQDK_7, used by the customs block of the draft migration
            // through entry 0 of each collection.
            DynamicObject mainObject2 = BusinessDataServiceHelper.newDynamicObject("tcvat_rule_deduct");

            mainObject2.set("id",1624676553378209792L);
            mainObject2.set("number","VAT-RULE-INPUT-006107");

            mainObject2.set("name",ResManager.loadKDString("\u6d77\u5173\u8fdb\u53e3\u589e\u503c\u7a0e\u4e13\u7528\u7f34\u6b3e\u4e66", "DeductRuleAndDraftUpgradeService_3", "taxc-tcvat", new Object[0]));
            mainObject2.set("status","A");
            mainObject2.set("creator",13466739L);
            mainObject2.set("modifier",13466739L);
            mainObject2.set("enable","1");
            mainObject2.set("createtime",DateUtils.stringToDate("2023-02-20 14:44:06", "yyyy-MM-dd HH:mm:ss"));
            mainObject2.set("modifytime",DateUtils.stringToDate("2023-02-20 15:02:17", "yyyy-MM-dd HH:mm:ss"));
            mainObject2.set("masterid",1624676553378209792L);
            mainObject2.set("ruletype","private");
            mainObject2.set("org",100000L);
            mainObject2.set("rulepurpose",",sjjt,");
            mainObject2.set("issystem","0");
            mainObject2.set("deducttype",1377424194228324352L);
            mainObject2.set("jzjt","0");
            mainObject2.set("invoice","0");
            mainObject2.set("taxpayertype","ybnsr");
            mainObject2.set("creator_id",13466739L);
            mainObject2.set("modifier_id",13466739L);
            mainObject2.set("org_id",100000L);
            mainObject2.set("deducttype_id",1377424194228324352L);

            DynamicObjectCollection entryentity2 = new DynamicObjectCollection();
            DynamicObjectCollection entryentity2Collection = mainObject2.getDynamicObjectCollection("entryentity");

            DynamicObject entryentity20 = entryentity2Collection.addNew();
            entryentity20.set("id",1624676553378209793L);
            entryentity20.set("seq",1);
            entryentity20.set("datadirection","positive");
            entryentity20.set("bizname",ResManager.loadKDString("\u8fdb\u9879\u62b5\u6263\u91d1\u989d\u53d6\u6570\u914d\u7f6e", "DeductRuleAndDraftUpgradeService_49", "taxc-tcvat", new Object[0]));
            entryentity20.set("datatype","zjqs");
            // The condition JSON includes a bracketed pair of manage_status rows joined by a
            // different logic value, unlike the flat filters of the other templates.
            entryentity20.set("conditionjson","{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"2\",\"Id\":\"34+22QA0NP8Y\"}],\"CompareType\":\"17\",\"Id\":\"34+22QA0NPY6\",\"Logic\":\"0\",\"FieldName\":\"authenticate_flag\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"1\",\"Id\":\"34+22QA0NP8Z\"}],\"CompareType\":\"105\",\"Id\":\"34+22QA0NPY7\",\"Logic\":\"0\",\"FieldName\":\"deduction_purpose\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"(\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"\",\"Id\":\"34+22QA0NP9+\"}],\"CompareType\":\"1103\",\"Id\":\"34+22QA0NPY8\",\"Logic\":\"1\",\"FieldName\":\"manage_status\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\")\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"0\",\"Id\":\"34+22QA0NP9/\"}],\"CompareType\":\"105\",\"Id\":\"34+22QA0NPY9\",\"Logic\":\"0\",\"FieldName\":\"manage_status\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"1\",\"Id\":\"34+22QA0NP90\"}],\"CompareType\":\"105\",\"Id\":\"34+22QA0NPY=\",\"Logic\":\"0\",\"FieldName\":\"delete\"}]}");
            entryentity20.set("filtercondition",ResManager.loadKDString("\u8ba4\u8bc1\u72b6\u6001 \u5728\u2026\u2026\u4e2d \u52fe\u9009\u8ba4\u8bc1  \u5e76\u4e14            \u62b5\u6263\u7528\u9014 \u7b49\u4e8e \u62b5\u6263  \u5e76\u4e14      ( \u7ba1\u7406\u72b6\u6001 \u4e3a \u4e3a\u7a7a  \u6216\u8005     \u7ba1\u7406\u72b6\u6001 \u7b49\u4e8e \u6b63\u5e38 ) \u5e76\u4e14            \u53ef\u7528\u72b6\u6001 \u7b49\u4e8e \u53ef\u7528", "DeductRuleAndDraftUpgradeService_52", "taxc-tcvat", new Object[0]));
            entryentity20.set("amountfield",1624673217690181688L);
            entryentity20.set("table",1624673217673404416L);
            entryentity20.set("absolute","false");
            entryentity20.set("entryentityconfjson","0");
            entryentity20.set("entryentityconf","");
            entryentity20.set("amountfield_id",1624673217690181688L);
            entryentity20.set("table_id",1624673217673404416L);

            entryentity2.add(entryentity20);

            DynamicObjectCollection entryentity12 = new DynamicObjectCollection();
            DynamicObjectCollection entryentity12Collection = mainObject2.getDynamicObjectCollection("entryentity1");

            DynamicObject entryentity120 = entryentity12Collection.addNew();
            entryentity120.set("id",1624676553378085890L);
            entryentity120.set("seq",1);
            entryentity120.set("bizname1",ResManager.loadKDString("\u7a0e\u989d\u53d6\u6570\u914d\u7f6e", "DeductRuleAndDraftUpgradeService_50", "taxc-tcvat", new Object[0]));
            entryentity120.set("table1",1624673217673404416L);
            entryentity120.set("amountfield1",1624673217690181660L);
            entryentity120.set("absolute1","false");
            entryentity120.set("datatype1","zjqs");
            entryentity120.set("datadirection1","positive");
            entryentity120.set("filtercondition1",ResManager.loadKDString("\u8ba4\u8bc1\u72b6\u6001 \u5728\u2026\u2026\u4e2d \u52fe\u9009\u8ba4\u8bc1  \u5e76\u4e14            \u62b5\u6263\u7528\u9014 \u7b49\u4e8e \u62b5\u6263  \u5e76\u4e14      ( \u7ba1\u7406\u72b6\u6001 \u4e3a \u4e3a\u7a7a  \u6216\u8005     \u7ba1\u7406\u72b6\u6001 \u7b49\u4e8e \u6b63\u5e38 ) \u5e76\u4e14            \u53ef\u7528\u72b6\u6001 \u7b49\u4e8e \u53ef\u7528", "DeductRuleAndDraftUpgradeService_52", "taxc-tcvat", new Object[0]));
            entryentity120.set("conditionjson1","{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"2\",\"Id\":\"34+22QA0NP8Y\"}],\"CompareType\":\"17\",\"Id\":\"34+22QA0NPY6\",\"Logic\":\"0\",\"FieldName\":\"authenticate_flag\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"1\",\"Id\":\"34+22QA0NP8Z\"}],\"CompareType\":\"105\",\"Id\":\"34+22QA0NPY7\",\"Logic\":\"0\",\"FieldName\":\"deduction_purpose\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"(\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"\",\"Id\":\"34+22QA0NP9+\"}],\"CompareType\":\"1103\",\"Id\":\"34+22QA0NPY8\",\"Logic\":\"1\",\"FieldName\":\"manage_status\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\")\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"0\",\"Id\":\"34+22QA0NP9/\"}],\"CompareType\":\"105\",\"Id\":\"34+22QA0NPY9\",\"Logic\":\"0\",\"FieldName\":\"manage_status\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"1\",\"Id\":\"34+22QA0NP90\"}],\"CompareType\":\"105\",\"Id\":\"34+22QA0NPY=\",\"Logic\":\"0\",\"FieldName\":\"delete\"}]}");
            entryentity120.set("entryentity1confjson","0");
            entryentity120.set("entryentity1conf","");
            entryentity120.set("table1_id",1624673217673404416L);
            entryentity120.set("amountfield1_id",1624673217690181660L);

            entryentity12.add(entryentity120);


            DynamicObjectCollection entryentity112 = new DynamicObjectCollection();
            DynamicObjectCollection entryentity112Collection = mainObject2.getDynamicObjectCollection("entryentity11");

            DynamicObject entryentity1120 = entryentity112Collection.addNew();
            entryentity1120.set("id",1624676553378209794L);
            entryentity1120.set("seq",1);
            entryentity1120.set("bizname11",ResManager.loadKDString("\u4efd\u6570\u53d6\u6570\u914d\u7f6e", "DeductRuleAndDraftUpgradeService_51", "taxc-tcvat", new Object[0]));
            entryentity1120.set("table11",1624673217673404416L);
            entryentity1120.set("amountfield11",1624673217690181632L);
            entryentity1120.set("absolute11","false");
            entryentity1120.set("datatype11","zjjs");
            entryentity1120.set("datadirection11","positive");
            entryentity1120.set("filtercondition11",ResManager.loadKDString("\u8ba4\u8bc1\u72b6\u6001 \u5728\u2026\u2026\u4e2d \u52fe\u9009\u8ba4\u8bc1  \u5e76\u4e14            \u62b5\u6263\u7528\u9014 \u7b49\u4e8e \u62b5\u6263  \u5e76\u4e14      ( \u7ba1\u7406\u72b6\u6001 \u4e3a \u4e3a\u7a7a  \u6216\u8005     \u7ba1\u7406\u72b6\u6001 \u7b49\u4e8e \u6b63\u5e38 ) \u5e76\u4e14            \u53ef\u7528\u72b6\u6001 \u7b49\u4e8e \u53ef\u7528", "DeductRuleAndDraftUpgradeService_52", "taxc-tcvat", new Object[0]));
            entryentity1120.set("conditionjson11","{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"2\",\"Id\":\"34+22QA0NP8Y\"}],\"CompareType\":\"17\",\"Id\":\"34+22QA0NPY6\",\"Logic\":\"0\",\"FieldName\":\"authenticate_flag\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"1\",\"Id\":\"34+22QA0NP8Z\"}],\"CompareType\":\"105\",\"Id\":\"34+22QA0NPY7\",\"Logic\":\"0\",\"FieldName\":\"deduction_purpose\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"(\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"\",\"Id\":\"34+22QA0NP9+\"}],\"CompareType\":\"1103\",\"Id\":\"34+22QA0NPY8\",\"Logic\":\"1\",\"FieldName\":\"manage_status\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\")\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"0\",\"Id\":\"34+22QA0NP9/\"}],\"CompareType\":\"105\",\"Id\":\"34+22QA0NPY9\",\"Logic\":\"0\",\"FieldName\":\"manage_status\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"1\",\"Id\":\"34+22QA0NP90\"}],\"CompareType\":\"105\",\"Id\":\"34+22QA0NPY=\",\"Logic\":\"0\",\"FieldName\":\"delete\"}]}");
            entryentity1120.set("table11_id",1624673217673404416L);
            entryentity1120.set("amountfield11_id",1624673217690181632L);

            entryentity112.add(entryentity1120);

            return mainObject2;

        }else if(deductTypeNumber.equals("VAT_JXDK_BQDK_8")){
            // Template for VAT_JXDK_BQDK_8: not used by the draft migration, only by rule
            // creation. Amount and tax entries carry empty condition and filter strings, so those
            // entries are written without a filter.
            DynamicObject mainObject3 = BusinessDataServiceHelper.newDynamicObject("tcvat_rule_deduct");

            mainObject3.set("id",1624677511264844800L);
            mainObject3.set("number","VAT-RULE-INPUT-006108");

            mainObject3.set("name",ResManager.loadKDString("\u519c\u4ea7\u54c1\u6536\u8d2d\u53d1\u7968\u6216\u8005\u9500\u552e\u53d1\u7968", "DeductRuleAndDraftUpgradeService_8", "taxc-tcvat", new Object[0]));
            mainObject3.set("status","A");
            mainObject3.set("creator",13466739L);
            mainObject3.set("modifier",13466739L);
            mainObject3.set("enable","1");
            mainObject3.set("createtime",DateUtils.stringToDate("2023-02-20 15:02:26", "yyyy-MM-dd HH:mm:ss"));
            mainObject3.set("modifytime",DateUtils.stringToDate("2023-02-20 15:06:49", "yyyy-MM-dd HH:mm:ss"));
            mainObject3.set("masterid",1624677511264844800L);
            mainObject3.set("ruletype","private");
            mainObject3.set("org",100000L);
            mainObject3.set("rulepurpose",",sjjt,");
            mainObject3.set("issystem","0");
            mainObject3.set("deducttype",1377424440996005888L);
            mainObject3.set("jzjt","0");
            mainObject3.set("invoice","0");
            mainObject3.set("taxpayertype","ybnsr");
            mainObject3.set("creator_id",13466739L);
            mainObject3.set("modifier_id",13466739L);
            mainObject3.set("org_id",100000L);
            mainObject3.set("deducttype_id",1377424440996005888L);

            DynamicObjectCollection entryentity3 = new DynamicObjectCollection();
            DynamicObjectCollection entryentity3Collection = mainObject3.getDynamicObjectCollection("entryentity");

            DynamicObject entryentity30 = entryentity3Collection.addNew();
            entryentity30.set("id",1624677511264844801L);
            entryentity30.set("seq", 1);
            entryentity30.set("datadirection","positive");
            entryentity30.set("bizname",ResManager.loadKDString("\u8fdb\u9879\u62b5\u6263\u91d1\u989d\u53d6\u6570\u914d\u7f6e", "DeductRuleAndDraftUpgradeService_49", "taxc-tcvat", new Object[0]));
            entryentity30.set("datatype","zjqs");
            // Empty condition strings go into the rule entry rows unchanged.
            entryentity30.set("conditionjson","");
            entryentity30.set("filtercondition","");
            entryentity30.set("amountfield",1624630098651225100L);
            entryentity30.set("table",1624630098433121280L);
            entryentity30.set("absolute","false");
            entryentity30.set("entryentityconfjson","0");
            entryentity30.set("entryentityconf","");
            entryentity30.set("amountfield_id",1624630098651225100L);
            entryentity30.set("table_id",1624630098433121280L);

            entryentity3.add(entryentity30);

            DynamicObjectCollection entryentity13 = new DynamicObjectCollection();
            DynamicObjectCollection entryentity13Collection = mainObject3.getDynamicObjectCollection("entryentity1");

            DynamicObject entryentity130 = entryentity13Collection.addNew();
            entryentity130.set("id",1624677511264968706L);
            entryentity130.set("seq", 1);
            entryentity130.set("bizname1",ResManager.loadKDString("\u7a0e\u989d\u53d6\u6570\u914d\u7f6e", "DeductRuleAndDraftUpgradeService_50", "taxc-tcvat", new Object[0]));
            entryentity130.set("table1",1624630098433121280L);
            entryentity130.set("amountfield1",1624630098651225101L);
            entryentity130.set("absolute1","false");
            entryentity130.set("datatype1","zjqs");
            entryentity130.set("datadirection1","positive");
            entryentity130.set("filtercondition1","");
            entryentity130.set("conditionjson1","");
            entryentity130.set("entryentity1confjson","0");
            entryentity130.set("entryentity1conf","");
            entryentity130.set("table1_id",1624630098433121280L);
            entryentity130.set("amountfield1_id",1624630098651225101L);

            entryentity13.add(entryentity130);

            DynamicObjectCollection entryentity113 = new DynamicObjectCollection();
            DynamicObjectCollection entryentity113Collection = mainObject3.getDynamicObjectCollection("entryentity11");

            DynamicObject entryentity1130 = entryentity113Collection.addNew();
            entryentity1130.set("id",1624677511264844802L);
            entryentity1130.set("seq", 1);
            entryentity1130.set("bizname11",ResManager.loadKDString("\u4efd\u6570\u53d6\u6570\u914d\u7f6e\uff08\u6765\u6e90\u53d1\u7968\uff09", "DeductRuleAndDraftUpgradeService_53", "taxc-tcvat", new Object[0]));
            entryentity1130.set("table11",1624630098433121280L);
            entryentity1130.set("amountfield11",1624630098651225104L);
            entryentity1130.set("absolute11","false");
            entryentity1130.set("datatype11","zjjs");
            entryentity1130.set("datadirection11","positive");
            entryentity1130.set("filtercondition11",ResManager.loadKDString("\u6570\u636e\u6765\u6e90 \u5728\u2026\u2026\u4e2d \u589e\u503c\u7a0e\u666e\u901a\u53d1\u7968;\u5c0f\u89c4\u6a21\u7eb3\u7a0e\u4eba\u589e\u503c\u7a0e\u4e13\u7528\u53d1\u7968;\u589e\u503c\u7a0e\u5168\u7535\u666e\u7968;\u5c0f\u89c4\u6a21\u7eb3\u7a0e\u4eba\u589e\u503c\u7a0e\u5168\u7535\u4e13\u7968  ", "DeductRuleAndDraftUpgradeService_54", "taxc-tcvat", new Object[0]));
            entryentity1130.set("conditionjson11","{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"3\",\"Id\":\"32JO0LY68AOW\"},{\"_Type_\":\"FilterValue\",\"Value\":\"4\",\"Id\":\"32JO0LY6687W\"},{\"_Type_\":\"FilterValue\",\"Value\":\"26\",\"Id\":\"32JO0LY68AOX\"},{\"_Type_\":\"FilterValue\",\"Value\":\"27\",\"Id\":\"32JO0LY6687X\"}],\"CompareType\":\"17\",\"Id\":\"32JO0LY6687V\",\"Logic\":\"0\",\"FieldName\":\"datasources\"}]}");
            entryentity1130.set("table11_id",1624630098433121280L);
            entryentity1130.set("amountfield11_id",1624630098651225104L);

            entryentity113.add(entryentity1130);

            // Second count entry, so this template yields two count entry rows per organisation
            // and uses two of the three ids reserved for them.
            DynamicObject entryentity1131 = entryentity113Collection.addNew();
            entryentity1131.set("id",1624678835968778240L);
            entryentity1131.set("seq", 2);
            entryentity1131.set("bizname11",ResManager.loadKDString("\u4efd\u6570\u53d6\u6570\u914d\u7f6e\uff08\u624b\u5de5\u65b0\u589e\uff09", "DeductRuleAndDraftUpgradeService_55", "taxc-tcvat", new Object[0]));
            entryentity1131.set("table11",1624630098433121280L);
            entryentity1131.set("amountfield11",1624630098651225088L);
            entryentity1131.set("absolute11","false");
            entryentity1131.set("datatype11","zjjs");
            entryentity1131.set("datadirection11","positive");
            entryentity1131.set("filtercondition11",ResManager.loadKDString("\u6570\u636e\u6765\u6e90 \u7b49\u4e8e \u624b\u5de5\u65b0\u589e  ", "DeductRuleAndDraftUpgradeService_56", "taxc-tcvat", new Object[0]));
            entryentity1131.set("conditionjson11","{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"xz\",\"Id\":\"32JO8SIRENY8\"}],\"CompareType\":\"105\",\"Id\":\"32JO8SIRGRD9\",\"Logic\":\"0\",\"FieldName\":\"datasources\"}]}");
            entryentity1131.set("table11_id",1624630098433121280L);
            entryentity1131.set("amountfield11_id",1624630098651225088L);

            entryentity113.add(entryentity1131);

            return mainObject3;

        }else if(deductTypeNumber.equals("VAT_JXDK_BQDK_9")){
            // Template for VAT_JXDK_BQDK_9, used by the withholding block of the draft migration
            // through entry 0 of the tax and count collections.
            DynamicObject mainObject5 = BusinessDataServiceHelper.newDynamicObject("tcvat_rule_deduct");

            mainObject5.set("id",1624682001225333760L);
            mainObject5.set("number","VAT-RULE-INPUT-006109");

            mainObject5.set("name",ResManager.loadKDString("\u4ee3\u6263\u4ee3\u7f34\u7a0e\u6536\u7f34\u6b3e\u51ed\u8bc1", "DeductRuleAndDraftUpgradeService_7", "taxc-tcvat", new Object[0]));
            mainObject5.set("status","A");
            mainObject5.set("creator",13466739L);
            mainObject5.set("modifier",13466739L);
            mainObject5.set("enable","1");
            mainObject5.set("createtime",DateUtils.stringToDate("2023-02-20 15:11:09", "yyyy-MM-dd HH:mm:ss"));
            mainObject5.set("modifytime",DateUtils.stringToDate("2023-02-20 15:27:08", "yyyy-MM-dd HH:mm:ss"));
            mainObject5.set("masterid",1624682001225333760L);
            mainObject5.set("ruletype","private");
            mainObject5.set("org",100000L);
            mainObject5.set("rulepurpose",",sjjt,");
            mainObject5.set("issystem","0");
            mainObject5.set("deducttype",1377424673628775424L);
            mainObject5.set("jzjt","0");
            mainObject5.set("invoice","0");
            mainObject5.set("taxpayertype","ybnsr");
            mainObject5.set("creator_id",13466739L);
            mainObject5.set("modifier_id",13466739L);
            mainObject5.set("org_id",100000L);
            mainObject5.set("deducttype_id",1377424673628775424L);

            // this rule has no amount entries
            DynamicObjectCollection entryentity5 = new DynamicObjectCollection();
            // The amount collection is fetched but given no entries, so rule creation writes no
            // amount entries for this type and any positional access to it would fail.
            DynamicObjectCollection entryentity5Collection = mainObject5.getDynamicObjectCollection("entryentity");

            DynamicObjectCollection entryentity15 = new DynamicObjectCollection();
            // Tax and count entries read from the same table and filter on the taxcategory.name
            // field of the detail rows.
            DynamicObjectCollection entryentity15Collection = mainObject5.getDynamicObjectCollection("entryentity1");

            DynamicObject entryentity150 = entryentity15Collection.addNew();
            entryentity150.set("id",1624682001233722368L);
            entryentity150.set("seq",1);
            entryentity150.set("bizname1",ResManager.loadKDString("\u7a0e\u989d\u53d6\u6570\u914d\u7f6e", "DeductRuleAndDraftUpgradeService_50", "taxc-tcvat", new Object[0]));
            // The single tax entry sits at position 0, which is the only index the withholding
            // block reads.
            entryentity150.set("table1",1057932119981961216L);
            entryentity150.set("amountfield1",1057932120015515672L);
            entryentity150.set("absolute1","false");
            entryentity150.set("datatype1","zjqs");
            entryentity150.set("datadirection1","positive");
            entryentity150.set("filtercondition1",ResManager.loadKDString("\u660e\u7ec6\u884c\u7a0e\u79cd\u540d\u79f0 \u7b49\u4e8e \u589e\u503c\u7a0e    ", "DeductRuleAndDraftUpgradeService_57", "taxc-tcvat", new Object[0]));
            entryentity150.set("conditionjson1","{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"BaseDataIds\":[{\"_Type_\":\"FilterValue\",\"Value\":\"1\",\"Id\":\"33T8HEV2N=LY\"}],\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"\u589e\u503c\u7a0e\",\"Id\":\"33T8HEV//X2O\"}],\"CompareType\":\"67\",\"Id\":\"33T8HEV//WEE\",\"Logic\":\"0\",\"FieldName\":\"taxcategory.name\"}]}");
            entryentity150.set("entryentity1confjson","0");
            entryentity150.set("entryentity1conf","");
            entryentity150.set("table1_id",1057932119981961216L);
            entryentity150.set("amountfield1_id",1057932120015515672L);

            entryentity15.add(entryentity150);

            DynamicObjectCollection entryentity115 = new DynamicObjectCollection();
            DynamicObjectCollection entryentity115Collection = mainObject5.getDynamicObjectCollection("entryentity11");

            DynamicObject entryentity1150 = entryentity115Collection.addNew();
            entryentity1150.set("id",1624682001233846274L);
            entryentity1150.set("seq", 1);
            entryentity1150.set("bizname11",ResManager.loadKDString("\u4efd\u6570\u53d6\u6570\u914d\u7f6e", "DeductRuleAndDraftUpgradeService_51", "taxc-tcvat", new Object[0]));
            entryentity1150.set("table11",1057932119981961216L);
            entryentity1150.set("amountfield11",1057932120015515657L);
            entryentity1150.set("absolute11","false");
            entryentity1150.set("datatype11","zjjs");
            entryentity1150.set("datadirection11","positive");
            entryentity1150.set("filtercondition11",ResManager.loadKDString("\u660e\u7ec6\u884c\u7a0e\u79cd\u540d\u79f0 \u7b49\u4e8e \u589e\u503c\u7a0e    ", "DeductRuleAndDraftUpgradeService_57", "taxc-tcvat", new Object[0]));
            entryentity1150.set("conditionjson11","{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"BaseDataIds\":[{\"_Type_\":\"FilterValue\",\"Value\":\"1\",\"Id\":\"33T8HEV2N=LY\"}],\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"\u589e\u503c\u7a0e\",\"Id\":\"33T8HEV//X2O\"}],\"CompareType\":\"67\",\"Id\":\"33T8HEV//WEE\",\"Logic\":\"0\",\"FieldName\":\"taxcategory.name\"}]}");
            entryentity1150.set("table11_id",1057932119981961216L);
            entryentity1150.set("amountfield11_id",1057932120015515657L);

            entryentity115.add(entryentity1150);

            return mainObject5;

        }else if(deductTypeNumber.equals("VAT_JXDK_BQDK_3")){
            // Template for VAT_JXDK_BQDK_3: one entry per collection, all on one table with
            // different amount fields, used by updateExecute with index 0.
            DynamicObject mainObject0 = BusinessDataServiceHelper.newDynamicObject("tcvat_rule_deduct");

            mainObject0.set("id",1624663785220455424L);
            mainObject0.set("number","VAT-RULE-INPUT-006105");

            mainObject0.set("name",ResManager.loadKDString("\u672c\u671f\u8ba4\u8bc1\u76f8\u7b26\u7684\u901a\u884c\u8d39\u53d1\u7968", "DeductRuleAndDraftUpgradeService_1", "taxc-tcvat", new Object[0]));
            mainObject0.set("status","A");
            mainObject0.set("creator",13466739L);
            mainObject0.set("modifier",13466739L);
            mainObject0.set("enable","1");
            mainObject0.set("createtime",DateUtils.stringToDate("2023-02-20 13:57:24", "yyyy-MM-dd HH:mm:ss"));
            mainObject0.set("modifytime",DateUtils.stringToDate("2023-02-20 14:36:55", "yyyy-MM-dd HH:mm:ss"));
            mainObject0.set("masterid",1624663785220455424L);
            mainObject0.set("ruletype","private");
            mainObject0.set("org",100000L);
            mainObject0.set("rulepurpose",",sjjt,");
            mainObject0.set("issystem","0");
            mainObject0.set("deducttype",1377423028203316224L);
            mainObject0.set("jzjt","0");
            mainObject0.set("invoice","0");
            mainObject0.set("taxpayertype","ybnsr");
            mainObject0.set("creator_id",13466739L);
            mainObject0.set("modifier_id",13466739L);
            mainObject0.set("org_id",100000L);
            mainObject0.set("deducttype_id",1377423028203316224L);

            DynamicObjectCollection entryentity0 = new DynamicObjectCollection();
            // Its single amount entry is read at position 0; a higher index from a caller would
            // fail because only one entry is added here.
            DynamicObjectCollection entryentity0Collection = mainObject0.getDynamicObjectCollection("entryentity");

            DynamicObject entryentity00 = entryentity0Collection.addNew();
            entryentity00.set("id",1624663785220455425L);
            entryentity00.set("seq",1);
            entryentity00.set("datadirection","positive");
            entryentity00.set("bizname",ResManager.loadKDString("\u8fdb\u9879\u62b5\u6263\u91d1\u989d\u53d6\u6570\u914d\u7f6e", "DeductRuleAndDraftUpgradeService_49", "taxc-tcvat", new Object[0]));
            entryentity00.set("datatype","zjqs");
            entryentity00.set("conditionjson","{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"1\",\"Id\":\"32JL69TVIA2Z\"}],\"CompareType\":\"105\",\"Id\":\"32JL69TVG7MY\",\"Logic\":\"0\",\"FieldName\":\"deduction_purpose\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"2\",\"Id\":\"32JL69TVIA3+\"},{\"_Type_\":\"FilterValue\",\"Value\":\"3\",\"Id\":\"32JL69TVG7N+\"}],\"CompareType\":\"17\",\"Id\":\"32JL69TVG7MZ\",\"Logic\":\"0\",\"FieldName\":\"authenticate_flag\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"0\",\"Id\":\"32JL69TVG7N/\"}],\"CompareType\":\"105\",\"Id\":\"32JL69TVIA3/\",\"Logic\":\"0\",\"FieldName\":\"invoice_status\"}]}");
            entryentity00.set("filtercondition",ResManager.loadKDString("\u62b5\u6263\u7528\u9014 \u7b49\u4e8e \u62b5\u6263  \u5e76\u4e14            \u8ba4\u8bc1\u72b6\u6001 \u5728\u2026\u2026\u4e2d \u52fe\u9009\u8ba4\u8bc1;\u626b\u63cf\u8ba4\u8bc1  \u5e76\u4e14    \u53d1\u7968\u72b6\u6001 \u7b49\u4e8e \u6b63\u5e38  ", "DeductRuleAndDraftUpgradeService_48", "taxc-tcvat", new Object[0]));
            entryentity00.set("amountfield",1381723198575378456L);
            entryentity00.set("table",1381723198575378432L);
            entryentity00.set("absolute","false");
            entryentity00.set("entryentityconfjson","0");
            entryentity00.set("entryentityconf","");
            entryentity00.set("amountfield_id",1381723198575378456L);
            entryentity00.set("table_id",1381723198575378432L);

            entryentity0.add(entryentity00);

            DynamicObjectCollection entryentity10 = new DynamicObjectCollection();
            DynamicObjectCollection entryentity10Collection = mainObject0.getDynamicObjectCollection("entryentity1");

            DynamicObject entryentity100 = entryentity10Collection.addNew();
            entryentity100.set("id",1624663785220579330L);
            entryentity100.set("seq",1);
            entryentity100.set("bizname1",ResManager.loadKDString("\u7a0e\u989d\u53d6\u6570\u914d\u7f6e", "DeductRuleAndDraftUpgradeService_50", "taxc-tcvat", new Object[0]));
            entryentity100.set("table1",1381723198575378432L);
            entryentity100.set("amountfield1",1381723198575378476L);
            entryentity100.set("absolute1","false");
            entryentity100.set("datatype1","zjqs");
            entryentity100.set("datadirection1","positive");
            entryentity100.set("filtercondition1",ResManager.loadKDString("\u62b5\u6263\u7528\u9014 \u7b49\u4e8e \u62b5\u6263  \u5e76\u4e14            \u8ba4\u8bc1\u72b6\u6001 \u5728\u2026\u2026\u4e2d \u52fe\u9009\u8ba4\u8bc1;\u626b\u63cf\u8ba4\u8bc1  \u5e76\u4e14    \u53d1\u7968\u72b6\u6001 \u7b49\u4e8e \u6b63\u5e38  ", "DeductRuleAndDraftUpgradeService_48", "taxc-tcvat", new Object[0]));
            entryentity100.set("conditionjson1","{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"1\",\"Id\":\"32JL9OT=B2GL\"}],\"CompareType\":\"105\",\"Id\":\"32JL9OT=D5YM\",\"Logic\":\"0\",\"FieldName\":\"deduction_purpose\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"2\",\"Id\":\"32JL9OT=B2GM\"},{\"_Type_\":\"FilterValue\",\"Value\":\"3\",\"Id\":\"32JL9OT=D5YO\"}],\"CompareType\":\"17\",\"Id\":\"32JL9OT=D5YN\",\"Logic\":\"0\",\"FieldName\":\"authenticate_flag\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"0\",\"Id\":\"32JL9OT=D5YP\"}],\"CompareType\":\"105\",\"Id\":\"32JL9OT=B2GN\",\"Logic\":\"0\",\"FieldName\":\"invoice_status\"}]}");
            entryentity100.set("entryentity1confjson","0");
            entryentity100.set("entryentity1conf","");
            entryentity100.set("table1_id",1381723198575378432L);
            entryentity100.set("amountfield1_id",1381723198575378476L);

            entryentity10.add(entryentity100);

            DynamicObjectCollection entryentity110 = new DynamicObjectCollection();
            DynamicObjectCollection entryentity110Collection = mainObject0.getDynamicObjectCollection("entryentity11");

            DynamicObject entryentity1100 = entryentity110Collection.addNew();
            entryentity1100.set("id",1624663785220455426L);
            entryentity1100.set("seq",1);
            entryentity1100.set("bizname11",ResManager.loadKDString("\u4efd\u6570\u53d6\u6570\u914d\u7f6e", "DeductRuleAndDraftUpgradeService_51", "taxc-tcvat", new Object[0]));
            entryentity1100.set("table11",1381723198575378432L);
            entryentity1100.set("amountfield11",1381723198575378443L);
            entryentity1100.set("absolute11","false");
            entryentity1100.set("datatype11","zjjs");
            entryentity1100.set("datadirection11","positive");
            entryentity1100.set("filtercondition11",ResManager.loadKDString("\u62b5\u6263\u7528\u9014 \u7b49\u4e8e \u62b5\u6263  \u5e76\u4e14            \u8ba4\u8bc1\u72b6\u6001 \u5728\u2026\u2026\u4e2d \u52fe\u9009\u8ba4\u8bc1;\u626b\u63cf\u8ba4\u8bc1  \u5e76\u4e14    \u53d1\u7968\u72b6\u6001 \u7b49\u4e8e \u6b63\u5e38  ", "DeductRuleAndDraftUpgradeService_48", "taxc-tcvat", new Object[0]));
            entryentity1100.set("conditionjson11","{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"1\",\"Id\":\"32JLF3Z0G7T8\"}],\"CompareType\":\"105\",\"Id\":\"32JLF3Z0E4B7\",\"Logic\":\"0\",\"FieldName\":\"deduction_purpose\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"2\",\"Id\":\"32JLF3Z0G7T9\"},{\"_Type_\":\"FilterValue\",\"Value\":\"3\",\"Id\":\"32JLF3Z0E4B9\"}],\"CompareType\":\"17\",\"Id\":\"32JLF3Z0E4B8\",\"Logic\":\"0\",\"FieldName\":\"authenticate_flag\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"0\",\"Id\":\"32JLF3Z0E4B=\"}],\"CompareType\":\"105\",\"Id\":\"32JLF3Z0G7T=\",\"Logic\":\"0\",\"FieldName\":\"invoice_status\"}]}");
            entryentity1100.set("table11_id",1381723198575378432L);
            entryentity1100.set("amountfield11_id",1381723198575378443L);

            entryentity110.add(entryentity1100);

            return mainObject0;

        }
        // Any other number yields a bare DynamicObject with no entity type; callers should pass
        // only the six numbers in deductTypeNumberList, since reading deducttype or entry
        // collections from this object is not supported by its empty type.
        return new DynamicObject();
    }

}
