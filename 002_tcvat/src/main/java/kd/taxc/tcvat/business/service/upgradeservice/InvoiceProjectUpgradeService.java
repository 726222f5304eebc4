/*
 * Rebuilds deduction figures on special and ordinary input invoices from the deduction entries of
 * prepayment applications. update sums dcurrentdeduct per invoice id and type, and sorts ids into
 * a special or ordinary group by matching the type against fixed ids. It then sets each matching
 * rim_inv_special or rim_inv_ordinary record's total_deduct to that sum, with available and
 * remaining amounts set to total_amount minus the sum. Records outside their group that show a
 * nonzero total_deduct have all four deduction fields zeroed. All four arrays are saved in one new
 * transaction, and beforeExecuteSqlWithResult turns any failure into a failed UpgradeResult.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;

/**
 * 按预缴申请的抵扣明细重算进项专票、普票的抵扣金额，其余已抵扣的发票清零
 */
public class InvoiceProjectUpgradeService extends AbstractUpgradeFormPlugin {

    private static final Log LOGGER = LogFactory.getLog(InvoiceProjectUpgradeService.class);

    @Override
    protected IUpgradeService getService() {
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
        try {
            this.update();
        } catch (Throwable t) {
            success = false;
            log = currentData + '\n' + ERROR_INFO + '\n';
            info = currentData + '\n' + getStackTraceMessage(t);
            LOGGER.error(ERROR_INFO, t);
        }
        addLog(INFO, String.format("DATA UPGRADE END,USE TIME(MS)：%S", System.currentTimeMillis() - l));
        logs.append(log);
        logs.append('\n');
        result.setLog(logs.toString());
        result.setSuccess(success);
        result.setEl("");
        result.setErrorInfo(info);
        return result;
    }

    private void update() throws Exception {
        List<Long> ids = new ArrayList<>();
        List<Long> rids = new ArrayList<>();
        Map<Long,BigDecimal> rmap = new HashMap<>();
        Map<Long,BigDecimal> map = new HashMap<>();
        // Loads the deduction entries of every prepayment application, since the filter array is
        // empty; the issue-time ordering has no effect on the sums below.
        DataSet dataSet = QueryServiceHelper.queryDataSet(this.getClass().getName(), "tcvat_prepay_application",
                "deductentry.dinvoiceid as dinvoiceid,deductentry.dinvoicetype as dinvoicetype,deductentry.dcurrentdeduct as dcurrentdeduct",
                new QFilter[]{}, "deductentry.dissuetime");
        // Example: entries of 100 and 50 with the same invoice id and type collapse into one row
        // whose dcurrentdeduct is 150.
        DataSet rows = dataSet.executeSql("select dinvoiceid, dinvoicetype, sum(dcurrentdeduct) as dcurrentdeduct " +
                "group by dinvoiceid,dinvoicetype");
        while(rows.hasNext()){
            Row next = rows.next();
            Long dinvoiceid = next.getLong("dinvoiceid");
            BigDecimal dcurrentdeduct = next.getBigDecimal("dcurrentdeduct");
            String dinvoicetype = next.getString("dinvoicetype");
            // Rows whose type matches neither pair of ids are skipped, so their invoices join
            // neither group.
            if ("961639304377984000".equals(dinvoicetype) || "961640097369875456".equals(dinvoicetype)) {
                ids.add(dinvoiceid);//改专票
                map.put(dinvoiceid,dcurrentdeduct);
            }
            if ("961634333825754112".equals(dinvoicetype) || "961639799666521088".equals(dinvoicetype)) {
                rids.add(dinvoiceid);//改普票
                rmap.put(dinvoiceid,dcurrentdeduct);
            }
        }
        QFilter idsFilter = new QFilter("id", "in", ids);
        QFilter ridsFilter = new QFilter("id", "in", rids);
        DynamicObject[] arrayObject = BusinessDataServiceHelper.load("rim_inv_special",
                "id,total_amount,total_deduct,avail_deduct,current_deduct,remain_deduct", new QFilter[]{idsFilter});
        DynamicObject[] rarrayObject = BusinessDataServiceHelper.load("rim_inv_ordinary",
                "id,total_amount,total_deduct,avail_deduct,current_deduct,remain_deduct", new QFilter[]{ridsFilter});
        changedValue(arrayObject,map);
        changedValue(rarrayObject,rmap);

        //改变发票中的已扣抵，本次，可扣，余额
        QFilter total_deductFilter = new QFilter("total_deduct", "!=", BigDecimal.ZERO);
        // The not-in filters keep the records just recalculated out of the zeroing pass. The
        // nonzero total_deduct filter limits that pass to records that currently show a deduction.
        QFilter idsFilter1 = new QFilter("id", "not in", ids);
        QFilter rFilter1 = new QFilter("id", "not in", rids);
        DynamicObject[] arrayObject1 = BusinessDataServiceHelper.load("rim_inv_special",
                "id,total_amount,total_deduct,avail_deduct,current_deduct,remain_deduct", new QFilter[]{total_deductFilter,idsFilter1});
        DynamicObject[] arrayObject11 = BusinessDataServiceHelper.load("rim_inv_ordinary",
                "id,total_amount,total_deduct,avail_deduct,current_deduct,remain_deduct", new QFilter[]{total_deductFilter,rFilter1});
        changedValue(arrayObject1);
        changedValue(arrayObject11);
        // Because all four saves share one new transaction, a failure in any of them marks the
        // whole transaction for rollback; the exception is wrapped and rethrown for
        // beforeExecuteSqlWithResult to report.
        try (TXHandle h = TX.requiresNew();) {
            try {
                SaveServiceHelper.update(arrayObject);
                SaveServiceHelper.update(rarrayObject);
                SaveServiceHelper.update(arrayObject1);
                SaveServiceHelper.update(arrayObject11);
            } catch (Exception e) {
                h.markRollback();
                throw new Exception(e);
            }
        }
    }

    /**
     * Each loaded id comes from the list built alongside map, so the lookup returns that invoice's
     * summed deduction. Example: total_amount 1000 with a summed deduction of 300 gives
     * total_deduct 300, avail_deduct and remain_deduct 700, and current_deduct 0.
     */
    private void changedValue(DynamicObject[] arrayObject,Map<Long,BigDecimal> map){
        for (int i = 0; i < arrayObject.length; i++) {
            BigDecimal currentDeduct = map.get(arrayObject[i].getLong("id"));
            BigDecimal totalAmount=arrayObject[i].getBigDecimal("total_amount");
            arrayObject[i].set("total_deduct",currentDeduct);
            arrayObject[i].set("avail_deduct",totalAmount.subtract(currentDeduct));
            arrayObject[i].set("current_deduct",BigDecimal.ZERO);
            arrayObject[i].set("remain_deduct",totalAmount.subtract(currentDeduct));
        }
    }
    /**
     * Used for records with no deduction entry in their group: all four deduction fields become
     * zero, and total_amount is left as it is.
     */
    private void changedValue(DynamicObject[] arrayObject){
        for (int i = 0; i < arrayObject.length; i++) {
            arrayObject[i].set("total_deduct",BigDecimal.ZERO);
            arrayObject[i].set("avail_deduct",BigDecimal.ZERO);
            arrayObject[i].set("current_deduct",BigDecimal.ZERO);
            arrayObject[i].set("remain_deduct",BigDecimal.ZERO);
        }
    }
}
