/*
 * Marks input invoices for one tax organisation and deduction month when the OK button is pressed,
 * after checking the organisation, the month, the taxpayer type and the configured rules. The
 * click handler runs each rule as an InvoiceAutoSignTask on the shared thread pool and gathers its
 * rows through getFutureList. Rows whose pk id the tasks put in errorSet are dropped, and isSigned
 * splits the rest into already-marked and to-be-marked. dealSignAmount fills tax amounts on the
 * to-be-marked rows, PartitionSaveTask saves them in the background, and generateView reports the
 * outcome. The concurrent maps and sets are created per click and shared with every task, which
 * write into them from pool threads. afterCreateNewData and beforeF7Select narrow which
 * organisations the org field can hold.
 */
package kd.taxc.tcvat.formplugin.rules;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.CollectionUtils;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.draft.org.OrgChangeRecordUtil;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.utils.date.DateUtils;
import kd.taxc.bdtaxr.common.utils.string.StringUtil;
import kd.taxc.tcvat.business.service.engine.task.InvoiceAutoSignTask;
import kd.taxc.tcvat.business.service.engine.task.PartitionSaveTask;
import kd.taxc.tcvat.common.util.UUID;

import org.apache.commons.compress.utils.Lists;

/**
 * Form plugin behind the marking dialog; it listens for the org picker and the OK button.
 */
public class InvoiceAutoSignPlugin extends AbstractFormPlugin implements BeforeF7SelectListener {

    private static Log logger = LogFactory.getLog(InvoiceAutoSignPlugin.class);

    /**
     * Platform line break, put after each line of the failure text built in generateView.
     */
    private static final String SEPARATOR = System.getProperty("line.separator");

    @Override
    public void registerListener(EventObject e) {
        // Registering on the org field routes its picker through beforeF7Select, where the list
        // filter is set.
        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(this);
        super.registerListener(e);
        this.addClickListeners("btnok");

    }

    @Override
    public void click(EventObject evt) {
        // The source of a click is a Control, and its key tells which button was pressed.
        String itemKey = ((Control) evt.getSource()).getKey();
        // 点击确定
        if ("btnok".equals(itemKey)) {
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            if (Objects.isNull(org)) {
                getView().showErrorNotification(ResManager.loadKDString("当前税务组织为空，请输入后点击确定。", "InvoiceAutoSignPlugin_1", "taxc-tcvat", new Object[0]));
                return;
            }
            if (Objects.isNull(getModel().getValue("dksq"))) {
                getView().showErrorNotification(ResManager.loadKDString("当前抵扣税期为空，请输入后点击确定。", "InvoiceAutoSignPlugin_2", "taxc-tcvat", new Object[0]));
                return;
            }
            // Any day the user picks becomes the first day of that month, so the change-record
            // lookup, the tasks and the yyyy-MM period key in isSigned all work on whole months.
            Date dksq = DateUtils.getFirstDateOfMonth((Date) this.getModel().getValue("dksq"));
            Long orgId = org.getLong("id");
            // 判断是否为小规模纳税人
            DynamicObject dynamicObject = OrgChangeRecordUtil.loadChangeRecord(String.valueOf(orgId), DateUtils.getFirstDateOfMonth(dksq), DateUtils.getLastDateOfMonth(dksq));
            // Only a change record whose taxpayertype is ybnsr lets the click go on; a missing
            // record counts as a failure too.
            if (Objects.isNull(dynamicObject) || !"ybnsr".equals(dynamicObject.getString("taxpayertype"))) {
                getView().showErrorNotification(ResManager.loadKDString("当前税务组织在所属税期内为小规模纳税人，不适用即征即退，无法执行当前操作。", "InvoiceAutoSignPlugin_3", "taxc-tcvat", new Object[0]));
                return;
            }
            // 1 如果当前组织没有配置标识规则 则提示补充标识规则 则不允许下一步
            Map<RuleTypeEnum, List<DynamicObject>> orgRules = RuleUtils.getJxdkOrgRules(RuleTypeEnum.JXXM, orgId, false);
            // A null or empty list for JXXM both mean no rule, and the click stops.
            List<DynamicObject> dynamicObjects = orgRules.get(RuleTypeEnum.JXXM);
            if (CollectionUtils.isEmpty(dynamicObjects)) {
                getView().showErrorNotification(ResManager.loadKDString("标识失败。无标识规则，请前往基础设置中配置即征即退标识规则。", "InvoiceAutoSignPlugin_4", "taxc-tcvat", new Object[0]));
                return;
            }
            // 2 查询对应的规则信息 如果有规则则开始执行标识插件
            // 2.1 查询进项发票 按照每条规则分别进行标识
            DynamicObjectCollection invoiceTypes = QueryServiceHelper.query("bd_invoicetype", "id,name,number", new QFilter[]{
                    new QFilter("issystem", QCP.equals, "1")
            });
            // Maps each system invoice type id to its number for the tasks; Collectors.toMap
            // throws on a repeated id.
            Map<String, String> invoiceTypeMap = invoiceTypes.stream().collect(Collectors.toMap(o -> o.getString("id"), o -> o.getString("number")));
            List<DynamicObject> invoiceList = new ArrayList<>();
            // The concurrent types are needed because the tasks write to these collections from
            // pool threads while this method holds them.
            Map<String, String[]> errorInfo = new ConcurrentHashMap<>();//交集发票异常信息
            Set<String> correctSet = new CopyOnWriteArraySet<>();//交集数据成功集合
            Map<String, String> result = new ConcurrentHashMap<>();
            Set<String> errorSet = new CopyOnWriteArraySet<>();//errorSet:保存数据失败或过程中报错的发票id
            // Rules run one after another: getFutureList blocks on every future of a rule before
            // the next rule is submitted, so errorSet is complete when the loop ends.
            dynamicObjects.forEach(one -> {
                // Each task gets a fresh random id, the rule's entryentity rows and
                // tcvat_input_invoice_sign as the record entity.
                InvoiceAutoSignTask autoSignTask = new InvoiceAutoSignTask(invoiceTypeMap, result, errorInfo, correctSet, errorSet, one, UUID.randomUUID(), one.getDynamicObjectCollection("entryentity"), "tcvat_input_invoice_sign", dksq, orgId);
                List<Future<Object>> invoiceFutures = ThreadPoolsService.getInstance().submitReturnFuture(autoSignTask);
                List<DynamicObject> invoiceData = getFutureList(invoiceFutures);
                invoiceList.addAll(invoiceData);
            });
            //剔除表中报错的数据再进行后续处理 并查历史标识记录
            List<DynamicObject> resultList = invoiceList.stream().filter(p -> !errorSet.contains(p.getString("invoicepkid"))).collect(Collectors.toList());
            // Empty defaults let generateView run when the tasks return nothing.
            Set<String> signedinvoice = Sets.newHashSet();
            List<DynamicObject> invoicenos = Lists.newArrayList();
            if (CollectionUtils.isNotEmpty(resultList)) {
                Map<String, Object> signed = isSigned(resultList, orgId, DateUtils.format(dksq, "yyyy-MM"));
                signedinvoice = (Set<String>) signed.get("resignedset");//已标识set
                invoicenos = (List<DynamicObject>) signed.get("needsignset");//不存在该标识记录的发票数据集合
            }
            logger.info("需要打标识的数据集合为：{}", invoicenos);
            //将不存在该标识记录的发票插入发票标识记录表中
            if (CollectionUtils.isNotEmpty(invoicenos)) {
                // Amounts must be filled before the save task takes the rows; the save is not
                // awaited, so the dialog can show before it finishes.
                dealSignAmount(invoicenos);
                ThreadPoolsService.getInstance().submit(new PartitionSaveTask(invoicenos));
            }
            //生成弹出页面
            generateView(errorInfo, signedinvoice, invoicenos, errorSet);

        }

    }

    /**
     * Fills tax amounts on each to-be-marked row from the matching rim_invoice row, found by
     * invoice number and code; a row with no match is left unchanged. The effective amount becomes
     * both the effective and the signed amount, the available amount is set to zero, and the
     * current amount is the effective amount minus all currentsigntaxamount already on record for
     * the same pk id. Example: effective 100.00 with earlier records of 30.00 and 20.00 gives a
     * current amount of 50.00.
     */
    private void dealSignAmount(List<DynamicObject> signs) {
        signs.forEach(object -> {
            QFilter filter = new QFilter("invoice_no", QCP.equals, object.get("invoiceno")).and("invoice_code", QCP.equals, object.get("invoicecode"));
            DynamicObject dynamicObject = QueryServiceHelper.queryOne("rim_invoice", "total_tax_amount,effective_tax_amount", new QFilter[]{filter});
            if (dynamicObject != null) {
                object.set("taxamount", BigDecimalUtil.setScale(dynamicObject.getString("total_tax_amount")));
                //当前标识金额默认为本次可抵扣的金额
                BigDecimal effectiveTaxAmount = BigDecimalUtil.setScale(dynamicObject.getString("effective_tax_amount"));
                object.set("effectivetaxamount", effectiveTaxAmount);
                object.set("signedtaxamount", effectiveTaxAmount);
                object.set("avaliabletaxamount", BigDecimal.ZERO);
                //获取已标识的税额
                QFilter filter1 = new QFilter("invoicepkid", QCP.equals, object.get("invoicepkid"));
                DynamicObjectCollection collection = QueryServiceHelper.query("tcvat_input_invoice_sign", "currentsigntaxamount", new QFilter[]{filter1});
                // Starting from zero means an invoice with no earlier records gets its full
                // effective amount as the current amount.
                BigDecimal signedtaxamount = collection.stream().map(p -> p.getBigDecimal("currentsigntaxamount")).reduce(BigDecimal.ZERO, BigDecimal::add);
                object.set("currentsigntaxamount", BigDecimalUtil.setScale(effectiveTaxAmount.subtract(signedtaxamount)));
            }
        });

    }


    /**
     * 生成弹出页面
     *
     * @param errorInfo    交集规则冲突的数据
     * @param signedinvoice 已标识过的发票号码
     * @param invoicenos    需要标识的发票数据
     * @param errorSet      报错的发票PKID
     */
    private void generateView(Map<String, String[]> errorInfo, Set<String> signedinvoice, List<DynamicObject> invoicenos, Set<String> errorSet) {
        // Success means nothing failed and nothing was already marked; a conflict in errorInfo
        // alone does not open the dialog.
        if (errorSet.isEmpty() && signedinvoice.isEmpty()) {
            this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("操作成功", "InvoiceAutoSignPlugin_0", "taxc-tcvat", new Object[0]));
            this.getView().close();
            return;
        }

        StringBuilder nr = new StringBuilder();
        // Each conflict line names the invoice number key and the two rule names held at v[0] and
        // v[1].
        errorInfo.forEach((k, v) -> nr.append(String.format(ResManager.loadKDString("发票号码：%1$s被【%2$s】和【%3$s】规则标识多次；%4$s", "InvoiceAutoSignPlugin_16", "taxc-tcvat", new Object[0]), k, v[0], v[1], SEPARATOR)));
        signedinvoice.forEach(s -> nr.append(String.format(ResManager.loadKDString("发票号码：%1$s已被标识；%2$s", "InvoiceAutoSignPlugin_17", "taxc-tcvat", new Object[0]), s, SEPARATOR)));
        StringBuilder bt = new StringBuilder();
        // Failures add error pk ids to already-marked invoice numbers. Example: 5 rows to mark, 2
        // errors and 1 already marked give "success 5, fail 3".
        bt.append(String.format(ResManager.loadKDString("成功%1$s条，失败%2$s条。", "InvoiceAutoSignPlugin_18", "taxc-tcvat", new Object[0]), invoicenos.size(), errorSet.size() + signedinvoice.size()));
        // The "reasons" label is added only when some line was written above.
        if (StringUtil.isNotBlank(nr)) {
            bt.append(ResManager.loadKDString("失败原因为：", "InvoiceAutoSignPlugin_14", "taxc-tcvat", new Object[0]));
        }
        FormShowParameter parameters = new FormShowParameter();
        parameters.getOpenStyle().setShowType(ShowType.Modal);
        parameters.setFormId("bos_operationresult");
        parameters.setShowTitle(true);
        parameters.setCaption(ResManager.loadKDString("提示信息", "InvoiceAutoSignPlugin_15", "taxc-tcvat", new Object[0]));
        parameters.setCustomParam("operateName", "");
        parameters.setCustomParam("title", bt.toString());
        parameters.setCustomParam("errorMsg", nr.toString());
        // The "doneover" id makes closedCallBack close this form as well once the result dialog is
        // closed.
        parameters.setCloseCallBack(new CloseCallBack(this, "doneover"));
        this.getView().showForm(parameters);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        // Only the result dialog's "doneover" id closes the form; other callbacks are ignored.
        String callBackId = event.getActionId();
        // 由回调弹框按钮传的参数判断 不做国际化
        if ("doneover".equals(callBackId)) {
            getView().close();
        }
    }

    /**
     * 判断发票是否已经被标识
     *
     * @param resultList 发票集合
     * @param orgId      组织ID
     * @param taxperiod  标识期
     * @return 不存在该标识记录的发票数据集合 以及 存在标识记录的发票数据集合
     */
    private Map<String, Object> isSigned(List<DynamicObject> resultList, Long orgId, String taxperiod) {
        // Finds which rows already carry a mark for this organisation and period. Records are read
        // newest first, and Collectors.groupingBy keeps that order inside each pk id group, so
        // v.get(0) is the latest record. A pk id whose latest signtype is "1" counts as already
        // marked; any other latest value, or no record at all, puts the row back among those to
        // mark. Example: records [1 newest, 0] mark the invoice as done, while [0 newest, 1] send
        // it to be marked again.
        List<String> invoicepkids = resultList.stream().map(p -> p.getString("invoicepkid")).collect(Collectors.toList());
        QFilter filter = new QFilter("invoicepkid", QCP.in, invoicepkids);
        filter.and("org", QCP.equals, orgId).and("taxperiod", QCP.equals, taxperiod);
        DynamicObjectCollection signed = QueryServiceHelper.query("tcvat_input_invoice_sign", "invoicepkid,invoiceno,signtype", new QFilter[]{filter}, "createtime desc");
        Map<String, List<DynamicObject>> invoicepkid = signed.stream().collect(Collectors.groupingBy(s -> s.getString("invoicepkid")));
        List<String> resignedsetPkid = new ArrayList<>();
        invoicepkid.forEach((k, v) -> {
            //优先取最新的标识记录 标识记录类型为0-未标识时 将该数据作为重新标识数据进行处理
            if ("1".equals(v.get(0).getString("signtype"))) {
                resignedsetPkid.add(k);
            }
        });
        // Already-marked rows are reduced to invoice numbers in a set, so an invoice returned by
        // several rules is reported once; the to-mark list keeps every row.
        Set<String> signedinvoice = resultList.parallelStream().filter(f -> resignedsetPkid.contains(f.get("invoicepkid"))).map(p -> p.getString("invoiceno")).collect(Collectors.toSet());
        //判断是否存在未标识过的发票 此处区别已标识发票的原因为 在返回错误弹框时分清楚 失败原因
        List<DynamicObject> invoicenos = resultList.parallelStream().filter(p -> !resignedsetPkid.contains(p.getString("invoicepkid"))).collect(Collectors.toList());
        Map<String, Object> result = new HashMap<>();
        result.put("resignedset", signedinvoice);
        result.put("needsignset", invoicenos);
        return result;
    }

    @Override//设置缺省组织信息
    public void afterCreateNewData(EventObject e) {
        // Preselects the org only when the caller passed exactly one organisation. The parameter
        // text has its quotes removed and its first and last characters cut before splitting on
        // commas, so ["1001"] yields the single id 1001. The id is set only when
        // TaxcMainDataServiceHelper returns data for it; otherwise the field stays empty.
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Object selectedOrg = formShowParameter.getCustomParams().get("selected_org");
        if (Objects.isNull(selectedOrg)) {
            return;
        } else {
            String s = selectedOrg.toString().replaceAll("\"", "");
            String[] substring = s.substring(1, s.length() - 1).split(",");
            if (substring.length != 1 || StringUtil.isBlank(substring[0])) {
                return;
            }
            //判断是否为一般纳税人  非小规模纳税人
            TaxResult<List<Long>> listTaxResult = TaxcMainDataServiceHelper.queryTaxcMainByOrgIdsAndIsTaxpayerAndIsYbnsr(Collections.singletonList(Long.parseLong(substring[0])));
            if (CollectionUtils.isNotEmpty(listTaxResult.getData())) {
                getModel().setValue("org", substring[0]);
            }
        }
    }

    /**
     * Waits on each future in order and adds its rows; a future that fails or is interrupted is
     * logged and adds nothing, and the loop goes on with the rest.
     */
    private List<DynamicObject> getFutureList(List<Future<Object>> futures) {

        List<DynamicObject> list = new ArrayList<>();
        for (Future<Object> future : futures) {
            try {
                list.addAll((Collection<DynamicObject>) future.get());
            } catch (InterruptedException e) {
                // Restores the interrupt flag that Future.get cleared.
                Thread.currentThread().interrupt();
                InvoiceAutoSignPlugin.logger.error("getFutureList error ", e);
            } catch (ExecutionException e) {
                InvoiceAutoSignPlugin.logger.error("getFutureList error ", e);
            }
        }
        return list;
    }

    @Override//赋值元数据查询条件
    public void beforeF7Select(BeforeF7SelectEvent event) {
        // Only the org picker is filtered: the ids come from the current user's permitted tax
        // organisations, narrowed by TaxcMainDataServiceHelper.
        String name = event.getProperty().getName();
        if (name.equals("org")) {
            TaxResult<List<Long>> listTaxResult = TaxcCombineDataServiceHelper.queryTaxcOrgIdsWithPerm(RequestContext.get().getCurrUserId());
            TaxResult<List<Long>> listTaxResult1 = TaxcMainDataServiceHelper.queryTaxcMainByOrgIdsAndIsTaxpayerAndIsYbnsr(listTaxResult.getData());
            ListShowParameter parameter = (ListShowParameter) event.getFormShowParameter();
            parameter.getListFilterParameter().setFilter(new QFilter("id", QCP.in, listTaxResult1.getData()));
        }
    }
}
