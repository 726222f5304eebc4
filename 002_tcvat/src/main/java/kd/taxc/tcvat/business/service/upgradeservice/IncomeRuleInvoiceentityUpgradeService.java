/*
 * Fills in invoice filter settings for income-rule entry rows whose fdatatype12 is empty, a single
 * space or null. update checks that the table exists on the taxc route and reads those rows
 * through getIncomeInvoiceentity. For each row it takes an amount field from getAmountField and a
 * merged filter text and filter JSON from condition. All rows are then written in one batch inside
 * a new transaction, which also sets the data type to 'zjqs' and the direction to 'positive'.
 * beforeExecuteSqlWithResult runs update and turns any throwable into a failed UpgradeResult that
 * carries the stack trace.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

/**
 * 收入处理规则分录中数据类型为空的行：补充发票筛选条件、金额字段及数据类型
 */
public class IncomeRuleInvoiceentityUpgradeService extends AbstractUpgradeFormPlugin {
    private static final Log LOGGER = LogFactory.getLog(IncomeRuleInvoiceentityUpgradeService.class);
    /**
     * Table name used for the existence check; the select and batch update SQL spell the same name
     * out literally.
     */
    public static final String T_TCVAT_INCOME_ENTRY = "t_tcvat_income_entry";

    @Override
    protected IUpgradeService getService() {
        // Returns this instance, so the base plugin uses this class itself as its upgrade service.
        return this;
    }

    @Override
    protected Log getLogger() {
        return LOGGER;
    }

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        boolean success = true;
        String log = SUCCESS_INFO;
        String info = SUCCESS_INFO;
        addLog(INFO, "DATA UPGRADE START");
        long l = System.currentTimeMillis();
        // Any Throwable from update is caught here, including the rethrown batch failure, so the
        // upgrade reports failure instead of propagating it; currentData from the base class
        // prefixes both messages.
        try {
            this.update();
        } catch (Throwable t) {
            success = false;
            log = currentData + '\n' + ERROR_INFO + '\n';
            info = currentData + '\n' + getStackTraceMessage(t);
            LOGGER.error(ERROR_INFO, t);
        }
        addLog(INFO, String.format("DATA UPGRADE END,USE TIME(MS)：%S", System.currentTimeMillis() - l));
        // The outcome line is appended to the shared logs buffer after the timing entry, and the
        // whole buffer becomes the result log.
        logs.append(log);
        logs.append('\n');
        result.setLog(logs.toString());
        result.setSuccess(success);
        result.setEl("");
        result.setErrorInfo(info);
        return result;
    }

    public void update() {
        // If the table is missing, only an error log entry is written and the method returns
        // normally, so the upgrade still reports success.
        boolean isExist = DB.exitsTable(DBRoute.of("taxc"), T_TCVAT_INCOME_ENTRY);
        if (!isExist) {
            addLog(ERROR, "T_TCVAT_INCOME_ENTRY Table or Column not exist !");
            return;
        }
        List<Object[]> paramList = new ArrayList<>();

        List<Map<String, Object>> invoiceentity = this.getIncomeInvoiceentity();
        if (null != invoiceentity && invoiceentity.size() > 0) {
            for (Map<String, Object> map : invoiceentity) {
                // String.valueOf turns each column value into text; fentryid is parsed back into a
                // Long for the where clause.
                String fentryid = String.valueOf(map.get("FENTRYID"));
                String ffiltercondition = String.valueOf(map.get("FFILTERCONDITION"));
                String fconditionjson = String.valueOf(map.get("FCONDITIONJSON"));
                String ftable12 = String.valueOf(map.get("FTABLE12"));
                // Example: a row whose ftable12 is 1543335746595744768 gets amount field
                // 1543335746671242291; an unmatched table yields 0, and that 0 is still written.
                long famountfield = this.getAmountField(ftable12);
                List<String> condition = this.condition(ftable12, ffiltercondition, fconditionjson);
                // Parameter order must match the placeholders of the update statement: filter
                // text, filter JSON, amount field, entry id.
                Object[] objects = {condition.get(0), condition.get(1), famountfield, Long.valueOf(fentryid)};
                paramList.add(objects);
            }
        }
        // With no qualifying rows nothing is written and no transaction is opened.
        if (paramList.size() > 0) {
            // The batch runs in its own new transaction; on failure it is marked for rollback and
            // rethrown, so beforeExecuteSqlWithResult records the error.
            try (TXHandle h = TX.requiresNew();) {
                try {
                    DBUtils.executeBatch("update t_tcvat_income_entry set ffiltercondition=?, fconditionjson=?, famountfield12=?,fdatatype12='zjqs',fdatadirection12='positive' where fentryid=?;", paramList);
                } catch (Exception e) {
                    LOGGER.error(e);
                    h.markRollback();
                    throw new RuntimeException(e);
                }
            }
        }
    }

    /**
     * Only two table ids are recognised; any other value returns 0, including the text "null" that
     * String.valueOf produces for a missing ftable12.
     */
    public long getAmountField(String table) {
        //表 销项发票 -销项普票
        if ("1543335746595744768".equals(table)) {
            return 1543335746671242291L;//总金额
        } else if ("1163062995127970816".equals(table)) {
            return 1163062995136359509L;//价税合计
        }
        return 0;
    }

    public List<Map<String, Object>> getIncomeInvoiceentity() {
        // The update later sets fdatatype12 to 'zjqs', so rows already processed no longer match
        // this where clause on a rerun.
        String sql = "select fentryid, ffiltercondition, fconditionjson,ftable12 from t_tcvat_income_entry where fdatatype12 = '' or fdatatype12 = ' ' or fdatatype12 is null;";
        List<Map<String, Object>> query = DBUtils.query(sql);
        return query;
    }

    /**
     * Returns a two-element list, filter text first and filter JSON second, which update reads by
     * index. If the existing filter text is not blank, the table's fixed conditions are put in
     * front of it and fixed filter-row JSON objects are spliced into the existing JSON. If it is
     * blank, both values are replaced by complete fixed values. For a table id matching neither
     * branch the text is unchanged, and in the non-blank case the JSON is split and rejoined
     * around an empty insert.
     */
    public List<String> condition(String table, String ffiltercondition, String fconditionjson) {
        List<String> result = new ArrayList<>();
        if (StringUtil.isNotBlank(ffiltercondition)) {
            String str = "";
            if ("1163062995127970816".equals(table)) { //销项发票-增值税发票（数电，增值税，数电专票）
                // The localized template places the fixed conditions before %s, so the existing
                // filter text ends up last, joined by the conjunction inside the template.
                ffiltercondition = String.format(ResManager.loadKDString("发票类型.名称 在……中 增值税电子专用发票;增值税专用发票;数电票（增值税专用发票）  并且            发票状态 在……中 正常;红冲  并且    %s", "TcvatIncomeInvoiceUpgradeService_0", "taxc-tcvat"), ffiltercondition);//公式
                // Each fixed row fragment ends with a comma so it can sit directly before the
                // first existing element of the array it is spliced into.
                str = "{\"BaseDataIds\":[{\"_Type_\":\"FilterValue\",\"Value\":\"961639304377984000\",\"Id\":\"3QKIGEK3=SEJ\"},{\"_Type_\":\"FilterValue\",\"Value\":\"961640097369875456\",\"Id\":\"3QKIGEK38PMS\"},{\"_Type_\":\"FilterValue\",\"Value\":\"1376129725579325440\",\"Id\":\"3QKIGEK3=SEK\"}],\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"增值税电子专用发票\",\"Id\":\"3QKIGEK38PMQ\"},{\"_Type_\":\"FilterValue\",\"Value\":\"增值税专用发票\",\"Id\":\"3QKIGEK3=SEI\"},{\"_Type_\":\"FilterValue\",\"Value\":\"数电票（增值税专用发票）\",\"Id\":\"3QKIGEK38PMR\"}],\"CompareType\":\"17\",\"Id\":\"3QKIGEK3=SEH\",\"Logic\":\"0\",\"FieldName\":\"baseinvoicetype.name\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"0\",\"Id\":\"3QKIGEK3=SEL\"},{\"_Type_\":\"FilterValue\",\"Value\":\"3\",\"Id\":\"3QKIGEK38PMU\"}],\"CompareType\":\"17\",\"Id\":\"3QKIGEK38PMT\",\"Logic\":\"0\",\"FieldName\":\"invoicestatus\"},";
            } else if ("1543335746595744768".equals(table)) {  //销项发票-销项普票
                ffiltercondition = String.format(ResManager.loadKDString("发票状态 在……中 正常;红冲  并且            %s", "TcvatIncomeInvoiceUpgradeService_1", "taxc-tcvat"), ffiltercondition);
                str = "{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"0\",\"Id\":\"3QRZOZ8Z3HB+\"},{\"_Type_\":\"FilterValue\",\"Value\":\"3\",\"Id\":\"3QRZOZ8Z5KT0\"}],\"CompareType\":\"17\",\"Id\":\"3QRZOZ8Z5KT/\",\"Logic\":\"0\",\"FieldName\":\"invoicestatus\"},";
            }
            StringBuilder stringBuilder = new StringBuilder();
            // Splitting at the first '[' keeps everything up to and including that bracket in str1
            // and the rest in str2, so str becomes the first array elements. Example:
            // '{"FilterRow":[X]}' becomes '{"FilterRow":[' + str + 'X]}'.
            String str1 = fconditionjson.substring(0, fconditionjson.indexOf("[") + 1);
            String str2 = fconditionjson.substring(fconditionjson.indexOf("[") + 1);
            stringBuilder.append(str1);
            stringBuilder.append(str);
            stringBuilder.append(str2);
            fconditionjson = stringBuilder.toString();
        } else {
            // With no existing filter text, the JSON is not merged but replaced by a complete
            // FilterCondition document that holds only the fixed rows for the table.
            if ("1163062995127970816".equals(table)) {
                ffiltercondition = ResManager.loadKDString("发票类型.名称 在……中 增值税电子专用发票;增值税专用发票;数电票（增值税专用发票）  并且            发票状态 在……中 正常;红冲  ", "TcvatIncomeInvoiceUpgradeService_2", "taxc-tcvat");//公式
                fconditionjson = "{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"BaseDataIds\":[{\"_Type_\":\"FilterValue\",\"Value\":\"961639304377984000\",\"Id\":\"3PKLSCPZ04=T\"},{\"_Type_\":\"FilterValue\",\"Value\":\"961640097369875456\",\"Id\":\"3PKLSCPZ272K\"},{\"_Type_\":\"FilterValue\",\"Value\":\"1376129725579325440\",\"Id\":\"3PKLSCPZ04=U\"}],\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"增值税电子专用发票\",\"Id\":\"3PKLSCPZ272I\"},{\"_Type_\":\"FilterValue\",\"Value\":\"增值税专用发票\",\"Id\":\"3PKLSCPZ04=S\"},{\"_Type_\":\"FilterValue\",\"Value\":\"数电票（增值税专用发票）\",\"Id\":\"3PKLSCPZ272J\"}],\"CompareType\":\"17\",\"Id\":\"3PKLSCPZ04=R\",\"Logic\":\"0\",\"FieldName\":\"baseinvoicetype.name\"},{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"0\",\"Id\":\"3PKLSCPZ04=V\"},{\"_Type_\":\"FilterValue\",\"Value\":\"3\",\"Id\":\"3PKLSCPZ272M\"}],\"CompareType\":\"17\",\"Id\":\"3PKLSCPZ272L\",\"Logic\":\"0\",\"FieldName\":\"invoicestatus\"}]}";
            } else if ("1543335746595744768".equals(table)) {
                ffiltercondition = ResManager.loadKDString("发票状态 在……中 正常;红冲  ", "TcvatIncomeInvoiceUpgradeService_3", "taxc-tcvat");//公式
                fconditionjson = "{\"_Type_\":\"FilterCondition\",\"FilterRow\":[{\"_Type_\":\"SimpleFilterRow\",\"RightBracket\":\"\",\"LeftBracket\":\"\",\"Value\":[{\"_Type_\":\"FilterValue\",\"Value\":\"0\",\"Id\":\"3QS+AHVRXY4U\"},{\"_Type_\":\"FilterValue\",\"Value\":\"3\",\"Id\":\"3QS+AHVRVUOU\"}],\"CompareType\":\"17\",\"Id\":\"3QS+AHVRVUOT\",\"Logic\":\"0\",\"FieldName\":\"invoicestatus\"}]}";
            }
        }
        result.add(ffiltercondition);
        result.add(fconditionjson);
        return result;
    }

}
