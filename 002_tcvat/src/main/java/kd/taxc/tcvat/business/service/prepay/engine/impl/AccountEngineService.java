/*
 * Computes prepayment tax rows for an accounting record. getEntryEntity builds up to ten rows and
 * gets each row's rate from a rate table, a project ratio or a fixed value, then calls
 * calculateEntryAmount, which picks the VAT, surcharge or other-fee formula by the row's seq. Each
 * formula writes prepaybase and prepayamount into the row. Surcharge rows use the VAT row's
 * prepayamount as their base, so the VAT row must be computed first. Rates are stored on rows as
 * strings such as "2%", and the "%" is stripped before any arithmetic.
 */
package kd.taxc.tcvat.business.service.prepay.engine.impl;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.prepay.application.PrepayApplicationService;

/**
 * @Description 预缴计算service
 */
public class AccountEngineService {

    /**
     * Maps prepay project type codes to the subject names used to filter the prepay rate table.
     * Codes 001 and 002 share one subject, so both read the same rate entries.
     */
    public static final Map<String, String> prepayTypeToSubject = new HashMap<>(8);
    /**
     * Maps project flag keys, such as "tcvat" or "yhs", to the localized labels written into each
     * row's taxtype field.
     */
    public static final Map<String, String> prepayTaxType = new HashMap<>(8);

    static {
        prepayTypeToSubject.put("VAT_YJXMLX_001", ResManager.loadKDString("销售建筑服务", "AccountEngineService_0", "taxc-tcvat"));
        prepayTypeToSubject.put("VAT_YJXMLX_002", ResManager.loadKDString("销售建筑服务", "AccountEngineService_0", "taxc-tcvat"));
        prepayTypeToSubject.put("VAT_YJXMLX_003", ResManager.loadKDString("销售自行开发房地产", "AccountEngineService_1", "taxc-tcvat"));
        prepayTypeToSubject.put("VAT_YJXMLX_004", ResManager.loadKDString("销售不动产（非房地产企业）", "AccountEngineService_2", "taxc-tcvat"));
        prepayTypeToSubject.put("VAT_YJXMLX_005", ResManager.loadKDString("不动产经营租赁", "AccountEngineService_3", "taxc-tcvat"));

        //预缴税种映射
        prepayTaxType.put("tcvat", ResManager.loadKDString("增值税", "AccountEngineService_4", "taxc-tcvat"));
        prepayTaxType.put("tccit", ResManager.loadKDString("企业所得税", "AccountEngineService_5", "taxc-tcvat"));
        prepayTaxType.put("cswhjss", ResManager.loadKDString("城市建设维护税", "AccountEngineService_6", "taxc-tcvat"));
        prepayTaxType.put("edufjsf", ResManager.loadKDString("教育附加税", "AccountEngineService_7", "taxc-tcvat"));
        prepayTaxType.put("localedufjsfs", ResManager.loadKDString("地方教育附加税", "AccountEngineService_8", "taxc-tcvat"));
        prepayTaxType.put("personaltax", ResManager.loadKDString("个人所得税", "AccountEngineService_9", "taxc-tcvat"));
        prepayTaxType.put("yhs", ResManager.loadKDString("印花税", "AccountEngineService_10", "taxc-tcvat"));
        prepayTaxType.put("ghjf", ResManager.loadKDString("工会经费", "AccountEngineService_11", "taxc-tcvat"));
        prepayTaxType.put("hjbhs", ResManager.loadKDString("环境保护税", "AccountEngineService_12", "taxc-tcvat"));
        prepayTaxType.put("sljsjj", ResManager.loadKDString("水利建设基金", "AccountEngineService_13", "taxc-tcvat"));
    }

    /**
     * 按分录序号计算预缴计提基础和预缴税款
     */
    public static void calculateEntryAmount(int seq, BigDecimal rate, String prepayProjectType, String taxPayerType, DynamicObject account, DynamicObject entryObject, BigDecimal prepayamount) {
        // Seq 1 is the VAT row. Seqs 2 to 4 are surcharges that need rate and prepayamount. Seq 5
        // and above use the sales-based formula. A seq of 0 or less matches no branch, so the row
        // is left untouched.
        if (seq == 1) {
            tvatEntryAmount(prepayProjectType, taxPayerType, account, entryObject);
        } else if (seq == 2 || seq == 3 || seq == 4) {
            fjsfEntryAmount(rate, entryObject, prepayamount);
        } else if (seq >= 5) {
            otherEntryAmount(prepayProjectType, account, entryObject);
        }
    }

    /**
     * 设置增值税金额
     */
    private static void tvatEntryAmount(String prepayProjectType, String taxPayerType, DynamicObject account, DynamicObject entryObject) {
        //价税分离系数
        String rate = "1";
        //预缴计提基础
        BigDecimal prepayBase = BigDecimal.valueOf(0);
        //扣除后销售额
        BigDecimal taxAmount = account.getBigDecimal("salesamount").subtract(account.getBigDecimal("deductionamount"));
        // taxAmount is sales minus deductions. Types 001, 002 and 004 divide that net figure,
        // while 003 and 005 divide gross salesamount, so deductions are ignored for them.
        switch (prepayProjectType) {
            case "VAT_YJXMLX_001":
            case "VAT_YJXMLX_002":
                // If levytype is neither "normal" nor "simple", rate stays "1" and prepayBase
                // stays zero, but prepayamount is still computed with the divisor 1.
                if ("normal".equals(account.getString("levytype"))) {
                    rate = "1.09";
                    // Example with net 1090 and rate 2%: the base is 1090/1.09 = 1000.00, and
                    // prepayamount is 1090*2 = 2180, then /1.09 = 2000.0000, then /100 = 20.00.
                    prepayBase = taxAmount.divide(BigDecimal.valueOf(1.09), 2, BigDecimal.ROUND_HALF_UP);
                }
                if ("simple".equals(account.getString("levytype"))) {
                    // Under simple levy, only taxPayerType "xgmnsr" uses 1.01; any other value,
                    // including null when no tax org record was found, uses 1.03. Example: 1010 at
                    // 3% gives a base of 1000.00 and an amount of 30.00.
                    if ("xgmnsr".equals(taxPayerType)) {
                        rate = "1.01";
                        prepayBase = taxAmount.divide(BigDecimal.valueOf(1.01), 2, BigDecimal.ROUND_HALF_UP);
                    } else {
                        rate = "1.03";
                        prepayBase = taxAmount.divide(BigDecimal.valueOf(1.03), 2, BigDecimal.ROUND_HALF_UP);
                    }
                }
                entryObject.set("prepaybase", prepayBase);
                // The amount is computed from taxAmount directly, not from the rounded prepayBase.
                // Dividing by rate at scale 4 before the /100 at scale 2 keeps intermediate
                // precision.
                entryObject.set("prepayamount", taxAmount.multiply(new BigDecimal(entryObject.getString("prepayrate").replace("%", "")))
                        .divide(new BigDecimal(rate), 4, BigDecimal.ROUND_HALF_UP)
                        .divide(new BigDecimal(100), 2, BigDecimal.ROUND_HALF_UP));
                break;
            case "VAT_YJXMLX_003":
            case "VAT_YJXMLX_005":
                if ("normal".equals(account.getString("levytype"))) {
                    rate = "1.09";
                    prepayBase = account.getBigDecimal("salesamount").divide(BigDecimal.valueOf(1.09), 2, BigDecimal.ROUND_HALF_UP);
                }
                if ("simple".equals(account.getString("levytype"))) {
                    // For 003 and 005, simple levy always uses 1.05, whatever the taxpayer type.
                    rate = "1.05";
                    prepayBase = account.getBigDecimal("salesamount").divide(BigDecimal.valueOf(1.05), 2, BigDecimal.ROUND_HALF_UP);
                }
                entryObject.set("prepaybase", prepayBase);
                entryObject.set("prepayamount", account.getBigDecimal("salesamount").multiply(new BigDecimal(entryObject.getString("prepayrate").replace("%", "")))
                        .divide(new BigDecimal(rate), 4, BigDecimal.ROUND_HALF_UP)
                        .divide(new BigDecimal(100), 2, BigDecimal.ROUND_HALF_UP));
                break;
            // Type 004 ignores levytype and always separates tax at 1.05.
            case "VAT_YJXMLX_004":
                rate = "1.05";
                prepayBase = taxAmount.divide(BigDecimal.valueOf(1.05), 2, BigDecimal.ROUND_HALF_UP);
                entryObject.set("prepaybase", prepayBase);
                entryObject.set("prepayamount", taxAmount.multiply(new BigDecimal(entryObject.getString("prepayrate").replace("%", "")))
                        .divide(new BigDecimal(rate), 4, BigDecimal.ROUND_HALF_UP)
                        .divide(new BigDecimal(100), 2, BigDecimal.ROUND_HALF_UP));
                break;
            // For unknown types, prepaybase is the zero set above and the divisor is 1, so
            // prepayamount evaluates to zero.
            default:
                entryObject.set("prepaybase", prepayBase);
                entryObject.set("prepayamount", entryObject.getBigDecimal("prepaybase")
                        .multiply(new BigDecimal(entryObject.getString("prepayrate").replace("%", "")))
                        .divide(new BigDecimal(rate), 4, BigDecimal.ROUND_HALF_UP)
                        .divide(new BigDecimal(100), 2, BigDecimal.ROUND_HALF_UP));
        }
    }

    /**
     * 设置附加税费金额
     */
    private static void fjsfEntryAmount(BigDecimal rate, DynamicObject entryObject, BigDecimal prepayamount) {
        // The base for a surcharge row is the prepayamount passed in, which getEntryEntity takes
        // from the VAT row.
        entryObject.set("prepaybase", prepayamount);
        // When no rate was found, only the base is set and prepayamount stays unset on the row.
        // Example: a base of 20.00 at rate 7 gives 20*7/100 = 1.40.
        if (null != rate) {
            entryObject.set("prepayamount", entryObject.getBigDecimal("prepaybase")
                    .multiply(rate)
                    .divide(new BigDecimal(100), 2, BigDecimal.ROUND_HALF_UP));
        }
    }

    /**
     * 设置其他税费金额
     */
    private static void otherEntryAmount(String prepayProjectType, DynamicObject account, DynamicObject entryObject) {
        // getPrepayBase returns the base and also writes the tax-separation coefficient into this
        // row's prepayamount, for example 1.09. The next statement reads that coefficient as its
        // divisor and then replaces it with the real amount, so these two lines must stay in this
        // order.
        entryObject.set("prepaybase", getPrepayBase(entryObject, prepayProjectType, account, BigDecimal.valueOf(0)));
        // Example for type 001, normal levy, with salesamount 1090 at 0.2%: 1090*0.2 = 218, then
        // /1.09 = 200.0000, then /100 = 2.00. This formula always starts from gross salesamount.
        entryObject.set("prepayamount", account.getBigDecimal("salesamount")
                .multiply(new BigDecimal(entryObject.getString("prepayrate").replace("%", "")))
                .divide(entryObject.getBigDecimal("prepayamount"), 4, BigDecimal.ROUND_HALF_UP)
                .divide(new BigDecimal(100), 2, BigDecimal.ROUND_HALF_UP)
        );
    }

    /**
     * 设置分录中的金额，税率
     */
    public static void getEntryEntity(MainEntityType entityType, DynamicObject account, DynamicObject project, TcvatEngineModel model) {
        // The taxpayer info for the org is looked up over the model's period for "tcvat". When it
        // is null, taxPayerType stays null and taxOrgId stays 0 for all later lookups.
        DynamicObject taxOrgObject = OrgCheckUtil.getTaxOrgNsrxx(Long.parseLong(model.getOrgId()), DateUtils.stringToDate(model.getStartDate()), DateUtils.stringToDate(model.getEndDate()), "tcvat");
        String taxPayerType = null;
        long taxOrgId = 0L;
        if (taxOrgObject != null) {
            taxPayerType = taxOrgObject.getString("taxpayertype");
            // The taxpayer info record's parent is the tax main record, and the tax org id is read
            // from it.
            DynamicObject taxMain = (DynamicObject) taxOrgObject.getParent();
            taxOrgId = taxMain.getLong("taxorg.id");
        }
        // Every row is created from the "entryentity" sub-entity of the given main type. A new
        // collection replaces the account's existing rows at the end.
        EntityType subEntity = (EntityType) entityType.getAllEntities().get("entryentity");
        DynamicObjectCollection entryCollection = new DynamicObjectCollection();
        String prepayProjectType = account.getString("prepaytype");

        // The VAT row object is created even when the project flag is off, because surcharge rows
        // read its prepayamount below.
        DynamicObject tcvatObject = new DynamicObject(subEntity);
        tcvatObject.set("seq", 1);
        tcvatObject.set("taxtype", prepayTaxType.get("tcvat"));
        if ("true".equals(project.getString("tcvat"))) {
            // 从增值税预征率信息表获取预征率，通过启用日期、项目类型、计提方式
            QFilter startdate = new QFilter("startdate", "<=", DateUtils.stringToDate(model.getStartDate()));
            QFilter enddate = new QFilter("enddate", ">=", (DateUtils.stringToDate(model.getEndDate()))).or(QFilter.isNull("enddate"));
            // General records (general = "0") are tried first. Each loaded record is then kept
            // only if getPrerate confirms the org matches its conditionjson.
            QFilter general = new QFilter("general", "=", "0");//先通用过滤
            QFilter subname = new QFilter("entryentity.subname", "=", prepayTypeToSubject.get(prepayProjectType));
            QFilter taxmethod = new QFilter("entryentity.taxmethod", "=", account.getString("levytype"));
            DynamicObject[] preRateObjects = BusinessDataServiceHelper.load("tpo_tcvat_prerate", "conditionjson,entryentity.prerate,entryentity.subname,entryentity.taxmethod", new QFilter[]{startdate, enddate, general, subname, taxmethod});
            List<DynamicObject> preRate = getPrerate(preRateObjects, String.valueOf(taxOrgId));
            // 没取到，则根据非通用查询
            if (preRate.size() == 0 && taxOrgObject != null) {
                general = new QFilter("general", "=", "1");//非通用过滤
                preRateObjects = BusinessDataServiceHelper.load("tpo_tcvat_prerate", "conditionjson,entryentity.prerate,entryentity.subname,entryentity.taxmethod", new QFilter[]{startdate, enddate, general, subname, taxmethod});
                preRate = getPrerate(preRateObjects, String.valueOf(taxOrgId));
            }
            DynamicObjectCollection rateCollection = new DynamicObjectCollection();
            if (preRate.size() > 0) {
                // Only the first matching record is used. Its entries are filtered again by
                // subject and levy type, because the query filters on entry fields do not limit
                // which entries a loaded record returns.
                rateCollection = preRate.get(0).getDynamicObjectCollection("entryentity").stream()
                        .filter(e -> e.getString("subname").equals(prepayTypeToSubject.get(prepayProjectType)) && e.getString("taxmethod").equals(account.getString("levytype")))
                        .collect(Collectors.toCollection(DynamicObjectCollection::new));
            }
            // If no entry matches, the rate "0" is used, which makes the VAT amount zero.
            tcvatObject.set("prepayrate", rateCollection.size() > 0 ? rateCollection.get(0).get("prerate") : "0");
            // The VAT formula ignores the rate and prepayamount arguments, so both are passed as
            // null.
            calculateEntryAmount(1, null, prepayProjectType, taxPayerType, account, tcvatObject, null);
            entryCollection.add(tcvatObject);
        }
        DynamicObject cswhjssObject = new DynamicObject(subEntity);
        cswhjssObject.set("seq", 2);
        cswhjssObject.set("taxtype", prepayTaxType.get("cswhjss"));
        if ("true".equals(project.getString("cswhjss"))) {
            // 从城市维护建设税信息表获取税率值
            BigDecimal rate = PrepayApplicationService.getTaxRate("CSWHJSS", project.getString("zone"), DateUtils.stringToDate(model.getStartDate()), DateUtils.stringToDate(model.getEndDate()));
            if (null != rate) {
                cswhjssObject.set("prepayrate", rate.toString() + "%");
            }
            // The VAT row's prepayamount becomes this row's base, which is why this runs after the
            // VAT block.
            calculateEntryAmount(2, rate, prepayProjectType, taxPayerType, account, cswhjssObject, tcvatObject.getBigDecimal("prepayamount"));
            entryCollection.add(cswhjssObject);
        }
        DynamicObject edufjsfObject = new DynamicObject(subEntity);
        edufjsfObject.set("seq", 3);
        edufjsfObject.set("taxtype", prepayTaxType.get("edufjsf"));
        if ("true".equals(project.getString("edufjsf"))) {
            // 从相关税率费率信息表获取税率值
            DynamicObject assist = PrepayApplicationService.queryAssistData("JYFFJ", DateUtils.stringToDate(model.getStartDate()), DateUtils.stringToDate(model.getEndDate()));
            BigDecimal prepayrate = null;
            if (null != assist) {
                prepayrate = assist.getBigDecimal("entryentity.fvalue1");
                edufjsfObject.set("prepayrate", prepayrate.toString() + "%");
            }
            calculateEntryAmount(3, prepayrate, prepayProjectType, taxPayerType, account, edufjsfObject, tcvatObject.getBigDecimal("prepayamount"));
            entryCollection.add(edufjsfObject);
        }
        DynamicObject localObject = new DynamicObject(subEntity);
        localObject.set("seq", 4);
        localObject.set("taxtype", prepayTaxType.get("localedufjsfs"));
        if ("true".equals(project.getString("localedufjsfs"))) {
            // 从相关税率费率信息表获取税率值
            DynamicObject assist = PrepayApplicationService.queryAssistData("DFJYFJ", DateUtils.stringToDate(model.getStartDate()), DateUtils.stringToDate(model.getEndDate()));
            BigDecimal prepayrate = null;
            if (null != assist) {
                prepayrate = assist.getBigDecimal("entryentity.fvalue1");
                localObject.set("prepayrate", prepayrate.toString() + "%");
            }
            calculateEntryAmount(4, prepayrate, prepayProjectType, taxPayerType, account, localObject, tcvatObject.getBigDecimal("prepayamount"));
            entryCollection.add(localObject);
        }
        DynamicObject tccitObject = new DynamicObject(subEntity);
        tccitObject.set("seq", 5);
        tccitObject.set("taxtype", prepayTaxType.get("tccit"));
        if ("true".equals(project.getString("tccit"))) {
            // Corporate income tax uses a fixed 0.2% and the sales-based formula.
            tccitObject.set("prepayrate", "0.2%");
            calculateEntryAmount(5, null, prepayProjectType, taxPayerType, account, tccitObject, null);
            entryCollection.add(tccitObject);
        }
        DynamicObject yhsObject = new DynamicObject(subEntity);
        yhsObject.set("seq", 6);
        yhsObject.set("taxtype", prepayTaxType.get("yhs"));
        if ("true".equals(project.getString("yhs"))) {
            // Project ratios are rounded half-up to two decimals before being stored as percentage
            // strings. A ratio of 1.005 becomes "1.01%".
            BigDecimal prepayrate = project.getBigDecimal("yhsratio").setScale(2, BigDecimal.ROUND_HALF_UP);
            yhsObject.set("prepayrate", prepayrate.toString() + "%");
            // Seq 6 and later all use the other-fee formula; the seq value mainly orders the rows.
            calculateEntryAmount(6, null, prepayProjectType, taxPayerType, account, yhsObject, null);
            entryCollection.add(yhsObject);
        }
        DynamicObject personalObject = new DynamicObject(subEntity);
        personalObject.set("seq", 7);
        personalObject.set("taxtype", prepayTaxType.get("personaltax"));
        if ("true".equals(project.getString("personaltax"))) {
            BigDecimal prepayrate = project.getBigDecimal("personalratio").setScale(2, BigDecimal.ROUND_HALF_UP);
            personalObject.set("prepayrate", prepayrate.toString() + "%");
            calculateEntryAmount(7, null, prepayProjectType, taxPayerType, account, personalObject, null);
            entryCollection.add(personalObject);
        }
        DynamicObject ghjfObject = new DynamicObject(subEntity);
        ghjfObject.set("seq", 8);
        ghjfObject.set("taxtype", prepayTaxType.get("ghjf"));
        if ("true".equals(project.getString("ghjf"))) {
            BigDecimal prepayrate = project.getBigDecimal("ghjfratio").setScale(2, BigDecimal.ROUND_HALF_UP);
            ghjfObject.set("prepayrate", prepayrate.toString() + "%");
            calculateEntryAmount(8, null, prepayProjectType, taxPayerType, account, ghjfObject, null);
            entryCollection.add(ghjfObject);
        }
        DynamicObject hjbhsObject = new DynamicObject(subEntity);
        hjbhsObject.set("seq", 9);
        hjbhsObject.set("taxtype", prepayTaxType.get("hjbhs"));
        if ("true".equals(project.getString("hjbhs"))) {
            BigDecimal prepayrate = project.getBigDecimal("hjbhsratio").setScale(2, BigDecimal.ROUND_HALF_UP);
            hjbhsObject.set("prepayrate", prepayrate.toString() + "%");
            calculateEntryAmount(9, null, prepayProjectType, taxPayerType, account, hjbhsObject, null);
            entryCollection.add(hjbhsObject);
        }
        DynamicObject sljsjjObject = new DynamicObject(subEntity);
        sljsjjObject.set("seq", 10);
        sljsjjObject.set("taxtype", prepayTaxType.get("sljsjj"));
        if ("true".equals(project.getString("sljsjj"))) {
            BigDecimal prepayrate = project.getBigDecimal("sljsjjratio").setScale(2, BigDecimal.ROUND_HALF_UP);
            sljsjjObject.set("prepayrate", prepayrate.toString() + "%");
            calculateEntryAmount(10, null, prepayProjectType, taxPayerType, account, sljsjjObject, null);
            entryCollection.add(sljsjjObject);
        }

        // Only rows whose project flag is "true" were added, so the account ends up with between
        // zero and ten rows, in seq order.
        account.set("entryentity", entryCollection);
    }

    /**
     * 获取金额
     */
    public static BigDecimal getAccountingAmount(List<DynamicObject> accountingList) {
        // Adds each record's "amount" to a ZERO start, so an empty list returns zero.
        BigDecimal totalAmount = BigDecimal.ZERO;
        for (DynamicObject invoice : accountingList) {
            totalAmount = totalAmount.add(invoice.getBigDecimal("amount"));
        }
        return totalAmount;
    }

    /**
     * 从增值税预征率信息表获取到满足主数据的预征率实体
     *
     * @param preRateDynamics
     */
    public static List<DynamicObject> getPrerate(DynamicObject[] preRateDynamics, String orgid) {
        // Record order is kept, so index 0 in the result is the first loaded record that matched.
        List<DynamicObject> parentTableIdList = new ArrayList<>();
        for (DynamicObject object : preRateDynamics) {
            // For each rate record, asks the main data service whether the org satisfies that
            // record's conditionjson, and keeps the record when the answer is true. An orgid of
            // "0" is parsed and passed as is.
            Boolean exists = (Boolean) TaxcMainDataServiceHelper.queryTaxcMainByOrgIdAndWhereJson(Long.parseLong(orgid), object.getString("conditionjson")).getData();
            if (exists) {
                parentTableIdList.add(object);
            }
        }
        return parentTableIdList;
    }

    /**
     * 获得预缴计提基础和预缴税款
     *
     * @param prepayProjectType 预缴项目类型
     * @param account           核算数据
     * @param prepayBase        预缴计提基础
     * @return 预缴计提基础
     */
    public static BigDecimal getPrepayBase(DynamicObject subObject, String prepayProjectType, DynamicObject account, BigDecimal prepayBase) {
        // Uses gross salesamount for every type. Under simple levy, 001 and 002 always use 1.03,
        // with no taxpayer-type split.
        switch (prepayProjectType) {
            case "VAT_YJXMLX_001":
            case "VAT_YJXMLX_002":
                if ("normal".equals(account.getString("levytype"))) {
                    prepayBase = account.getBigDecimal("salesamount").divide(BigDecimal.valueOf(1.09), 2, BigDecimal.ROUND_HALF_UP);
                    // Returns the base but also writes the divisor into the caller's row as
                    // prepayamount, and otherEntryAmount reads it back from there.
                    subObject.set("prepayamount", new BigDecimal("1.09"));
                }
                if ("simple".equals(account.getString("levytype"))) {
                    prepayBase = account.getBigDecimal("salesamount").divide(BigDecimal.valueOf(1.03), 2, BigDecimal.ROUND_HALF_UP);
                    subObject.set("prepayamount", new BigDecimal("1.03"));
                }
                break;
            case "VAT_YJXMLX_003":
            case "VAT_YJXMLX_005":
                if ("normal".equals(account.getString("levytype"))) {
                    prepayBase = account.getBigDecimal("salesamount").divide(BigDecimal.valueOf(1.09), 2, BigDecimal.ROUND_HALF_UP);
                    subObject.set("prepayamount", new BigDecimal("1.09"));
                }
                if ("simple".equals(account.getString("levytype"))) {
                    prepayBase = account.getBigDecimal("salesamount").divide(BigDecimal.valueOf(1.05), 2, BigDecimal.ROUND_HALF_UP);
                    subObject.set("prepayamount", new BigDecimal("1.05"));
                }
                break;
            case "VAT_YJXMLX_004":
                prepayBase = account.getBigDecimal("salesamount").divide(BigDecimal.valueOf(1.05), 2, BigDecimal.ROUND_HALF_UP);
                subObject.set("prepayamount", new BigDecimal("1.05"));
                break;
            // For unknown types the divisor is 1 and the returned base is the prepayBase argument
            // unchanged, which otherEntryAmount passes as zero.
            default:
                subObject.set("prepayamount", new BigDecimal("1"));
                break;
        }
        // If levytype is neither "normal" nor "simple" for types 001, 002, 003 or 005, nothing is
        // written into prepayamount, and the incoming prepayBase is returned.
        return prepayBase;
    }
}
