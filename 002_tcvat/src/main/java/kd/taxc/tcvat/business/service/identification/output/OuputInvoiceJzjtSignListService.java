/*
 * Records and clears a jzjt sign on output VAT invoice lines held in sim_vatinvoice, keeping one
 * tcvat_output_invoice_sign record per invoice item, keyed by subinvoiceid. Manual signing and
 * unsigning take a caller's map of item id to invoice id and use getSignedMap to find items whose
 * sign is already "1". They then skip or report those items and write the rest through saveSign or
 * saveUndo. Both of those hand their records to a PartitionSaveTask on the shared thread pool.
 * Automatic signing runs each XXXM rule of an organisation as a RuleTask, groups the matched rows
 * by the rule's jzjtcp product and signs each group under that product id. Each entry point
 * returns a modal result form from generateMessage only when some invoices fail, and null
 * otherwise.
 */
package kd.taxc.tcvat.business.service.identification.output;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.field.ComboItem;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.tcvat.business.service.engine.task.RuleTask;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 开票系统销项发票-即征即退
 *
 */
public class OuputInvoiceJzjtSignListService {

    /**
     * Logs the start and end times of each entry point.
     */
    private static Log logger = LogFactory.getLog(OuputInvoiceJzjtSignListService.class);
    private static final String SIM_VATINVOICE = "sim_vatinvoice";
    private static final String TCVAT_OUTPUT_INVOICE_SIGN = "tcvat_output_invoice_sign";
    private static final String TCVAT_OUTPUT_JZJT_SIGN = "tcvat_output_jzjt_sign";
    /**
     * SIGN and UNDOSIGN select which failure wording generateMessage builds; any value other than
     * SIGN gets the unsign wording.
     */
    private static final String SIGN = "sign";
    private static final String UNDOSIGN = "undosign";
    /**
     * Puts each failed invoice number on its own line in the result message.
     */
    private static final String SEPARATOR = System.getProperty("line.separator");

    /**
     * 获取登录人所有权限组织
     * @return 组织id
     */
    public List<Long> getAllPermOrgs(){
        // Queries organisations for the current user under the tcvat app and this form's
        // permission; the last argument is passed as given.
        TaxResult<List<Long>> result = TaxcCombineDataServiceHelper.
                queryTaxcMainOrgIdByIsTaxpayerWithPerm(RequestContext.get().getCurrUserId(), "tcvat", TCVAT_OUTPUT_JZJT_SIGN, "47150e89000000ac");
        // A failed call and an empty result both fall through to an empty list, so callers never
        // receive null.
        if (result.isSuccess() && !ObjectUtils.isEmpty(result.getData())) {
            return result.getData();
        }
        return Collections.emptyList();
    }

    /**
     * 获取登录人所有权限组织中一般纳税人组织
     * @param permOrgs 权限组织
     * @return 组织
     */
    public List<DynamicObject> getYbnsrOrgs(List<Long> permOrgs){
        // Keeps only main records whose first category entry has taxpayertype "ybnsr", then
        // returns their orgid objects. Records with no category entries are dropped rather than
        // failing on get(0).
        TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(permOrgs);
        if (result.isSuccess() && !ObjectUtils.isEmpty(result.getData())) {
            return result.getData().stream().filter(e -> CollectionUtils.isNotEmpty(e.getDynamicObjectCollection("categoryentryentity")) ?
                    "ybnsr".equals(e.getDynamicObjectCollection("categoryentryentity").get(0).getString("taxpayertype")) : false)
                    .map(e -> e.getDynamicObject("orgid")).collect(Collectors.toList());
        }
        return Collections.emptyList();
    }

    /**
     * 获取选择框模型
     * @param orgList 组织
     * @return 选择框模型
     */
    public static List<ComboItem> getComboItems(List<Map<String, String>> orgList) {
        // The current organisation is compared as a string, because combo values are the "id"
        // strings from the input maps.
        String orgID = String.valueOf(RequestContext.get().getOrgId());
        int index = -1;
        int orgIndex = -1;
        List<ComboItem> combos = new ArrayList<>(orgList.size());
        for (Map<String, String> map : orgList) {
            index += 1;
            ComboItem item = new ComboItem();
            item.setCaption(new LocaleString(map.get("name")));
            item.setValue(map.get("id"));
            combos.add(item);
            if (orgID.equals(item.getValue())) {
                orgIndex = index;
            }
        }
        // Moves the current organisation to the front by swapping it with the first item. For
        // example, with [A,B,C] and C current, the result is [C,B,A], so B keeps its place. The
        // swap is skipped when the current organisation is already first (index 0) or absent (-1).
        if (orgIndex > 0) {
            Collections.swap(combos, 0, orgIndex);
        }
        return combos;
    }

    /**
     * 获取销项发票明细行id与即征即退发票号码的历史标识map
     * @param subInvoiceList 销项发票明细行id
     * @return
     */
    public Map<Long, String> getSignedMap(List<Long> subInvoiceList) {
        // Only records whose jzjtsign is "1" count as signed. Records cleared by saveUndo hold a
        // space, so they are treated as unsigned here.
        QFilter qFilter = new QFilter("subinvoiceid", "in", subInvoiceList).and("jzjtsign", "=", "1");
        DynamicObjectCollection signedCollection = QueryServiceHelper.query(TCVAT_OUTPUT_INVOICE_SIGN, "subinvoiceid, invoiceno", new QFilter[]{qFilter});
        // Maps item id to invoice number; if one item has several sign records, the first one read
        // wins.
        return signedCollection.stream()
                .collect(Collectors.toMap(e -> e.getLong("subinvoiceid"), e -> e.getString("invoiceno"), (m, n) -> m));
    }

    /**
     * 构建标识弹窗返回值
     * @param invoiceidMap 销项发票明细行id-发票id
     * @return
     */
    public FormShowParameter getSignFormShowParameter(Map<Long, Long> invoiceidMap, DynamicObject jzjtproduct){
        logger.info("===OuputInvoiceJzjtSignListService:getSignFormShowParameter===starttime:" + System.currentTimeMillis());
        if (ObjectUtils.isEmpty(invoiceidMap)) {
            return null;
        }
        // The signed check covers only the selected item ids, but any hit excludes the item's
        // whole invoice below.
        Map<Long, String> signedMap = getSignedMap(new ArrayList(invoiceidMap.keySet()));
        // Success and failure are counted per invoice, not per item line.
        int allCount = (int) invoiceidMap.values().stream().distinct().count();
        List<Long> signedMainIdList = invoiceidMap.entrySet().stream().filter(e -> signedMap.containsKey(e.getKey()))
                .map(Map.Entry::getValue).distinct().collect(Collectors.toList());
        // Removing through values() drops every selected line of an invoice that has any
        // already-signed line. For example, if invoices A, B and C are selected and one line of B
        // is signed, only A and C go on to be signed.
        invoiceidMap.values().removeIf(signedMainIdList::contains);
        Long jzjtProductId = ObjectUtils.isEmpty(jzjtproduct) ? 0L : jzjtproduct.getLong("id");
        // The surviving invoice ids are expanded to all of their items, so signing covers every
        // line of each invoice, not just the selected ones. Without a product the id is 0.
        saveSign(getInvoiceAllItemMap(new ArrayList<>(invoiceidMap.values())), jzjtProductId);
        FormShowParameter formShowParameter = null;
        if (signedMap.size() > 0) {
            List<String> invoicenoList = signedMap.values().stream().distinct().collect(Collectors.toList());
            // Failures are counted as distinct invoice numbers. In the A/B/C example allCount is 3
            // and failCount is 1, giving 2 successes.
            int failCount = invoicenoList.size();
            formShowParameter = generateMessage(SIGN, allCount - failCount, failCount, invoicenoList);
        }
        logger.info("===OuputInvoiceJzjtSignListService:getSignFormShowParameter===endtime:" + System.currentTimeMillis());
        return formShowParameter;
    }

    /**
     * 保存或更新标识记录
     * @param signMap 销项发票明细行id-发票id
     */
    public void saveSign(Map<Long, Long> signMap, Long jzjtproduct) {
        // Existing sign records for these items are loaded so they are updated in place rather
        // than duplicated; if an item has several records, the first one is reused.
        QFilter qFilter = new QFilter("subinvoiceid", "in", signMap.keySet());
        DynamicObject[] existsSigned = BusinessDataServiceHelper.load(TCVAT_OUTPUT_INVOICE_SIGN, "subinvoiceid,maininvoiceid,invoiceno,jzjtsign,signedtax,signtime,jzjtproduct,operator", new QFilter[]{qFilter});
        Map<Long, DynamicObject> existsSignedMap = Arrays.stream(existsSigned)
                .collect(Collectors.toMap(k -> k.getLong("subinvoiceid"), v -> v, (m, n) -> m));
        ArrayList<DynamicObject> resultList = new ArrayList<>();
        // Only the keys of signMap are used. The query returns one row per matching item, and the
        // main invoice id and number are read back from that row.
        DynamicObjectCollection collection = QueryServiceHelper.query(SIM_VATINVOICE, "id, invoiceno, items, items.id, items.tax",
                new QFilter[]{new QFilter("items.id", "in", signMap.keySet())});
        for (DynamicObject dynamicObject : collection) {
            DynamicObject result = null;
            if (existsSignedMap.containsKey(dynamicObject.getLong("items.id"))) {
                result = existsSignedMap.get(dynamicObject.getLong("items.id"));
            } else {
                result = BusinessDataServiceHelper.newDynamicObject(TCVAT_OUTPUT_INVOICE_SIGN);
            }
            // Every saved record is forced to jzjtsign "1", with that item's tax amount, the
            // current time and the current user.
            result.set("subinvoiceid", dynamicObject.get("items.id"));
            result.set("maininvoiceid", dynamicObject.get("id"));
            result.set("invoiceno", dynamicObject.get("invoiceno"));
            result.set("jzjtsign", "1");
            result.set("signedtax", dynamicObject.get("items.tax"));
            result.set("signtime", new Date());
            result.set("jzjtproduct", jzjtproduct);
            result.set("operator", RequestContext.get().getCurrUserId());
            resultList.add(result);
        }
        // Saving is handed to a PartitionSaveTask on the shared thread pool instead of being done
        // inline.
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(resultList));
    }

    /**
     * 构建取消标识弹窗返回值
     * @param invoiceidMap 销项发票明细行id-发票id
     * @return
     */
    public FormShowParameter getUndosignFormShowParameter(Map<Long, Long> invoiceidMap){
        logger.info("===OuputInvoiceJzjtSignListService:getUndosignFormShowParameter===starttime:" + System.currentTimeMillis());
        if (ObjectUtils.isEmpty(invoiceidMap)) {
            return null;
        }
        // Unlike signing, failure here means a selected line that is not currently signed.
        Map<Long, String> signedMap = getSignedMap(new ArrayList(invoiceidMap.keySet()));
        // allCount is taken before any removal, so it counts all distinct selected invoices.
        List<Long> maininvoiceidList = invoiceidMap.values().stream().distinct().collect(Collectors.toList());
        int allCount = maininvoiceidList.size();
        // After this removal the map holds only unsigned selected lines, which become the
        // failures.
        invoiceidMap.keySet().removeIf(e -> signedMap.containsKey(e));
        // Unsigning is applied by invoice id to every selected invoice, including invoices that
        // have unsigned lines and are counted as failed.
        saveUndo(maininvoiceidList);
        FormShowParameter formShowParameter = null;
        if (invoiceidMap.size() > 0) {
            // For example, if invoice A is fully signed and invoice B has one unsigned selected
            // line, failCount is 1 and the success count is 2 - 1 = 1.
            int failCount = (int) invoiceidMap.values().stream().distinct().count();
            DynamicObjectCollection unsignedCollection = QueryServiceHelper.query("sim_vatinvoice", "invoiceno",
                    new QFilter[]{new QFilter("items.id", "in", invoiceidMap.keySet())});
            List<String> unsignednoList = unsignedCollection.stream().map(e -> e.getString("invoiceno")).distinct().collect(Collectors.toList());
            formShowParameter = generateMessage(UNDOSIGN, allCount - failCount, failCount, unsignednoList);
        }
        logger.info("===OuputInvoiceJzjtSignListService:getUndosignFormShowParameter===endtime:" + System.currentTimeMillis());
        return formShowParameter;
    }

    /**
     * 取消标识
     * @param undoList 发票id
     */
    private void saveUndo(List<Long> undoList) {
        // Loads all sign records of the given invoices, whatever their current flag, and blanks
        // the flag.
        DynamicObject[] existsSigned = BusinessDataServiceHelper.load(TCVAT_OUTPUT_INVOICE_SIGN, "jzjtsign",
                new QFilter[]{new QFilter("maininvoiceid", "in", undoList)});
        // A space, rather than "1", marks a record as unsigned, so getSignedMap stops returning
        // it.
        Arrays.stream(existsSigned).forEach(e -> e.set("jzjtsign", " "));
        ThreadPoolsService.getInstance().submit(new PartitionSaveTask(Arrays.asList(existsSigned)));
    }

    /**
     * 构建自动标识弹窗返回值
     * @param org1 组织
     * @param startdate 开始日期
     * @param enddate 结束日期
     * @return
     */
    public FormShowParameter getAutosignFormShowParameter(Long org1, Date startdate, Date enddate){
        logger.info("===OuputInvoiceJzjtSignListService:getAutosignFormShowParameter===starttime:" + System.currentTimeMillis());
        // If the organisation or either date is missing, nothing is signed and null is returned.
        if (ObjectUtils.anyNull(org1, startdate, enddate)){
            return null;
        }

        HashSet<Long> allMainInvoiceIdSet = new HashSet<>();
        HashSet<String> failInvoicenoSet = new HashSet<>();
        Map<Long, List<DynamicObject>> resultMap = getAutoSignMap(org1, startdate, enddate);
        // Tracks items already signed in an earlier product group, so an item matched under
        // several products is signed only under the first group iterated.
        Map<Long, Long> doneMap = new HashMap<>();
        for (Map.Entry<Long, List<DynamicObject>> entry : resultMap.entrySet()) {
            // One row per matched item; duplicate item ids within a group keep the first invoice
            // id.
            Map<Long, Long> invoiceidMap = entry.getValue().stream().collect(Collectors.toMap(k -> k.getLong("items.id"), v -> v.getLong("id"), (m, n) -> m));
            invoiceidMap.keySet().removeIf(e -> doneMap.containsKey(e));
            Map<Long, String> signedMap = getSignedMap(new ArrayList<>(invoiceidMap.keySet()));
            // Invoice ids are collected before signed lines are removed, so invoices that fail
            // still count toward allCount.
            allMainInvoiceIdSet.addAll(invoiceidMap.values());
            failInvoicenoSet.addAll(signedMap.values());
            invoiceidMap.keySet().removeIf(e -> signedMap.containsKey(e));
            // Unlike manual signing, only the matched items are saved, with the group's product id
            // as jzjtproduct.
            saveSign(invoiceidMap, entry.getKey());
            doneMap.putAll(invoiceidMap);
        }
        FormShowParameter formShowParameter = null;
        if (!failInvoicenoSet.isEmpty()) {
            int allCount = allMainInvoiceIdSet.size();
            // allCount counts invoice ids while failCount counts distinct invoice numbers.
            int failCount = failInvoicenoSet.size();
            formShowParameter = generateMessage(SIGN, allCount - failCount, failCount, new ArrayList<>(failInvoicenoSet));
        }
        logger.info("===OuputInvoiceJzjtSignListService:getAutosignFormShowParameter===endtime:" + System.currentTimeMillis());
        return formShowParameter;
    }

    /**
     * 按规则过滤获取发票
     * @param org1 组织
     * @param startdate 开始日期
     * @param enddate 结束日期
     * @return
     */
    public Map<Long, List<DynamicObject>> getAutoSignMap(Long org1, Date startdate, Date enddate){
        // Fetches the organisation's rules of type XXXM; each rule becomes one RuleTask.
        Map<RuleTypeEnum, List<DynamicObject>> orgRules = RuleUtils.getJxdkOrgRules(RuleTypeEnum.XXXM, org1, Boolean.FALSE);
        List<DynamicObject> rules = orgRules.get(RuleTypeEnum.XXXM);
        Map<Long, List<DynamicObject>> ruleJzjtProductAndInvoiceMap = new HashMap<>();
        for (DynamicObject rule : rules) {
            DynamicObjectCollection settings = rule.getDynamicObjectCollection("entryentity");
            QFilter orgFilter = new QFilter("taxorg", "=", org1);
            // Restricts every rule to the organisation, invoice statuses "0" and "3", and issue
            // times within the inclusive date range.
            QFilter statusFilter = new QFilter("invoicestatus", "in", Arrays.asList("0", "3"));
            QFilter dateFilter = new QFilter("issuetime", ">=", startdate).and("issuetime", "<=", enddate);
            QFilter[] defaultFilter = {orgFilter, statusFilter, dateFilter};
            RuleTask ruleTask = new RuleTask(org1, startdate, enddate, rule, settings, "", defaultFilter);
            List<Future<Object>> Futures = ThreadPoolsService.getInstance().submitReturnFuture(ruleTask);
            // Blocks until this rule's task finishes, so the rules run one after another.
            List<DynamicObject> futureList = getFutureList(Futures);
            // Rules without a jzjtcp product are grouped under 0.
            Long jzjtproduct = ObjectUtils.isEmpty(rule.getDynamicObject("jzjtcp")) ? 0L : rule.getDynamicObject("jzjtcp").getLong("id");
            if (!ruleJzjtProductAndInvoiceMap.containsKey(jzjtproduct)) {
                ruleJzjtProductAndInvoiceMap.put(jzjtproduct, new ArrayList<>());
            }
            List<DynamicObject> list = ruleJzjtProductAndInvoiceMap.get(jzjtproduct);
            list.addAll(futureList);
        }
        // Flattens all matched rows to item id → invoice id; if an item is matched by several
        // rules, the last one seen wins.
        Map<Long, Long> ruleInvoiceidMap = ruleJzjtProductAndInvoiceMap.entrySet().stream().flatMap(e -> e.getValue().stream()).collect(Collectors.toMap(k -> k.getLong("items.id"), v -> v.getLong("id"), (m, n) -> n));
        // Reloads every item of each matched invoice to find the items that no rule matched.
        DynamicObjectCollection invoiceCollection = QueryServiceHelper.query("sim_vatinvoice", "id, items.id", new QFilter[]{
                new QFilter("id", "in", ruleInvoiceidMap.values())
        });
        Map<Long, Long> allInvoiceidMap = invoiceCollection.stream()
                .collect(Collectors.toMap(k -> k.getLong("items.id"), v -> v.getLong("id"), (m, n) -> m));
        // Collects the invoices that have at least one item outside the rule matches.
        List<Long> remainInvoiceMainidList = allInvoiceidMap.entrySet().stream().filter(e -> !ruleInvoiceidMap.containsKey(e.getKey())).map(e -> e.getValue()).collect(Collectors.toList());
        // Drops every row of such invoices from all groups, so only invoices whose every item
        // matched some rule are signed. For example, if invoice 10 has items 1 and 2 and only item
        // 1 matched, invoice 10 is dropped entirely.
        ruleJzjtProductAndInvoiceMap.entrySet().stream().forEach(e -> {
            List<DynamicObject> value = e.getValue();
            List<DynamicObject> collect = value.stream().filter(o -> remainInvoiceMainidList.contains(o.getLong("id"))).collect(Collectors.toList());
            value.removeAll(collect);
        });
        return ruleJzjtProductAndInvoiceMap;
    }

    /**
     * Waits on each future and expects a collection of invoice rows. If a future fails, the error
     * is logged and its rows are skipped instead of aborting the whole run.
     */
    private List<DynamicObject> getFutureList(List<Future<Object>> futures) {
        List<DynamicObject> list = new ArrayList<>();
        for (Future<Object> future : futures) {
            try {
                list.addAll((Collection<DynamicObject>) future.get());
            } catch (Exception e) {
                logger.error("RuleTask getFutureList error " + e);
            }
        }
        return list;
    }

    /**
     * 提示框信息
     * @param operation 标识|取消标识
     * @param sucessCount 成功数
     * @param failCount 失败数
     * @param signedInvoicenos 发票信息
     */
    public FormShowParameter generateMessage(String operation, int sucessCount, int failCount, List<String> signedInvoicenos) {
        // The title reports the success and failure counts, each wrapped in localized text loaded
        // from taxc-tcvat resources.
        StringBuilder title = new StringBuilder();
        title.append(ResManager.loadKDString("成功","OuputInvoiceJzjtSignListService_0", "taxc-tcvat")).append(sucessCount)
                .append(ResManager.loadKDString("条，失败","OuputInvoiceJzjtSignListService_1", "taxc-tcvat")).append(failCount)
                .append(ResManager.loadKDString("条","OuputInvoiceJzjtSignListService_2", "taxc-tcvat"));
        StringBuilder errorMsg = new StringBuilder();
        if (SIGN.equals(operation)) {
            errorMsg.append(ResManager.loadKDString("只有未标识的数据才能标识，发票号码","OuputInvoiceJzjtSignListService_3", "taxc-tcvat")).append(SEPARATOR);
            // The invoice numbers are listed between a fixed opening and a closing sentence, each
            // followed by the line separator.
            signedInvoicenos.stream().forEach(e -> errorMsg.append(e).append(SEPARATOR));
            errorMsg.append(ResManager.loadKDString("已标识，操作失败","OuputInvoiceJzjtSignListService_4", "taxc-tcvat"));
        } else {
            errorMsg.append(ResManager.loadKDString("只有为已标识的数据才能取消标识，发票号码","OuputInvoiceJzjtSignListService_5", "taxc-tcvat")).append(SEPARATOR);
            signedInvoicenos.stream().forEach(e -> errorMsg.append(e).append(SEPARATOR));
            errorMsg.append(ResManager.loadKDString("未标识，操作失败","OuputInvoiceJzjtSignListService_6", "taxc-tcvat"));
        }
        // Opens the platform operation-result form as a modal. The caller reads the title and
        // errorMsg custom parameters from it.
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("bos_operationresult");
        parameters.setShowTitle(true);
        parameters.setCaption(ResManager.loadKDString("提示信息","OuputInvoiceJzjtSignListService_7", "taxc-tcvat"));
        parameters.setCustomParam("operateName", "");
        parameters.setCustomParam("title", title.toString());
        parameters.setCustomParam("errorMsg", errorMsg.toString());
        return parameters;
    }

    /**
     * Expands invoice ids to item id → invoice id over all of their items. Collectors.toMap here
     * has no merge function, so a repeated item id raises IllegalStateException.
     */
    public Map<Long, Long> getInvoiceAllItemMap(List maininvoiceidList){
        DynamicObjectCollection result = QueryServiceHelper.query("sim_vatinvoice", "id,items.id", new QFilter[]{
                new QFilter("id", "in", maininvoiceidList)});
        return result.stream().collect(Collectors.toMap(k -> k.getLong("items.id"), v -> v.getLong("id")));
    }
}
