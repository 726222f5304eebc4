/*
 * Sets deduction amounts on the ordinary, special and electric invoice tables with plain SQL on
 * the taxc route. A row is affected when its total and remaining deductions are both 0 and a
 * t_rim_invoice row with a non-zero project shares its serial number. For such a row, the
 * available and remaining deductions are set to the total amount. The statements run only when all
 * four tables exist; otherwise only an error is logged and the upgrade still reports success.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;

public class PrepayInvoiceDeductUpgradeService extends AbstractUpgradeFormPlugin {
    private static final Log LOGGER = LogFactory.getLog(PrepayInvoiceDeductUpgradeService.class);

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
        // All four tables are checked up front, so no statement runs against a schema that has
        // only some of them.
        if(DB.exitsTable(DBRoute.of("taxc"), "t_rim_invoice") && DB.exitsTable(DBRoute.of("taxc"), "t_rim_inv_ordinary")
                && DB.exitsTable(DBRoute.of("taxc"), "t_rim_inv_special") && DB.exitsTable(DBRoute.of("taxc"), "t_rim_inv_electric")){
            // Example: a row with ftotal_amount 100 and both deductions 0 gets favail_deduct 100
            // and fremain_deduct 100. On a rerun its fremain_deduct is no longer 0, so the row is
            // skipped.
            String sql1 = "update t_rim_inv_ordinary s set favail_deduct=ftotal_amount, fremain_deduct=ftotal_amount where ftotal_deduct=0 and fremain_deduct=0 and exists (select m.fserial_no from t_rim_invoice m where m.fserial_no=s.fserial_no and m.fproject!=0)";
            String sql2 = "update t_rim_inv_special s set favail_deduct=ftotal_amount, fremain_deduct=ftotal_amount where ftotal_deduct=0 and fremain_deduct=0 and exists (select m.fserial_no from t_rim_invoice m where m.fserial_no=s.fserial_no and m.fproject!=0)";
            String sql3 = "update t_rim_inv_electric s set favail_deduct=ftotal_amount, fremain_deduct=ftotal_amount where ftotal_deduct=0 and fremain_deduct=0 and exists (select m.fserial_no from t_rim_invoice m where m.fserial_no=s.fserial_no and m.fproject!=0)";
            // The statements run one after another; if one throws, the later ones do not run and
            // beforeExecuteSqlWithResult reports the failure.
            DB.execute(DBRoute.of("taxc"), sql1);
            DB.execute(DBRoute.of("taxc"), sql2);
            DB.execute(DBRoute.of("taxc"), sql3);
        } else {
            LOGGER.error("table not exists");
        }
    }
}
