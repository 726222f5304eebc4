/*
 * Records tax-amount sign-offs against invoices the page has selected. A form handler calls
 * submitClick, which checks the sign rule, rate and amounts held in the data model. Only when
 * those checks pass does it call save, and it closes the view if save returns true. save reads the
 * selected invoices from the page cache as a JSON array. For each invoice with a positive
 * available amount, it works out the amount to sign now and the new signed and available totals,
 * then writes one tcvat_input_invoice_sign record per invoice in a single batch. When type is
 * "query", save reads the period from another JSON key, uses the roll-out amount as the base for
 * the entered-amount rule and stores extra roll-out fields.
 */
package kd.taxc.tcvat.business.service.identification;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;

/**
 * Holds no state of its own; everything comes from the page cache, data model and request context
 * passed into each call.
 */
public class InvoiceSignService {

    private static final String SIGN_RATE_KEY = "signrate";

    private static final String TAXPERIOD = "taxperiod";

    private static final String DEDUCTPERIOD = "deductperiod";

    private static final String CURRENT_AMOUNT = "currentsigntaxamount";

    private static final String EFFECTIVE_AMOUNT = "effectivetaxamount";

    private static final String SIGN_RULE_RADIO_GROUP_KEY = "ruleradio";

    private static final String CONSUMER_RADIO_GROUP_KEY = "radiogroupfield";

    /**
     * RULE_1 signs the whole available amount and RULE_2 signs a percentage of it; any other rule
     * value signs the amount the user entered.
     */
    private static final String RULE_1 = "1";

    private static final String RULE_2 = "2";

    private static final String AVALIABLE_AMOUNT = "avaliabletaxamount";

    private static final String SIGNED_AMOUNT = "signedtaxamount";

    private static final String ENTITY_NAME = "tcvat_input_invoice_sign";

    /**
     * save reads CACHE_KEY + "valueMap" and, when it held data, removes it again.
     */
    private static final String CACHE_KEY = "input_sign";

    private static final String TAX_AMOUNT = "taxamount";

    private static final String INVOICE_NO = "invoiceno";

    private static final String INVOICE_ID = "invoicepkid";

    private static final String INVOICE_CODE = "invoicecode";

    private static final String ORG_ID = "org";

    private static final String INVOICE_TYPE = "invoicetype";

    private static final String BASEINVOICETYPE = "baseinvoicetype";

    private static final String ROLLOUT_AMOUNT = "rollouttaxamount";

    public static void submitClick(IPageCache pageCache, IDataModel model, IFormView getView, String type) {
        // 标识规则
        String radiogroupfield = (String) model.getValue(SIGN_RULE_RADIO_GROUP_KEY);
        // 标识比例
        BigDecimal percent = (BigDecimal) model.getValue(SIGN_RATE_KEY);
        // Rule 2 needs a rate; both a null and a zero rate are rejected here.
        if(RULE_2.equals(radiogroupfield) && (percent == null || BigDecimal.ZERO.compareTo(percent) == 0)){
            getView.showErrorNotification(ResManager.loadKDString("请输入标识比例", "InvoiceSignService_0", "taxc-tcvat"));
            return;
        }
        // This is the model's total available amount, not a per-invoice value; a zero total stops
        // the submit before the entered amount is checked.
        BigDecimal avaliabletaxamount = (BigDecimal) model.getValue(AVALIABLE_AMOUNT);
        if(avaliabletaxamount.compareTo(BigDecimal.ZERO) == 0){
            getView.showErrorNotification(ResManager.loadKDString("当前已选数据可标识金额为0，不能标识", "InvoiceSignService_1", "taxc-tcvat"));
            return;
        }
        BigDecimal currentsigntaxamount = (BigDecimal) model.getValue(CURRENT_AMOUNT);
        // The entered amount must be strictly positive and no larger than the total available;
        // with 100.00 available, 0.01 through 100.00 pass. This runs for every rule, although save
        // uses the entered amount only when the rule is neither 1 nor 2.
        if (currentsigntaxamount.compareTo(BigDecimal.ZERO) > 0 && currentsigntaxamount.compareTo(avaliabletaxamount) <= 0) {
            // The view closes only when save returns true, meaning the cache held invoice data;
            // otherwise it stays open with no message.
            if(save(pageCache, model, type)){
                getView.close();
            }
        } else {
            getView.showErrorNotification(ResManager.loadKDString("本次标识税额应大于0并且应小于等于可标识税额", "InvoiceSignService_2", "taxc-tcvat"));
        }
    }

    /**
     * Returns false when the cached selection is blank, and true otherwise, even if no invoice
     * qualified and nothing was saved.
     */
    public static boolean save(IPageCache pageCache, IDataModel model, String type) {
        String valueString = pageCache.get(CACHE_KEY + "valueMap");
        if (StringUtils.isNotBlank(valueString)) {
            JSONArray jsonArray = JSON.parseArray(valueString);
            // 明细实体类型
            MainEntityType detailEntityType = EntityMetadataCache.getDataEntityType(ENTITY_NAME);
            List<DynamicObject> detailList = new ArrayList<>();
            String radiogroupfield = (String) model.getValue(SIGN_RULE_RADIO_GROUP_KEY);
            BigDecimal percent = (BigDecimal) model.getValue(SIGN_RATE_KEY);
            String consumerTypeField = (String) model.getValue(CONSUMER_RADIO_GROUP_KEY);
            RequestContext context = RequestContext.get();
            // Holds the JSON key to read the period from, not the period itself.
            String taxperiod = TAXPERIOD;
            if("query".equals(type)){
                taxperiod = "rollouttaxperiod";
            }
            try {
                // Loads the system invoice types as a number-to-id map used to fill
                // baseinvoicetype. Collectors.toMap throws IllegalStateException if two loaded
                // types share a number, and an invoice type with no match gets null.
                DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load("bd_invoicetype",
                        "id,name,number", new QFilter[]{new QFilter("issystem", "=", "1")});

                Map<String, String> invoiceTypeMap = Arrays.stream(dynamicObjects).collect(Collectors.toMap(o -> o.getString("number"), o -> o.getString("id")));
                for (int i = 0; i < jsonArray.size(); i++) {
                    JSONObject invoice = jsonArray.getJSONObject(i);
                    DynamicObject detail = new DynamicObject(detailEntityType);
                    detail.set(ORG_ID, invoice.getString(ORG_ID));
                    detail.set(TAXPERIOD, invoice.getString(taxperiod));
                    // The period string gets "-01" appended so it parses as a day in that month,
                    // which is then normalised to the first of the month.
                    detail.set(DEDUCTPERIOD, DateUtils.getFirstDateOfMonth(DateUtils.stringToDate(invoice.getString(taxperiod) + "-01")));
                    detail.set(INVOICE_TYPE, invoice.getString(INVOICE_TYPE));
                    detail.set(BASEINVOICETYPE, invoiceTypeMap.get(invoice.getString(INVOICE_TYPE)));
                    detail.set(INVOICE_CODE, invoice.getString(INVOICE_CODE));
                    detail.set(INVOICE_NO, invoice.getString(INVOICE_NO));
                    detail.set(TAX_AMOUNT, BigDecimalUtil.setScale(invoice.getString(TAX_AMOUNT)));
                    detail.set(INVOICE_ID, invoice.getString(INVOICE_ID));
                    // 可标识税额 = 有效税额 - 已标识金额
                    BigDecimal effectiveTaxamount = BigDecimalUtil.setScale(invoice.getString(EFFECTIVE_AMOUNT));
                    BigDecimal signedtaxamount = BigDecimalUtil.setScale(invoice.getString(SIGNED_AMOUNT));
                    BigDecimal avaliabletaxamount = BigDecimalUtil.setScale(invoice.getString(AVALIABLE_AMOUNT));
                    detail.set(EFFECTIVE_AMOUNT, effectiveTaxamount);
                    // In query mode the roll-out amount replaces the effective amount as the base
                    // for the entered-amount rule only; the stored effective amount stays the JSON
                    // value.
                    if("query".equals(type)){
                        BigDecimal rolloutTaxAmount = BigDecimalUtil.setScale(invoice.getString(ROLLOUT_AMOUNT));
                        detail.set(ROLLOUT_AMOUNT, rolloutTaxAmount);
                        effectiveTaxamount = rolloutTaxAmount;
                    }
                    // Invoices whose available amount is zero or negative get no record at all.
                    if (BigDecimal.ZERO.compareTo(avaliabletaxamount) < 0) {
                        BigDecimal currentSigntaxamount;
                        if (RULE_1.equals(radiogroupfield)) {
                            //标识全部
                            currentSigntaxamount = avaliabletaxamount;
                            // Example: available 80.00 and signed 20.00 give current 80.00, signed
                            // 100.00 and available 0.
                            signedtaxamount = signedtaxamount.add(avaliabletaxamount).setScale(2, BigDecimal.ROUND_HALF_UP);
                            avaliabletaxamount = BigDecimal.ZERO;
                        } else if (RULE_2.equals(radiogroupfield)) {
                            // Example: available 200.00 at rate 15 signs 30.00, leaving 170.00
                            // available and adding 30.00 to signed.
                            currentSigntaxamount = avaliabletaxamount.multiply(percent).divide(new BigDecimal(100)).setScale(2, BigDecimal.ROUND_HALF_UP);
                            avaliabletaxamount = avaliabletaxamount.subtract(currentSigntaxamount).setScale(2, BigDecimal.ROUND_HALF_UP);
                            signedtaxamount = signedtaxamount.add(currentSigntaxamount).setScale(2, BigDecimal.ROUND_HALF_UP);
                        } else {
                            //标识指定值
                            currentSigntaxamount = BigDecimalUtil.setScale(model.getValue(CURRENT_AMOUNT));
                            signedtaxamount = signedtaxamount.add(currentSigntaxamount).setScale(2, BigDecimal.ROUND_HALF_UP);
                            avaliabletaxamount = effectiveTaxamount.subtract(signedtaxamount).setScale(2, BigDecimal.ROUND_HALF_UP);
                        }
                        detail.set(AVALIABLE_AMOUNT, avaliabletaxamount);
                        detail.set(CURRENT_AMOUNT, currentSigntaxamount);
                        detail.set(SIGNED_AMOUNT, signedtaxamount);
                        detail.set("signtype", "1");
                        // In query mode the current amount is also copied to refundabletaxamount
                        // for consumer type "4" or to undistinguishtaxamount for "5". signtype is
                        // overwritten from "1" to "3", and the roll-out id comes from the JSON
                        // "primaryid".
                        if("query".equals(type)){
                            if("4".equals(consumerTypeField)){
                                detail.set("refundabletaxamount", currentSigntaxamount);
                            }else if("5".equals(consumerTypeField)){
                                detail.set("undistinguishtaxamount", currentSigntaxamount);
                            }
                            detail.set("signtype", "3");
                            detail.set("type", "1");
                            detail.set("rolloutid", invoice.getLong("primaryid"));
                            detail.set("rollouttype", invoice.getString("rollouttype"));
                        }
                        detail.set("consumertype", consumerTypeField);
                        detail.set("remark", model.getValue("remark"));
                        detail.set("signrule", radiogroupfield);
                        detail.set("signrate", percent);
                        detail.set("signstatus", "1");
                        detail.set("createtime", new Date());
                        detail.set("creator", context.getUserId());
                        detail.set("modifier", context.getUserId());
                        detail.set("modifytime", new Date());
                        detailList.add(detail);
                    }
                }
                // All qualifying records are saved in one batch; nothing is saved when none
                // qualified.
                if (!detailList.isEmpty()) {
                    DynamicObject[] arrInsertDobj = new DynamicObject[detailList.size()];
                    arrInsertDobj = detailList.toArray(arrInsertDobj);
                    SaveServiceHelper.save(arrInsertDobj);
                }
            } finally {
                // The cached selection is removed even when loading or saving throws, so a
                // repeated submit returns false and saves nothing until the page caches a
                // selection again.
                pageCache.remove(CACHE_KEY + "valueMap");
            }
            return true;
        }
        return false;
    }
}
