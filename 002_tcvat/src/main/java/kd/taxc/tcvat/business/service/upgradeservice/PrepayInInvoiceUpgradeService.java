/*
 * Links base invoices to projects through prepay invoice-project relation rows, one invoice kind
 * at a time: ordinary (type numbers 1 and 3), special (2 and 4) and electric (26 and 27). For each
 * kind, saveData pages through relations with getCollection and maps the relation's invoice id to
 * its base project id. It resolves those ids to serial numbers in the kind's entity and sets
 * project on rim_invoice rows with that serial number whose project is still 0. Each page is saved
 * in its own new transaction together with its relations, whose split is prefixed with "updated"
 * so later runs skip them.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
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

public class PrepayInInvoiceUpgradeService extends AbstractUpgradeFormPlugin {
    private static final Log LOGGER = LogFactory.getLog(PrepayInInvoiceUpgradeService.class);
    private static final String ENTITY_INVOICE_PROJECT = "til_in_invoice_project";
    private static final String RIM_INVOICE = "rim_invoice";
    private static final String RIM_INV_ORDINARY = "rim_inv_ordinary";
    private static final String RIM_INV_SPECIAL = "rim_inv_special";
    private static final String RIM_INV_ELECTRIC = "rim_inv_electric";
    /**
     * Rows read per page; a page shorter than this ends the paging loop.
     */
    private static final int PAGE_SIZE = 300;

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
        List<String> entityNameList = Arrays.asList(ENTITY_INVOICE_PROJECT, RIM_INVOICE, RIM_INV_ORDINARY, RIM_INV_SPECIAL,RIM_INV_ELECTRIC);
        for (String number : entityNameList) {
            Boolean isExist = super.metaIsExist(number);
            if (!isExist) {
                // A missing entity stops the run before any invoice kind is processed, and the
                // result still reports success.
                addLog(ERROR, String.format("The %s is not exist!", number));
                return;
            }
        }
        // The kinds run in this order, and each saveData call starts paging again from id 0.
        saveData(RIM_INV_ORDINARY, "1", "3");
        saveData(RIM_INV_SPECIAL, "2", "4");
        saveData(RIM_INV_ELECTRIC, "26", "27");
    }

    public DynamicObject[] getCollection(Long lastId, String number1, String number2) {
        QFilter q1 = new QFilter("baseinvoicetype.number", "in", Arrays.asList(number1, number2));
        // Marked rows carry exactly one of these three values, e.g. split "true" becomes
        // "updatedtrue", so a rerun does not load them again.
        QFilter q2 = new QFilter("split", "not in", Arrays.asList("updated", "updatedtrue", "updatedfalse"));
        // Keyset paging: rows are ordered by id and only ids above the last one seen are read, so
        // marking rows in one page does not shift the later pages.
        QFilter q3 = new QFilter("id", ">", lastId);
        DynamicObject[] load = BusinessDataServiceHelper.load(ENTITY_INVOICE_PROJECT,
                "split,invoiceid,project,project.baseproject", new QFilter[]{q1,q2,q3}, "id", 0, PAGE_SIZE);
        return load;
    }

    public void saveData(String entity, String number1, String number2) {
        Long lastId = 0L;
        DynamicObject[] relationCollection = getCollection(lastId, number1, number2);
        while (relationCollection.length > 0) {
            // Relations sharing an invoice id keep the first project found; a null invoiceid is
            // mapped under 0.
            Map<Long, Long> invoiceProjectMap = Arrays.stream(relationCollection).collect(Collectors.toMap(
                    e -> Long.valueOf(e.getString("invoiceid") == null ? "0" : e.getString("invoiceid")),
                    e -> e.getDynamicObject("project").getDynamicObject("baseproject").getLong("id"), (k1,k2) -> k1));
            DynamicObjectCollection subentity = QueryServiceHelper.query(entity,
                    "id,serial_no", new QFilter[]{new QFilter("id", "in", invoiceProjectMap.keySet())});
            // serial_no values must be distinct within a page, because this toMap has no merge
            // function and throws on a repeated key.
            Map<String, Long> serialProjectMap = subentity.stream().collect(Collectors.toMap(e -> e.getString("serial_no"),
                    e -> invoiceProjectMap.get(e.getLong("id"))));
            DynamicObject[] invoices = BusinessDataServiceHelper.load(RIM_INVOICE,
                    "project,serial_no", new QFilter[]{new QFilter("serial_no", "in", serialProjectMap.keySet()).
                    and("project", "=", 0L)});
            Arrays.stream(invoices).forEach(e -> e.set("project", serialProjectMap.get(e.getString("serial_no"))));
            // 标记已处理的关联记录，避免重复升级
            Arrays.stream(relationCollection).forEach(e -> e.set("split", "updated" + e.getString("split")));
            // requiresNew gives each page its own transaction. A failing page is rolled back and
            // only logged, paging goes on, and earlier pages stay committed.
            try (TXHandle h = TX.requiresNew()) {
                try {
                    SaveServiceHelper.save(invoices);
                    SaveServiceHelper.save(relationCollection);
                } catch (Exception e) {
                    h.markRollback();
                    addLog(ERROR, String.format("%s update error! %s", entity, e));
                }
            }
            // With 650 matching rows the pages hold 300, 300 and 50, and the loop stops after the
            // 50. With exactly 600, the third query returns nothing and the while test ends the
            // loop.
            if (relationCollection.length != PAGE_SIZE) {
                break;
            }
            lastId = relationCollection[relationCollection.length - 1].getLong("id");
            relationCollection = getCollection(lastId, number1, number2);
        }
    }
}
