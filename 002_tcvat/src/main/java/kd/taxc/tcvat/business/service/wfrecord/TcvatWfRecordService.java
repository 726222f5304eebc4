/*
 * Builds write-off comparison results for one tax organization and one period, and exports a saved
 * result to a multi-sheet Excel file. generateResult (output side) and generateInResult (input
 * side) fill the numbered entry collections of the passed DTO. Some entries hold matched write-off
 * record entries, split by whether invoice and posting dates fall in or before the period. The
 * others hold vouchers and invoices that still have an amount left unmatched by the write-off
 * cutoff date. analysisFilter turns the write-off scheme's stored JSON conditions into query
 * filters, and the collect methods subtract grouped write-off records from queryWfEntryMap to get
 * the remaining amount.
 */
package kd.taxc.tcvat.business.service.wfrecord;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.filter.FilterBuilder;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.formula.BOSExpression;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.formula.FormulaEngine;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.user.UserService;
import kd.taxc.bdtaxr.common.dto.BaseRowModel;
import kd.taxc.bdtaxr.common.dto.MultipleSheetPropety;
import kd.taxc.bdtaxr.common.dto.Sheet;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bos.orgrelation.OrgRelationDataServiceHelper;
import kd.taxc.bdtaxr.common.util.bean.BeanUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.file.ExportExcelUtils;
import kd.taxc.tcvat.business.dao.wfrecord.TcvatWfRecordDao;
import kd.taxc.tcvat.common.dto.wfrecord.AccInvCompareResultDto;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.ObjectUtils;

public class TcvatWfRecordService {
    /**
     * Used only to log a failure when closing the export file stream.
     */
    private static final Log logger = LogFactory.getLog(TcvatWfRecordService.class);
    /**
     * 核销台账
     */
    public static final String ACC_INV_COMPARE_REUSLT = "tcvat_acc_inv_comp";
    /**
     * 核销台账-进项
     */
    public static final String IN_ACC_INV_COMPARE_REUSLT = "tcvat_in_accinv_comp";
    /**
     * 核销台账结果单分录数值
     */
    public static final List<String> SUFFIX_LIST = Arrays.asList("", "1", "2", "3", "4");

    /**
     * Sheet titles for export, keyed as "entity#entryName" and filled once when the class loads;
     * an entry without a key here gets its entry name as the sheet title.
     */
    private static final Map<String, String> entryNameMap = new HashMap<String, String>() {{
        put(ACC_INV_COMPARE_REUSLT + "#entryentity", ResManager.loadKDString("本期开票，本期确认收入", "TcvatWfRecordService_0", "taxc-tcvat", new Object[0]));
        put(ACC_INV_COMPARE_REUSLT + "#entryentity1", ResManager.loadKDString("往期开票，本期确认收入", "TcvatWfRecordService_1", "taxc-tcvat", new Object[0]));
        put(ACC_INV_COMPARE_REUSLT + "#entryentity2", ResManager.loadKDString("本期开票，往期确认收入", "TcvatWfRecordService_2", "taxc-tcvat", new Object[0]));
        put(ACC_INV_COMPARE_REUSLT + "#entryentity3", ResManager.loadKDString("本期未开票，本期确认收入", "TcvatWfRecordService_3", "taxc-tcvat", new Object[0]));
        put(ACC_INV_COMPARE_REUSLT + "#entryentity4", ResManager.loadKDString("本期开票，本期未确认收入", "TcvatWfRecordService_4", "taxc-tcvat", new Object[0]));

        put(IN_ACC_INV_COMPARE_REUSLT + "#entryentity", ResManager.loadKDString("本期已收票，本期已入账", "TcvatWfRecordService_5", "taxc-tcvat", new Object[0]));
        put(IN_ACC_INV_COMPARE_REUSLT + "#entryentity1", ResManager.loadKDString("本期未收票，本期已入账", "TcvatWfRecordService_6", "taxc-tcvat", new Object[0]));
        put(IN_ACC_INV_COMPARE_REUSLT + "#entryentity2", ResManager.loadKDString("本期已收票，本期未入账", "TcvatWfRecordService_7", "taxc-tcvat", new Object[0]));
    }};
    /**
     * Row DTO class names for export, keyed like entryNameMap; an entry not listed, such as
     * tcvat_acc_inv_comp#entryentity1, falls back to the default class chosen in getExportData.
     */
    private static final Map<String, String> pluginNameMap = new HashMap<String, String>() {{
        put(ACC_INV_COMPARE_REUSLT + "#entryentity3", "kd.taxc.tcvat.common.dto.wfrecord.AccInvCompareVoucherExportDto");
        put(ACC_INV_COMPARE_REUSLT + "#entryentity4", "kd.taxc.tcvat.common.dto.wfrecord.AccInvCompareInvoiceExportDto");

        put(IN_ACC_INV_COMPARE_REUSLT + "#entryentity", "kd.taxc.tcvat.common.dto.wfrecord.InAccInvCompareEntryExportDto");
        put(IN_ACC_INV_COMPARE_REUSLT + "#entryentity1", "kd.taxc.tcvat.common.dto.wfrecord.InAccInvCompareVoucherExportDto");
        put(IN_ACC_INV_COMPARE_REUSLT + "#entryentity2", "kd.taxc.tcvat.common.dto.wfrecord.InAccInvCompareInvoiceExportDto");
    }};

    private TcvatWfRecordDao wfRecordDao = new TcvatWfRecordDao();

    /**
     * Output side: sets entry to entry2 from write-off record entries, entry3 from vouchers and
     * entry4 from invoice items. Period and write-off windows end at DateUtils.getDayLast of the
     * end date, so records on the last day are included.
     */
    public AccInvCompareResultDto generateResult(AccInvCompareResultDto dto) {
        Long orgId = dto.getOrgId();
        Date startDate = dto.getStartDate();
        Date endDate = dto.getEndDate();
        Long writeoffTypeId = dto.getWriteoffTypeId();
        Date wfStartDate = dto.getWfStartDate();
        Date wfEndDate = dto.getWfEndDate();
        // If any of the six inputs is missing, the same DTO comes back with no entry set and no
        // query run.
        if (ObjectUtils.anyNull(orgId, startDate, endDate, writeoffTypeId, wfStartDate, wfEndDate)) {
            return dto;
        }
        // Base conditions shared by the first three queries; each query copies this list, so
        // conditions added for one query never leak into the next.
        List<QFilter> defaultFilters = new ArrayList<>();
        defaultFilters.add(new QFilter("taxorg", "=", orgId));
        defaultFilters.add(new QFilter("writeofftypeid", "=", writeoffTypeId));
        // 核销时间
        defaultFilters.add(new QFilter("createtime", ">=", wfStartDate).and(new QFilter("createtime", "<=", DateUtils.getDayLast(wfEndDate))));

        // Current-period posting window, from startDate to the end of endDate's day; reused by
        // entry and entry1.
        QFilter bqPzjzDateFilter = new QFilter("entry.pzjzdate", ">=", startDate)
                .and(new QFilter("entry.pzjzdate", "<=", DateUtils.getDayLast(endDate)));
        QFilter bqInvoiceDateFilter = new QFilter("entry.invoicedate", ">=", startDate)
                .and(new QFilter("entry.invoicedate", "<=", DateUtils.getDayLast(endDate)));
        // 排除单边核销记录
        QFilter notSingleWfFilter = new QFilter("entry.billid", ">", 0L).and(new QFilter("entry.assbillid", ">", 0L));
        // Reassigned for each query; the combinations are entry = invoice in period and posting in
        // period, entry1 = invoice before period and posting in period, entry2 = invoice in period
        // and posting before period.
        List<QFilter> filterList;
        // 本期开票-本期确认收入
        filterList = new ArrayList<>(defaultFilters);
        filterList.add(bqInvoiceDateFilter);
        filterList.add(bqPzjzDateFilter);
        filterList.add(notSingleWfFilter);
        DynamicObjectCollection entry = wfRecordDao.queryWfEntryData(filterList);
        dto.setEntry(entry);
        // 往期开票-本期确认收入
        QFilter wqInvoiceDateFilter = new QFilter("entry.invoicedate", "<", startDate);
        // The earlier-period invoice condition has only an upper bound, so any invoice date before
        // startDate qualifies.
        filterList = new ArrayList<>(defaultFilters);
        filterList.add(wqInvoiceDateFilter);
        filterList.add(bqPzjzDateFilter);
        filterList.add(notSingleWfFilter);
        DynamicObjectCollection entry1 = wfRecordDao.queryWfEntryData(filterList);
        dto.setEntry1(entry1);
        // 本期开票-往期确认收入
        QFilter wqPzjzDateFilter = new QFilter("entry.pzjzdate", "<", startDate);
        filterList = new ArrayList<>(defaultFilters);
        filterList.add(bqInvoiceDateFilter);
        filterList.add(wqPzjzDateFilter);
        filterList.add(notSingleWfFilter);
        DynamicObjectCollection entry2 = wfRecordDao.queryWfEntryData(filterList);
        dto.setEntry2(entry2);
        // 本期未开票-本期确认收入
        DynamicObject writeOffType = wfRecordDao.loadWriteOffTypeById(writeoffTypeId);
        List<QFilter> billFilters = new ArrayList<>();
        // The voucher org condition is widened with the accounting orgs mapped to this tax org;
        // e.g. tax org 100 mapped to [200, 201] gives org = 100 or org in (200, 201), while an
        // empty mapping keeps org = 100 alone.
        TaxResult<List<Long>> accountingOrgId = OrgRelationDataServiceHelper.getAccountingOrgIdByTaxcOrgId(orgId);
        List<Long> data = accountingOrgId.getData();
        QFilter orgFilter = new QFilter("org", "=", orgId);
        if (CollectionUtils.isNotEmpty(data)) {
            orgFilter.or(new QFilter("org", "in", data));
        }
        billFilters.add(orgFilter);
        billFilters.add(new QFilter("voucherdate", ">=", startDate)
                .and(new QFilter("voucherdate", "<=", DateUtils.getDayLast(endDate))));
        // Must run before collectVoucherData because it appends the scheme's voucher conditions,
        // and possibly an id-in list, to billFilters.
        analysisFilter(writeOffType, billFilters, "tdm_recording_voucher_new");
        // Aliases rename voucher columns to the result entry's field names (pzjzdate, kjpzh,
        // pzhh); je and nowriteoff start as 0.0 placeholders that collectVoucherData overwrites.
        DynamicObjectCollection entry3 = collectVoucherData(Boolean.FALSE, "id,voucherdate as pzjzdate,vouchercode as kjpzh,voucherrow as pzhh,billno as subbillno,balance,debitlocalcurrency,creditlocalcurrency,writeoff,0.0 as je,0.0 as nowriteoff,verifymatch", billFilters, writeoffTypeId, wfEndDate);
        dto.setEntry3(entry3);
        // 本期开票-本期未确认收入
        List<QFilter> invoiceFilters = new ArrayList<>();
        // Output invoices are matched on taxorg and issue time, then narrowed by the scheme's
        // sim_vatinvoice conditions.
        invoiceFilters.add(new QFilter("taxorg", "=", orgId));
        invoiceFilters.add(new QFilter("issuetime", ">=", startDate)
                .and(new QFilter("issuetime", "<=", DateUtils.getDayLast(endDate))));
        analysisFilter(writeOffType, invoiceFilters, "sim_vatinvoice");
        DynamicObjectCollection entry4 = collectInvoiceData(invoiceFilters, writeoffTypeId, wfEndDate);
        dto.setEntry4(entry4);

        return dto;
    }

    /**
     * Input side: sets entry from write-off record entries, entry1 from vouchers and entry2 from
     * received invoices. It uses the same null guard as generateResult. Unlike the output side,
     * the voucher org condition does not add accounting orgs.
     */
    public AccInvCompareResultDto generateInResult(AccInvCompareResultDto dto) {
        Long orgId = dto.getOrgId();
        Date startDate = dto.getStartDate();
        Date endDate = dto.getEndDate();
        Long writeoffTypeId = dto.getWriteoffTypeId();
        Date wfStartDate = dto.getWfStartDate();
        Date wfEndDate = dto.getWfEndDate();
        if (ObjectUtils.anyNull(orgId, startDate, endDate, writeoffTypeId, wfStartDate, wfEndDate)) {
            return dto;
        }
        List<QFilter> defaultFilters = new ArrayList<>();
        defaultFilters.add(new QFilter("taxorg", "=", orgId));
        defaultFilters.add(new QFilter("writeofftypeid", "=", writeoffTypeId));
        // 核销时间
        defaultFilters.add(new QFilter("createtime", ">=", wfStartDate).and(new QFilter("createtime", "<=", DateUtils.getDayLast(wfEndDate))));

        // Only the voucher date decides the period here; there is no invoice-date split as on the
        // output side.
        QFilter voucherdateFilter = new QFilter("entry.voucherdate", ">=", startDate)
                .and(new QFilter("entry.voucherdate", "<=", DateUtils.getDayLast(endDate)));
        // 排除单边核销记录
        QFilter notSingleWfFilter = new QFilter("entry.billid", ">", 0L).and(new QFilter("entry.assbillid", ">", 0L));
        List<QFilter> filterList;
        // 本期收票-本期入账
        filterList = new ArrayList<>(defaultFilters);
        filterList.add(voucherdateFilter);
        filterList.add(notSingleWfFilter);
        DynamicObjectCollection entry = wfRecordDao.queryInWfEntryData(filterList);
        dto.setEntry(entry);
        // 本期未收票-本期入账
        DynamicObject writeOffType = wfRecordDao.loadWriteOffTypeById(writeoffTypeId);
        List<QFilter> billFilters = new ArrayList<>();
        // Only the tax org itself is matched, without the accounting-org mapping.
        billFilters.add(new QFilter("org", "=", orgId));
        billFilters.add(new QFilter("voucherdate", ">=", startDate)
                .and(new QFilter("voucherdate", "<=", DateUtils.getDayLast(endDate))));
        analysisFilter(writeOffType, billFilters, "tdm_recording_voucher_new");
        // isIn is TRUE, so record lookup goes through the input-side query; columns keep their
        // voucher names instead of the output aliases.
        DynamicObjectCollection entry1 = collectVoucherData(Boolean.TRUE, "id,voucherdate,vouchercode,voucherrow,billno as subbillno,balance,debitlocalcurrency,creditlocalcurrency,writeoff,0.0 as je,0.0 as nowriteoff,verifymatch", billFilters, writeoffTypeId, wfEndDate);
        dto.setEntry1(entry1);
        // 本期收票-本期未入账
        List<QFilter> invoiceFilters = new ArrayList<>();
        // Received invoices use the rim_invoice field names tax_org and original_time.
        invoiceFilters.add(new QFilter("tax_org", "=", orgId));
        invoiceFilters.add(new QFilter("original_time", ">=", startDate)
                .and(new QFilter("original_time", "<=", DateUtils.getDayLast(endDate))));
        analysisFilter(writeOffType, invoiceFilters, "rim_invoice");
        DynamicObjectCollection entry2 = collectInInvoiceData(invoiceFilters, writeoffTypeId, wfEndDate);
        dto.setEntry2(entry2);

        return dto;
    }

    /**
     * Returns a temporary download URL, or null when the result bill is missing or the export
     * produces no file. Each suffix maps to entry "entryentity" + suffix, and empty entries get no
     * sheet.
     */
    public String exportAccInvCompareResult(String entity, List<String> suffixList, Long id) {
        DynamicObject accInvComp = wfRecordDao.loadAccInvCompareResult(entity, id);
        if (accInvComp == null) {
            return null;
        }
        List<MultipleSheetPropety> multipleData = new ArrayList<>(8);
        int index = 0;
        // Sheet numbers stay consecutive over non-empty entries only; with suffixes "", "1", "2"
        // and entryentity1 empty, entryentity gets sheet 1 and entryentity2 gets sheet 2.
        for (String suffix : suffixList) {
            String entryName = "entryentity" + suffix;
            List<? extends BaseRowModel> data = getExportData(accInvComp, entity, entryName, suffix);
            if (CollectionUtils.isNotEmpty(data)) {
                MultipleSheetPropety multipleSheet = new MultipleSheetPropety();
                multipleSheet.setData(data);
                Sheet sheet = new Sheet(++index, 0);
                sheet.setSheetName(entryNameMap.getOrDefault(entity + "#" + entryName, entryName));
                sheet.setAutoWidth(Boolean.TRUE);
                multipleSheet.setSheet(sheet);
                multipleData.add(multipleSheet);
            }
        }
        File file = ExportExcelUtils.exportExcelWithMultipleSheet(multipleData, null);
        if (file == null) {
            return null;
        }

        // Name is the bill number, org name and current timestamp joined, with ".xlsx" added when
        // saved.
        String fileName = accInvComp.getString("billno")
                + accInvComp.getString("org.name")
                + DateUtils.format(new Date(), "yyyyMMddHHmmssSS");
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            // The file stream goes into the common temporary file cache, which returns the URL
            // handed back to the caller.
            String urls = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName + ".xlsx", fis, 5000);
            return urls;
        } catch (Exception e) {
            // Any failure while opening or saving is rethrown as a business exception carrying the
            // original exception.
            throw new KDBizException(e, new ErrorCode("", e.toString()));
        } finally {
            // Closing happens in finally so the stream is released on both paths; a close failure
            // is only logged and does not replace the result.
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    logger.error(e);
                }
            }
        }
    }

    /**
     * @param writeOffType 核销匹配方案
     * @param filters      基础过滤条件
     * @param entityName   匹配单据
     * @return 匹配单据过滤表达式
     */
    private List<BOSExpression> analysisFilter(DynamicObject writeOffType, List<QFilter> filters, String entityName) {
        // Works on each scheme row whose bill type number equals entityName. Its JSON filter
        // becomes a query condition added to the caller's list, and its expression is kept if it
        // has variables. If any expressions remain, rows matching the current filters are queried,
        // and only rows for which every expression is true give an id-in filter. For example, two
        // rows with expressions A and B keep a record only when A and B both hold.
        List<BOSExpression> expressions = new ArrayList<>();
        writeOffType.getDynamicObjectCollection("writeoffbillentry").stream().filter(o -> o.getDynamicObject("writeoffbilltype") != null
                        && o.getDynamicObject("writeoffbilltype").getString("number").equals(entityName))
                .forEach(o -> {
                    String cfilterJson = o.getString("cfilterconditiondesc_tag");
                    QFilter cfilter = parseFilter(cfilterJson, entityName);
                    if (cfilter != null) {
                        filters.add(cfilter);
                    }
                    BOSExpression cexpr = parseExpr(cfilterJson);
                    if (cexpr != null && CollectionUtils.isNotEmpty(cexpr.getVars())) {
                        expressions.add(cexpr);
                    }
                });
        if (CollectionUtils.isNotEmpty(expressions)) {
            String selectFields = parseFields(expressions, entityName);
            if (StringUtils.isNotBlank(selectFields)) {
                DynamicObjectCollection collection = wfRecordDao.queryData(entityName, filters, selectFields);
                // Evaluated in memory after the query, so the id list reflects both the query
                // conditions and the formulas.
                List<Long> ids = collection.stream().filter(o -> expressions.stream().allMatch(e -> exprFilter(e, o))).map(o -> o.getLong("id")).collect(Collectors.toList());
                filters.add(new QFilter("id", "in", ids));
            }
        }
        return expressions;
    }

    /**
     * 解析过滤条件。
     */
    public QFilter parseFilter(String jsonCondition, String entityName) {
        // A null or blank string gives null, so analysisFilter adds no condition for that row.
        if (jsonCondition == null || jsonCondition.trim().isEmpty()) {
            return null;
        }
        JSONObject jsonObject = SerializationUtils.fromJsonString(jsonCondition, JSONObject.class);
        // The nested filterCondition object is written back to JSON and read again as a
        // FilterCondition, which FilterBuilder then resolves against the entity's metadata.
        FilterCondition condition = SerializationUtils.fromJsonString(SerializationUtils.toJsonString(jsonObject.getJSONObject("filterCondition")), FilterCondition.class);
        FilterBuilder fb = new FilterBuilder(EntityMetadataCache.getDataEntityType(entityName), condition);
        fb.setUserService(new UserService());
        fb.buildFilter();
        return fb.getQFilter();
    }

    /**
     * 解析表达式
     */
    public BOSExpression parseExpr(String filterJson) {
        // Reads the "expression" key of the same JSON used by parseFilter; blank input gives null,
        // which analysisFilter skips.
        if (StringUtils.isNotBlank(filterJson)) {
            JSONObject jsonObject = SerializationUtils.fromJsonString(filterJson, JSONObject.class);
            return new BOSExpression(jsonObject.getString("expression"));
        }
        return null;
    }

    public boolean exprFilter(BOSExpression expr, DynamicObject bill) {
        // Each formula variable is bound to the same-named property of the bill, which is why
        // parseFields aliases entry fields to the bare variable name. An expression with no
        // variables passes every bill. A result that is not a Boolean fails the cast, and a null
        // result fails on unboxing.
        Map<String, Object> ctx = new HashMap<>(16);
        Set<String> vars = expr.getVars();
        if (vars.isEmpty()) {
            return true;
        }
        for (String var : vars) {
            ctx.put(var, bill.get(var));
        }
        return (Boolean) FormulaEngine.execExcelFormula(expr.getExpr(), ctx, null);
    }

    private String parseFields(List<BOSExpression> expressions, String entityName) {
        // Collects a select list covering every expression variable, deduplicated by the set. A
        // field inside an entry is selected as "entryName.var as var", e.g. "items.taxrate as
        // taxrate", and a header field is selected by its name. "id" always goes first so
        // analysisFilter can gather ids. No variables at all gives null.
        MainEntityType entityType = MetadataServiceHelper.getDataEntityType(entityName);
        Set<String> fields = new HashSet<>();
        for (BOSExpression expression : expressions) {
            Set<String> vars = expression.getVars();
            for (String var : vars) {
                IDataEntityProperty property = entityType.findProperty(var);
                IDataEntityType parent = property.getParent();
                if (parent instanceof EntryType) {
                    fields.add(parent.getName() + "." + var + " as " + var);
                } else {
                    fields.add(var);
                }
            }
        }
        if (CollectionUtils.isNotEmpty(fields)) {
            return "id," + String.join(",", fields);
        }
        return null;
    }

    /**
     * 对照结果单分录数据转换为导出数据
     *
     * @param data       结果单
     * @param entityName 结果单标识
     * @param entryName  分录标识
     * @param suffix     分录后缀
     */
    private List<? extends BaseRowModel> getExportData(DynamicObject data, String entityName, String entryName, String suffix) {
        // The entry collection and suffix are passed to BeanUtils.dynamicToDto with the DTO class
        // name chosen per entity and entry.
        DynamicObjectCollection col = data.getDynamicObjectCollection(entryName);
        String pluginName = "kd.taxc.tcvat.common.dto.wfrecord.AccInvCompareEntryExportDto";
        pluginName = pluginNameMap.getOrDefault(entityName + "#" + entryName, pluginName);
        List<? extends BaseRowModel> result = BeanUtils.dynamicToDto(pluginName, null, col, suffix);
        return result;
    }

    /**
     * je = debit + credit. A voucher with zero writeoff keeps je as its remaining amount.
     * Otherwise the sum of the nowriteoff values of its record entries, grouped by billid, is
     * subtracted. E.g. credit 1000, debit 0, records of 400 and 200 give 1000 - 600 = 400.
     */
    private DynamicObjectCollection collectVoucherData(boolean isIn, String selectFields, List<QFilter> filters, Long writeOffTypeId, Date wfEndDate) {
        DynamicObjectCollection collection = wfRecordDao.queryVoucherData(selectFields, filters);
        List<Long> ids = collection.stream().map(dyo -> dyo.getLong("id")).collect(Collectors.toList());
        Map<String, List<DynamicObject>> map = queryWfEntryMap(isIn, writeOffTypeId, wfEndDate, "billid", ids);
        for (DynamicObject dyo : collection) {
            BigDecimal je = dyo.getBigDecimal("debitlocalcurrency").add(dyo.getBigDecimal("creditlocalcurrency"));
            BigDecimal writeoff = dyo.getBigDecimal("writeoff");
            dyo.set("je", je);
            if (BigDecimal.ZERO.compareTo(writeoff) == 0) {
                dyo.set("nowriteoff", je);
            } else {
                // Map keys are the string form of billid, so the id is read as a string; a voucher
                // without records subtracts nothing and keeps its full je.
                List<DynamicObject> wfRecords = map.getOrDefault(dyo.getString("id"), new DynamicObjectCollection());
                BigDecimal writeOffSum = wfRecords.stream().map(o -> o.getBigDecimal("nowriteoff")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                dyo.set("nowriteoff", je.subtract(writeOffSum));
            }
        }
        // Rows whose remaining amount is exactly zero are dropped, so only partly matched or
        // unmatched vouchers stay.
        collection.removeIf(o -> BigDecimal.ZERO.compareTo(o.getBigDecimal("nowriteoff")) == 0);
        return collection;
    }

    private DynamicObjectCollection collectInvoiceData(List<QFilter> filters, Long writeOffTypeId, Date wfEndDate) {
        // There is one row per invoice item, because items.id is aliased as id; records are
        // matched on assbillentryid and their curwfdata summed. E.g. item amount 500 with records
        // of 300 and 150 leaves 50.
        DynamicObjectCollection collection = wfRecordDao.queryData("sim_vatinvoice", filters, "items.id as id,invoicecode,invoiceno,issuetime as invoicedate,invoicetype,invoicestatus,buyername,items.goodsname as goodsname,items.amount as invoiceamount,items.taxrate as taxrate,items.tax as taxamount,items.writeoffamt as writeoffamt,0.0 as nowriteoff");
        List<Long> ids = collection.stream().map(dyo -> dyo.getLong("id")).collect(Collectors.toList());
        Map<String, List<DynamicObject>> map = queryWfEntryMap(Boolean.FALSE, writeOffTypeId, wfEndDate, "assbillentryid", ids);
        for (DynamicObject dyo : collection) {
            BigDecimal amount = dyo.getBigDecimal("invoiceamount");
            BigDecimal writeoff = dyo.getBigDecimal("writeoffamt");
            if (BigDecimal.ZERO.compareTo(writeoff) == 0) {
                dyo.set("nowriteoff", amount);
            } else {
                List<DynamicObject> wfRecords = map.getOrDefault(dyo.getString("id"), new DynamicObjectCollection());
                BigDecimal writeOffSum = wfRecords.stream().map(o -> o.getBigDecimal("curwfdata")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                dyo.set("nowriteoff", amount.subtract(writeOffSum));
            }
        }
        collection.removeIf(o -> BigDecimal.ZERO.compareTo(o.getBigDecimal("nowriteoff")) == 0);
        return collection;
    }

    /**
     * Unlike output invoices, rows here are whole invoices, and the remaining value is based on
     * total tax amount and writeofftax rather than on the invoice amount. E.g. tax 130 with
     * records of curwfdata 130 leaves 0, and the row is removed.
     */
    private DynamicObjectCollection collectInInvoiceData(List<QFilter> filters, Long writeOffTypeId, Date wfEndDate) {
        DynamicObjectCollection collection = wfRecordDao.queryData("rim_invoice", filters, "id,invoice_code as invoicecode,invoice_no as invoiceno,original_time as originaltime,invoice_info as invoiceinfo,authenticate_flag as authenticateflag,saler_name as salername,invoice_amount as invoiceamount,total_tax_amount as taxamount,writeoffamt,writeofftax,0.0 as nowriteoff");
        List<Long> ids = collection.stream().map(dyo -> dyo.getLong("id")).collect(Collectors.toList());
        Map<String, List<DynamicObject>> map = queryWfEntryMap(Boolean.TRUE, writeOffTypeId, wfEndDate, "assbillentryid", ids);
        for (DynamicObject dyo : collection) {
            BigDecimal amount = dyo.getBigDecimal("taxamount");
            BigDecimal writeoff = dyo.getBigDecimal("writeofftax");
            if (BigDecimal.ZERO.compareTo(writeoff) == 0) {
                dyo.set("nowriteoff", amount);
            } else {
                List<DynamicObject> wfRecords = map.getOrDefault(dyo.getString("id"), new DynamicObjectCollection());
                BigDecimal writeOffSum = wfRecords.stream().map(o -> o.getBigDecimal("curwfdata")).reduce(BigDecimal::add).orElse(BigDecimal.ZERO);
                dyo.set("nowriteoff", amount.subtract(writeOffSum));
            }
        }
        collection.removeIf(o -> BigDecimal.ZERO.compareTo(o.getBigDecimal("nowriteoff")) == 0);
        return collection;
    }

    /**
     * Loads write-off record entries for the given bill ids up to the end of wfEndDate's day, with
     * no lower createtime bound, grouped by the billIdName column. Input-side lookups by
     * assbillentryid leave out the condition that excludes one-sided records; every other lookup
     * keeps it.
     */
    private Map<String, List<DynamicObject>> queryWfEntryMap(boolean isIn, Long writeOffTypeId, Date wfEndDate, String billIdName, List<Long> billIds) {
        QFilter writeOffTypeIdFilter = new QFilter("writeofftypeid", "=", writeOffTypeId);
        QFilter billIdFilter = new QFilter("entry." + billIdName, "in", billIds);
        QFilter wfDateFilter = new QFilter("createtime", "<=", DateUtils.getDayLast(wfEndDate));
        QFilter notSingleWfFilter = new QFilter("entry.billid", ">", 0L).and(new QFilter("entry.assbillid", ">", 0L));
        DynamicObjectCollection wfRecords;
        if (isIn) {
            wfRecords = wfRecordDao.queryInWfEntryData("assbillentryid".equals(billIdName) ?
                    Arrays.asList(writeOffTypeIdFilter, billIdFilter, wfDateFilter) :
                    Arrays.asList(writeOffTypeIdFilter, billIdFilter, wfDateFilter, notSingleWfFilter));
        } else {
            wfRecords = wfRecordDao.queryWfEntryData(Arrays.asList(writeOffTypeIdFilter, billIdFilter, wfDateFilter, notSingleWfFilter));
        }
        // Keys use the string value of the bill id column, the same form the collect methods use
        // for lookup.
        return wfRecords.stream().collect(Collectors.groupingBy(o -> o.getString(billIdName)));
    }
}
