/*
 * Keeps a VAT refund application bill, its refund ledger row, the VAT declaration list and the
 * refund records held by the remote "tpo" TaxRefundInfoService in step as the bill moves through
 * the stages wsq, ysq, zyts and yts. sendTaxRefundInfo matches each bill to an existing remote
 * record by declarenum through getRefundByApplyNo, builds payloads with buildNewRefundMap and then
 * calls add/update or delete. taxRefundApplyUnaudit and taxRefundApplyAudit reset or write back
 * local data around the bill's audit. updateTaxRefund and updateDeclareReport only change loaded
 * objects and append them to the caller's list, so the caller must save them.
 */
package kd.taxc.tcvat.business.service.taxrefund;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.mq.taxrefund.TaxRefundMQEvent;
import kd.taxc.bdtaxr.common.mq.taxrefund.TaxRefundMQSender;
import kd.taxc.bdtaxr.common.mq.taxrefund.TaxRefundMQType;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.utils.BigDecimalUtil;
import kd.taxc.tcvat.business.service.jzjt.JzjtService;

import org.apache.commons.compress.utils.Sets;

/**
 * 退税台账阶段与退税申请单同步
 *
 */
@SuppressWarnings("all")
public class TaxRefundApplyService {

    private static final Log logger = LogFactory.getLog(TaxRefundApplyService.class);

    /**
     * Stage keys handled alike: sendTaxRefundInfo tests both the operation key and the first
     * entry's current bljd against this set.
     */
    private Set<String> YSQORZYTS = Sets.newHashSet("ysq", "zyts");

    /**
     * Used only by buildNewRefundMap to look up the tax office for a record built from a bill.
     */
    JzjtService jzjtService = new JzjtService();

    /**
     * 根据组织与申报所属期查询退税申请单
     *
     * @param orgid
     * @param skssqq
     * @param skssqz
     * @return
     */
    public DynamicObject queryTaxRefundApply(Long orgid, Date skssqq, Date skssqz) {
        //根据税种所属期、以及组织存在一笔申请单记录
        QFilter filter = new QFilter("org", "=", orgid)
                .and("skssqq", ">=", skssqq)
                .and("skssqz", "<=", skssqz)
                .and("type", "=", "tcvat_taxrefund");
        // The filter asks for a bill whose period lies inside the given range, not one that equals
        // it. Only id, billstatus and the entry fields bljd and zytssj are loaded, which are the
        // fields taxRefundApplyUnaudit changes and saves.
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle("tcvat_tax_refund_apply", "id,billstatus,entryentity,entryentity.bljd,entryentity.zytssj", new QFilter[]{filter});
        return dynamicObject;
    }

    /**
     * 根据BillNo查询退税申请单
     * @param BillNo
     * @return
     */
    public DynamicObject queryTaxRefundApplyByBillNo(String BillNo){
        QFilter filter = new QFilter("billno", "=", BillNo);
        // queryOne returns a flat query row with just id, org and the period, not a full bill to
        // edit and save.
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("tcvat_tax_refund_apply", "id,org,skssqq,skssqz", new QFilter[]{filter});
        return dynamicObject;
    }

    /**
     * 根据组织集合查询退税申请单
     * @param orgidList
     * @return
     */
    public DynamicObject[] queryTaxRefundApplyByRange( Set<Long> orgidList){
        // Only bills of type tcvat_taxrefund for the given orgs are loaded, each carrying just id
        // and org.
        QFilter filter =new QFilter("org", "in", orgidList.toArray())
                .and("type", "=", "tcvat_taxrefund");
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("tcvat_tax_refund_apply", "id,org", new QFilter[]{filter});
        return dynamicObjects;
    }

    /**
     * 申请单阶段，传送数据至税款管理模块
     *
     * @param operationKey
     * @param dataEntities
     * @param refunds
     */
    public void sendTaxRefundInfo(Object operationKey, DynamicObject[] dataEntities, TaxResult<List<DynamicObject>> refunds) {
        // Each bill adds at most one payload, so the list is sized to the bill count.
        List<Map<String, Object>> addOrUpdateRefunds = new ArrayList<>(dataEntities.length);
        List<String> deleteNums = new ArrayList<>();
        for (DynamicObject entity : dataEntities) {
            // A non-null result means the remote service already holds a record whose declarenum
            // equals this bill's billno.
            DynamicObject refundInfo = getRefundByApplyNo(entity.getString("billno"), refunds);
            if (YSQORZYTS.contains(operationKey)) {
                // Only the first entry's stage is read, so the bill is expected to have at least
                // one entry.
                String bljd = entity.getDynamicObjectCollection("entryentity").get(0).getString("bljd");
                boolean flag = "yts".equals(bljd)
                        && Objects.nonNull(refundInfo)
                        && "0".equals(refundInfo.getString("taxrefundstatus"));
                // Evaluated as (stage in ysq/zyts and record exists) or flag, so a bill is skipped
                // if it is already applied with a record, or if it stands at yts with a record
                // whose status is still "0". Otherwise it is sent with status "0" and no
                // accounting date.
                if (YSQORZYTS.contains(bljd) && Objects.nonNull(refundInfo) || flag) {
                    continue;
                }
                // With an existing record the payload copies that record, including its id, so the
                // service updates it; otherwise a new record is built from the bill.
                Map<String, Object> map = buildNewRefundMap(
                        Objects.nonNull(refundInfo) ? refundInfo : entity, "0", null, Objects.nonNull(refundInfo));
                // A new record created at the zyts stage gets no application date, overwriting the
                // current date that buildNewRefundMap set.
                if ("zyts".equals(bljd) && Objects.isNull(refundInfo)) {
                    map.put("applicationdate", null);
                }
                addOrUpdateRefunds.add(map);
            } else if ("wsq".equals(operationKey) && Objects.nonNull(refundInfo)) {
                // Withdrawal only deletes when a record exists; nothing is sent for bills without
                // one.
                deleteNums.add(refundInfo.getString("declarenum"));
            } else if ("yts".equals(operationKey)) {
                String bljd = entity.getDynamicObjectCollection("entryentity").get(0).getString("bljd");
                // A record already at status "1" is left alone; any other case is sent as
                // refunded, with today's date as accounting date.
                if (Objects.nonNull(refundInfo) && "1".equals(refundInfo.getString("taxrefundstatus"))) {
                    continue;
                }
                Map<String, Object> map = buildNewRefundMap(
                        Objects.nonNull(refundInfo) ? refundInfo : entity, "1", new Date(), Objects.nonNull(refundInfo));
                if ("zyts".equals(bljd) && Objects.isNull(refundInfo)) {
                    map.put("applicationdate", null);
                }
                addOrUpdateRefunds.add(map);

            }
        }
        // Collects failnum-to-errormsg pairs from both remote calls, so add/update and delete
        // failures are merged.
        Map<String, String> result = new HashMap<>();
        if (CollectionUtils.isNotEmpty(addOrUpdateRefunds)) {
            // The response is read as a map with a Boolean "success" and, on failure, a "data"
            // list of maps keyed failnum and errormsg.
            Map<String, Object> addResult = (Map<String, Object>) DispatchServiceHelper.invokeBizService(
                    "taxc", "tpo", "TaxRefundInfoService", "addOrUpdateTaxRefund", new Object[]{addOrUpdateRefunds});
            if (!(Boolean) addResult.get("success")) {
                List<Map<String, String>> errors = (List<Map<String, String>>) addResult.get("data");
                errors.forEach(one -> {
                    String failnum = one.get("failnum");
                    String errormsg = one.get("errormsg");
                    result.put(failnum, errormsg);
                });
            }
        }
        // Deletes run after add/update and are attempted even when the add/update call reported
        // failures.
        if (CollectionUtils.isNotEmpty(deleteNums)) {
            Map<String, Object> deleResult = (Map<String, Object>) DispatchServiceHelper.invokeBizService(
                    "taxc", "tpo", "TaxRefundInfoService", "deleteTaxRefundInfo", new Object[]{deleteNums});
            if (!(Boolean) deleResult.get("success")) {
                List<Map<String, String>> errors = (List<Map<String, String>>) deleResult.get("data");
                errors.forEach(one -> {
                    String failnum = one.get("failnum");
                    String errormsg = one.get("errormsg");
                    result.put(failnum, errormsg);
                });
            }
        }
        logger.info("sendTaxRefundInfo执行的结果为{}", result);
        // Any failure raises the exception, but its message is the one stored under the first
        // bill's billno.
        if (!result.isEmpty()) {
            throw new KDBizException(result.get(dataEntities[0].getString("billno")));
        }

    }

    /**
     * 更新台账数据
     *
     * @param operationKey        操作标识暂产/已退退/未申请/已申请
     * @param taxRefundAccountList 更新对象集合
     * @param org                 组织
     * @param skssqq              开始日期
     * @param skssqz              结束日期
     */
    public void updateTaxRefund(String operationKey, List<DynamicObject> taxRefundAccountList, Long org, Date skssqq, Date skssqz) {
        // No ledger row for the period means nothing is appended and nothing changes.
        DynamicObject taxRefundAccount = AccountServiceHelper.getAccountDataWithDate(org, skssqq, skssqz);
        if (null == taxRefundAccount) {
            return;
        }
        taxRefundAccount.set("tsbljd", operationKey);
        // The move time is stamped as a formatted current date only for zyts; every other stage
        // clears it.
        taxRefundAccount.set("zytssj", "zyts".equals(operationKey) ? DateUtils.format(new Date()) : null);
        taxRefundAccountList.add(taxRefundAccount);
    }

    /**
     * 更新申报列表数据
     *
     * @param operationKey       操作标识暂产/已退退/未申请/已申请
     * @param declareReportList 更新集合
     * @param org               组织
     * @param skssqq            开始日期
     * @param skssqz            结束日期
     */
    public void updateDeclareReport(String operationKey, List<DynamicObject> declareReportList, Long org, Date skssqq, Date skssqz) {
        //申报列表数据
        QFilter filterList = new QFilter("org", "=", org)
                .and(new QFilter("skssqq", "=", skssqq))
                .and(new QFilter("skssqz", "=", skssqz))
                .and(new QFilter("type", "in", Arrays.asList("zzsybnsr", "zzsybnsr_ybhz", "zzsybnsr_hz_zjg", "zzsybnsr_yz_zjg")));
        // Unlike queryTaxRefundApply, the period must match exactly, and only the four listed
        // general-taxpayer declaration types are considered.
        DynamicObject declareReport = BusinessDataServiceHelper.loadSingle("tcvat_zzs_declare_list", "type,taxrefundstatus", new QFilter[]{filterList});
        if (null == declareReport) {
            return;
        }
        // The stage key itself is stored as the declaration's refund status.
        declareReport.set("taxrefundstatus", operationKey);
        declareReportList.add(declareReport);
    }


    /**
     * 构建新的快速退税数据
     *
     * @param applyDyo
     * @param status
     * @return
     */
    public Map<String, Object> buildNewRefundMap(DynamicObject applyDyo, String status, Date dzDate, boolean isHis) {
        Map<String, Object> temp = new HashMap<>(32);
        // The source must carry an org reference; it is read both for the payload and for the tax
        // office lookup.
        long orgId = applyDyo.getDynamicObject("org").getLong("id");
        temp.put("org", orgId);
        // isHis switches field names: an existing remote record uses startdate/enddate, while a
        // bill uses skssqq/skssqz.
        temp.put("startdate", applyDyo.get(isHis ? "startdate" : "skssqq"));
        temp.put("enddate", applyDyo.get(isHis ? "enddate" : "skssqz"));
        temp.put("taxcategory", 1L);
        temp.put("applicationdate", isHis ? applyDyo.get("applicationdate") : new Date());
        temp.put("currency", 1L);
        temp.put("refundableamount", isHis ? applyDyo.get("refundableamount") : getYtje(applyDyo));
        temp.put("taxoffice", isHis ? applyDyo.get("taxoffice") : jzjtService.getTaxoffice(orgId));
        // For a new record the declaration type is the number of the bill's templatetype.
        temp.put("declaretype", isHis ? applyDyo.get("declaretype") : applyDyo.getDynamicObject("templatetype").getString("number"));
        temp.put("declarenum", isHis ? applyDyo.get("declarenum") : applyDyo.get("billno"));
        temp.put("creator", isHis ? applyDyo.get("creator") : RequestContext.get().getCurrUserId());
        // New records get the fixed values billstatus "C", datasource "0" and isvoucher "0";
        // existing records keep their own.
        temp.put("billstatus", isHis ? applyDyo.get("billstatus") : "C");
        temp.put("datasource", isHis ? applyDyo.get("datasource") : "0");
        temp.put("isvoucher", isHis ? applyDyo.get("isvoucher") : "0");
        temp.put("taxrefundstatus", status);
        temp.put("accountdate", dzDate);
        // id, billno and notes are sent only for existing records, letting the service locate the
        // record to update.
        if (isHis) {
            temp.put("id", applyDyo.get("id"));
            temp.put("billno", applyDyo.get("billno"));
            temp.put("notes", applyDyo.get("notes"));
        }
        // Status "1" copies the refundable amount as the actual refund, e.g. 1200.50 gives
        // 1200.50; any other status gives zero.
        if ("1".equals(status)) {
            temp.put("actualrefundamount", temp.get("refundableamount"));
        } else {
            temp.put("actualrefundamount", BigDecimal.ZERO);
        }
        return temp;
    }

    /**
     * 获取本期申请退税额
     *
     * @param applyDyo
     * @return
     */
    private BigDecimal getYtje(DynamicObject applyDyo) {
        // Reads only the first entry of the bill.
        DynamicObjectCollection entryentity = applyDyo.getDynamicObjectCollection("entryentity");
        DynamicObject entry = entryentity.get(0);
        BigDecimal bqsqthdzlldse = BigDecimalUtil.toBigDecimal(entry.get("bqsqthdzlldse"));
        BigDecimal bqsqthdclldse = BigDecimalUtil.toBigDecimal(entry.get("bqsqthdclldse"));
        // Sums the two requested refund amounts and rounds half-up to 10 places, e.g. 100.123 + 50
        // gives 150.1230000000.
        return bqsqthdzlldse.add(bqsqthdclldse).setScale(10, BigDecimal.ROUND_HALF_UP);
    }

    /**
     * 通过申请单编号查询快速退税数据信息
     *
     * @param billNo
     * @param refunds
     * @return DynamicObject
     */
    public DynamicObject getRefundByApplyNo(String billNo, TaxResult<List<DynamicObject>> refunds) {
        // A failed lookup and an empty result both give null, which sendTaxRefundInfo treats as
        // "no existing record".
        if (refunds.isSuccess() && !CollectionUtils.isEmpty(refunds.getData())) {
            List<DynamicObject> data = refunds.getData();
            // Returns the first record whose declarenum equals billNo; a null billNo would throw
            // here when data is present.
            return data.stream().filter(one -> billNo.equals(one.getString("declarenum"))).
                    findFirst().orElse(null);
        } else {
            return null;
        }
    }


    /**
     * Undoes a bill audit: puts the bill back to stage wsq, runs ledger rows for the exact period
     * through deleteData, marks the declaration list wsq, then saves all three groups.
     */
    public void taxRefundApplyUnaudit(Long orgId, Date skssqq, Date skssqz) {


        //申报列表数据
        List<DynamicObject> declareReportList = new ArrayList<>(10);


        //申请单数据（申请单反审核）
        DynamicObject applyObject = queryTaxRefundApply(orgId, skssqq, skssqz);
        if (null == applyObject) {
            return;
        }
        // Resets the first entry to not applied and clears its move time; other entries are
        // untouched.
        applyObject.getDynamicObjectCollection("entryentity").get(0).set("bljd", "wsq");
        applyObject.getDynamicObjectCollection("entryentity").get(0).set("zytssj", null);
        //台账数据（申请单反审核）
        DynamicObject[] refundAccountArray = BusinessDataServiceHelper.load("tcvat_tax_refund_manage_a",
                "billno,billstatus,creator,modifier,auditor,auditdate,modifytime,createtime,org,snmzcze,sshydl,skssqq,skssqz,nsxydj,clldse,ktsbl,bqrzxfdzpse,zzszyfpse,amount,bqsqthclldtse,startqmldse,bqksqthldtse,bqsqthzlldtse,sqthxm,ldtssqbbm,tsbljd,zytssj,tsqylx,zzssbbbh,bqdkhgzyjksse,bqjjskwspzse,bqsbdkjxsehj,bqmdtytse,sqmdsedjqs,sqldsets,dqxzkyytcdldtse,ldtsbqkce,sqjckyykcdldtse,jzxqkyykcdldtse,hgzyjksse,ljdkjjkwspzse,ljdkjxse,inputrate,bndzzsysxsehj,sndzzsysxsehj,qygm,summonth,bqksqthzlldse,bqksqthclldse,zlldtserq,id",
                new QFilter[]{
                        new QFilter("org", "=", orgId),
                        new QFilter("skssqq", "=", skssqq),
                        new QFilter("skssqz", "=", skssqz)
                });
        for (DynamicObject dyo : refundAccountArray) {
            // Each ledger row goes through deleteData and is saved below, so whatever deleteData
            // changes on the object is persisted.
            WriteBackToAccountService.deleteData(dyo);
        }

        //申报列表数据（申请单反审核）
        updateDeclareReport("wsq", declareReportList, orgId, skssqq, skssqz);


        // Saves in order bill, ledger rows, declaration list, each as a separate save call.
        SaveServiceHelper.save(new DynamicObject[]{applyObject});
        SaveServiceHelper.save(refundAccountArray);
        SaveServiceHelper.save(declareReportList.toArray(new DynamicObject[0]));


    }

    /**
     * On audit, writes bill data back into the period's ledger row and announces the change over
     * MQ; returns the updated row, or an empty list when no ledger exists.
     */
    public List<DynamicObject> taxRefundApplyAudit(Long orgId, Date skssqq, Date skssqz) {
        List<DynamicObject> list = new ArrayList<>(10);
        //台账数据（申请单审核）
        DynamicObject accountData = AccountServiceHelper.getAccountDataWithDate(orgId, skssqq, skssqz);


        if (null != accountData) {
            WriteBackToAccountService.writeBack(accountData, orgId, skssqq, skssqz);
            list.add(accountData);
            // The MQ message is sent only when a ledger row was found and written back.
            TaxRefundMQSender.sendMQ(list, TaxRefundMQType.TAX_REFUND.name(), TaxRefundMQEvent.UPDATE.name());
        }
        return list;
    }


    /**
     * Needs a full-string match, not a substring; blank input gives false, e.g. isMatch("\\d+",
     * "12a") is false. The pattern is compiled on every call.
     */
    public boolean isMatch(String regex, String orginal) {
        if (StringUtil.isBlank(orginal)) {
            return false;
        }
        Pattern pattern = Pattern.compile(regex);
        Matcher isNum = pattern.matcher(orginal);
        return isNum.matches();
    }

}
