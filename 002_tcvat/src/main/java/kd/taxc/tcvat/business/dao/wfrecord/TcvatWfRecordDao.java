/*
 * Queries write-off data: output and input write-off record entries, write-off types,
 * account-to-invoice comparison results, recording vouchers, and any entity the caller names. The
 * entry queries flatten header and entry fields into one row per entry using aliases, and sort by
 * createtime.
 */
package kd.taxc.tcvat.business.dao.wfrecord;

import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 核销记录（销项、进项）、核销类型与账票比对结果查询
 */
public class TcvatWfRecordDao {

    public static final String WF_RECORD = "tdm_writeoff_record";
    public static final String IN_WF_RECORD = "tdm_in_writeoff_record";
    public static final String WRITEOFF_TYPE = "tdm_writeoff_type";

    /**
     * Output entry fields. Each entry field is aliased to its bare name, the header createtime
     * becomes wfdate, and the write-off type name becomes writeofftype. Voucher data comes as
     * pzjzdate, kjpzh and pzhh, along with buyer, goods and invoice date and status fields.
     */
    private static final String WF_ENTRY_FIELDS = "entry.id as id,taxorg,writeofftypeid,writeofftypeid.name as writeofftype,createtime as wfdate,"
            + "entry.accperiod as accperiod,entry.billid as billid,entry.billentryid as billentryid,entry.assbillid as assbillid,"
            + "entry.assbillentryid as assbillentryid,entry.pzjzdate as pzjzdate,entry.kjpzh as kjpzh,entry.pzhh as pzhh,"
            + "entry.subbillno as subbillno,entry.balance as balance,entry.verifymatch as verifymatch,entry.je as je,"
            + "entry.curwfdata as curwfdata,entry.nowriteoff as nowriteoff,entry.invoicecode as invoicecode,entry.invoiceno as invoiceno,"
            + "entry.invoicedate as invoicedate,entry.invoicetype as invoicetype,entry.invoicestatus as invoicestatus,"
            + "entry.buyername as buyername,entry.goodsname as goodsname,entry.invoiceamount as invoiceamount,"
            + "entry.taxrate as taxrate,entry.taxamount as taxamount";

    /**
     * Input entry fields. These use the same aliasing, but voucher data comes as voucherdate,
     * vouchercode and voucherrow. They carry salername and originaltime instead of the buyer,
     * goods, tax rate and invoice date fields of the output list.
     */
    private static final String IN_WF_ENTRY_FIELDS = "entry.id as id,taxorg,writeofftypeid,writeofftypeid.name as writeofftype,createtime as wfdate,"
            + "entry.billid as billid,entry.billentryid as billentryid,entry.assbillid as assbillid,entry.assbillentryid as assbillentryid,"
            + "entry.voucherdate as voucherdate,entry.vouchercode as vouchercode,entry.voucherrow as voucherrow,"
            + "entry.subbillno as subbillno,entry.balance as balance,entry.verifymatch as verifymatch,entry.je as je,"
            + "entry.curwfdata as curwfdata,entry.nowriteoff as nowriteoff,entry.invoicecode as invoicecode,entry.invoiceno as invoiceno,"
            + "entry.originaltime as originaltime,entry.salername as salername,entry.invoiceamount as invoiceamount,entry.taxamount as taxamount";

    /**
     * 销项核销记录（发票与凭证）分录
     */
    public DynamicObjectCollection queryWfEntryData(List<QFilter> filterList) {
        return QueryServiceHelper.query(WF_RECORD, WF_ENTRY_FIELDS, filterList.toArray(new QFilter[0]), "createtime");
    }

    /**
     * 进项核销记录分录
     */
    public DynamicObjectCollection queryInWfEntryData(List<QFilter> filterList) {
        return QueryServiceHelper.query(IN_WF_RECORD, IN_WF_ENTRY_FIELDS, filterList.toArray(new QFilter[0]), "createtime");
    }

    /**
     * Loads the full write-off type object by its id.
     */
    public DynamicObject loadWriteOffTypeById(Long writeoffTypeId) {
        return BusinessDataServiceHelper.loadSingle(writeoffTypeId, WRITEOFF_TYPE);
    }

    public DynamicObject loadAccInvCompareResult(String entity, Long id) {
        // Existence is checked first, so an id with no row gives null instead of being passed to
        // loadSingle.
        if (!QueryServiceHelper.exists(entity, id)) {
            return null;
        }
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /**
     * Generic query with no sort order; the caller supplies the entity, the filters and the field
     * list.
     */
    public DynamicObjectCollection queryData(String entityName, List<QFilter> filters, String selectFields) {
        return QueryServiceHelper.query(entityName, selectFields, filters.toArray(new QFilter[0]));
    }

    /**
     * 记账凭证（tdm_recording_voucher_new）
     */
    public DynamicObjectCollection queryVoucherData(String selectFields, List<QFilter> filters) {
        // Voucher rows come back sorted by voucherdate ascending.
        return QueryServiceHelper.query("tdm_recording_voucher_new", selectFields, filters.toArray(new QFilter[0]), "voucherdate");
    }
}
