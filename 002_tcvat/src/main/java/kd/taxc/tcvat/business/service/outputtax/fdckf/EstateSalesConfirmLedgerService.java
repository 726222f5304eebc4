/*
 * Provides static query and validation helpers for a real-estate sales-confirmation ledger. The
 * query helpers read tax projects, stages, rooms and earlier ledger rows through
 * QueryServiceHelper. The tax-period validators return a map whose "success" entry holds the text
 * "true" or "false", with an optional "msg". calcEntryDefaultData builds default entry rows by
 * pairing the rooms of an org/project/stage with the previous tax period's ledger rows, matched by
 * room id. getPermOrgs limits org choices to orgs the user may access that are also flagged as
 * taxpayers.
 */
package kd.taxc.tcvat.business.service.outputtax.fdckf;

import com.google.common.collect.Sets;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.IFormView;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.declare.TaxDeclareEditService;
import kd.taxc.tcvat.business.service.draft.PeriodService;

public class EstateSalesConfirmLedgerService {

    /**
     * Entity names shared by the queries below; the ledger entity stays private because only the
     * period queries here read it.
     */
    public static final String BASTAX_TAXPROJECT = "bastax_taxproject";
    public static final String BASTAX_STAGE = "bastax_stage";
    private static final String TCVAT_FDC_XSQR_TZ = "tcvat_fdc_xsqr_tz";

    /**
     * Keeps only enabled projects with status "C" in group "001", sorted by number ascending, so
     * the project with the lowest number is returned; null when nothing matches.
     */
    public static Long queryFirstProjectByOrg(Long orgid){
        QFilter taxorg = new QFilter("taxorg", "=", orgid);
        QFilter enable = new QFilter("enable", "=", "1");
        QFilter status = new QFilter("status", "=", "C");
        QFilter qFilter = new QFilter("group.number", "=", "001");
        DynamicObjectCollection query = QueryServiceHelper.query(BASTAX_TAXPROJECT,
                "id", new QFilter[]{taxorg,enable,status,qFilter}, "number asc");
        return query.size()==0 ? null : query.get(0).getLong("id");
    }

    public static DynamicObjectCollection queryProjectByIds(ArrayList<Long> projectids){
        QFilter taxorg = new QFilter("id", "in", projectids);
        DynamicObjectCollection query = QueryServiceHelper.query(BASTAX_TAXPROJECT,
                "id,taxorg", new QFilter[]{taxorg});
        return query;
    }

    public static DynamicObjectCollection queryStageByIds(List<Long> ids){
        QFilter taxorg = new QFilter("id", "in", ids);
        DynamicObjectCollection query = QueryServiceHelper.query(BASTAX_STAGE,
                "id,taxproject", new QFilter[]{taxorg});
        return query;
    }

    public static DynamicObjectCollection queryStageByProjectIds(List<Long> projectIds){
        QFilter taxproject = new QFilter("taxproject", "in", projectIds);
        QFilter enable = new QFilter("enable", "=", "1");
        DynamicObjectCollection query = QueryServiceHelper.query(BASTAX_STAGE,
                "id,taxproject,taxorg", new QFilter[]{taxproject,enable});
        return query;
    }

    /**
     * Checks only the period end against the org's filing deadline type, not date order or
     * month/season shape. When orgid is null or no deadline is found, the result stays successful.
     * For "aysb" the end must format equal to the last day of the start's month, and for "ajsb" to
     * the last day of the start's quarter. Any other deadline value fails. The name is placed into
     * the error message.
     */
    public static Map<String,Object> validSkssqTaxLimit(Date skssqq, Date skssqz, Long orgid, String name){
        Map<String,Object> result = new HashMap<>();
        result.put("success", Boolean.TRUE.toString());
        if(orgid != null){
            String deadLine = PeriodService.getDeadLine(orgid.toString(), skssqq, skssqz);
            if(deadLine != null){
                Date lastDateOfMonthDay = DateUtils.getLastDateOfMonth(skssqq);
                Date lastDateOfSeason = DateUtils.getLastDateOfSeason(skssqq);
                // Dates are compared through DateUtils.format, so parts of the value the format
                // omits do not affect the match. A start in a quarter's first month with an end on
                // that month's last day passes under "aysb" and fails under "ajsb".
                boolean ok = ("aysb".equals(deadLine)&&(DateUtils.format(lastDateOfMonthDay).equals(DateUtils.format(skssqz)))
                        || "ajsb".equals(deadLine)&&(DateUtils.format(lastDateOfSeason).equals(DateUtils.format(skssqz))));
                if(!ok){
                    result.put("msg", String.format(ResManager.loadKDString("录入的税款所属期与%s的纳税期限不符，请重新选择。","EstateSalesConfirmLedgerService_0", "taxc-tcvat"), name));
                    result.put("success", Boolean.FALSE.toString());
                }
            }
        }
        return result;
    }


    /**
     * The checks run in a fixed order and only the first failure is reported: end before start,
     * then a range that is neither a month nor a season, then a mismatch with the org's deadline.
     * If either date is null, no check runs and the result is successful.
     */
    public static Map<String,Object> validSkssq( Date skssqq,  Date skssqz, Long orgid){
        Map<String,Object> result = new HashMap<>();
        result.put("success", Boolean.TRUE.toString());
        if(skssqz!=null&&skssqq != null){
            boolean adaptableDate = isAdaptableDate(skssqq, skssqz);
            // isAdaptableDate is computed before this check but is read only when the dates are in
            // order.
            if(skssqz.compareTo(skssqq) < 0){
                result.put("msg", ResManager.loadKDString("“税款所属期止”不能早于“税款所属期起”。","EstateSalesConfirmLedgerService_1", "taxc-tcvat"));
                result.put("success", Boolean.FALSE.toString());
            }
            else if(!adaptableDate){
                result.put("msg", ResManager.loadKDString("税款所属期需为自然月或自然季。","EstateSalesConfirmLedgerService_2", "taxc-tcvat"));
                result.put("success", Boolean.FALSE.toString());
            }
            else if(orgid != null){
                String deadLine = PeriodService.getDeadLine(orgid.toString(), skssqq, skssqz);
                if(deadLine != null){
                    Date lastDateOfMonthDay = DateUtils.getLastDateOfMonth(skssqq);
                    Date lastDateOfSeason = DateUtils.getLastDateOfSeason(skssqq);
                    boolean ok = ("aysb".equals(deadLine)&&(DateUtils.format(lastDateOfMonthDay).equals(DateUtils.format(skssqz)))
                            || "ajsb".equals(deadLine)&&(DateUtils.format(lastDateOfSeason).equals(DateUtils.format(skssqz))));
                    if(!ok){
                        result.put("msg", ResManager.loadKDString("录入的税款所属期与该组织的纳税期限不符。","EstateSalesConfirmLedgerService_3", "taxc-tcvat"));
                        result.put("success", Boolean.FALSE.toString());
                    }
                }
            }
        }
        return result;
    }

    /**
     * Starts from all orgs of view "40" and, unless the user has all-org permission, replaces them
     * with the permitted orgs. The result is then intersected with the taxpayer org ids, and a
     * null list on either side counts as empty. Because the source sets are HashSets, the returned
     * order is not defined.
     */
    public static List<Long> getPermOrgs(IFormView view){
        List<Long> orgIds = OrgUnitServiceHelper.getAllOrgByViewNumber("40", false);
        HasPermOrgResult hasPermOrgResult = PermissionUtils.getAllPermOrgs(view);
        if(!hasPermOrgResult.hasAllOrgPerm()){
            orgIds = hasPermOrgResult.getHasPermOrgs();
        }
        TaxResult<List<Long>> listTaxResult = TaxcMainDataServiceHelper.queryTaxcMainOrgIdByIsTaxpayer();
        HashSet<Long> set1 = listTaxResult.getData()!=null ? new HashSet<>(listTaxResult.getData()) : new HashSet<>();
        HashSet<Long> set2 = orgIds != null ? new HashSet<>(orgIds) : new HashSet<>();
        Sets.SetView<Long> intersection = Sets.intersection(set1, set2);
        return new ArrayList<>(intersection);
    }

    /**
     * A range counts as valid when DateUtils accepts it either as a month or as a season; null
     * dates are rejected.
     */
    public static boolean isAdaptableDate(Date skssqq, Date skssqz){
        if(skssqq != null&& skssqz != null){
            boolean b = DateUtils.validDateRange("month", skssqq, skssqz);
            boolean b1 = DateUtils.validDateRange("season", skssqq, skssqz);
            return b || b1;
        }
        return false;
    }

    /**
     * Returns one project stage's rooms for a single org, sorted by room number.
     */
    public static List<DynamicObject> queryRooms(Long org, Long project, Long stage){
        QFilter qFilter = new QFilter("taxorg", "=", org);
        QFilter qFilter1 = new QFilter("stage", "=", stage);
        QFilter qFilter2 = new QFilter("taxproject", "=", project);
        DynamicObjectCollection incomeDraft = QueryServiceHelper.query("bastax_room", "id,roomno,name,building,area", new QFilter[]{qFilter,qFilter1,qFilter2}, "roomno asc");
        return incomeDraft;
    }

    /**
     * Uses the same "in" filters for many orgs, projects and stages, and also returns the taxorg,
     * taxproject and stage columns so callers can group the rows.
     */
    public static List<DynamicObject> queryRooms(List<Long> org, List<Long> project, List<Long> stage){
        QFilter qFilter = new QFilter("taxorg", "in", org);
        QFilter qFilter1 = new QFilter("stage", "in", stage);
        QFilter qFilter2 = new QFilter("taxproject", "in", project);
        DynamicObjectCollection incomeDraft = QueryServiceHelper.query("bastax_room", "id,taxorg,taxproject,stage,roomno,name,building,area", new QFilter[]{qFilter,qFilter1,qFilter2}, "roomno asc");
        return incomeDraft;
    }





    /**
     * Builds one map per room, in the room-number order returned by queryRooms, using the room's
     * area as the default "dsjrksmj". When the previous period has a row for the room, its
     * cumulative invoiced and non-invoiced amounts fill both the "wq" fields and the current "lj"
     * fields, so the running totals start from the earlier values. Rooms without an earlier row
     * get no amount keys at all.
     */
    public static List<Map<String,Object>> calcEntryDefaultData(Long orgid, Long projectId, Long stage, Date skssqq, Date skssqz) {
        List<Map<String, Object>> result = new ArrayList<>(16);
        List<DynamicObject> rooms = queryRooms(orgid, projectId, stage);
        Map<Long, DynamicObject> prePeriodData = queryPrePeriodData(orgid, projectId, stage, skssqq, skssqz);
        for (int i=0;i<rooms.size();i++){
            Map<String, Object> map = new HashMap<>();
            long id = rooms.get(i).getLong("id");
            map.put("room",id);
            map.put("dsjrksmj",rooms.get(i).get("area"));
            DynamicObject dynamicObject = prePeriodData.get(id);
            if(dynamicObject!=null){
                BigDecimal wqkpxse = dynamicObject.getBigDecimal("ljkpxse");
                BigDecimal wqwkpxse = dynamicObject.getBigDecimal("ljwkpxse");
                map.put("wqkpxse",wqkpxse);
                map.put("wqwkpxse",wqwkpxse);
                map.put("ljkpxse",wqkpxse);
                map.put("ljwkpxse",wqwkpxse);
            }
            result.add(map);
        }
        return result;
    }

    /**
     * Picks the season containing the start date when DateUtils.getMonthDiff reports more than 1,
     * and otherwise the start's month. It then looks up the VAT taxpayer record for exactly that
     * range. The result is true only when that record exists and its declarestatus is "declared".
     */
    public static boolean isDeclared(Date skssqq, Date skssqz,String orgid){
        if(skssqq!=null&&skssqz!=null){
            int monthDiff = DateUtils.getMonthDiff(skssqq, skssqz);
            Date startDate;
            Date endDate;
            if(monthDiff>1){
                startDate = DateUtils.getFirstDateOfSeason(skssqq);
                endDate = DateUtils.getLastDateOfSeason(skssqq);
            }else {
                startDate = DateUtils.getFirstDateOfMonth(skssqq);
                endDate = DateUtils.getLastDateOfMonth(skssqq);
            }

            DynamicObject nsrxx = TaxDeclareEditService.queryZzsNsrxx(orgid, startDate, endDate);
            return nsrxx!=null&&"declared".equals(nsrxx.getString("declarestatus"));
        }
        return false;
    }

    /**
     * Matches the period bounds exactly and returns one row per ledger entry, ordered by room,
     * with each entry's area and its "dqqrxsebl" value.
     */
    public static DynamicObjectCollection queryPeriodData(Long orgid, Long projectId, Long stage, Date skssqq, Date skssqz){
        QFilter taxorg = new QFilter("org", "=", orgid);
        QFilter enable = new QFilter("project", "=", projectId);
        QFilter status = new QFilter("stage", "=", stage);
        QFilter qFilter = new QFilter("skssqq", "=", skssqq);
        QFilter qFilter1 = new QFilter("skssqz", "=", skssqz);
        DynamicObjectCollection query = QueryServiceHelper.query(TCVAT_FDC_XSQR_TZ,
                "id,entryentity.id entryid,entryentity.dsjrksmj roomarea,entryentity.dqqrxsebl dqqrxsebl", new QFilter[]{taxorg, enable, status,qFilter,qFilter1}, "entryentity.room asc");
        return query;
    }

    /**
     * Asks PeriodService for the tax period before skssqq. orgid must be non-null because it is
     * converted to a string.
     */
    private static Map<Long, DynamicObject> queryPrePeriodData(Long orgid, Long projectId, Long stage, Date skssqq, Date skssqz) {
        QFilter taxorg = new QFilter("org", "=", orgid);
        QFilter enable = new QFilter("project", "=", projectId);
        QFilter status = new QFilter("stage", "=", stage);

        Map<String, Date> map = PeriodService.preTaxPeriod(orgid.toString(), skssqq);
        Date startDate = map.get("startDate");
        // Only the end date goes through DateUtils.trunc before the equality filters.
        Date endDate = DateUtils.trunc(map.get("endDate"));
        QFilter qFilter = new QFilter("skssqq", "=", startDate);
        QFilter qFilter1 = new QFilter("skssqz", "=", endDate);
        // The query returns one row per ledger entry, so a room can appear more than once when it
        // has several entries or several matching ledgers.
        DynamicObjectCollection query = QueryServiceHelper.query(TCVAT_FDC_XSQR_TZ,
                "id,entryentity.id entryid,entryentity.room room,entryentity.ljwkpxse ljwkpxse,entryentity.ljkpxse ljkpxse", new QFilter[]{taxorg, enable, status,qFilter,qFilter1}, "entryentity.room asc");

        // keyed by room; the first row wins for duplicate rooms
        Map<Long, DynamicObject> resultmap = query.stream().collect(Collectors.toMap(row -> row.getLong("room"), row -> row, (first, second) -> first));

        return resultmap;
    }
}
