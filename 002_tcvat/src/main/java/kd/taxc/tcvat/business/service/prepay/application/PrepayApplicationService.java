/*
 * Supports a VAT prepayment application. It looks up tax rates in the assist table, loads
 * deduction data from three invoice entities (special, ordinary and electric), checks sales and
 * deduction totals, and sums entry fields. Type numbers "2"/"4", "1"/"3" and "26"/"27" route
 * invoice ids to the special, ordinary and electric entities in both getDeductByHistory and
 * calculateRollbackValue. The id lists from getDeductByHistory feed queryDeductEntryData or
 * queryInvoiceData, each of which merges three loads into one collection. deductentryHandle then
 * adjusts those objects in memory, while rollbackStatus and calculateRollbackValue write reversed
 * values straight to the database.
 */
package kd.taxc.tcvat.business.service.prepay.application;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.FilterBuilderUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcvat.business.dao.prepay.application.PrepayApplicationDao;

public class PrepayApplicationService {

    /**
     * @Description 获取税率
     */
    public static BigDecimal getTaxRate(String number, String zone, Date startDate, Date endDate) {
        // An entry qualifies only if it is enabled (fstatus1 = "1") and its validity window covers
        // the whole period. That means it starts on or before startDate and either ends on or
        // after endDate or has no end date.
        QFilter numberFilter = new QFilter("number", "=", number);
        QFilter fstatus = new QFilter("entryentity.fstatus1", "=", "1");
        QFilter startdate = new QFilter("entryentity.startdate", "<=", startDate);
        QFilter enddate = (new QFilter("entryentity.enddate", ">=", endDate)).or(QFilter.isNull("entryentity.enddate"));
        // Rows come back sorted by entry end date, latest first, so findFirst below takes the
        // first zone match in that order.
        DynamicObjectCollection assist = QueryServiceHelper.query("tpo_tcvat_assist", "entryentity.wherejson,entryentity.fvalue1", new QFilter[]{numberFilter, fstatus, startdate, enddate}, "entryentity.endDate DESC");
        if (assist != null && assist.size() > 0) {
            // An entry with empty wherejson applies to every zone. Otherwise its JSON condition is
            // rebuilt as filters against tctb_tax_main, and the entry matches only if one of those
            // filters is on categoryentryentity.orgplace with a value equal to zone.
            Optional<DynamicObject> optional = assist.stream().filter((dynamicObject) -> {
                if (StringUtil.isNotEmpty(dynamicObject.getString("entryentity.wherejson"))) {
                    QFilter[] recombine = FilterBuilderUtils.buildFilter(dynamicObject.getString("entryentity.wherejson"), "tctb_tax_main").recombine();

                    long filterCount = Arrays.stream(recombine).filter((s) -> {
                        return s.getProperty().equals("categoryentryentity.orgplace") && s.getValue().equals(zone);
                    }).count();
                    return filterCount > 0L;
                } else {
                    return true;
                }
            }).findFirst();
            if (optional.isPresent()) {
                return optional.get().getBigDecimal("entryentity.fvalue1");
            }
        }

        // Null is returned when no row passes the query or no entry matches the zone, so callers
        // must handle a null rate.
        return null;
    }

    /**
     * Uses the same period window as getTaxRate but with no status or zone check. queryOne is
     * given no sort order, so when several entries match, this call does not fix which fvalue1 is
     * returned.
     */
    public static DynamicObject queryAssistData(String number,Date startDate, Date endDate) {
        QFilter numberFilter = new QFilter("number", "=", number);
        QFilter startdate = new QFilter("entryentity.startdate", "<=", startDate);
        QFilter enddate = (new QFilter("entryentity.enddate", ">=", endDate)).or(QFilter.isNull("entryentity.enddate"));
        return QueryServiceHelper.queryOne("tpo_tcvat_assist", "entryentity.fvalue1",new QFilter[]{numberFilter, startdate, enddate});

    }

    /**
     * @Description 获取已失效及剩余抵扣为0的发票明细
     */
    public static List<String> queryDeductedCanceledInvoiceSerialNo() {
        // An invoice is selected when either condition holds: its status is not "2", or it has a
        // positive total_deduct.
        QFilter filter = (new QFilter("invoice_status", "!=", "2")).or(new QFilter("total_deduct", ">", BigDecimal.ZERO));
        DynamicObjectCollection special = QueryServiceHelper.query("rim_inv_special", "serial_no", new QFilter[]{filter});
        DynamicObjectCollection ordinary = QueryServiceHelper.query("rim_inv_ordinary", "serial_no", new QFilter[]{filter});
        DynamicObjectCollection electric = QueryServiceHelper.query("rim_inv_electric", "serial_no", new QFilter[]{filter});
        // Results are listed special, then ordinary, then electric. Duplicate serial numbers are
        // kept.
        Stream<DynamicObject> stream = Stream.concat(special.stream(), ordinary.stream());
        return Stream.concat(stream, electric.stream()).map((o) -> {
            return o.getString("serial_no");
        }).collect(Collectors.toList());
    }

    /**
     * @Description 查询扣减
     */
    public static DynamicObjectCollection queryDeductEntryData(List<Long> specialList, List<Long> ordinaryList, List<Long> electricList) {
        // Keeps only invoices with remaining deduction above zero and status other than "2".
        // Special and ordinary invoices must also have split = true, while the electric load below
        // does not filter on split.
        QFilter totaldeductFilter = new QFilter("remain_deduct", ">", BigDecimal.ZERO);
        QFilter splitFilter = new QFilter("split", "=", "true");
        QFilter invoiceStatusFilter = new QFilter("invoice_status", "!=", "2");
        QFilter idFilter1 = new QFilter("id", "in", specialList);
        DynamicObject[] specialArrayObject = BusinessDataServiceHelper.load("rim_inv_special", "id,invoice_type,invoice_code,invoice_no,invoice_date,saler_name,main_goods_name,invoice_amount,total_tax_amount,total_amount,avail_deduct,remain_deduct,remark,total_deduct", new QFilter[]{idFilter1, totaldeductFilter, splitFilter, invoiceStatusFilter});
        QFilter idFilter2 = new QFilter("id", "in", ordinaryList);
        DynamicObject[] ordinaryArrayObject = BusinessDataServiceHelper.load("rim_inv_ordinary", "id,invoice_type,invoice_code,invoice_no,invoice_date,saler_name,main_goods_name,invoice_amount,total_tax_amount,total_amount,avail_deduct,remain_deduct,remark,total_deduct", new QFilter[]{idFilter2, totaldeductFilter, splitFilter, invoiceStatusFilter});
        QFilter idFilter3 = new QFilter("id", "in", electricList);
        DynamicObject[] electricArrayObject = BusinessDataServiceHelper.load("rim_inv_electric", "id,invoice_type,invoice_code,invoice_no,invoice_date,saler_name,main_goods_name,invoice_amount,total_tax_amount,total_amount,avail_deduct,remain_deduct,remark,total_deduct", new QFilter[]{idFilter3, totaldeductFilter, invoiceStatusFilter});
        // The merged collection holds special invoices first, then ordinary, then electric.
        DynamicObjectCollection invoiceCollection = new DynamicObjectCollection();
        invoiceCollection.addAll(Arrays.asList(specialArrayObject));
        invoiceCollection.addAll(Arrays.asList(ordinaryArrayObject));
        invoiceCollection.addAll(Arrays.asList(electricArrayObject));
        return invoiceCollection;
    }

    /**
     * Loads the same invoice fields as queryDeductEntryData but filters by id only, so invoices
     * with no remaining deduction or with status "2" are still returned.
     */
    public static DynamicObjectCollection queryInvoiceData(List<Long> specialList, List<Long> ordinaryList, List<Long> electricList) {
        QFilter idFilter1 = new QFilter("id", "in", specialList);
        DynamicObject[] specialArrayObject = BusinessDataServiceHelper.load("rim_inv_special", "id,avail_deduct,total_deduct,invoice_type,invoice_code,invoice_no,invoice_date,saler_name,main_goods_name,total_tax_amount,remain_deduct,remark,invoice_amount,total_amount", new QFilter[]{idFilter1});
        QFilter idFilter2 = new QFilter("id", "in", ordinaryList);
        DynamicObject[] ordinaryArrayObject = BusinessDataServiceHelper.load("rim_inv_ordinary", "id,avail_deduct,total_deduct,invoice_type,invoice_code,invoice_no,invoice_date,saler_name,main_goods_name,total_tax_amount,remain_deduct,remark,invoice_amount,total_amount", new QFilter[]{idFilter2});
        QFilter idFilter3 = new QFilter("id", "in", electricList);
        DynamicObject[] electricArrayObject = BusinessDataServiceHelper.load("rim_inv_electric", "id,avail_deduct,total_deduct,invoice_type,invoice_code,invoice_no,invoice_date,saler_name,main_goods_name,total_tax_amount,remain_deduct,remark,invoice_amount,total_amount", new QFilter[]{idFilter3});
        DynamicObjectCollection invoiceCollection = new DynamicObjectCollection();
        invoiceCollection.addAll(Arrays.asList(specialArrayObject));
        invoiceCollection.addAll(Arrays.asList(ordinaryArrayObject));
        invoiceCollection.addAll(Arrays.asList(electricArrayObject));
        return invoiceCollection;
    }

    /**
     * Loads the deduction entries already stored for the bill with this bill number.
     */
    public DynamicObjectCollection getDeductInvoiceCollection(String billno) {
        PrepayApplicationDao prepayApplicationDao = new PrepayApplicationDao();
        return prepayApplicationDao.loadApDeductEntityByBillno(billno);
    }


    /**
     * @Description 查询数据回填抵扣明细已抵扣及剩余金额
     */
    public void deductentryHandle(String billno, DynamicObjectCollection collection) {
        // Adds each stored entry's dcurrentdeduct back onto the matching invoice, so amounts
        // claimed by this bill count as available again. Example: remain_deduct 200 and
        // dcurrentdeduct 300 give remain_deduct 500. Nothing is saved here.
        DynamicObjectCollection deductEntity = this.getDeductInvoiceCollection(billno);
        if (!deductEntity.isEmpty()) {
            // If one invoice id appears in several entries, the merge keeps the first, and later
            // entries' amounts are not added back.
            Map<Long, DynamicObject> entityMap = (Map) deductEntity.stream().collect(Collectors.toMap((k) -> {
                return k.getLong("dinvoiceid");
            }, (v) -> {
                return v;
            }, (m, n) -> {
                return m;
            }));
            // Changes the passed objects in place. Invoices not referenced by the bill are left as
            // they are.
            collection.stream().filter((e) -> {
                return entityMap.containsKey(e.getLong("id"));
            }).forEach((e) -> {
                DynamicObject dynamicObject = (DynamicObject) entityMap.get(e.getLong("id"));
                e.set("avail_deduct", dynamicObject.getBigDecimal("dcurrentdeduct").add(e.getBigDecimal("avail_deduct")));
                e.set("remain_deduct", dynamicObject.getBigDecimal("dcurrentdeduct").add(e.getBigDecimal("remain_deduct")));
                // total_deduct is overwritten with total_amount rather than adjusted by
                // dcurrentdeduct.
                e.set("total_deduct", e.getBigDecimal("total_amount"));
            });
        }

    }

    public String validDeductionAmount(BigDecimal salesamount, BigDecimal deductionamount) {
        // Sales is the left amount and deduction the right, so the check fails when sales is below
        // deduction, for example 100 against 120.
        return validMessage("deduct", salesamount, deductionamount);
    }

    public String validSalesAmount(BigDecimal entryTotalamount, BigDecimal newTotalamount) {
        // Fails when the entered total and the entry total differ in value.
        return validMessage("sales", entryTotalamount, newTotalamount);
    }

    /**
     * @param type 验证类型
     * @Description 校验金额，不通过时返回提示信息，否则返回null
     */
    public static String validMessage(String type, BigDecimal leftAmount, BigDecimal rightAmount) {
        // A null type throws NullPointerException in a String switch. An unknown type returns
        // null, which means the check passes.
        switch (type) {
            case "sales":
                // compareTo ignores scale, so 100.0 and 100.00 count as equal.
                if (leftAmount.compareTo(rightAmount) != 0) {
                    return ResManager.loadKDString("本次应税销售额与销售额明细的合计值不一致，若手动修改，请删除销售明细区的的单据", "PrepayApplicationService_0", "taxc-tcvat");
                }
                break;
            case "deduct":
                // Equal amounts pass, because only a negative tax base (left below right) produces
                // the message.
                if (leftAmount.compareTo(rightAmount) < 0) {
                    return ResManager.loadKDString("增值税计税基础小于0，请再次确认销售额、扣除额（包括分包扣除额、预付款金额）。", "PrepayApplicationService_1", "taxc-tcvat");
                }
                break;
            default:
                return null;
        }

        return null;
    }

    /**
     * @Description 获取销售额及抵扣额
     */
    public static BigDecimal getSalesOrDeductionAmount(IFormView getView, String entryName, String totalAmount) {
        // Reads the entry rows from the view's current model data, not from the database, so
        // unsaved edits are included.
        DynamicObjectCollection salesentry = getView.getModel().getEntryEntity(entryName);
        BigDecimal deductamount = getTotalAmount(salesentry, totalAmount);
        return deductamount;
    }

    /**
     * @param entryEntity 单据体
     * @param filedEntity 计算的字段
     * @Description 计算单据体分录合计值
     */
    public static BigDecimal getTotalAmount(DynamicObjectCollection entryEntity, String filedEntity) {
        // An empty entry gives zero. Otherwise the named field is summed across all rows.
        if (entryEntity.size() > 0) {
            BigDecimal salesamount = entryEntity.parallelStream().map((s) -> {
                return s.getBigDecimal(filedEntity);
            }).reduce(BigDecimal.ZERO, BigDecimal::add);
            return salesamount;
        } else {
            return BigDecimal.ZERO;
        }
    }

    /**
     * @Description 回滚发票状态
     */
    public static void rollbackStatus(DynamicObject invoice) {
        Long sinvoiceid = invoice.getLong("sinvoiceid");
        // Loads the source invoice by the entry's sinvoiceid, sets its status code to "20" and
        // saves it at once.
        DynamicObject sinvoice = BusinessDataServiceHelper.loadSingle(sinvoiceid, "sim_vatinvoice");
        sinvoice.set("advancepaymentstatus", "20");
        SaveServiceHelper.update(sinvoice);
    }

    /**
     * @Description 回滚数据抵扣额，计算公式:扣除额 -  本期抵扣额
     */
    public static void calculateRollbackValue(DynamicObject invoice) {
        Long dinvoiceid = invoice.getLong("dinvoiceid");
        // dinvoicetype must be set on the entry, or getString is called on null.
        String dinvoicetype = invoice.getDynamicObject("dinvoicetype").getString("number");
        BigDecimal dcurrentdeduct = invoice.getBigDecimal("dcurrentdeduct");
        // The type number picks the entity to update. A code outside 1, 2, 3, 4, 26 and 27 updates
        // nothing.
        if ("1".equals(dinvoicetype) || "3".equals(dinvoicetype)) {
            rollbackDeduct(dinvoiceid, dcurrentdeduct, "rim_inv_ordinary");
        }
        if ("2".equals(dinvoicetype) || "4".equals(dinvoicetype)) {
            rollbackDeduct(dinvoiceid, dcurrentdeduct, "rim_inv_special");
        }
        if ("26".equals(dinvoicetype) || "27".equals(dinvoicetype)) {
            rollbackDeduct(dinvoiceid, dcurrentdeduct, "rim_inv_electric");
        }

    }

    /**
     * Reverses one deduction. Example: total 300, remain 700, avail 700 and current 300 become
     * total 0, remain 1000 and avail 1000. Each invoice is saved as soon as it is updated.
     */
    private static void rollbackDeduct(Long dinvoiceid, BigDecimal dcurrentdeduct, String entity) {
        DynamicObject dinvoice = BusinessDataServiceHelper.loadSingle(dinvoiceid, entity);
        dinvoice.set("total_deduct", dinvoice.getBigDecimal("total_deduct").subtract(dcurrentdeduct));
        dinvoice.set("remain_deduct", dinvoice.getBigDecimal("remain_deduct").add(dcurrentdeduct));
        dinvoice.set("avail_deduct", dinvoice.getBigDecimal("avail_deduct").add(dcurrentdeduct));
        SaveServiceHelper.update(dinvoice);
    }

    /**
     * @Description 按发票类型分拣抵扣明细中的发票id
     */
    public static void getDeductByHistory(List<Long> specialList, List<Long> ordinaryList, List<Long> electricList, DynamicObjectCollection deductentry) {
        // Appends to the caller's lists, so they must be mutable. Entries with other type codes
        // are skipped, and repeated ids are added again.
        deductentry.stream().forEach(i -> {
            if ("2".equals(i.getDynamicObject("dinvoicetype").getString("number")) || "4".equals(i.getDynamicObject("dinvoicetype").getString("number"))) {
                specialList.add(i.getLong("dinvoiceid"));
            }
            if ("1".equals(i.getDynamicObject("dinvoicetype").getString("number")) || "3".equals(i.getDynamicObject("dinvoicetype").getString("number"))) {
                ordinaryList.add(i.getLong("dinvoiceid"));
            }
            if ("26".equals(i.getDynamicObject("dinvoicetype").getString("number")) || "27".equals(i.getDynamicObject("dinvoicetype").getString("number"))) {
                electricList.add(i.getLong("dinvoiceid"));
            }
        });
    }

    /**
     * @Description 通过id判断是否为修改或新增
     */
    public static List<Long> getExistData(Long id) {
        // An existing bill yields the sinvoiceid of each of its sales entries. A new id yields
        // Collections.emptyList(), which is immutable.
        boolean exist = QueryServiceHelper.exists("tcvat_prepay_application", id);
        List<Long> salesentryInvoiceId = Collections.emptyList();
        if (exist) {
            DynamicObject perpayApplication = BusinessDataServiceHelper.loadSingle(id, "tcvat_prepay_application");
            salesentryInvoiceId = (List) perpayApplication.getDynamicObjectCollection("salesentry").stream().map((e) -> {
                return e.getLong("sinvoiceid");
            }).collect(Collectors.toList());
        }

        return salesentryInvoiceId;
    }

    /**
     * @Description 获取税率大小
     * @return java.math.BigDecimal
     */
    public static BigDecimal getRateAmount(String rateStr) {
        if (StringUtil.isNotBlank(rateStr)) {
            // Strips "%" and divides by 100 to 4 decimals with HALF_UP, so "13%" gives 0.1300 and
            // "9" gives 0.0900. A blank string gives zero.
            return BigDecimalUtil.toBigDecimal(rateStr.replace("%", "")).divide(BigDecimalUtil.toBigDecimal(100), 4, RoundingMode.HALF_UP);
        } else {
            return BigDecimal.ZERO;
        }

    }

}
