/*
 * Validates and saves prepayment application bills, keeping the deduction balances on received
 * invoices and the prepayment status on sales invoices in step with each bill's entry rows. The
 * validator rejects a bill whose tax organization fails the tax-main check, whose period is not
 * whole months, whose sales amount mismatches or is zero, whose deduction rows over-use an invoice
 * or point at a status "2" invoice, or whose period already has a VAT declaration with bill status
 * other than "A". Before the transaction, the stored copy of each existing bill goes into
 * oldApplications; when it ends, each bill's current rows are compared with that copy. Removed or
 * changed deduction rows hand their old amounts back to the invoices and new or changed rows
 * consume theirs under a per-project lock, while sales invoices are marked "30", or "20" once
 * removed.
 */
package kd.taxc.tcvat.opplugin.prepay;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.constant.TaxTypeEnum;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.threadpools.PartitionUpdateTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.prepay.application.PrepayApplicationService;

/**
 * The fields below carry state from beforeExecuteOperationTransaction into endOperationTransaction
 * and between helpers, so one instance must see both events for the same batch.
 */
public class PrepayApplicationSaveOp extends AbstractOperationServicePlugIn {


    private static Log logger = LogFactory.getLog(PrepayApplicationSaveOp.class);

    /**
     * Sales rows of the stored copy of the bill now being processed; reassigned for every bill in
     * endOperationTransaction and read by changedStatus.
     */
    private DynamicObjectCollection SALESENTRY = new DynamicObjectCollection();

    /**
     * Deduction rows of the stored copy of the current bill, or an empty collection for a new
     * bill; read by balanceHandler to find rows to roll back.
     */
    private DynamicObjectCollection DEDUCTENTRY = new DynamicObjectCollection();

    /**
     * Id of the current bill's prepayment project, 0 when it has none; it forms the lock key, so
     * all bills without a project share one lock.
     */
    private Long prepayproject = 0L;

    /**
     * Stored bills keyed by id string, filled before the transaction and read after it; new bills
     * have no entry.
     */
    private Map<String, DynamicObject> oldApplications = new ConcurrentHashMap<>();

    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        // Anonymous validator; every check on a bill is run and each failure adds its own fatal
        // error, except the deduction checks, where a later failure overwrites an earlier message
        // so at most one of them is reported.
        e.addValidator(new AbstractValidator() {
            @Override
            public void validate() {

                for (ExtendedDataEntity dataEntity : this.dataEntities) {
                    DynamicObjectType dot = dataEntity.getDataEntity().getDynamicObjectType();
                    // Entities whose type lacks any of these seven properties are not prepayment
                    // applications and are passed over untouched.
                    if (!(dot.getProperties().containsKey("taxorg")
                            && dot.getProperties().containsKey("startdate")
                            && dot.getProperties().containsKey("enddate")
                            && dot.getProperties().containsKey("salesamount")
                            && dot.getProperties().containsKey("salesentry")
                            && dot.getProperties().containsKey("deductionamount")
                            && dot.getProperties().containsKey("deductentry"))) {
                        continue;
                    }
                    DynamicObject taxorg = dataEntity.getDataEntity().getDynamicObject("taxorg");
                    if (null != taxorg) {
                        // The result's data is cast to Boolean and unboxed, so the helper is
                        // expected to always return a non-null flag.
                        Boolean isTaxcMain = (Boolean) TaxcMainDataServiceHelper.isTaxcMainByOrgId(taxorg.getLong("id")).getData();
                        if (!isTaxcMain.booleanValue()) {
                            addFatalErrorMessage(dataEntity, ResManager.loadKDString("当前税务组织未审核或不可用，无法执行当前操作。", "PrepayApplicationSaveOp_5", "taxc-tcvat", new Object[0]));
                        }
                    }
                    Date startDate = dataEntity.getDataEntity().getDate("startdate");
                    Date endDate = dataEntity.getDataEntity().getDate("enddate");
                    if (startDate != null && endDate != null) {
                        // Both dates must be set before the whole-month rule is applied; a bill
                        // with either date empty skips this check.
                        boolean validDateRange = DateUtils.validDateRange("month", startDate, endDate);
                        if (!validDateRange) {
                            addFatalErrorMessage(dataEntity, ResManager.loadKDString("所属税期起/止必须为整月", "PrepayApplicationSaveOp_6", "taxc-tcvat", new Object[0]));
                        }
                    }
                    BigDecimal salesamount = dataEntity.getDataEntity().getBigDecimal("salesamount");
                    DynamicObjectCollection salesentry = dataEntity.getDataEntity().getDynamicObjectCollection("salesentry");
                    if (salesentry.size() > 0) {
                        // Rows are only checked against the header amount when at least one sales
                        // row exists; an empty entry goes straight to the zero check below.
                        BigDecimal stotalamount = PrepayApplicationService.getTotalAmount(salesentry, "stotalamount");
                        String salesVaildMessage = PrepayApplicationService.validMessage("sales", salesamount, stotalamount);
                        if (salesVaildMessage != null) {
                            addFatalErrorMessage(dataEntity, salesVaildMessage);
                        }
                        // Marks the in-memory sales rows of the bill as "30" during validation, so
                        // the saved rows carry that status whether or not another check fails.
                        salesentry.parallelStream().forEach(s -> s.set("sadvancepaymentstatus", "30"));
                    }
                    // Rejects a zero header sales amount even when the entry rows add up to it,
                    // for example an empty sales entry with amount 0.
                    if (salesamount.compareTo(BigDecimal.ZERO) == 0) {
                        addFatalErrorMessage(dataEntity, ResManager.loadKDString("本次应税销售额为0，请再次确认", "PrepayApplicationSaveOp_0", "taxc-tcvat", new Object[0]));
                    }
                    BigDecimal deductionamount = dataEntity.getDataEntity().getBigDecimal("deductionamount");
                    // Starts the deduction message from the service's check of taxbase against
                    // zero; any of the following deduction checks may replace it.
                    String deductVaildMessage = PrepayApplicationService.validMessage("deduct", dataEntity.getDataEntity().getBigDecimal("taxbase"), BigDecimal.ZERO);
                    // Only a value below zero replaces the message here; a deduction amount of
                    // exactly 0 passes this test.
                    if (deductionamount.compareTo(BigDecimal.ZERO) < 0) {
                        deductVaildMessage = ResManager.loadKDString("本次分包扣除额（含税）必须大于0", "PrepayApplicationSaveOp_7", "taxc-tcvat", new Object[0]);
                    }
                    DynamicObjectCollection deductentry = dataEntity.getDataEntity().getDynamicObjectCollection("deductentry");
                    // Stops at the first failing row: either its available deduction minus its
                    // current deduction is below zero (available 500, current 600 gives -100) or
                    // its invoice is found with status "2".
                    for (DynamicObject object : deductentry) {
                        if (object.getBigDecimal("davaildeduct")
                                .subtract(object.getBigDecimal("dcurrentdeduct"))
                                .compareTo(BigDecimal.ZERO) < 0) {
                            deductVaildMessage = String.format(ResManager.loadKDString("分包扣除明细第【%s】行,剩余扣除额不能为负数, 请重新修改",
                                            "PrepayApplicationSaveOp_1", "taxc-tcvat", new Object[0]),
                                    object.getString("seq"));

                            break;

                        } else {
                            long dinvoiceid = object.getLong("dinvoiceid");
                            // The invoice id is looked up in all three invoice entities because
                            // the row does not say which one holds it; any match with status "2"
                            // fails the row.
                            if (QueryServiceHelper.exists("rim_inv_special",
                                    new QFilter[]{new QFilter("id", "in", dinvoiceid).and(new QFilter("invoice_status", "=", "2"))}) ||
                                    QueryServiceHelper.exists("rim_inv_ordinary",
                                            new QFilter[]{new QFilter("id", "in", dinvoiceid).and(new QFilter("invoice_status", "=", "2"))}) ||
                                    QueryServiceHelper.exists("rim_inv_electric",
                                            new QFilter[]{new QFilter("id", "in", dinvoiceid).and(new QFilter("invoice_status", "=", "2"))})) {
                                deductVaildMessage = String.format(ResManager.loadKDString("分包扣除发票状态发票号码%1$s、发票代码%2$s变更为“作废”，不再支持分包，请删除后保存或提交。", "PrepayApplicationSaveOp_4", "taxc-tcvat", new Object[0]),
                                        object.getString("dinvoiceno"), object.getString("dinvoicecode"));
                                break;
                            }
                        }
                    }
                    //校验所属税期是否已有增值税申报单
                    String orgId = dataEntity.getDataEntity().getString("taxorg.id");
                    // Re-reads the period dates for the declaration check, which only runs when
                    // both are set.
                    Date startdate = dataEntity.getDataEntity().getDate("startdate");
                    Date enddate = dataEntity.getDataEntity().getDate("enddate");
                    if (startdate != null && enddate != null) {
                        // All VAT declaration templates count, so a declaration of any VAT type in
                        // the period blocks the save.
                        List<String> typeList = Arrays.stream(TaxTypeEnum.TCVAT.getTemplates())
                                .collect(Collectors.toList());
                        QFilter orgidFilter = new QFilter("org", "=", Long.parseLong(orgId));
                        QFilter stypeFilter = new QFilter("type", "in", typeList);
                        // The declaration must start exactly on the first day of the start month
                        // and end no later than the last day of the end month.
                        QFilter startDataFilter = new QFilter("skssqq", "=", DateUtils.getDayFirst(startdate));
                        QFilter endDataFilter = new QFilter("skssqz", "<=", DateUtils.getDayLast(enddate));
                        QFilter billstatusFilter = new QFilter("billstatus", "!=", "A");
                        // Declarations still in bill status "A" are ignored; any other status
                        // blocks the save, and this message replaces any earlier deduction
                        // message.
                        boolean exists = QueryServiceHelper.exists("tcvat_nsrxx", new QFilter[]{orgidFilter, stypeFilter, startDataFilter, endDataFilter, billstatusFilter});
                        if (exists) {
                            deductVaildMessage =
                                    String.format(ResManager.loadKDString("税务组织%1$s在%2$s期间的增值税申报表已处于提交审核及其之后的节点，不支持保存预缴申请单。", "PrepayApplicationSaveOp_2", "taxc-tcvat", new Object[0]),
                                            OrgUtils.getOrgNameById(orgId),
                                            DateUtils.format(startdate, DateUtils.YYYYMMDD_CHINESE) + "-" + DateUtils.format(enddate, DateUtils.YYYYMMDD_CHINESE));
                        }
                    }
                    if (deductVaildMessage != null) {
                        addFatalErrorMessage(dataEntity, deductVaildMessage);
                    }
                }
            }
        });
    }


    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        // Only the first entity's type is checked, and the outcome decides for the whole batch.
        DynamicObject dataEntity = e.getDataEntities()[0];
        DynamicObjectType dot = dataEntity.getDynamicObjectType();
        if (!(dot.getProperties().containsKey("taxorg")
                && dot.getProperties().containsKey("startdate")
                && dot.getProperties().containsKey("enddate")
                && dot.getProperties().containsKey("salesamount")
                && dot.getProperties().containsKey("salesentry")
                && dot.getProperties().containsKey("deductionamount")
                && dot.getProperties().containsKey("deductentry"))) {
            return;
        }
        // 逐单记下保存前的销项与扣除明细
        for (DynamicObject bill : e.getDataEntities()) {
            String id = bill.getString("id");
            boolean exist = QueryServiceHelper.exists("tcvat_prepay_application", id);
            if (exist) {
                // Loads the full stored bill before the save overwrites it, so its old deduction
                // and sales rows stay available after the transaction.
                DynamicObject perpayApplication = BusinessDataServiceHelper.loadSingle(id,
                        "tcvat_prepay_application");
                oldApplications.put(id, perpayApplication);
            }
        }
    }


    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        // Applies the same property check as the validator and the pre-transaction step, again on
        // the first entity only.
        DynamicObject dataEntities = e.getDataEntities()[0];
        DynamicObjectType dot = dataEntities.getDynamicObjectType();
        if (!(dot.getProperties().containsKey("taxorg")
                && dot.getProperties().containsKey("startdate")
                && dot.getProperties().containsKey("enddate")
                && dot.getProperties().containsKey("salesamount")
                && dot.getProperties().containsKey("salesentry")
                && dot.getProperties().containsKey("deductionamount")
                && dot.getProperties().containsKey("deductentry"))) {
            return;
        }
        // For each bill the shared fields are reset before the helpers run, because both helpers
        // read them instead of taking them as arguments.
        for (DynamicObject bill : e.getDataEntities()) {
            DynamicObject prepayproject = bill.getDynamicObject("prepayproject");
            this.prepayproject = prepayproject == null ? 0 : prepayproject.getLong("id");
            // A bill with no stored copy is treated as having no previous rows, so every current
            // row counts as new.
            DynamicObject perpayApplication = oldApplications.get(bill.getString("id"));
            SALESENTRY = perpayApplication == null ? new DynamicObjectCollection() : perpayApplication.getDynamicObjectCollection("salesentry");
            DEDUCTENTRY = perpayApplication == null ? new DynamicObjectCollection() : perpayApplication.getDynamicObjectCollection("deductentry");
            DynamicObjectCollection deductentry = bill.getDynamicObjectCollection("deductentry");
            balanceHandler(deductentry);

            DynamicObjectCollection salesentrys = bill.getDynamicObjectCollection("salesentry");
            changedStatus(salesentrys);
        }
    }

    /**
     * Splits deduction rows into those to roll back and those to apply, then changes invoice
     * balances under a lock. Example: stored row on invoice 10 with 300 and current row with 500
     * rolls back 300 and applies 500; an unchanged 300 does neither; a new invoice 11 row is only
     * applied.
     */
    private void balanceHandler(DynamicObjectCollection deductentry) {
        List<DynamicObject> deleteDeductentry = new ArrayList<>();
        // 筛选扣除明细新增数据
        DynamicObjectCollection collection = (DynamicObjectCollection) deductentry.clone();
        filtrateDeleteData(collection, DEDUCTENTRY, deleteDeductentry, "dinvoiceid", "rim");
        // The lock key holds the project id, so bills of the same project update invoice balances
        // one at a time; the try-with-resources block releases the lock even on failure.
        try (DLock lock = DLock.create("prepayap_" + prepayproject)) {
            lock.lock();

            // 回退已删除数据
            splitInvoice(deleteDeductentry, true);

            // 处理本次余额
            splitInvoice(collection, false);
            //校验更新后的剩余扣除额是否已存在负数
            checkNegativeNumber(collection);
        } catch (KDBizException e) {
            // Business errors, above all the negative-balance check, are rethrown so the operation
            // fails; any other exception is only logged at info level and the save carries on.
            throw e;
        } catch (Exception e) {
            logger.info(e.getMessage());
        }
    }

    /**
     * Each pass handles one invoice entity and only the rows whose invoice type number belongs to
     * it; a row whose type is in none of the three lists is never touched.
     */
    private void splitInvoice(List<DynamicObject> deductentry, boolean isRollback) {
        // 处理专票
        splitInvoice(deductentry, "rim_inv_special", Arrays.asList("2", "4"), isRollback);

        // 处理普票
        splitInvoice(deductentry, "rim_inv_ordinary", Arrays.asList("1", "3"), isRollback);

        // 处理电子票
        splitInvoice(deductentry, "rim_inv_electric", Arrays.asList("26", "27"), isRollback);
    }

    private void splitInvoice(List<DynamicObject> deductentry, String entryName,
                              List<String> invoiceTypeList, boolean isRollback) {
        // Thread-safe containers are needed because the parallel stream below writes to them from
        // several threads.
        List<Long> invoiceIdList = Collections.synchronizedList(new ArrayList<>());
        Map<String, DynamicObject> invoiceIdToObjMap = new ConcurrentHashMap<>(32);
        deductentry.parallelStream().forEach(object -> {
            if (invoiceTypeList.contains(object.getDynamicObject("dinvoicetype")
                    .getString("number"))) {
                invoiceIdList.add(object.getLong("dinvoiceid"));
                // The map is keyed by invoice id string so that each loaded invoice, whose "id" is
                // read as a string, finds its row.
                invoiceIdToObjMap.put(object.getString("dinvoiceid"), object);
            }
        });

        MainEntityType rimInvEntity = EntityMetadataCache.getDataEntityType(entryName);
        // Loads the invoices of this entity by id; the loaded records, not the rows, are changed
        // and saved.
        DynamicObject[] invoiceArray = BusinessDataServiceHelper.load(invoiceIdList.toArray(new Long[0]), rimInvEntity);
        StringBuilder sb = new StringBuilder();
        // Only the first 100 invoices are written to the log line, which keeps the message bounded
        // for large bills.
        Arrays.stream(invoiceArray)
                .limit(100)
                .forEach(e -> {
                    DynamicObject dynamicObject = invoiceIdToObjMap.get(e.getString("id"));
                    sb.append(String.format("\n invoicetype:%1$s, dinvoicecode:%2$s, dinvoiceno:%3$s, dtotalamount:%4$s, dcurrentdeduct:%5$s, availdeduct:%6$s, remaindeduct:%7$s, totaldeduct:%8$s",
                            entryName, dynamicObject.get("dinvoicecode"), dynamicObject.get("dinvoiceno"),
                            dynamicObject.get("dtotalamount"),
                            dynamicObject.get("dcurrentdeduct"),
                            e.get("avail_deduct"), e.get("remain_deduct"),
                            e.get("total_deduct")));
                });

        logger.info(
                "===PrepayApplicationSaveOp===billno:{},isRollback:{},deductentry:{}",
                getOperationResult().getBillNos().toString(), isRollback, sb);
        // Rollback adds each row's current deduction back to its invoice; the normal path takes it
        // away.
        if (isRollback) {
            for (DynamicObject object : invoiceArray) {
                rollbackAmount(invoiceIdToObjMap, object);
            }
        } else {
            for (DynamicObject object : invoiceArray) {
                setAmount(invoiceIdToObjMap, object);
            }
        }
        // Persists the changed balances of every invoice loaded for this entity.
        SaveServiceHelper.save(invoiceArray);
    }

    /**
     * Sales invoices whose rows were removed from the bill are reset to "20" and all current rows
     * are set to "30".
     */
    private void changedStatus(DynamicObjectCollection salesentrys) {
        // 将编辑数据或删除数据重置状态
        List<DynamicObject> deleteSalesentry = new ArrayList<>();
        // With "sim" matching goes by invoice id only, so a kept row never counts as changed and
        // the current rows are not trimmed.
        filtrateDeleteData(salesentrys, SALESENTRY, deleteSalesentry, "sinvoiceid", "sim");
        List<DynamicObject> vatinvoiceList = new ArrayList<>(deleteSalesentry.size() + salesentrys.size());

        for (DynamicObject salesentry : deleteSalesentry) {
            vatinvoiceList.add(setPrepayStatus(salesentry, "20"));
        }
        // 将当前预缴状态改为 已预缴 "预缴状态" 20：持平；30：已预缴
        for (DynamicObject salesentry : salesentrys) {
            vatinvoiceList.add(setPrepayStatus(salesentry, "30"));
        }
        // The status updates are handed to a thread pool and run asynchronously, outside the lock
        // and after this method returns.
        ThreadPoolsService.getInstance().submit(new PartitionUpdateTask(vatinvoiceList));

    }

    /**
     * 过滤删除数据
     *
     * @param objects     当前保存数据
     * @param oldObjects  已存在数据
     * @param deleteData  存储被删除数据
     * @param filedId     匹配编号
     */
    private void filtrateDeleteData(DynamicObjectCollection objects, DynamicObjectCollection oldObjects, List<DynamicObject> deleteData, String filedId, String entryName) {
        // 取出编辑或删除数据
        for (DynamicObject dynamicObject : oldObjects) {
            boolean needRollback = true;
            long oldId = dynamicObject.getLong(filedId);
            for (DynamicObject object : objects) {
                long id = object.getLong(filedId);
                if (oldId == id) {
                    // 扣除明细没有任何改变，则不需要执行回退
                    if ("rim".equals(entryName)) {
                        // Null deductions count as zero on both sides, so null against 0 counts as
                        // unchanged.
                        BigDecimal newDeduct = Optional.ofNullable(object.getBigDecimal("dcurrentdeduct")).orElse(BigDecimal.ZERO);
                        BigDecimal oldDeduct = Optional.ofNullable(dynamicObject.getBigDecimal("dcurrentdeduct")).orElse(BigDecimal.ZERO);
                        if (newDeduct.compareTo(oldDeduct) == 0) {
                            needRollback = false;
                            break;
                        }
                    } else {
                        needRollback = false;
                        break;
                    }
                }
            }
            // 不存在或扣除额已变更的数据
            if (needRollback) {
                deleteData.add(dynamicObject);
            } else if ("rim".equals(entryName)) {
                // 去除掉未变更的数据
                objects.removeIf(e -> Objects.equals(oldId, e.getLong("dinvoiceid")));
            }
        }
    }

    /**
     * 回退发票消耗金额
     *
     * @param specialMap 已消耗发票
     * @param dinvoice   原始发票数据
     */
    private void rollbackAmount(Map<String, DynamicObject> specialMap, DynamicObject dinvoice) {
        // The row mapped to the invoice holds the amount it consumed earlier; that amount is given
        // back to available and remaining and taken off the total.
        DynamicObject oldInvoice = specialMap.get(dinvoice.getString("id"));
        dinvoice.set("total_deduct",
                dinvoice.getBigDecimal("total_deduct")
                        .subtract(oldInvoice.getBigDecimal("dcurrentdeduct")));
        dinvoice.set("remain_deduct",
                dinvoice.getBigDecimal("remain_deduct")
                        .add(oldInvoice.getBigDecimal("dcurrentdeduct")));
        dinvoice.set("avail_deduct",
                dinvoice.getBigDecimal("avail_deduct")
                        .add(oldInvoice.getBigDecimal("dcurrentdeduct")));
    }

    /**
     * 更新金额
     *
     * @param invoiceMap 新金额-放入新映射
     * @param object     数据
     */
    private static void setAmount(Map<String, DynamicObject> invoiceMap, DynamicObject object) {

        // Mirror of rollbackAmount: with total 1000, available 4000, remaining 4000 and a row
        // deduction of 300, the invoice becomes total 1300, available 3700, remaining 3700.
        DynamicObject deductObject = invoiceMap.get(object.getString("id"));
        object.set("total_deduct",
                object.getBigDecimal("total_deduct")
                        .add(deductObject.getBigDecimal("dcurrentdeduct")));
        object.set("avail_deduct",
                object.getBigDecimal("avail_deduct")
                        .subtract(deductObject.getBigDecimal("dcurrentdeduct")));
        object.set("remain_deduct",
                object.getBigDecimal("remain_deduct")
                        .subtract(deductObject.getBigDecimal("dcurrentdeduct")));
    }

    /**
     * Builds a new sales invoice object holding only the invoice id and the status, so only these
     * two values are sent to the update task.
     */
    private static DynamicObject setPrepayStatus(DynamicObject salesentry, String status) {
        // 构造仅含发票 id 与预缴状态的销项发票数据
        DynamicObject resultObject = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
        resultObject.set("id", salesentry.getLong("sinvoiceid"));
        resultObject.set("advancepaymentstatus", status);
        return resultObject;
    }

    /**
     * Runs after both rollback and apply, and only on new or changed rows; any such invoice in the
     * three entities left with remaining deduction below zero makes the save fail with a refresh
     * message.
     */
    private void checkNegativeNumber(DynamicObjectCollection deductentry) {
        List<Long> dinvoiceid = deductentry.stream().map(e -> e.getLong("dinvoiceid")).collect(Collectors.toList());
        if (QueryServiceHelper.exists("rim_inv_special", new QFilter[]{new QFilter("id", "in", dinvoiceid).and("remain_deduct", "<",
                BigDecimal.ZERO)}) || QueryServiceHelper.exists("rim_inv_ordinary", new QFilter[]{new QFilter("id", "in", dinvoiceid).and("remain_deduct", "<",
                BigDecimal.ZERO)}) || QueryServiceHelper.exists("rim_inv_electric", new QFilter[]{new QFilter("id", "in", dinvoiceid).and("remain_deduct", "<",
                BigDecimal.ZERO)})) {
            throw new KDBizException(ResManager.loadKDString("分包发票剩余扣除额发生变化，请刷新后确认扣除额是否正确。",
                    "PrepayApplicationSaveOp_3",
                    "taxc-tcvat", new Object[0]));
        }
    }
}
