/*
 * Runs a dialog that registers input-tax rollout amounts for one or more selected invoices. On
 * open it copies the show parameters into the model, keeps the row count and a JSON invoice list
 * in the page cache, and sets the current amount and rate fields for the chosen rule. Rule or rate
 * changes recompute the current amount, and consumer type "7" shows three extra radio fields. The
 * OK button validates the form, then save builds one register record per invoice with a positive
 * available amount and writes them with any split records and register-type updates in one new
 * transaction. The dialog closes only when save returns true.
 */
package kd.taxc.tcvat.formplugin.rollout.register;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.db.DBUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.tcvat.business.service.identification.InputRolloutService;

/**
 * Holds no instance state of its own; values pass between events through the data model and the
 * page cache.
 */
public class InputRolloutRegisterDialogPlugin extends AbstractFormPlugin {

    /**
     * Field disabled by initForRadio when more than one row was selected.
     */
    private static final String SIGN_THREE_KEY = "sign3" ;
    private static final String SIGN_RATE_KEY = "signrate";
    private static final String TAXPERIOD = "taxperiod";
    private static final String ROLLOUT_TAXPERIOD = "rollouttaxperiod";
    private static final String BTN_OK = "btnok";
    private static final String CURRENT_AMOUNT = "currentsigntaxamount";
    private static final String EFFECTIVE_AMOUNT = "effectivetaxamount";
    private static final String SIGN_RULE_RADIO_GROUP_KEY = "ruleradio";
    private static final String CONSUMER_RADIO_GROUP_KEY = "consumerradiogroup";
    private static final String CONSUMER_TYPE = "consumertype";
    /**
     * Register rule codes read from the rule radio group: "1" registers the whole available
     * amount, "2" registers a percentage of it, and "3" registers an amount the user types.
     */
    private static final String RULE_1 = "1";
    private static final String RULE_2 = "2";
    private static final String RULE_3 = "3";
    private static final String AVALIABLE_AMOUNT = "avaliabletaxamount";
    private static final String SIGNED_AMOUNT = "signedtaxamount";
    private static final String ENTITY_NAME = "tcvat_rollout_register";
    /**
     * Prefix for page cache keys, used with the suffixes "rowSize" and "valueMap".
     */
    private static final String CACHE_KEY = "input_sign";
    private static final String INVOICE_NO = "invoiceno";
    private static final String INVOICE_ID = "invoicepkid";
    private static final String INVOICE_CODE = "invoicecode";
    private static final String ORG_ID = "org";
    private static final String INVOICE_TYPE = "invoicetype";
    private static final String BASE_INVOICETYPE = "baseinvoicetype";
    private static final String BILL_NO = "billno";
    private static final String BILL_STATUS = "billstatus";
    private static final String IS_VOUCHER = "isvoucher";

    @Override
    public void registerListener(EventObject e) {
        // Only the OK button is registered, so click only handles that key.
        this.addClickListeners(BTN_OK);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // These radio fields stay hidden until the consumer type becomes "7" in propertyChanged.
        getView().setVisible(Boolean.FALSE,"radiofield");
        getView().setVisible(Boolean.FALSE,"radiofield1");
        getView().setVisible(Boolean.FALSE,"radiofield2");
        //初始化值
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // Each custom parameter is written to the model field of the same key, so the caller can
        // preset rule, rate, amounts and the other fields. rowSize and valueMap are skipped here
        // because they go to the page cache below.
        for (Map.Entry<String, Object> entry : customParams.entrySet()) {
            String key = entry.getKey();
            if ("rowSize".equals(key) || "valueMap".equals(key)) {
                continue;
            }
            Object value = entry.getValue();
            getModel().setValue(key, value);
        }

        //设置默认转出属期为上月
        getModel().setValue(ROLLOUT_TAXPERIOD, DateUtils.addMonth(new Date(),-1));

        //当前签转税额字段不可录入
        getView().setEnable(false,CURRENT_AMOUNT);
        //初始化界面数据
        IFormView view = getView();
        // initForRadio runs after the parameters are copied, so it sees the passed-in rule, rate
        // and available amount.
        IDataModel model = getModel();
        String radiogroupfield = (String) model.getValue(SIGN_RULE_RADIO_GROUP_KEY);
        BigDecimal signrate = (BigDecimal) model.getValue(SIGN_RATE_KEY);
        initForRadio(model, view, radiogroupfield,signrate);
        // String.valueOf turns a missing rowSize into the text "null" rather than failing.
        getPageCache().put(CACHE_KEY + "rowSize",String.valueOf(customParams.get("rowSize")));
        // valueMap must arrive as a JSON array string; save parses it from this cache entry.
        getPageCache().put(CACHE_KEY + "valueMap",(String)customParams.get("valueMap"));
        // After removal, later initForRadio calls from propertyChanged find no rowSize and use a
        // count of 1. The sign3 field keeps the disabled state set on open, because initForRadio
        // never re-enables it.
        customParams.remove("rowSize");
        customParams.remove("valueMap");
    }

    @Override
    public void click(EventObject evt) {
        Control source = (Control) evt.getSource();
        String key = source.getKey();
        if (BTN_OK.equals(key)) {
            //保存数据
            submitClick();
        }
    }

    /**
     * Checks run in a fixed order, and the first failure shows a notification and returns without
     * saving. Save runs only after every check has passed.
     */
    private void submitClick() {
        //校验转出属期不能为空
        if (StringUtils.isBlank((Object) getModel().getValue(ROLLOUT_TAXPERIOD))) {
            getView().showErrorNotification(ResManager.loadKDString("转出属期不能为空","InputRolloutRegisterDialogPlugin_0","taxc-tcvat", new Object[0]));
            return;
        }
        //进项用途不能为空
        if (StringUtils.isBlank((Object) getModel().getValue(CONSUMER_TYPE))) {
            getView().showErrorNotification(ResManager.loadKDString("进项用途不能为空","InputRolloutRegisterDialogPlugin_1","taxc-tcvat", new Object[0]));
            return;
        }
        //进项用途为无法划分时, 二级下拉选项也不能为空
        if( StringUtils.equals("7",(String)getModel().getValue(CONSUMER_TYPE))
                && StringUtils.isBlank((Object) getModel().getValue(CONSUMER_RADIO_GROUP_KEY))){
            getView().showErrorNotification(ResManager.loadKDString("当进项用途是无法划分时下拉选项不能为空","InputRolloutRegisterDialogPlugin_2","taxc-tcvat", new Object[0]));
            return;
        }

        String radiogroupfield = (String) getModel().getValue(SIGN_RULE_RADIO_GROUP_KEY);
        BigDecimal signrate = (BigDecimal) getModel().getValue(SIGN_RATE_KEY);
        //比例值不能为空
        if(RULE_2.equals(radiogroupfield)){
            if(signrate==null || BigDecimal.ZERO.compareTo(signrate)==0){
                getView().showErrorNotification(ResManager.loadKDString("请输入登记比例","InputRolloutRegisterDialogPlugin_3","taxc-tcvat",new Object[0]) );
                return;
            }
        }
        //校验可签转金额不能为0
        BigDecimal avaliabletaxamount = (BigDecimal) getModel().getValue(AVALIABLE_AMOUNT);
        // A zero available amount blocks registration whatever rule is chosen.
        if(avaliabletaxamount.compareTo(BigDecimal.ZERO) == 0){
            getView().showErrorNotification(ResManager.loadKDString("当前已选数据可登记金额为0，不能标识","InputRolloutRegisterDialogPlugin_4","taxc-tcvat",new Object[0]) );
            return;
        }
        //校验签转税额不能为0, 不能大于可签转金额
        BigDecimal currentsigntaxamount = (BigDecimal) getModel().getValue(CURRENT_AMOUNT);
        // The amount must lie in the range from above zero up to the available amount. With 100.00
        // available, 100.00 passes, while 0 and 100.01 fail.
        if(!(currentsigntaxamount.compareTo(BigDecimal.ZERO)>0 && currentsigntaxamount.compareTo(avaliabletaxamount)<=0)){
            getView().showErrorNotification(ResManager.loadKDString("本次登记税额应大于0并且应小于等于可登记税额","InputRolloutRegisterDialogPlugin_5","taxc-tcvat",new Object[0]));
            return;
        }
        //保存操作
        if(this.save(getPageCache())){
            //成功之后关闭弹窗
            getView().close();
        }

    }
    
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String name = e.getProperty().getName();
        IFormView view = getView();
        IDataModel model = getModel();
        // A change to the rule or the rate recomputes the current amount and the editable state.
        if (SIGN_RULE_RADIO_GROUP_KEY.equals(name) || SIGN_RATE_KEY.equals(name)) {
            String radiogroupfield = (String) model.getValue(SIGN_RULE_RADIO_GROUP_KEY);
            BigDecimal signrate = (BigDecimal) model.getValue(SIGN_RATE_KEY);
            initForRadio(model, view, radiogroupfield,signrate);
        }

        if(CONSUMER_TYPE.equals(name)){
            String radiogroupfield = (String) model.getValue(CONSUMER_TYPE);
            // Consumer type "7" shows the three sub-choice radio fields. Any other value hides
            // them again.
            if("7".equals(radiogroupfield)){
                getView().setVisible(Boolean.TRUE,"radiofield");
                getView().setVisible(Boolean.TRUE,"radiofield1");
                getView().setVisible(Boolean.TRUE,"radiofield2");
            } else {
                getView().setVisible(Boolean.FALSE,"radiofield");
                getView().setVisible(Boolean.FALSE,"radiofield1");
                getView().setVisible(Boolean.FALSE,"radiofield2");
            }
        }
    }
    /**
     * 根据不同的规则类型去控制当前签转税额是否可编辑, 以及给他赋不同的值
     * @param model
     * @param view
     * @param radiogroupfield 登记规则类型
     * @param signrate 比例
     */
    private void initForRadio(IDataModel model, IFormView view, String radiogroupfield, BigDecimal signrate) {
        // Every rule derives the current amount from the dialog's single available amount.
        BigDecimal param = (BigDecimal) model.getValue(AVALIABLE_AMOUNT);
        // rowSize must be an Integer when present. When it is absent, the count is treated as 1.
        Integer count = (Integer) this.getView().getFormShowParameter().getCustomParams().get("rowSize");
        if(null == count){
            count = 1;
        }
        if(count > 1){
            view.setEnable(Boolean.FALSE, SIGN_THREE_KEY);
        }
        //全部登记, 当前签转税额等同于可签转税额, 不能录入
        if(RULE_1.equals(radiogroupfield)){
            model.setValue(CURRENT_AMOUNT, param);
            view.setEnable(Boolean.FALSE, CURRENT_AMOUNT);
            view.setEnable(Boolean.FALSE, SIGN_RATE_KEY);
        } else if(RULE_2.equals(radiogroupfield)){
            //登记比例, 当前签转税额根据有效比例自动计算, 不允许修改
            BigDecimal val = (signrate.multiply(param)).divide(new BigDecimal("100"));
            model.setValue(CURRENT_AMOUNT, val);
            view.setEnable(Boolean.FALSE, CURRENT_AMOUNT);
            view.setEnable(Boolean.TRUE, SIGN_RATE_KEY);
        } else if(RULE_3.equals(radiogroupfield)){
            //指定金额, 需要人工录入金额, 金额不大于0或大于可签转税额时不允许保存
            model.setValue(CURRENT_AMOUNT, "");
            model.setValue(SIGN_RATE_KEY, "");
            view.setEnable(Boolean.TRUE, CURRENT_AMOUNT);
            view.setEnable(Boolean.FALSE, SIGN_RATE_KEY);
        }
    }

    /**
     * Returns true only after the transaction has completed. It returns false when the cache holds
     * no invoice list or when the rollout period is already declared. Exceptions from the queries
     * or saves propagate to the caller.
     */
    private boolean save(IPageCache pageCache) {
        String valueString = pageCache.get(CACHE_KEY + "valueMap");
        if(StringUtils.isNotBlank(valueString)){
            // Each element is one invoice object with org, taxperiod, invoice identifiers, type
            // number, and effective, signed and available amounts as strings.
            JSONArray jsonArray = JSON.parseArray(valueString);
            //先汇总待保存的数据
            //登记主表元数据
            MainEntityType detailEntityType = EntityMetadataCache.getDataEntityType(ENTITY_NAME);
            List<DynamicObject> detailList = new ArrayList<>();
            String radiogroupfield = (String) this.getModel().getValue(SIGN_RULE_RADIO_GROUP_KEY);
            // Reads the same field as SIGN_RATE_KEY, so under rule 3 it holds the value cleared by
            // initForRadio.
            BigDecimal effectiveRate = (BigDecimal) this.getModel().getValue("signrate");
            String consumerType = (String) this.getModel().getValue(CONSUMER_TYPE);
            Object consumerTypeField = this.getModel().getValue(CONSUMER_RADIO_GROUP_KEY);
            Date rolloutTaxPeriodDate = (Date) this.getModel().getValue(ROLLOUT_TAXPERIOD);
            // The period is stored twice: as "yyyy-MM" text in rollouttaxperiod and as a date in
            // rolloutperiod.
            String rolloutTaxPeriod = DateUtils.format(rolloutTaxPeriodDate, "yyyy-MM");
            //转出用途转换
            String rolloutType = InputRolloutService.convertConsumerTypeToRolloutType(consumerType,consumerTypeField);
            //登记结果
            Map<String,String> invoiceRegisterMap = new HashMap<>(16);
            RequestContext requestContext = RequestContext.get();
            //如果某一条进项税额转出登记类型为"无法划分的进项税额",需要生成的单据数量 = 2
            List<DynamicObject> detailPrepareApportionList = new ArrayList<>();

            // Maps each system invoice type number to its id, for baseinvoicetype.
            // Collectors.toMap throws IllegalStateException if two system types share a number.
            DynamicObject[] invoiceTypeDynamicObjects = BusinessDataServiceHelper.load("bd_invoicetype", "id,name,number",
                    new QFilter[]{new QFilter("issystem", "=", "1")});
            Map<String, String> invoiceTypeMap = Arrays.stream(invoiceTypeDynamicObjects).collect(Collectors.toMap(o1 -> o1.getString("number"), o1 -> o1.getString("id")));
            // The cache entry is removed only after a successful save, so a declared-period stop
            // or a thrown exception leaves the invoice list for another attempt.
            boolean saved = false;

            try {
                for (int i =0; i<jsonArray.size(); i++) {
                    JSONObject invoice = jsonArray.getJSONObject(i);
                    DynamicObject detail = new DynamicObject(detailEntityType);
                    //校验组织该转出属期是否已申报, 已申报则不予保存
                    String orgId = invoice.getString("org");
                    // One generated id serves as both the primary key and the bill number.
                    Long id = DBUtils.getLongId("tcvat_rollout_register");
                    detail.set("id", id);
                    detail.set(BILL_NO, id);
                    detail.set(BILL_STATUS, "C");
                    detail.set(IS_VOUCHER, Boolean.FALSE);
                    detail.set("org", invoice.getString("org"));
                    // Looks for a general-taxpayer declaration of this org that starts on the
                    // first day of the rollout month, ends no later than its last day, and is
                    // marked declared. Any match stops the whole save before anything is written,
                    // because records are saved only after the loop.
                    String startDate = DateUtils.getFirstDateOfMonthStr(rolloutTaxPeriodDate, "yyyy-MM-dd");
                    String endDate = DateUtils.getLastDateOfMonthStr(rolloutTaxPeriodDate, "yyyy-MM-dd");
                    QFilter orgidFilter = new QFilter("org", "=", Long.parseLong(orgId));
                    QFilter typeFilter = new QFilter("type", "=", "zzsybnsr");
                    QFilter startDateFilter = new QFilter("skssqq", "=", DateUtils.stringToDate(startDate));
                    QFilter endDateFilter = new QFilter("skssqz", "<=", DateUtils.stringToDate(endDate));
                    QFilter declareStatus = new QFilter("declarestatus", "=", "declared");
                    DynamicObjectCollection collection = QueryServiceHelper.query("tcvat_nsrxx", "declarestatus,org,id",
                            new QFilter[]{orgidFilter, typeFilter, startDateFilter, endDateFilter, declareStatus});
                    if(collection.size()>0){
                        getView().showErrorNotification(ResManager.loadKDString("该转出所属期的增值税已申报，不允许操作进项登记", "InputRolloutRegisterDialogPlugin_6", "taxc-tcvat", new Object[0]));
                        return false;
                    }

                    detail.set(TAXPERIOD, invoice.getString(TAXPERIOD));
                    detail.set(INVOICE_ID, invoice.getString(INVOICE_ID));
                    detail.set(INVOICE_TYPE, invoice.getString(INVOICE_TYPE));
                    // An invoice type number with no system match leaves baseinvoicetype null.
                    detail.set(BASE_INVOICETYPE, invoiceTypeMap.get(invoice.getString(INVOICE_TYPE)));
                    detail.set(INVOICE_CODE, invoice.getString(INVOICE_CODE));
                    detail.set(INVOICE_NO, invoice.getString(INVOICE_NO));
                    BigDecimal effectiveTaxAmount = BigDecimalUtil.setScale(invoice.getString(EFFECTIVE_AMOUNT));
                    BigDecimal signedtaxamount = BigDecimalUtil.setScale(invoice.getString(SIGNED_AMOUNT));
                    BigDecimal avaliabletaxamount = BigDecimalUtil.setScale(invoice.getString(AVALIABLE_AMOUNT));
                    // Invoices whose available amount is zero or negative get no record and no
                    // entry in invoiceRegisterMap.
                    if(BigDecimal.ZERO.compareTo(avaliabletaxamount) < 0){
                        BigDecimal currentSignTaxamount;
                        // Rule 1 registers everything. For example, signed 20.00 with 80.00
                        // available becomes signed 100.00 with available 0.
                        if(RULE_1.equals(radiogroupfield)){
                            currentSignTaxamount = avaliabletaxamount;
                            signedtaxamount = signedtaxamount.add(avaliabletaxamount).setScale(2, BigDecimal.ROUND_HALF_UP);
                            avaliabletaxamount = BigDecimal.ZERO;
                        } else if(RULE_2.equals(radiogroupfield)){
                            // Rule 2 takes the percentage per invoice and rounds half up to 2
                            // places. For example, 150.00 at rate 30 gives 45.00, which leaves
                            // 105.00 available and adds 45.00 to signed.
                            currentSignTaxamount = avaliabletaxamount.multiply(effectiveRate)
                                    .divide(new BigDecimal(100))
                                    .setScale(2, BigDecimal.ROUND_HALF_UP);
                            avaliabletaxamount = avaliabletaxamount.subtract(currentSignTaxamount).setScale(2, BigDecimal.ROUND_HALF_UP);
                            signedtaxamount = signedtaxamount.add(currentSignTaxamount).setScale(2, BigDecimal.ROUND_HALF_UP);

                        } else {
                            // Any other rule applies the dialog's single typed amount to each
                            // invoice, then recomputes available as effective minus signed. For
                            // example, effective 100, signed 20 and typed 30 give signed 50 and
                            // available 50.
                            currentSignTaxamount = BigDecimalUtil.setScale(this.getModel().getValue(CURRENT_AMOUNT));
                            signedtaxamount = signedtaxamount.add(currentSignTaxamount).setScale(2, BigDecimal.ROUND_HALF_UP);
                            avaliabletaxamount = effectiveTaxAmount.subtract(signedtaxamount).setScale(2, BigDecimal.ROUND_HALF_UP);
                        }
                        // The checks run in order and a later match overrides an earlier one.
                        // Available 0 with effective 100 first matches "2" and then ends as "1".
                        // When available equals effective it is "3", and when available exceeds
                        // effective none match and the type stays null.
                        String invoiceRegisterType = null;
                        //可登记税额等于有效税额
                        if(avaliabletaxamount.compareTo(effectiveTaxAmount) == 0){
                            invoiceRegisterType = "3";
                        }
                        //部分登记
                        if(avaliabletaxamount.compareTo(effectiveTaxAmount)<0){
                            invoiceRegisterType = "2";
                        }
                        //可登记税额为0, 已全部登记
                        if(avaliabletaxamount.compareTo(BigDecimal.ZERO) == 0){
                            invoiceRegisterType = "1";
                        }
                        detail.set(EFFECTIVE_AMOUNT, effectiveTaxAmount);
                        detail.set(AVALIABLE_AMOUNT, avaliabletaxamount);
                        // The current register amount and the rollout amount start equal. Rollout
                        // is zeroed below for consumer type "7".
                        detail.set("currentregistertaxamount", currentSignTaxamount);
                        detail.set("registeredtaxamount", signedtaxamount);
                        detail.set("rollouttaxamount", currentSignTaxamount);
                        detail.set(CONSUMER_TYPE, consumerType);
                        detail.set("rollouttype", rolloutType);
                        detail.set("remark", this.getModel().getValue("remark"));
                        detail.set("registerrule", radiogroupfield);
                        detail.set("rolloutrate",effectiveRate);
                        detail.set("invoiceregistertype", invoiceRegisterType);
                        detail.set("registerstatus", "1");
                        detail.set("registertype","1");
                        detail.set(ROLLOUT_TAXPERIOD, rolloutTaxPeriod);
                        detail.set("rolloutperiod", rolloutTaxPeriodDate);
                        detail.set("createtime", new Date());
                        // Creator and modifier both come from the current request user.
                        detail.set("creator", requestContext.getUserId());
                        detail.set("modifier", requestContext.getUserId());
                        detail.set("modifytime", new Date());
                        //默认为汇总
                        detail.set("summaryflag", "1");
                        // Consumer type is dialog-wide, so either every record or none is queued
                        // for splitting. Queued records carry a zero rollout amount on the main
                        // record.
                        if(StringUtils.equals("7", consumerType)){
                            detail.set("rollouttaxamount", 0);
                            detailPrepareApportionList.add(detail);
                        }
                        detailList.add(detail);
                        // The key is the invoice id string set on the record above.
                        invoiceRegisterMap.put((String)detail.get(INVOICE_ID), invoiceRegisterType);
                    }
                }
                //新增头表和明细数据
                try (TXHandle h = TX.requiresNew()) {
                    try {
                        Map<String,String> registerIdMap = new HashMap<>(16);
                        //单据插入
                        if (!detailList.isEmpty()) {
                            DynamicObject[] arrInsertDobj = new DynamicObject[detailList.size()];
                            arrInsertDobj = detailList.toArray(arrInsertDobj);
                            // The returned saved objects supply the generated ids that link split
                            // records to their main record.
                            Object[] dynamicObjects = SaveServiceHelper.save(arrInsertDobj);

                            //单据拆分
                            if(detailPrepareApportionList.size()>0){
                                for (Object object : dynamicObjects) {
                                    if (object instanceof DynamicObject) {
                                        DynamicObject dyo = (DynamicObject) object;
                                        // Maps invoice id to saved register id for
                                        // getDynamicObject. A repeated invoice id keeps the last
                                        // id.
                                        registerIdMap.put(dyo.getString(INVOICE_ID), String.valueOf(dyo.getLong("id")));
                                    }
                                }
                                List<DynamicObject> apportionList = new ArrayList<>();
                                for (int i = 0; i < detailPrepareApportionList.size(); i++) {
                                    DynamicObject detail = detailPrepareApportionList.get(i);

                                    // A rollout type other than "7" yields one split record with
                                    // that type. Type "7" yields two records with the fixed types
                                    // "1" and "4".
                                    if(!StringUtils.equals("7", rolloutType)){
                                        //转出类型不是无法划分, 生成1张单
                                        DynamicObject another = InputRolloutService.getDynamicObject(detailEntityType, 
                                                radiogroupfield, effectiveRate, consumerType,
                                                rolloutTaxPeriodDate, rolloutTaxPeriod, requestContext, registerIdMap, detail, rolloutType,invoiceTypeMap,this.getModel().getValue("remark"));
                                        apportionList.add(another);
                                    } else if(StringUtils.equals("7", rolloutType)){
                                        //转出类型为无法划分, 生成2张单
                                        DynamicObject another1 = InputRolloutService.getDynamicObject(detailEntityType, 
                                                radiogroupfield, effectiveRate, consumerType, 
                                                rolloutTaxPeriodDate, rolloutTaxPeriod, requestContext, registerIdMap, detail, "1",invoiceTypeMap,this.getModel().getValue("remark"));
                                        apportionList.add(another1);


                                        DynamicObject another2 = InputRolloutService.getDynamicObject(detailEntityType,
                                                radiogroupfield, effectiveRate, consumerType, rolloutTaxPeriodDate,
                                                rolloutTaxPeriod,
                                                requestContext, registerIdMap, detail, "4",invoiceTypeMap,this.getModel().getValue("remark"));
                                        apportionList.add(another2);
                                    }
                                }
                                if(!apportionList.isEmpty()){
                                    DynamicObject[] arrApportionInsertDobj = new DynamicObject[apportionList.size()];
                                    arrApportionInsertDobj = apportionList.toArray(arrApportionInsertDobj);
                                    SaveServiceHelper.save(arrApportionInsertDobj);
                                }
                            }
                        }

                        // For each invoice id, every register record with that id is loaded, both
                        // older ones and those just saved, and its invoiceregistertype is set to
                        // the new value. This runs one load per invoice.
                        List<DynamicObject> updateList = new ArrayList<>(invoiceRegisterMap.size());
                        for (Map.Entry<String, String> entry : invoiceRegisterMap.entrySet()) {
                            DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ENTITY_NAME, "id,invoiceregistertype", new QFilter[]{new QFilter(INVOICE_ID, "=", entry.getKey())});
                            for (DynamicObject object : dynamicObjects) {
                                object.set("invoiceregistertype",entry.getValue());
                                updateList.add(object);
                            }
                        }
                        SaveServiceHelper.save(updateList.toArray(new DynamicObject[0]));
                    } catch (Throwable e) {
                        h.markRollback();
                        throw e;
                    }
                }
                // saved becomes true only after the transaction block has closed without an
                // exception.
                saved = true;
                return true;
            } finally {
                if (saved) {
                    pageCache.remove(CACHE_KEY + "valueMap");
                }
            }
        }
        // Reached only when the cache holds no invoice list, so nothing is saved.
        return false;
    }
}
