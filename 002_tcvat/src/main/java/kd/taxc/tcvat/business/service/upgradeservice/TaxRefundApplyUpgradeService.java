/*
 * Copies submitted tax-refund application declarations into t_tpo_tax_refund_info during an
 * upgrade. beforeExecuteSqlWithResult returns at once unless all three tables exist. It runs the
 * copy only while isRefundUpdated finds no tcvat_taxrefund rows in the target, so a completed run
 * is not repeated. dealParams turns each joined row from t_tpo_declare_main_tsd and
 * t_tcvat_refund_apply into an 18-value parameter array, and all arrays are inserted in one batch
 * after the loop. The taxoffices map caches the tax office per org id across the rows of one run.
 */
package kd.taxc.tcvat.business.service.upgradeservice;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.upgrade.AbstractUpgradeFormPlugin;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.tcvat.business.service.jzjt.JzjtService;

/**
 * 留抵退税退税申请表历史数据升级
 */
public class TaxRefundApplyUpgradeService extends AbstractUpgradeFormPlugin {
    private Log LOGGER = LogFactory.getLog(TaxRefundApplyUpgradeService.class);

    private String TAXC = "taxc";

    private JzjtService jzjtService = new JzjtService();

    private Map<Long,Long> taxoffices = new HashMap<>();

    @Override
    public UpgradeResult beforeExecuteSqlWithResult(String ver, String iteration, String dbKey, String sqlFileName) {
        UpgradeResult result = new UpgradeResult();
        // The result starts as success; the catch below changes only the log text, so a failed
        // upgrade still reports success.
        result.setSuccess(true);
        result.setLog(ResManager.loadKDString("增值税：留抵退税退税申请表历史数据升级处理成功！", "TaxRefundApplyUpgradeService_0", "taxc-tcvat", new Object[0]));
        try {
            LOGGER.info("开始执行增值税：留抵退税退税申请表历史数据升级===>>>>>>");
            // If any of the three tables is missing, the success result is returned with nothing
            // done.
            if(!DB.exitsTable(DBRoute.of(TAXC),"t_tpo_tax_refund_info") || !DB.exitsTable(DBRoute.of(TAXC),"t_tcvat_refund_apply") || !DB.exitsTable(DBRoute.of(TAXC),"t_tpo_declare_main_tsd")){
                return result;
            }
            if(isRefundUpdated()){
                LOGGER.info("存在需要升级的留抵退税退税申请表历史数据===>>>>>>");
                // Only submitted (fbillstatus 'C') refund declarations of tax type '0' whose stage
                // is 'ysq' or 'yts' are copied; dealParams branches on those two stage values.
                String query = "select d.fskssqq,d.fskssqz,d.forgid,d.fbillno,a.fbqsqthdclldse,a.fbqsqthdzlldse,a.fbljd from t_tpo_declare_main_tsd d inner join t_tcvat_refund_apply a on d.fid = a.fid where ftemplatetype = 'tcvat_taxrefund' and ftaxtype = '0' and fbillstatus = 'C' and a.fbljd in ('ysq','yts');";
                DataSet dataSet = DBUtils.queryDataSet("TaxRefundApplyUpgradeService",query,null);
                List<Object[]> insertParams = new ArrayList<>(32);
                // The cache is emptied before the loop, so each run starts with no cached tax
                // offices.
                taxoffices = new HashMap<>();
                while(dataSet.hasNext()){
                    Row next = dataSet.next();
                    Object[] objects = dealParams(next);
                    insertParams.add(objects);
                }
                LOGGER.info("存在需要升级的留抵退税退税申请表历史数据个数为"+insertParams.size());
                String insert = "INSERT INTO t_tpo_tax_refund_info (fid,forgid,fbillno,fbillstatus,fmodifytime,fcreatetime,fstartdate,fenddate,ftaxcategory,fcurrency,ftaxoffice,frefundableamount,factualrefundamount,fdeclaretype,fdeclarenum,fdatasource,ftaxrefundstatus,fisvoucher) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?); ";
                // An empty list skips the batch call; otherwise the count is the length of the
                // array the batch returns. Inserts start only after every row is mapped, so an
                // exception in dealParams leaves the target table untouched.
                int insertNum = CollectionUtils.isNotEmpty(insertParams) ? DBUtils.executeBatch(insert,insertParams).length : 0;
                LOGGER.info("成功升级的留抵退税退税申请表历史数据个数为"+insertNum);
            }
        } catch (Exception e) {
            result.setLog(ResManager.loadKDString("留抵退税退税申请表历史数据升级失败！", "TaxRefundApplyUpgradeService_1", "taxc-tcvat", new Object[0]));
            LOGGER.error("TaxRefundApplyUpgradeService FAILURE",e);
        }
        return result;
    }

    private Object[] dealParams(Row next) {
        boolean isYts = "yts".equals(next.getString("fbljd"));
        BigDecimal actualrefundamount = BigDecimal.ZERO;
        BigDecimal fbqsqthdclldse = next.getBigDecimal("fbqsqthdclldse");
        BigDecimal fbqsqthdzlldse = next.getBigDecimal("fbqsqthdzlldse");
        // The refundable amount is the sum of the two apply amounts rounded half-up to 10 places,
        // e.g. 100.5 and 20.25 give 120.7500000000; a null amount throws here and ends in the
        // caller's catch.
        BigDecimal refundableamount = fbqsqthdclldse.add(fbqsqthdzlldse).setScale(10, BigDecimal.ROUND_HALF_UP);
        // Only 'yts' rows record an actual refund equal to the refundable amount; 'ysq' rows keep
        // zero and get refund status '0' below.
        if(isYts){
            actualrefundamount = refundableamount;
        }
        // Each row gets a newly generated bill number for its org, while the source bill number is
        // kept as fdeclarenum.
        String fbillno = DeclareServiceHelper.generateSBBNo("tpo_tax_refund_info",String.valueOf(next.getLong("forgid")));
        String fbillstatus = "C";
        Date fmodifytime = new Date();
        Date fcreatetime = new Date();
        Date fstartdate = next.getDate("fskssqq");
        Date fenddate = next.getDate("fskssqz");
        Long ftaxcategory = 1L;
        Long fcurrency = 1L;
        Long ftaxoffice = getTaxoffice(next.getLong("forgid"));
        BigDecimal frefundableamount = refundableamount;
        BigDecimal factualrefundamount = actualrefundamount;
        String fdeclaretype = "tcvat_taxrefund";
        String fdeclarenum = next.getString("fbillno");
        String fdatasource = "0";
        String ftaxrefundstatus = isYts ? "1" : "0";
        String fisvoucher = "0";
        Long fid = DBUtils.getLongId("t_tpo_tax_refund_info");
        Long forgid = next.getLong("forgid");
        // Element order must match the column list of the INSERT statement.
        return new Object[]{fid,forgid,fbillno,fbillstatus,fmodifytime,fcreatetime,fstartdate,fenddate,ftaxcategory,fcurrency,ftaxoffice,frefundableamount,factualrefundamount,fdeclaretype,fdeclarenum,fdatasource,ftaxrefundstatus,fisvoucher};
    }

    /**
     * Calls the service only on a cache miss; a null result is stored but, being treated as a
     * miss, is fetched again next time.
     */
    private Long getTaxoffice(Long orgid){
        Long taxoffice = taxoffices.get(orgid);
        if(Objects.isNull(taxoffice)){
            taxoffice = jzjtService.getTaxoffice(orgid);
            taxoffices.put(orgid,taxoffice);
        }
        return taxoffice;
    }

    /**
     * Returns true when the target table has no tcvat_taxrefund rows yet, which is when the copy
     * still needs to run.
     */
    private boolean isRefundUpdated(){
        String isExists = "select fid from t_tpo_tax_refund_info where fdeclaretype = 'tcvat_taxrefund';";
        return CollectionUtils.isEmpty(DBUtils.query(isExists));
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
