/*
 * Base strategy for VAT drafts that subclasses specialise per taxpayer type. buildEngineModel
 * prepares a TcvatEngineModel carrying the period, taxpayer type, draft purpose, deadline and
 * draft metadata. engineExecute runs that model, and the save helpers later read the draft purpose
 * back from its metadata. Several public methods only log or return a fixed answer here and do
 * real work only when overridden. The protected helpers load system invoice types, build delete
 * filters for check data, and save duplicate-fetch and unconfigured invoice rows on the shared
 * thread pool.
 */
package kd.taxc.tcvat.business.service.draft.strategy;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.cache.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.formula.biz.FormulaService;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.account.DeductionService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.tcvat.business.service.engine.util.EngineUtils;
import kd.taxc.tcvat.common.dto.draft.DraftDto;
import kd.taxc.tcvat.common.util.UUID;

/**
 * 底稿策略：按纳税人类型构建引擎参数、执行引擎、生成校验数据、计算申报底稿
 */
public abstract class TcvatStrategy {

    private static final Log LOGGER = LogFactory.getLog(TcvatStrategy.class);

    protected DeductionService deductionService = new DeductionService();

    /**
     * 组织引擎参数：期间、纳税人类型、草稿用途、纳税期限与底稿元数据
     */
    public EngineModel buildEngineModel(String orgId, String skssqq, String skssqz, String taxPayerType, IPageCache pageCache, String draftPurpose) {
        // When the caller has no page cache, a fresh one with a random id is used, so the model
        // still has a cache to hold taxPayerType and draftpurpose.
        if (pageCache == null) {
            pageCache = new PageCache(UUID.randomUUID());
        }
        // Written into the cache before the TcvatEngineModel is constructed with it.
        pageCache.put("taxPayerType", taxPayerType);
        pageCache.put("draftpurpose", draftPurpose);
        TcvatEngineModel engineModel = new TcvatEngineModel(orgId, skssqq, skssqz, taxPayerType, pageCache);
        Date startDate = DateUtils.stringToDate(skssqq);
        Date endDate = DateUtils.stringToDate(skssqz);
        // rulePurpose is read from the cache rather than passed in; when it is absent, the draft
        // purpose stands in for it below.
        String rulePurpose = pageCache.get("rulePurpose");
        engineModel.addCustom("skssqq", skssqq);
        engineModel.addCustom("skssqz", skssqz);
        // The taxpayer type is stored under both spellings of the key, so readers using either
        // spelling find it.
        engineModel.addCustom("taxPayerType", taxPayerType);
        engineModel.addCustom("taxpayertype", taxPayerType);
        engineModel.addCustom("draftpurpose", draftPurpose);
        engineModel.addCustom("rulePurpose", rulePurpose != null ? rulePurpose : draftPurpose);
        // The deadline comes from the purpose, the org and the parsed period bounds, so skssqq and
        // skssqz must be strings that DateUtils.stringToDate can parse.
        engineModel.addCustom("deadLine", TaxDeclareHelper.getDeadLine(draftPurpose, orgId, startDate, endDate));
        // The engines later read their sections, such as getTaxReduction and getWaitDeduction,
        // from this DTO.
        engineModel.setDraftMetaDataDTO(DraftMetaDataDTO.getMetaData(draftPurpose, taxPayerType));
        return engineModel;
    }

    public TcvatEngineModel engineExecute(TcvatEngineModel engineModel) throws InterruptedException, ExecutionException, TimeoutException {
        // Runs under the current request context and fills the given model in place; the same
        // instance is returned.
        EngineUtils.execute(RequestContext.getOrCreate(), engineModel);
        return engineModel;
    }

    /**
     * 引擎执行后的校验数据；各纳税人类型在此基础上保存重复取数与未配置规则的发票
     */
    public void insertCheckData(TcvatEngineModel engineModel, String orgId, String startdate, String enddate, String planid) {
        // The base version only logs how many duplicate-fetch entries and used invoice entries the
        // engine run left in the model.
        LOGGER.info(String.format("insertCheckData org:%s %s~%s, repeat:%s, used entries:%s", orgId, startdate, enddate,
                engineModel.getErrorMap().size(), engineModel.getEntryIds().size()));
    }

    /**
     * 公式引擎批量计算申报底稿
     */
    public void calculate(String orgId, String startdate, String enddate, String templateType, IPageCache pageCache) {
        FormulaService.query(pageCache, templateType, orgId, startdate, enddate, true);
    }

    /**
     * 摘录表数据变更，仅汇总纳税的策略需要回写
     */
    public void changeZlbData(Map<String, String> sejszlbData, String orgId, String startdate, String enddate, String taxpayerType, String prelevyrate) {
        // The base version logs and writes nothing.
        LOGGER.info(String.format("changeZlbData skipped for %s, org:%s", taxpayerType, orgId));
    }

    /**
     * 切换组织时的校验，返回 true 表示不允许继续加载
     */
    public Boolean propertyChangedCheck(Object value, IPageCache pageCache, IFormView view) {
        // Always FALSE here, so switching organisation never blocks loading unless a subclass
        // overrides this.
        return Boolean.FALSE;
    }

    /**
     * 进项抵扣底稿校验：即征即退进项税额大于税额时返回 true
     */
    public Boolean validDeductionDraft(DraftDto draftDto) {
        DraftMetaDataDTO metaData = DraftMetaDataDTO.getMetaData(draftDto.getDraftPurpose(), draftDto.getTaxPayerType());
        // When there is no deduction account table for this purpose and taxpayer type, no query
        // runs and the draft counts as valid.
        if (metaData == null || metaData.getDeduction() == null || metaData.getDeduction().getAccountMetaDataName() == null) {
            return Boolean.FALSE;
        }
        // Stops at the first row whose inputtaxamount exceeds taxamount: 120 against 100 gives
        // TRUE, while equal amounts keep the scan going.
        for (DynamicObject deduction : deductionService.queryYbnsrDeductionDraftData(draftDto)) {
            if (deduction.getBigDecimal("inputtaxamount").compareTo(deduction.getBigDecimal("taxamount")) > 0) {
                return Boolean.TRUE;
            }
        }
        return Boolean.FALSE;
    }

    /**
     * 系统预置发票类型：编码 -> id
     */
    protected Map<String, String> getInvoiceTypeMap() {
        // Only system-preset invoice types (issystem = 1) are loaded.
        DynamicObject[] invoiceTypes = BusinessDataServiceHelper.load("bd_invoicetype", "id,name,number",
                new QFilter[]{new QFilter("issystem", "=", "1")});
        // If two types share a number, the first id seen is kept.
        return Arrays.stream(invoiceTypes).collect(Collectors.toMap(o -> o.getString("number"), o -> o.getString("id"), (k1, k2) -> k1));
    }

    /**
     * 校验数据的删除条件：组织、属期、草稿用途
     */
    protected QFilter getDeleteCheckDataFilter(String orgId, String startdate, String enddate, String draftPurpose) {
        // orgId must be a numeric string, because Long.parseLong throws NumberFormatException
        // otherwise.
        QFilter filter = new QFilter("org", "=", Long.parseLong(orgId));
        // Together with the end bound, this matches records whose period lies inside the range:
        // the start is on or after the start day's first bound, and the end is on or before the
        // end day's last bound.
        filter.and(new QFilter("skssqq", ">=", DateUtils.getDayFirst(DateUtils.stringToDate(startdate))));
        filter.and(new QFilter("skssqz", "<=", DateUtils.getDayLast(DateUtils.stringToDate(enddate))));
        filter.and(new QFilter("draftpurpose", "=", draftPurpose));
        return filter;
    }

    /**
     * 保存被多条规则重复取数的发票明细
     */
    protected void saveRepInvoiceData(String orgId, TcvatEngineModel engineModel, Date skssqq, Date skssqz,
                                      Map<String, String> invoiceTypeMap, String entityName, Map<String, String> declareTypeMap) {
        // Each error-map entry becomes one saved row, and the draft purpose is taken from the
        // model's metadata.
        String draftPurpose = engineModel.getDraftMetaDataDTO().getDraftPurpose();
        List<DynamicObject> saveList = new ArrayList<>(engineModel.getErrorMap().size());
        for (Map<String, Object> objectMap : engineModel.getErrorMap().values()) {
            Object rules = objectMap.get("rulelist");
            // A collection of rule names is joined with commas, so [A, B] becomes "A,B"; any other
            // value goes through String.valueOf, so a null becomes "null".
            String ruleName = rules instanceof Collection ? ((Collection<?>) rules).stream().map(String::valueOf).collect(Collectors.joining(",")) : String.valueOf(rules);
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entityName);
            // An entry without its own org falls back to the strategy's orgId, and either value
            // must parse as a long.
            Object org = objectMap.get("org") != null ? objectMap.get("org") : orgId;
            object.set("org", Long.parseLong(String.valueOf(org)));
            object.set("skssqq", skssqq);
            object.set("skssqz", skssqz);
            object.set("ruletype", objectMap.get("type"));
            object.set("field", objectMap.get("field"));
            object.set("name", ruleName);
            object.set("baseinvoicetype", objectMap.get("baseinvoicetype"));
            object.set("invoicedate", objectMap.get("invoicedate"));
            object.set("goodsname", objectMap.get("goodsname"));
            object.set("goodscode", objectMap.get("goodscode"));
            object.set("invoicecode", objectMap.get("invoicecode"));
            object.set("invoiceno", objectMap.get("invoiceno"));
            object.set("taxrate", objectMap.get("taxrate"));
            object.set("amount", objectMap.get("amount"));
            object.set("taxamount", objectMap.get("taxamount"));
            object.set("total", objectMap.get("total"));
            object.set("draftpurpose", draftPurpose);
            // The declaration type is looked up by the org id as a string and is set only when a
            // map is supplied.
            if (declareTypeMap != null) {
                object.set("declaretype", declareTypeMap.get(String.valueOf(org)));
            }
            saveList.add(object);
        }
        // Saving runs on the shared thread pool, and this method does not wait for it.
        if (!saveList.isEmpty()) {
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(saveList));
        }
    }

    /**
     * 保存属期内未被任何规则取数的销项发票明细
     */
    @SuppressWarnings("unchecked")
    protected void saveInvoiceNotConfigData(TcvatEngineModel engineModel, String orgId, Set<String> entryIds, Date skssqq, Date skssqz,
                                            Map<String, String> invoiceTypeMap, String entityName, Map<String, String> declareTypeMap) {
        // When the model holds an orglist collection, every listed org is queried; otherwise only
        // orgId is.
        Object orgList = engineModel.getCustom().get("orglist");
        List<Long> orgIds = orgList instanceof Collection ? new ArrayList<>((Collection<Long>) orgList) : Collections.singletonList(Long.parseLong(orgId));
        // Selects invoices issued within the period whose status is 0 or 3.
        QFilter filter = new QFilter("taxorg", "in", orgIds)
                .and(new QFilter("issuetime", ">=", skssqq))
                .and(new QFilter("issuetime", "<=", skssqz))
                .and(new QFilter("invoicestatus", "in", Arrays.asList("0", "3")));
        // Each result row is one invoice item, so an invoice with three items yields three rows
        // that share the header fields.
        String selectFields = "id,taxorg as org,issuetime as invoicedate,invoicecode,invoiceno,baseinvoicetype,items.id as entryid,"
                + "items.taxrate as taxrate,items.amount as amount,items.tax as taxamount,items.goodsname as goodsname,items.goodscode as goodscode";
        DynamicObjectCollection invoiceList = QueryServiceHelper.query("sim_vatinvoice", selectFields, new QFilter[]{filter});
        Map<String, DynamicObject> notConfig = new HashMap<>();
        for (DynamicObject invoice : invoiceList) {
            String entryId = invoice.getString("entryid");
            // Items already used by some rule, meaning their entryid is in entryIds, are dropped,
            // and keying by entryid keeps one row per item.
            if (!entryIds.contains(entryId)) {
                notConfig.put(entryId, invoice);
            }
        }
        String draftPurpose = engineModel.getDraftMetaDataDTO().getDraftPurpose();
        List<DynamicObject> saveList = new ArrayList<>(notConfig.size());
        for (DynamicObject invoice : notConfig.values()) {
            DynamicObject object = BusinessDataServiceHelper.newDynamicObject(entityName);
            BigDecimal amount = invoice.getBigDecimal("amount");
            BigDecimal taxAmount = invoice.getBigDecimal("taxamount");
            object.set("org", invoice.getLong("org"));
            object.set("skssqq", skssqq);
            object.set("skssqz", skssqz);
            object.set("baseinvoicetype", invoice.get("baseinvoicetype"));
            // Each saved row stands for one item, hence the fixed count of 1.
            object.set("count", 1);
            object.set("taxrate", invoice.get("taxrate"));
            object.set("amount", amount);
            object.set("taxamount", taxAmount);
            // The total is amount plus tax, for example 100 + 13 = 113.
            object.set("total", amount.add(taxAmount));
            object.set("invoicedate", invoice.getDate("invoicedate"));
            object.set("invoicecode", invoice.get("invoicecode"));
            object.set("invoiceno", invoice.get("invoiceno"));
            object.set("goodsname", invoice.get("goodsname"));
            object.set("goodscode", invoice.get("goodscode"));
            object.set("draftpurpose", draftPurpose);
            if (declareTypeMap != null) {
                // The lookup key here is the invoice's own org, which can differ from orgId when
                // several orgs were queried.
                object.set("declaretype", declareTypeMap.get(invoice.getString("org")));
            }
            saveList.add(object);
        }
        if (!saveList.isEmpty()) {
            ThreadPoolsService.getInstance().submit(new PartitionSaveTask(saveList));
        }
    }
}
