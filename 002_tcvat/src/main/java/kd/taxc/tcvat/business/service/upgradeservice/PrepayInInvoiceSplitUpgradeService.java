/*
 * Copies the split value of invoice-project relation rows onto the matching ordinary and special
 * invoices, keyed by invoice id. Only relation rows whose base invoice type number is 1 to 4 and
 * whose split does not yet start with "updated" are used. beforeExecuteSqlWithResult runs update,
 * turns any throwable into a failed UpgradeResult that carries the stack trace, and otherwise
 * reports success. update checks that all three entities exist, builds the id-to-split map, loads
 * both invoice kinds by those ids and saves them in one transaction.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;

/**
 * 将主动关联表中的拆分与发票关联，拆分字段赋值到普票专票中
 */
public class PrepayInInvoiceSplitUpgradeService extends AbstractUpgradeFormPlugin {

    private static final Log LOGGER = LogFactory.getLog(PrepayInInvoiceSplitUpgradeService.class);
    private static final String TIL_IN_INVOICE_PROJECT = "til_in_invoice_project";
    private static final String RIM_INV_ORDINARY = "rim_inv_ordinary";
    private static final String RIM_INV_SPECIAL = "rim_inv_special";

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
            update();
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

    public void update() {
        List<String> entityNameList = Arrays.asList(TIL_IN_INVOICE_PROJECT, RIM_INV_ORDINARY, RIM_INV_SPECIAL);
        for (String number : entityNameList) {
            Boolean isExist = super.metaIsExist(number);
            // One missing entity ends the run with only an error log, so update returns normally
            // and the result still reports success.
            if (!isExist) {
                addLog(ERROR, String.format("The %s is not exist!", number));
                return;
            }
        }
        QFilter q1 = new QFilter("split", "not like", "updated%");
        QFilter q2 = new QFilter("baseinvoicetype.number", "in", Arrays.asList("1", "2", "3", "4"));
        DynamicObject[] load = BusinessDataServiceHelper.load(TIL_IN_INVOICE_PROJECT,
                "split,invoiceid", new QFilter[]{q1,q2});
        // When two rows share an invoiceid, the first split seen is kept; for example (7,"a") and
        // (7,"b") give 7 -> "a". invoiceid must be non-null, since Long.valueOf cannot parse null.
        Map<Long, String> collect = Arrays.stream(load).collect(Collectors.toMap(e -> Long.valueOf(e.getString("invoiceid")), e -> e.getString("split"), (k1,k2) -> k1));
        Set<Long> invoiceids = collect.keySet();
        DynamicObject[] ordinaryInvoices = BusinessDataServiceHelper.load(RIM_INV_ORDINARY,
                "id,split",  new QFilter[]{new QFilter("id", "in", invoiceids)});
        DynamicObject[] specialInvoices = BusinessDataServiceHelper.load(RIM_INV_SPECIAL,
                "id,split",  new QFilter[]{new QFilter("id", "in", invoiceids)});
        // Every loaded invoice was selected by an id from the map, so the fallback applies only
        // when the stored split is null, and such a split is written as a single space.
        Arrays.stream(ordinaryInvoices).forEach(e -> e.set("split", collect.get(e.getLong("id"))!=null?collect.get(e.getLong("id")): " "));
        Arrays.stream(specialInvoices).forEach(e -> e.set("split", collect.get(e.getLong("id"))!=null?collect.get(e.getLong("id")): " "));
        // Both saves share one required transaction, and any throwable marks it for rollback and
        // is rethrown. Both saves are therefore undone together, and the caller records the
        // failure.
        try (TXHandle h = TX.required()) {
            try {
                SaveServiceHelper.save(ordinaryInvoices);
                SaveServiceHelper.save(specialInvoices);
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }
    }
}
