/*
 * Builds query filters for tax-engine rule settings and turns the matching records into a signed,
 * rate-adjusted amount. Callers pass one mutable filterList through the setFilter variants, which
 * add organisation and period filters. setDefaultFilter then adds filters for specific entities.
 * calAmount adds filters parsed from the setting's condition JSON and queries the entity, a report
 * DataSet or summed tax amounts. It totals the amount field and converts the total with
 * getCalculateTaxRate and getAmount. It writes fetchamount and amount onto the result object,
 * appends that object to the output list and clears filterList, so filters must be rebuilt before
 * each calAmount call.
 */
package kd.taxc.tcvat.business.service.engine.task.util;

import com.google.common.collect.Lists;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.enums.DataType;
import kd.taxc.bdtaxr.common.helper.ExrateConvertHelper;
import kd.taxc.bdtaxr.common.taxdeclare.draft.fi.GetGLBalanceCommonUtil;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineCalcFilterService;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.FilterBuilderUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.identification.InputInvoiceSignRptQueryService;
import kd.taxc.tcvat.business.service.sql.SqlBuilder;

import org.apache.commons.lang.StringUtils;

/**
 * Holds only static helpers; its static fields are shared by every caller and are never modified
 * by the methods shown.
 */
public class RuleSettingUtils {

    /**
     * Multiplier getAmount uses to flip the sign when a setting's data direction is anything other
     * than "positive".
     */
    private static BigDecimal reverse = new BigDecimal(-1);

    /**
     * Divisor that getAmount uses to turn a percent string into a fraction, for example "13%"
     * becomes 13 / 100 = 0.13.
     */
    public static BigDecimal ONE_HUNDRED = new BigDecimal(100);

    /**
     * Columns copied from each report row into a tcvat_invoice_sign_bill object in getReportData;
     * every column is read with getString, whatever its type in the row.
     */
    private static String[] FIELDS = new String[]{"id","org","splitsign","invoicecode","invoiceno","authenticateflag","taxperiod","salername","salertaxno","totalamount","invoiceamount","taxamount","remark","devidestate","projectid"};

    /**
     * Maps a prepayment product number to the prepayproject.prepaytype values that
     * addPartialPerpayDefaultFilter puts in an "in" filter; a number not listed here, or null,
     * gets a null value list.
     */
    private static Map<String, List<String>> prepayTypeMap = new HashMap<String, List<String>>(){
        {
            put("VAT_PREPAY_01",Arrays.asList("VAT_YJXMLX_001","VAT_YJXMLX_002"));
            put("VAT_PREPAY_02",Arrays.asList("VAT_YJXMLX_003","VAT_YJXMLX_004"));
            put("VAT_PREPAY_03",Collections.singletonList("VAT_YJXMLX_005"));
        }
    };

    /**
     * Copies a rule setting onto the result object; table and amountfield are stored by id, so
     * both references must be set on the setting, and model.getOrgId() must parse as a long or
     * NumberFormatException is thrown.
     */
    public static void setDynamicObject(DynamicObject object, String taxaccountserialno, EngineModel model, DynamicObject setting,
                                        List<QFilter> filterList) {
        object.set("taxaccountserialno", taxaccountserialno);
        object.set("org", Long.parseLong(model.getOrgId()));
        DynamicObject table = setting.getDynamicObject("table");
        object.set("table", table.getLong("id"));
        object.set("amountfield", setting.getDynamicObject("amountfield").getLong("id"));
        object.set("datatype", setting.get("datatype"));
        object.set("datadirection", setting.get("datadirection"));
        object.set("filtercondition", setting.get("filtercondition"));
        // The setting's parent entity is the rule itself, and its entity name decides whether the
        // condition JSON is copied.
        DynamicObject rule = (DynamicObject) (setting.getParent());
        if (!"tcvat_rule_prepay".equals(rule.getDataEntityType().getName())) {//预缴不保存条件框
            object.set("conditionjson", setting.get("conditionjson"));
        }
        object.set("absolute", setting.getBoolean("absolute"));
    }

    /**
     * Adds an organisation filter only when fieldMap maps "orgstate", resolving allowed
     * organisations through the "OrgRelationMap" stored in the model's custom values, then adds
     * the year and month filters from taxperiod.
     */
    public static void setFilter(Map<String, String> fieldMap, String entryName, EngineModel model, List<QFilter> filterList, String taxperiod, Long orgid) {
        //租户公共项设置过滤
        String org = fieldMap.get("orgstate");

        if (null != org) {
            Map<String, List<Long>> orgRelationMap = (Map<String, List<Long>>) model.getCustom().get("OrgRelationMap");
            //根据table获取实体的根实体
            String entityKey = entryName;
            // For a dotted field such as "entry.org" the entity key becomes "entry"; an undotted
            // field keeps entryName as the key.
            if (org.contains(".")) {
                String[] split = org.split("\\.");
                entityKey = split[0];
            }
            QFilter qfilter = EngineCalcFilterService.getOrgQfilterByRelation(orgRelationMap, orgid, entryName, entityKey, org);
            filterList.add(qfilter);
        }

        setTimeFilter(fieldMap, model, filterList,taxperiod);
    }

    //过滤优化
    public static void setFilter(Map<String, String> fieldMap, List<QFilter> filterList, String orgId, Date taxperiod) {
        //租户公共项设置过滤
        String org = fieldMap.get("orgstate");

        // Uses a plain equality on the parsed orgId instead of the relation map, then adds an
        // equality filter on the "datastate" date field.
        if (null != org) {
            QFilter orgFilter = new QFilter(org,"=",Long.parseLong(orgId));
            filterList.add(orgFilter);
        }
        setTaxperiodFilter(fieldMap, filterList, taxperiod);
    }

    /**
     * Chooses one of three organisation filters, then adds entity defaults and year and month
     * filters; the organisation filter has to come first because setInputInvoiceSignFilter looks
     * for an "org" filter already in the list.
     */
    public static void setFilter(DynamicObject rule, Map<String, String> fieldMap, EngineModel model, List<QFilter> filterList, String taxperiod, String entryName) {
        //租户公共项设置过滤
        String org = fieldMap.get("orgstate");

        if (null != org) {
            // Only a Boolean true stored under "isAccountingOrg" selects the direct filter; a
            // missing key, false or any other value falls through to the relation map.
            Object isAccountingOrg = model.getCustom().getOrDefault("isAccountingOrg", false);
            Long orgid = Long.valueOf(model.getOrgId());
            if (("sim_vatinvoice_output_sig").equals(entryName) || ("tcvat_invoice_sign_bill").equals(entryName)){//增税项目签出和票签-签出非查询服务的实体，过滤是带项目的组织（允抵扣组织）
                // For these two entities the "taxorg" custom value must be a numeric String,
                // because it is cast and parsed before the filter is built.
                QFilter orgFilter = new QFilter(org,"=", Long.parseLong((String) model.getCustom().get("taxorg")));
                filterList.add(orgFilter);
            } else {
                if (Objects.equals(isAccountingOrg,true)) {
                    filterList.add(new QFilter(org,"=",orgid));
                } else {
                    Map<String, List<Long>> orgRelationMap = (Map<String, List<Long>>) model.getCustom().get("OrgRelationMap");
                    //根据table获取实体的根实体
                    String entityKey = entryName;
                    if (org.contains(".")) {
                        String[] split = org.split("\\.");
                        entityKey = split[0];
                    }
                    QFilter qfilter = EngineCalcFilterService.getOrgQfilterByRelation(orgRelationMap, orgid, entryName, entityKey, org);
                    filterList.add(qfilter);
                }
            }
        }
        // Defaults are added before the time filters; the order matters only for the org lookup in
        // setInputInvoiceSignFilter, not for the query itself.
        setDefaultFilter(rule, entryName, model, filterList);
        setTimeFilter(fieldMap, model, filterList, taxperiod);
    }

    /**
     * 默认过滤条件
     * @param rule
     * @param entryName
     * @param model
     * @param filterList
     */
    public static void setDefaultFilter(DynamicObject rule, String entryName, EngineModel model, List<QFilter> filterList) {
        // Each branch reads "projectid" from the model's custom values as a String and parses it
        // to Long, so it must be present and numeric for these entities.
        if ("tcvat_output_sign".equals(entryName)) {
            //签出项目过滤
            filterList.add(new QFilter("projectname", "=", Long.valueOf((String) model.getCustom().get("projectid"))));
        } else if ("sim_vatinvoice_output_sig".equals(entryName)) {
            // 项目证明过滤
            filterList.add(new QFilter("project", "=", Long.valueOf((String) model.getCustom().get("projectid"))));
        } else if ("tcvat_input_invoice_sign".equals(entryName) && needSetInputInvoiceSignFilter(rule, model)) {
            // Runs several rim_invoice queries and can add a large "in" filter, so it is reached
            // only when the rule or draft entry needs it.
            setInputInvoiceSignFilter(filterList, model);
        }
        // Runs after every branch above, but it only adds a filter for prepay declare bills that
        // have a rule.
        setPartialPrepayDefaultFilter(rule, entryName, filterList);
    }

    /**
     * A non-null rule decides by its entity name; only when the rule is null does the "draftEntry"
     * custom value decide, and with neither the result is false.
     */
    private static boolean needSetInputInvoiceSignFilter(DynamicObject rule, EngineModel model) {
        if(rule != null){
            return  Arrays.asList("tcvat_rule_deduct", "tcvat_rule_rollout", "tcvat_rule_apportion").contains(rule.getDynamicObjectType().getName());
        } else if (model.getCustomValue("draftEntry") != null) {
            return  Arrays.asList("tcvat_roll_out_summary", "tcvat_deduction_summary", "tcvat_hz_roll_out_sum", "tcvat_hz_deduction_sum",
                    "tcvat_hz_rollout_sum_sjjt", "tcvat_hz_deduction_sum_jt", "tcvat_roll_out_sum_sjjt", "tcvat_deduction_sum_sjjt")
                    .contains((String) model.getCustomValue("draftEntry"));
        }
        return false;
    }

    /**
     * 预缴默认过滤
     * @param rule
     * @param entryName
     * @param filterList
     */
    public static void setPartialPrepayDefaultFilter(DynamicObject rule, String entryName, List<QFilter> filterList) {
        // If the rule has no "perpreproduct" property, prepaytype stays null and the added filter
        // gets a null value list from prepayTypeMap.
        if("tcvat_prepay_declare_bill".equals(entryName) && null != rule){
            String prepaytype = null;
            if(rule.containsProperty("perpreproduct")){
                prepaytype = rule.getDynamicObject("perpreproduct").getString("number");
            }
            addPartialPerpayDefaultFilter(filterList,prepaytype);
        }
    }

    /**
     * 获取进项票签数据转进项票签可取数实体，以便于rule设置的过滤条件使用
     * @param filterList
     * @param model
     */
    public static void setInputInvoiceSignFilter(List<QFilter> filterList, EngineModel model) {
        //增税组织签出过滤条件优化为必须过滤项目组织
        QFilter orgFilter = null;
        // Every filter on "org" is checked and the last one wins; it is rebuilt on "tax_org" with
        // the same operator and value.
        for (QFilter filter : filterList) {
            if ("org".equals(filter.getProperty())) {
                //签出表是使用项目组织对应的签出实体，需要将org 改为tax_org（即项目组织）
                orgFilter = new QFilter("tax_org", filter.getCP(), filter.getValue());
            }
        }
        if (orgFilter == null) {//无组织过滤的话用引擎启动任务时的组织（项目组织）
            orgFilter = new QFilter("tax_org","=", Long.parseLong(model.getOrgId()));
        }
        // The period runs from the start date to the last day of the end date's month, so an end
        // date in the middle of a month still covers the whole month.
        QFilter taxPeriodFilter = new QFilter("tax_period",">=",DateUtils.stringToDate2(model.getStartDate()))
                .and(new QFilter("tax_period","<=",DateUtils.getLastDateOfMonth(DateUtils.stringToDate2(model.getEndDate()))));
        //取增值税专用发票，机动车销售统一发票，税收完税证明，过路过桥费发票，通行费电子票据
        QFilter invoicetype = new QFilter("invoice_type.number","in", new String[]{"4","2","27","12","15"});
        QFilter authenticateFilter = new QFilter("authenticate_flag","in", new String[]{"2","3"});
        QFilter invoiceStatusFilter = new QFilter("invoice_status","=", "0");
        QFilter deductionPurposeFilter = new QFilter("deduction_purpose","=", "1");
        QFilter deleteFilter = new QFilter("delete","=", "1");
        // The four queries share the organisation, period and delete filters. This first group
        // also needs authenticate_flag 2 or 3, invoice_status "0" and deduction_purpose "1".
        DynamicObjectCollection rimInvoice1 = QueryServiceHelper.query("rim_invoice", "id,invoice_code,invoice_no,tax_org,tax_period,invoice_type",
                new QFilter[]{orgFilter,taxPeriodFilter,invoicetype,deleteFilter,authenticateFilter,invoiceStatusFilter,deductionPurposeFilter});
        List<DynamicObject> invoiceList = new ArrayList<>(rimInvoice1);
        //取增值税专用发票，卷票
        invoicetype = new QFilter("invoice_type.number","in", new String[]{"1","26"});
        QFilter transportDeduction = new QFilter("transport_deduction","=", "1");
        // This group drops the authentication and deduction-purpose checks but requires
        // transport_deduction "1".
        DynamicObjectCollection rimInvoice2 = QueryServiceHelper.query("rim_invoice", "id,invoice_code,invoice_no,tax_org,tax_period,invoice_type",
                new QFilter[]{orgFilter,taxPeriodFilter,invoicetype,deleteFilter,invoiceStatusFilter,transportDeduction});
        invoiceList.addAll(rimInvoice2);
        //取火车票，客运汽车票，出租车发票
        invoicetype = new QFilter("invoice_type.number","in", new String[]{"10","16","20","9"});
        // Same as the previous query except that invoice_status is not checked.
        DynamicObjectCollection rimInvoice3 = QueryServiceHelper.query("rim_invoice", "id,invoice_code,invoice_no,tax_org,tax_period,invoice_type",
                new QFilter[]{orgFilter,taxPeriodFilter,invoicetype,deleteFilter,transportDeduction});
        invoiceList.addAll(rimInvoice3);
        //取农产品发票
        invoicetype = new QFilter("invoice_type.number","=", "21");
        // manage_status counts as unset when it is null, a single space, empty or "0".
        QFilter manageStatus = QFilter.isNull("manage_status").or(new QFilter("manage_status","=", " ")).
                or(new QFilter("manage_status","=", "")).or(new QFilter("manage_status","=", "0"));
        DynamicObjectCollection rimInvoice4 = QueryServiceHelper.query("rim_invoice", "id,invoice_code,invoice_no,tax_org,tax_period,invoice_type",
                new QFilter[]{orgFilter,taxPeriodFilter,invoicetype,authenticateFilter,deductionPurposeFilter,manageStatus,deleteFilter});
        invoiceList.addAll(rimInvoice4);
        // Keys are code and number joined with no separator, for example code "123" and number
        // "456" give "123456". The set removes duplicates found by more than one query.
        Set<String> invoicepkidSet = new HashSet<>(invoiceList.size());
        for (DynamicObject i : invoiceList) {
            String key = i.getString("invoice_code") + i.getString("invoice_no");
            invoicepkidSet.add(key);
        }
        // The invoice sign entity is then limited to records whose invoicepkid matches one of the
        // collected keys.
        filterList.add(new QFilter("invoicepkid","in", invoicepkidSet));
    }

    /**
     * 预缴默认过滤
     * @param filterList
     * @param prepaytype
     */
    public static void addPartialPerpayDefaultFilter(List<QFilter> filterList, String prepaytype) {
        filterList.add(new QFilter("prepayproject.prepaytype","in",prepayTypeMap.get(prepaytype)));
    }

    //过滤优化
    public static void setTaxperiodFilter(Map<String, String> fieldMap, List<QFilter> filterList, Date taxperiod) {
        // Adds the filter only when both the "datastate" mapping and the date are present; if
        // either is missing, no period filter is added.
        String dateField = fieldMap.get("datastate");
        if (null != dateField && taxperiod != null) {
            filterList.add(new QFilter(dateField, "=", taxperiod));
        }
    }

    /**
     * taxperiod must start with a "yyyy-MM" pattern: characters 0 to 4 give the year and
     * characters 5 to 7 give the month. A shorter string throws StringIndexOutOfBoundsException.
     */
    public static void setTimeFilter(Map<String, String> fieldMap, EngineModel model, List<QFilter> filterList,String taxperiod) {
        String yearField = fieldMap.get("yearstate");
        if (null != yearField) {
            String year = taxperiod.substring(0, 4);
            filterList.add(new QFilter(yearField, "=", year));
        }
        String monthField = fieldMap.get("monthstate");
        if (null != monthField) {
            // For month "05" the filter matches either "05" or "5", so both padded and unpadded
            // stored months are found. For months 10 to 12 both forms are the same, so a single
            // equality is used.
            String month = taxperiod.substring(5, 7);
            QFilter q1 = new QFilter(monthField, "=", month);
            int value = Integer.parseInt(month);
            QFilter q2 = new QFilter(monthField, "=", String.valueOf(value));
            if(value < 10){
                filterList.add(q1.or(q2));
            }else{
                filterList.add(q1);
            }
        }
    }

    /**
     * Cuts everything after the first "%" when it is not the first character, for example "13%abc"
     * becomes "13%". Null, empty, or strings without a "%" after position 0 come back unchanged.
     */
    public static String trimTaxRate(String taxrate) {
        if (StringUtil.isEmpty(taxrate)) {
            return taxrate;
        }
        int i = taxrate.indexOf('%');
        if (i > 0) {
            return taxrate.substring(0, i + 1);
        }
        return taxrate;
    }
    /**
     * Uses the model's start and end dates and builds a two-element period list from the tax
     * periods of the start and end dates.
     */
    public static void calAmount(Long orgid, DynamicObject setting, String entryName, List<QFilter> filterList, String entityType, DynamicObject rule, EngineModel model, DynamicObject object, String taxRate, List<DynamicObject> list, String rollout,String taxperiod) {
        calAmount(orgid, setting, entryName, filterList, entityType, rule, model, object, taxRate, list, rollout, model.getStartDate(), model.getEndDate(), taxperiod, Arrays.asList(PeriodService.getTaxPeriod(model.getStartDate()), PeriodService.getTaxPeriod(model.getEndDate())));
    }

    /**
     * Reads the amount field and its owning entity from the setting and trims the passed rate. It
     * adds condition and entity-specific filters, then picks one of three data sources: summed
     * rollout tax amounts, the invoice sign report, or a normal or balance query. The total
     * becomes fetchamount, and the rate-adjusted result becomes amount.
     */
    public static void calAmount(Long orgid, DynamicObject setting, String entryName, List<QFilter> filterList, String entityType, DynamicObject rule, EngineModel model, DynamicObject object, String taxRate, List<DynamicObject> list, String rollout,String startDate, String endDate, String taxperiod, List<String> dateList) {
        String amountField = setting.getDynamicObject("amountfield").getString("fieldname");
        String fieldsubname = setting.getDynamicObject("amountfield").getString("fieldsubname");
        String conditionjson = setting.getString("conditionjson");
        taxRate = trimTaxRate(taxRate);
        QFilter conditionFilters = null; //保存从条件框解析的过滤条件，由于tcvat_invoice_sign_bill过滤与条件框不相同，该实体过滤条件需要由实体返回,所以需额外保存
        //条件
        if (StringUtils.isNotBlank(conditionjson)) {


            //如果是总账余额表或凭证，需做特殊处理，确保影响核算维度的辅助核算不可选、不按其赋值
            if ((entryName.equals("gl_voucher") || entryName.equals("gl_balance")) && conditionjson.contains("assgrp")) {
                // For voucher or balance entities whose conditions mention "assgrp", the condition
                // JSON is rewritten by the remote RuleFilterService before it is parsed.
                conditionjson = (String) DispatchServiceHelper.invokeBizService("taxc", "bdtaxr", "RuleFilterService", "setAssgrpConditionJson",
                        new Object[]{conditionjson});
            }


            // The parsed filter is kept in conditionFilters as well as added to the list, because
            // the sign-bill and summed-tax paths ignore filterList and need it separately.
            conditionFilters = FilterBuilderUtils.buildFilter(conditionjson, entryName);
            if (conditionFilters != null) {
                //需处理增值税发票中查税率查询为差异的情况
                if ((entryName.equals("sim_vatinvoice") || entryName.equals("sim_vatinvoice_vehicles")) && conditionjson.contains("taxrate")) {
                    // Tax rate conditions on VAT invoices are widened so that one rate also
                    // matches the same value written with other scales; see dealRate.
                    conditionFilters = dealRate(conditionFilters);

                } else if (entryName.equals("gl_balance")) {
                    //如果是总账余额表，需转换成按分录取数,判断是否过滤账簿
                    conditionFilters = GetGLBalanceCommonUtil.reBuildAccountFilter(conditionFilters);


                }
                filterList.add(conditionFilters);
            }

        }
        // 专用发票含货物信息过滤
        if (entryName.equals("sim_vatinvoice")){
            // Keeps only invoices whose item goods code is not null, not a single space and not
            // empty.
            filterList.add(QFilter.isNotNull("items.goodscode").and("items.goodscode","!=", " ").and("items.goodscode","!=", ""));
        }

        //商品销售统计-销售码查询不同属期的 销售数量、金额
        if (entryName.equals("tdm_invoice_output")) {
            filterList.add(new QFilter("invoicestatus", "in", Lists.newArrayList("0", "3")));
        }

        String selectField = amountField;
        String selectFieldwithid;
        // When the amount field belongs to the queried entity itself, "id" is selected with it.
        // Otherwise both are prefixed, for example subname "items" and field "amount" give the
        // select "items.id as id,items.amount", read back as "items.amount".
        if (entryName.equals(fieldsubname)) {
            selectFieldwithid = "id," + amountField;
        } else {
            //如果不是同一实体，需拼接子实体名称为前缀，拉取数据也需要单独处理
            selectField = fieldsubname + "." + amountField;
            selectFieldwithid = fieldsubname + ".id as id," + fieldsubname + "." + amountField;
        }

        // For rollout entities reading invoice signs, only records with signstatus "1" are
        // counted.
        if (StringUtils.equals(rollout, entityType) && StringUtils.equals("tcvat_input_invoice_sign", entryName)) {
            QFilter signStatusFilter = new QFilter("signstatus", "=", "1");
            filterList.add(signStatusFilter);
        }
        DynamicObjectCollection accountingList;
        BigDecimal detailTotalAmount = BigDecimal.ZERO;
        // True marks a ledger balance field: its rows are summed as stored and the absolute
        // setting is applied once to the total.
        boolean isBeginOrEnd=GetGLBalanceCommonUtil.conditionCheck(fieldsubname,amountField);

        //1.区分增值税发票取数
        if (StringUtils.equals(rollout, entityType) && StringUtils.equals("tcvat_input_invoice_sign", entryName) && selectFieldwithid.contains("avaliabletaxamount")) {
            //取汇总登记表的税额合计
            BigDecimal sumRolloutTaxAmount = SqlBuilder.querySumTaxAmount(orgid, "rollouttaxamount", "tcvat_rollout_register", model, conditionFilters);
            BigDecimal sumSignedTaxAmount = SqlBuilder.querySumTaxAmount(orgid, "currentsigntaxamount", entryName, model, conditionFilters);
            // The available tax amount is the registered rollout total minus the already signed
            // total, rounded to 2 decimals.
            detailTotalAmount = BigDecimalUtil.subtractObject(sumRolloutTaxAmount, sumSignedTaxAmount, 2);

        } else {
            //3.区分是否是影子实体
            if ("tcvat_invoice_sign_bill".equals(entryName)) {
                // Report rows are filtered only by conditionFilters applied to the DataSet; the
                // organisation and time filters built in filterList are not used here.
                accountingList = getReportData(Long.parseLong((String)model.getCustom().get("taxorg")), model, conditionFilters);
            } else {
                //获取账簿期初余额
                if(isBeginOrEnd){
                    // Opening balances are fetched only for the first period in dateList, and
                    // closing balances only for the last. For the list [P1, P2], a begin field in
                    // P2 gets an empty collection, so it adds zero.
                    if (taxperiod.equals(dateList.get(0)) && StringUtil.startsWith(amountField,"begin")) {
                        accountingList = GetGLBalanceCommonUtil.queryAccountingList(entryName, selectFieldwithid, amountField, startDate, endDate, filterList);
                    }
                    else if (taxperiod.equals(dateList.get(dateList.size() - 1)) && StringUtil.startsWith(amountField,"end")) {
                        accountingList = GetGLBalanceCommonUtil.queryAccountingList(entryName, selectFieldwithid, amountField, startDate, endDate, filterList);
                    }
                    else{
                        accountingList = new DynamicObjectCollection();
                    }
                }
                else{
                    // After a normal query the flag is recomputed, so tdm_balance_detail fields
                    // are also summed raw, because their sign is already stored.
                    accountingList = QueryServiceHelper.query(entryName, selectFieldwithid, filterList.toArray(new QFilter[0]));
                    //如果字段名为tdm_balance_detail，因该表是冻结字段且入库时已处理借贷方向，不需区分借贷方向
                    isBeginOrEnd=GetGLBalanceCommonUtil.tdmBalanceNew(fieldsubname,amountField);
                }
            }
            //2.循环取多个属期数据
            for (DynamicObject dynamicObject : accountingList) {
                // Raw sums and per-row absolute values can differ: rows -5 and 3 sum raw to -2,
                // and the absolute total is 2, while per-row absolute values add up to 8.
                detailTotalAmount = detailTotalAmount.add(isBeginOrEnd ? dynamicObject.getBigDecimal(selectField):getAbsAmount(setting, entryName, selectField, dynamicObject));
            }
        }

        // Applies the setting's absolute flag to the total, but only for raw-summed fields; the
        // others already had it applied row by row.
        detailTotalAmount = isBeginOrEnd ? (setting.getBoolean("absolute") ? detailTotalAmount.abs() : detailTotalAmount) : detailTotalAmount;
        // 判断项目是否是区分绝对值、可理解
        object.set("fetchamount", detailTotalAmount);
        String datadirection = setting.getString("datadirection");
        // The rate is recomputed from the setting and rule and may replace the rate passed in; the
        // stored configuration takes precedence.
        taxRate = getCalculateTaxRate(setting, rule, object, taxRate, "");
        BigDecimal amount = getAmount(taxRate, setting.getString("datatype"), detailTotalAmount, datadirection);
        object.set("amount", amount);
        list.add(object);
        // Clearing the shared list lets the caller reuse it for the next setting; any filters
        // meant for another calAmount call must be added again.
        filterList.clear();
    }

    /**
     * Changes the filter in place and recurses into nested filters. Every tax rate value, whether
     * a numeric string, a List or a String[], is replaced by its scale variants from
     * getRateScaleList.
     */
    public static QFilter dealRate(QFilter conditionFilters) {
        String property = conditionFilters.getProperty();
        Object value = conditionFilters.getValue();
        String cp = conditionFilters.getCP();

        if ("items.taxrate".equals(property) || "taxrate".equals(property)) {
            if (value instanceof String) {
                //如果条件中的税率是差异，则把条件转换处理，即单值转多值
                if (((String) value).matches("^-?\\d+(\\.\\d+)?$")) {
                    List<String> rateScaleList = getRateScaleList(Collections.singletonList((String) value));
                    conditionFilters.__setValue(rateScaleList);
                    if (Objects.equals(cp, "=")) {
                        conditionFilters.__setCP("in");
                    } else if (Objects.equals(cp, "!=") || Objects.equals(cp, "<>")) {
                        conditionFilters.__setCP("not in");
                    }
                }
            } else if (value instanceof List) {
                List<String> list = (List<String>) value;
                conditionFilters.__setValue(getRateScaleList(list));
            } else if (value instanceof String[]) {
                String[] newValue = (String[])(String[]) value;
                if (newValue != null && newValue.length > 0) {
                    ArrayList<String> list = new ArrayList<>(8);

                    for(int i = 0; i < newValue.length; ++i) {
                        list.add(newValue[i]);
                    }
                    conditionFilters.__setValue(getRateScaleList(list));
                }
            }
        }

        // Nested and/or filters are walked recursively, so rate conditions anywhere in the tree
        // are widened.
        List<QFilter.QFilterNest> nests = conditionFilters.getNests(false);
        for (QFilter.QFilterNest nest : nests) {
            QFilter subFilter = nest.getFilter();
            dealRate(subFilter);
        }
        return conditionFilters;
    }


    //这里把所有的数值型同值的选项（如=，>=）换成多值的（如in，between...and...）
    //把一个税率条件中的具体值，转换成同值不同小数位数的多个值组成的集合
    public static List<String> getRateScaleList(List<String> rates) {
        // Strips trailing zeros, then writes the rate at each scale from its own up to 3. For
        // example "0.130" gives "0.13" and "0.130", and "13" gives "13", "13.0", "13.00" and
        // "13.000". Null or non-numeric entries, and rates with more than 3 decimals, add nothing.
        List<String> result = new ArrayList<>(10);
        for (String rateStr : rates) {
            if (null != rateStr && rateStr.matches("^-?\\d+(\\.\\d+)?$")) {
                BigDecimal rate = BigDecimalUtil.toBigDecimal(rateStr);
                rate = rate.stripTrailingZeros();
                for (int i = rate.scale(); i <= 3; i++) {
                    result.add(rate.setScale(i).toString());
                }
            }
        }
        return result;
    }
    //获取进项票签报表数据
    public static DynamicObjectCollection getReportData(Long orgid, EngineModel model, QFilter conditionFilters) {
        // Runs the input invoice sign report for the organisation, the "projectid" custom value
        // and the model's date range, then turns each row into a tcvat_invoice_sign_bill object.
        DataSet ds = InputInvoiceSignRptQueryService.query(orgid, Long.parseLong((String) model.getCustom().get("projectid")), DateUtils.stringToDate(model.getStartDate()), DateUtils.stringToDate(model.getEndDate()));
        DynamicObjectCollection collectionList = new DynamicObjectCollection();
        if (null != ds) {
            // The copy is iterated so that ds stays open for where(); when a condition is present,
            // the unfiltered copy is closed and replaced by a copy of the filtered set.
            DataSet iterator = ds.copy();
            DataSet where = null;
            try {
            if (Objects.nonNull(conditionFilters)){
                iterator.close();
                where = ds.where(conditionFilters.toString());
                iterator = where.copy();
            }
            while (iterator.hasNext()){
                DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject("tcvat_invoice_sign_bill");
                Row row = iterator.next();
                for (int key = 0;key < FIELDS.length;key ++){
                    dynamicObject.set(FIELDS[key],row.getString(FIELDS[key]));
                }
                collectionList.add(dynamicObject);
            }
            } finally {
                // iterator, the filtered set and the source set are all closed, even if building a
                // row fails.
                iterator.close();
                if (where != null) {
                    where.close();
                }
                ds.close();
            }

        }

        return collectionList;
    }

    /**
     * First applies the data direction: "positive" keeps the sign, and any other value negates it.
     * If taxRate is blank only the sign changes. Otherwise the "%" is removed and the rest divided
     * by 100, so "13%" or "13.00" both become 0.13, and dataType picks the conversion.
     */
    public static BigDecimal getAmount(String taxRate, String dataType, BigDecimal detailTotalamount, String datadirection) {
        BigDecimal amount;
        if ("positive".equals(datadirection)) {
            // datadirection 标识
            amount = detailTotalamount;
        } else {
            amount = detailTotalamount.multiply(reverse);
        }
        if (StringUtils.isNotBlank(taxRate)) {
            BigDecimal rate = new BigDecimal(taxRate.replaceAll("%", "")).divide(ONE_HUNDRED);
            if ("jsflqs".equals(dataType)) {
                // Divides by one plus the rate at scale 10, for example 113 at 13% gives
                // 100.0000000000.
                amount = amount.divide(BigDecimal.ONE.add(rate), 10,
                        RoundingMode.HALF_UP);
            } else if ("cysldsqs".equals(dataType)) {
                // Rate-based division returns zero when the rate is zero rather than dividing by
                // zero.
                if (rate.compareTo(BigDecimal.ZERO) == 0) {
                    amount = BigDecimal.ZERO;
                } else {
                    amount = amount.divide(rate, 10, RoundingMode.HALF_UP);
                }
            }
            if ("sehshsj".equals(dataType)) {
                if (rate.compareTo(BigDecimal.ZERO) == 0) {
                    amount = BigDecimal.ZERO;
                } else {
                    // Turns a tax amount into a tax-inclusive amount, for example 13 at 13% gives
                    // 100 × 1.13 = 113.
                    amount = amount.divide(rate, 10, RoundingMode.HALF_UP).multiply(BigDecimal.ONE.add(rate));
                }
            }
            if ("bhsjhshsj".equals(dataType)) {
                amount = amount.multiply(BigDecimal.ONE.add(rate)).setScale(10, BigDecimal.ROUND_HALF_UP);
            }
            if ("prejsflqs".equals(dataType)) {
                amount = amount.multiply(BigDecimal.ONE.add(rate));
            } else if ("precysldsqs".equals(dataType)) {
                if (rate.compareTo(BigDecimal.ZERO) == 0) {
                    amount = BigDecimal.ZERO;
                } else {
                    // Adds the base derived from the tax to the tax itself, for example 13 at 13%
                    // gives 13 + 100.00 = 113.00.
                    amount = amount.add(amount.divide(rate, 2, RoundingMode.HALF_UP));
                }
            } if (DataType.HSJHSSE.getCode().equals(dataType)) {
                // 含税金额计算税额 amount * taxrate / (1 + taxrate)
                BigDecimal numerator = amount.multiply(rate);
                BigDecimal denominator = rate.add(new BigDecimal(1));
                // Tax contained in a tax-inclusive amount, for example 113 × 0.13 / 1.13 = 13.00.
                amount = numerator.divide(denominator,2, RoundingMode.HALF_UP);
            }  if (DataType.BHSJHSSE.getCode().equals(dataType)) {
                // Tax on a tax-exclusive amount, for example 100 × 0.13 = 13.00.
                amount = amount.multiply(rate).setScale(2,RoundingMode.HALF_UP);
            }
        }
        return amount;
    }

    /**
     * The setting's "absolute" flag decides whether the row's amount field is made positive before
     * it is added to the total.
     */
    public static BigDecimal getAbsAmount(DynamicObject setting, String entryName, String selectField, DynamicObject dynamicObject) {
        BigDecimal amount;
        if (Boolean.TRUE.equals(setting.getBoolean("absolute"))) {
            amount = dynamicObject.getBigDecimal(selectField).abs();
        } else {
            amount = dynamicObject.getBigDecimal(selectField);
        }
        return amount;
    }

    public static BigDecimal getAbsAmount(Boolean absolute, String selectField, DynamicObject dynamicObject) {
        BigDecimal amount;
        // A null absolute flag counts as false, so the stored amount is returned with its sign.
        if (Boolean.TRUE.equals(absolute)) {
            amount = dynamicObject.getBigDecimal(selectField).abs();
        } else {
            amount = dynamicObject.getBigDecimal(selectField);
        }
        return amount;
    }

    /**
     * Works in three stages, and a later stage overrides an earlier one. Each stored rate is a
     * fraction that is multiplied by 100 and written with 2 decimals, for example "0.13" becomes
     * "13.00". A fraction with more than four decimals makes setScale(2) throw
     * ArithmeticException.
     */
    public static String getCalculateTaxRate(DynamicObject setting, DynamicObject rule, DynamicObject object, String calculateTaxRate, String settingSuffix) {
    // 增值税校验规则取本规则的特殊税率
        String advanceConfigKey = "entryentity" + settingSuffix + "confjson";
        // The special-rate stage runs only when the setting's entity has the suffixed confjson
        // property. Income rules on "entryentity" also write the raw rate to the result object,
        // and refund settings with datatype "zjqs" return "0" at once.
        if (null != setting.getDataEntityType().getProperties().get(advanceConfigKey)) {
            String ruleTaxRate = setting.getString(advanceConfigKey);
            if (rule.getDataEntityType().getName().startsWith("tcvat_rule_income") &&
                    "entryentity".equals(setting.getDataEntityType().getName())) {
                object.set("taxrate", ruleTaxRate);
            } else if (rule.getDataEntityType().getName().startsWith("tcvat_rule_refund")
                    && "zjqs".equals(setting.get("datatype"))) {
                return "0";
            }
            calculateTaxRate = StringUtils.isNotBlank(ruleTaxRate)
                    ? new BigDecimal(ruleTaxRate).multiply(new BigDecimal("100")).setScale(2).toString() : ruleTaxRate;
        }

    // 1.1 收入与扣除取标准税率
        String vatrate = "vatrate" + settingSuffix;
        if (null != setting.getDataEntityType().getProperties().get(vatrate)) {
            // A missing standard rate counts as "0", which gives "0.00". Income and deduction
            // rules on the three listed entries also write the raw rate to the result object.
            Object obj = setting.get(vatrate) == null ? "0" : setting.get(vatrate);
            String ruleTaxRate = (obj instanceof String) ? (String) obj :
                    (obj instanceof BigDecimal ? ((BigDecimal) obj).toPlainString() : obj.toString());
            if ((rule.getDataEntityType().getName().startsWith("tcvat_rule_income")
                    || rule.getDataEntityType().getName().startsWith("tcvat_rule_deduction"))
                    && (("entryentity").equals(setting.getDataEntityType().getName())
                        || ("entryentity3").equals(setting.getDataEntityType().getName())
                        || ("entryentity11").equals(setting.getDataEntityType().getName()))){
                object.set("taxrate", ruleTaxRate);
            }
            calculateTaxRate = StringUtils.isNotBlank(ruleTaxRate)
                    ? new BigDecimal(ruleTaxRate).multiply(new BigDecimal("100")).setScale(2).toString() : ruleTaxRate;
        }

    // 1.2 退税税率使用 entryentity 表的配置进行计算
        if (rule.getDataEntityType().getName().startsWith("tcvat_rule_refund")) {
            // Refund rules always end here: "zjqs" gives "0", and otherwise the suffixed
            // entryentityconfjson fraction is converted, which overrides both earlier stages.
            calculateTaxRate = "zjqs".equals(setting.get("datatype" + settingSuffix)) ? "0" :
                    BigDecimalUtil.toBigDecimal(setting.getString("entryentityconfjson" + settingSuffix))
                            .multiply(new BigDecimal(100)).setScale(2).toString();
        }
        return calculateTaxRate;
    }

    /**
     *  String: exrateJson, BigDecimal: exrate
     * @param suffix
     * @param settings
     * @param firstDayOfMonth
     * @param lastDayOfMonth
     * @return
     */
    public static Map<String, BigDecimal> getExrateMap(String suffix, List<DynamicObject> settings,
                                                       Date firstDayOfMonth, Date lastDayOfMonth) {
        // Collects the distinct exchange-rate JSON strings of the settings that have the suffixed
        // property; duplicates keep one entry. Each entry starts at zero and is then replaced by
        // the rate calculated for the given month range.
        Map<String, BigDecimal> exrateMap = settings.stream()
                .filter(a -> a.containsProperty("exratejson" + suffix))
                .map(a -> a.getString("exratejson" + suffix))
                .collect(Collectors.toMap(k -> k, v -> BigDecimal.ZERO, (m, n) -> m));
        // Updating the value of an entry while iterating is allowed, because the map's keys do not
        // change.
        for (Map.Entry<String, BigDecimal> entry: exrateMap.entrySet()) {
            BigDecimal exrate = ExrateConvertHelper.calcExrate(entry.getKey(), firstDayOfMonth, lastDayOfMonth);
            entry.setValue(exrate);
        }
        return exrateMap;
    }

}
