/*
 * Adds rows 31 to 33 to t_tcvat_zlb_ybnsr for each fsbbid that has no row 34 yet, and renumbers
 * that fsbbid's existing row 31 to 34. update first reads the row-30 values and the row-30 ybxm
 * history entries of those fsbbids. In one new transaction it then renumbers the old row 31 and
 * inserts a new row 31 copying row 30's ybxm and jzjtxm. It also inserts zero-valued rows 32 and
 * 33, and copies the history entries onto cell tcvat_zlb_ybnsr_31_ybxm. beforeExecuteSqlWithResult
 * wraps this and reports any error as a failed UpgradeResult.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.db.DBUtils;

public class DraftYbnsrZlbUpgradeService extends AbstractUpgradeFormPlugin {
    private static final Log LOGGER = LogFactory.getLog(DraftYbnsrZlbUpgradeService.class);

    @Override
    protected IUpgradeService getService() {
        return this;
    }

    @Override
    protected Log getLogger() {
        return LOGGER;
    }

    /**
     * Errors become success=false, with currentData and the stack trace as error info, and the
     * elapsed time is logged in every case.
     */
    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        boolean success = true;
        String log = SUCCESS_INFO;
        String info = SUCCESS_INFO;
        addLog(INFO, "DATA UPGRADE START");
        long startTime = System.currentTimeMillis();
        try {
            update();
        } catch (Throwable t) {
            success = false;
            log = currentData + '\n' + ERROR_INFO + '\n';
            info = currentData + '\n' + getStackTraceMessage(t);
            LOGGER.error(ERROR_INFO, t);
        }
        addLog(INFO, String.format("DATA UPGRADE END,USE TIME(MS)：%S", System.currentTimeMillis() - startTime));
        logs.append(log);
        logs.append('\n');
        result.setLog(logs.toString());
        result.setSuccess(success);
        result.setEl("");
        result.setErrorInfo(info);
        return result;
    }

    private void update() {
        // Selects only fsbbids with no row 34 at all. Their row 30 supplies the amounts for the
        // new row 31.
        String sql = "select fsbbid,fybxm,fjzjtxm from t_tcvat_zlb_ybnsr where fsbbid not in (select fsbbid from t_tcvat_zlb_ybnsr where fewblxh='34') and fewblxh='30'";
        // Reads history entries of row 30's ybxm cell for the same fsbbids. fcellid is selected,
        // but the copies get a fixed cell id.
        String his = "select fcellid,fsbbid,ftargetvalue,fremark,fmodifytype,foriginalvalue,fmodifierfield,fmodifydatefield from t_tctb_declare_his where fsbbid not in (select fsbbid from t_tcvat_zlb_ybnsr where fewblxh='34') and fcellid ='tcvat_zlb_ybnsr_30_ybxm'";
        // Renumbers row 31 to 34 only where the fsbbid still lacks a row 34, so fsbbids that
        // already have one keep their rows.
        String updSql = "update t_tcvat_zlb_ybnsr set fewblxh='34' where fewblxh='31' and fsbbid not in (select t1.fsbbid from (select fsbbid from t_tcvat_zlb_ybnsr where fewblxh='34') t1)";
        addLog(INFO, sql);
        long startTime = System.currentTimeMillis();
        List<Map<String, Object>> preProjects = DBUtils.query(sql);
        long endTime = System.currentTimeMillis();
        addLog(INFO, String.format("The result size is %d, use time %d", preProjects.size(), endTime - startTime));
        addLog(INFO, his);
        startTime = System.currentTimeMillis();
        List<Map<String, Object>> hisProjects = DBUtils.query(his);
        endTime = System.currentTimeMillis();
        addLog(INFO, String.format("The his result size is %d, use time %d", hisProjects.size(), endTime - startTime));
        // Three new rows are built per row-30 result, so two fsbbids give six objects.
        List<DynamicObject> saveObjs = new ArrayList<>(preProjects.size());
        for (Map<String, Object> preProject : preProjects) {
            Object fsbbid = preProject.get("FSBBID");
            Object fybxm = preProject.get("FYBXM");
            Object fzjztxm = preProject.get("FJZJTXM");

            DynamicObject dyo = BusinessDataServiceHelper.newDynamicObject("tcvat_zlb_ybnsr");
            dyo.set("sbbid", fsbbid);
            dyo.set("ybxm", fybxm);
            dyo.set("jzjtxm", fzjztxm);
            // The new row 31 takes row 30's amounts and is the only new row given a name, loaded
            // as a localised string.
            dyo.set("ewblxh", "31");
            dyo.set("ewblname", ResManager.loadKDString("其中：①分次预缴税额", "DraftYbnsrZlbUpgradeService_0", "taxc-tcvat", new Object[0]));
            saveObjs.add(dyo);

            // Rows 32 and 33 start with zero in both columns and no name.
            DynamicObject dyo32 = BusinessDataServiceHelper.newDynamicObject("tcvat_zlb_ybnsr");
            dyo32.set("sbbid", fsbbid);
            dyo32.set("ybxm", BigDecimal.ZERO);
            dyo32.set("jzjtxm", BigDecimal.ZERO);
            dyo32.set("ewblxh", "32");
            saveObjs.add(dyo32);

            DynamicObject dyo33 = BusinessDataServiceHelper.newDynamicObject("tcvat_zlb_ybnsr");
            dyo33.set("sbbid", fsbbid);
            dyo33.set("ybxm", BigDecimal.ZERO);
            dyo33.set("jzjtxm", BigDecimal.ZERO);
            dyo33.set("ewblxh", "33");
            saveObjs.add(dyo33);
        }

        // Each entry is copied, not moved. The new object keeps the target value, original value,
        // remark, modify type and modifier fields but points at cell 31's ybxm, and the row-30
        // entries stay as they are.
        DynamicObject[] savHisObjs = hisProjects.stream().map(m -> {
            DynamicObject dyo = BusinessDataServiceHelper.newDynamicObject("tctb_declare_his");
            Object fsbbid = m.get("FSBBID");
            Object ftargetvalue = m.get("FTARGETVALUE");
            Object fremark = m.get("FREMARK");
            Object fmodifytype = m.get("FMODIFYTYPE");
            Object foriginalvalue = m.get("FORIGINALVALUE");
            Object fmodifierfield = m.get("FMODIFIERFIELD");
            Object fmodifydatefield = m.get("FMODIFYDATEFIELD");
            dyo.set("cellid", "tcvat_zlb_ybnsr_31_ybxm");
            dyo.set("sbbid", fsbbid);
            dyo.set("targetvalue", ftargetvalue);
            dyo.set("remark", fremark);
            dyo.set("modifytype", fmodifytype);
            dyo.set("originalvalue", foriginalvalue);
            dyo.set("modifierfield", fmodifierfield);
            dyo.set("modifydatefield", fmodifydatefield);
            return dyo;
        }).toArray(DynamicObject[]::new);


        try (TXHandle txHandle = TX.requiresNew()) {
            try {
                addLog(INFO, updSql);
                startTime = System.currentTimeMillis();
                // The reads above run before this renumbering, since afterwards any fsbbid with a
                // row 31 would have a row 34 and fail their filter. The saves run after it,
                // because the new row 31 would otherwise also match fewblxh='31' with no row 34
                // and be renumbered.
                DBUtils.execute(updSql);
                endTime = System.currentTimeMillis();
                addLog(INFO, String.format("The result, use time %d", endTime - startTime));
                // Each save is skipped when its array is empty, so SaveServiceHelper never
                // receives an empty array.
                if (saveObjs.size() > 0) {
                    long saveZlbStart = System.currentTimeMillis();
                    addLog(INFO, String.format("Start insert zlb size is %d", saveObjs.size()));
                    SaveServiceHelper.save(saveObjs.toArray(new DynamicObject[0]));
                    long saveZlbEnd = System.currentTimeMillis();
                    addLog(INFO, String.format("insert zlb use time %d", saveZlbEnd - saveZlbStart));
                }
                if (savHisObjs.length > 0) {
                    long saveHisStart = System.currentTimeMillis();
                    addLog(INFO, String.format("Start insert his size is %d", savHisObjs.length));
                    SaveServiceHelper.save(savHisObjs);
                    long saveHisEnd = System.currentTimeMillis();
                    addLog(INFO, String.format("insert his use time %d", saveHisEnd - saveHisStart));
                }
            } catch (Throwable t) {
                // A failure in the update or in either save rolls all of them back together, and
                // the error is rethrown to the wrapper.
                txHandle.markRollback();
                LOGGER.error(ERROR_INFO, t);
                throw t;
            }
        }
    }
}
