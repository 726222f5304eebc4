/*
 * Supports importing a monthly ledger bill. impotValid screens one imported bill before it is
 * saved, and updateShowData folds an existing record into the imported one. impotValid checks the
 * organization, then rejects a repeated organization and period pair when the import type is
 * "new". It also requires a whole-month period, then checks each entry's totals and exemption
 * code. uniqueFilter catches repeats within one import only if the caller passes the same set for
 * every bill.
 */
package kd.taxc.tcvat.business.service.fpisa;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.number.BigDecimalUtil;

import org.apache.commons.lang3.StringUtils;

public class FpisaService {

    /**
     * 引入数据预校验
     *
     * @param billData   数据
     * @param ctx        上下文
     * @param entryName  单据标识
     * @param logger     日志
     * @param uniqueFilter 已引入的组织与税期唯一键集合
     * @return 校验结果
     */
    public static boolean impotValid(ImportBillData billData, ImportContext ctx, String entryName, ImportLogger logger, Set<String> uniqueFilter) {
        JSONObject data = billData.getData();
        JSONObject orgData = data.getJSONObject("org");
        String orgName = orgData.getString("name");
        String orgNumber = orgData.getString("number");
        Date periodFrom = data.getDate("periodfrom");
        Date periodTo = data.getDate("periodto");
        // 校验组织
        DynamicObject orgDyo = QueryServiceHelper.queryOne("bos_org", "id,name", new QFilter[]{new QFilter("number", "=", orgNumber)});
        // A blank name in the file skips the name comparison; otherwise it must equal the stored
        // name exactly.
        if (StringUtils.isNotBlank(orgName) && orgDyo != null && !orgName.equals(orgDyo.getString("name"))) {
            // 请确认税务组织名称是否正确。
            logger.log(billData.getStartIndex(), ResManager.loadKDString("请确认税务组织名称是否正确。", "FpisaService_0", "taxc-tcvat", new Object[0]));
            logger.fail();
            return false;
        } else if ((orgDyo != null) && (!(boolean)TaxcMainDataServiceHelper.isTaxcMainByOrgNum(orgNumber).getData())) {
            // 当前税务组织未审核或不可用，无法引入数据。
            logger.log(billData.getStartIndex(), ResManager.loadKDString("当前税务组织未审核或不可用，无法引入数据。", "FpisaService_1", "taxc-tcvat", new Object[0]));
            logger.fail();
            return false;
        } else if ((orgDyo != null) && LicenseCheckServiceHelper.check(orgDyo.getLong("id"),null,"tcvat")) {
            // XX组织未激活税务云许可。
            logger.log(billData.getStartIndex(), String.format(ResManager.loadKDString("%s组织未激活税务云许可", "FpisaService_2", "taxc-tcvat", new Object[0]), orgNumber));
            logger.fail();
            return false;
        }
        // The "importtype" option is read through toString, so it must be present in the import
        // options.
        Map<String, Object> option = ctx.getOption();

        if ("new".equals(option.get("importtype").toString())) {
            // The key joins the organization number with the toString forms of both dates. add
            // runs on every call before the database result is used, so the key is recorded even
            // when this bill is rejected. A later bill with the same key in the batch then makes
            // add return false.
            String uniqueKey = orgNumber + periodFrom + periodTo;
            boolean exists = QueryServiceHelper.exists(entryName,
                    new QFilter[]{new QFilter("org.number", "=", orgNumber), new QFilter("periodfrom", "=", periodFrom), new QFilter("periodto", "=", periodTo)});
            if (!uniqueFilter.add(uniqueKey) || exists) {
                // 此税务组织的所属税期已导入台账，请确认引入类型是否变为“更新已有数据”或者“更新已有数据并增加新数据”。
                logger.log(billData.getStartIndex(), ResManager.loadKDString("此税务组织的所属税期已导入台账，请确认引入类型是否变为“更新已有数据”或者“更新已有数据并增加新数据”。", "FpisaService_3", "taxc-tcvat", new Object[0]));
                logger.fail();
                return false;
            }
        }
        // The period must start on day 1 of its month and end on the truncated last day of the
        // same month. For example, day 1 to day 30 of a 30-day month passes, while day 1 to day 29
        // fails with the whole-month message.
        Date first = DateUtils.getFirstDateOfMonth(periodFrom);
        Date last = DateUtils.trunc(DateUtils.getLastDateOfMonth(periodFrom));
        // 校验所属税期是否为整月
        if (first.equals(periodFrom) && last.equals(periodTo)) {
            BigDecimal five = new BigDecimal("5");
            JSONArray entries = data.getJSONArray("entryentity");
            // An empty entry list passes without any row checks.
            if (!entries.isEmpty()) {
                boolean isRm = false;
                // 查询系统中已维护的减免性质代码
                Set<String> stringSet = entries.stream().map(o -> ((JSONObject) JSON.toJSON(o)).getString("taxexemcode")).collect(Collectors.toSet());
                DynamicObjectCollection queryNumbers = QueryServiceHelper.query("tpo_taxdeduction", "number", new QFilter[]{new QFilter("number", "in", stringSet)});
                Set<String> queryNumberSet = queryNumbers.stream().map(o -> o.getString("number")).collect(Collectors.toSet());
                for (Object entry : entries) {
                    JSONObject json = (JSONObject) JSON.toJSON(entry);
                    // Each difference is the total minus its parts, and its absolute value must
                    // not exceed 5. For example, a total of 1000 with parts 600 and 397 leaves 3
                    // and passes. With parts 600 and 390 it leaves 10, and the row is logged as a
                    // calculation error.
                    BigDecimal rvnInclDiff = BigDecimalUtil.toBigDecimal(json.getString("totalrevenueincltax")).subtract(BigDecimalUtil.toBigDecimal(json.getString("fprevenueincltax"))).subtract(BigDecimalUtil.toBigDecimal(json.getString("loanrevenueincltax")));
                    BigDecimal rvnExclDiff = BigDecimalUtil.toBigDecimal(json.getString("totalrevenueexcltax")).subtract(BigDecimalUtil.toBigDecimal(json.getString("fprevenueexcltax"))).subtract(BigDecimalUtil.toBigDecimal(json.getString("loanrevenueexcltax")));
                    BigDecimal costExclDiff = BigDecimalUtil.toBigDecimal(json.getString("totalcostexcltax")).subtract(BigDecimalUtil.toBigDecimal(json.getString("fpcostexcltax")));
                    // 总额与各分项之和的差额不得超过5
                    if ((five.compareTo(rvnInclDiff.abs()) >= 0) && (five.compareTo(rvnExclDiff.abs()) >= 0)
                            && (five.compareTo(costExclDiff.abs()) >= 0)) {
                        // The exemption code is checked only for rows within tolerance, and a
                        // blank code is accepted.
                        String jmxzdm = json.getString("taxexemcode");
                        if (StringUtils.isNotBlank(jmxzdm)) {
                            boolean exists = queryNumberSet.contains(jmxzdm);
                            if (!exists) {
                                // 减免性质代码未维护在系统中，请维护后再导入。
                                logger.log(json.getInteger("rowNum"), ResManager.loadKDString("减免性质代码未维护在系统中，请维护后再导入。", "FpisaService_6", "taxc-tcvat", new Object[0]));
                                // Every bad row is logged under its own rowNum and the loop keeps
                                // going. isRm makes sure logger.fail() is called only once for the
                                // whole bill.
                                if (!isRm) {
                                    logger.fail();
                                    isRm = true;
                                }
                            }
                        }
                    } else {
                        // 总销售额或者总成本计算错误，请再次确认。
                        logger.log(json.getInteger("rowNum"), ResManager.loadKDString("总销售额或者总成本计算错误，请再次确认。", "FpisaService_5", "taxc-tcvat", new Object[0]));
                        if (!isRm) {
                            logger.fail();
                            isRm = true;
                        }
                    }
                }
                // The bill passes only when no row failed the tolerance or exemption code checks.
                return !isRm;
            }
            return true;
        } else {
            // 所属税期应该为整月
            logger.log(billData.getStartIndex(), ResManager.loadKDString("所属税期应该为整月", "FpisaService_4", "taxc-tcvat", new Object[0]));
            logger.fail();
            return false;
        }
    }

    /**
     * 根据已存在的对象，和引入对象，合并字段后重新赋值给引入对象
     *
     * @param source 已存在的对象
     * @param show   引入对象
     */
    public static void updateShowData(DynamicObject source, DynamicObject show) {
        // When show has id 0, each property of source's type is copied onto show by name. This
        // assumes show has properties with the same names.
        if (show.getLong("id") == 0L) {
            source.getDynamicObjectType().getProperties().forEach(p -> show.set(p.getName(), source.get(p)));
        } else {
            DataEntityPropertyCollection showProp = show.getDynamicObjectType().getProperties();
            DataEntityPropertyCollection sourceProp = source.getDynamicObjectType().getProperties();
            // For a show record that has an id, only the three entry totals change. Each is summed
            // where both types have the key, so a show value of 100 and a source value of 50 leave
            // 150 in show.
            if (showProp.containsKey("entryentity.totalrevenueincltax") && sourceProp.containsKey("entryentity.totalrevenueincltax")) {
                BigDecimal trit = show.getBigDecimal("entryentity.totalrevenueincltax").add(source.getBigDecimal("entryentity.totalrevenueincltax"));
                show.set("entryentity.totalrevenueincltax", trit);
            }
            if (showProp.containsKey("entryentity.totalrevenueexcltax") && sourceProp.containsKey("entryentity.totalrevenueexcltax")) {
                BigDecimal tret = show.getBigDecimal("entryentity.totalrevenueexcltax").add(source.getBigDecimal("entryentity.totalrevenueexcltax"));
                show.set("entryentity.totalrevenueexcltax", tret);
            }
            if (showProp.containsKey("entryentity.totalcostexcltax") && sourceProp.containsKey("entryentity.totalcostexcltax")) {
                BigDecimal tcet = show.getBigDecimal("entryentity.totalcostexcltax").add(source.getBigDecimal("entryentity.totalcostexcltax"));
                show.set("entryentity.totalcostexcltax", tcet);
            }
        }
    }
}
