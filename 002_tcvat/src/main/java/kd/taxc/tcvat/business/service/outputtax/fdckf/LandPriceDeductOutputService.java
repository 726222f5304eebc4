/*
 * Builds land-price deduction records for a stage and tax period, and looks up what they depend
 * on. createOne creates the header from org, project, stage and period, and links the stage's
 * development land info. It then fills one entry row from calcEntryDefaultData. That calculation
 * combines the latest land info entry effective at the period start, the previous period's record
 * for the same org, project and stage, and this period's sales ledger rows. queryAllStage lets
 * callers find stages that already have a record for a period.
 */
package kd.taxc.tcvat.business.service.outputtax.fdckf;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.draft.PeriodService;

/**
 * 土地价款扣除
 */
public class LandPriceDeductOutputService {
    /**
     * Entity holding development land info per stage. It is read both as whole records and as
     * entry rows.
     */
    private static final String DEVELOP_LAND_INFO = "tdm_develop_land_info";

    /**
     * Entity of the deduction records themselves. It is shared with the batch task for both the
     * existence check and the save.
     */
    public static final String FDC_DJDJXX_TZ = "tcvat_fdc_djdjxx_tz";

    /**
     * 初保存一行默认数据
     * @param org
     * @param project
     * @param stage
     * @param skssqq
     * @param skssqz
     * @return
     */
    public static DynamicObject createOne(DynamicObject org, DynamicObject project,DynamicObject stage,Date skssqq,Date skssqz) {

        // stage, org and project must be non-null, because their ids are read below. The header
        // fields are set before the land info check, but a null return discards the whole object.
        DynamicObject dynamicObject = BusinessDataServiceHelper.newDynamicObject(LandPriceDeductOutputService.FDC_DJDJXX_TZ);


        dynamicObject.set("org",org);

        dynamicObject.set("project",project);

        dynamicObject.set("stage",stage);

        // A record is built only when the stage has a development land info record. Otherwise null
        // tells the caller to skip the stage.
        DynamicObject landInfo = queryDevelopLandInfo(stage.getLong("id"));
        if(landInfo==null){
            return null;
        }

        dynamicObject.set("devlandinfo",landInfo);

        dynamicObject.set("skssqq",skssqq);

        dynamicObject.set("skssqz",skssqz);

        dynamicObject.set("createtime",new Date());

        // Outside a request context the creator is stored as 0.
        long currUserId = RequestContext.get()!=null?RequestContext.get().getCurrUserId():0L;
        dynamicObject.set("creator",currUserId);

        dynamicObject.set("billstatus","A");

        List<Map<String, Object>> result = calcEntryDefaultData(org.getLong("id"), project.getLong("id"),stage.getLong("id"), skssqq, skssqz);
        if(result.size()>0){
            DynamicObjectCollection entryentity = dynamicObject.getDynamicObjectCollection("entryentity");
            // The loop bound copies only the first map. calcEntryDefaultData always returns
            // exactly one, so one entry row is added, with map keys used as entry field names.
            for (int i = 0; i < 1; i++) {
                Map<String, Object> objectMap = result.get(i);
                DynamicObject entryitem = entryentity.addNew();
                for (Map.Entry<String, Object> objectEntry : objectMap.entrySet()) {
                    entryitem.set(objectEntry.getKey(),objectEntry.getValue());
                }
            }
        }

        return dynamicObject;
    }

    /**
     * 计算单据体默认值
     * @param orgid
     * @param projectId
     * @param stage
     * @param skssqq
     * @param skssqz
     * @return
     */
    public static List<Map<String,Object>> calcEntryDefaultData(Long orgid,Long projectId,Long stage,Date skssqq,Date skssqz) {
        // The previous record's cumulative area and amount are carried forward, and this period's
        // area comes from the sales ledger. The amount due is the total land price shared by
        // cumulative area over the total area, minus what earlier periods already took. When no
        // land info entry or previous record exists, the totals or carry-forwards are zero, and a
        // zero total area makes this period's amount zero.
        List<Map<String, Object>> result = new ArrayList<>();
        //开发地块信息
        DynamicObjectCollection landInfoMj = queryDevelopLandInfoMj(stage,skssqq,skssqz);

        //待结算单元实际入住可售面积
        BigDecimal dsjrzksmj = landInfoMj.size()>0?landInfoMj.get(0).getBigDecimal("dsjrzksmj1"):BigDecimal.ZERO;
        //预销售单价+土地款合计
        BigDecimal yxdjtdjkhj = landInfoMj.size()>0?landInfoMj.get(0).getBigDecimal("yxdjtdjkhj1"):BigDecimal.ZERO;

        //获取上一期清算单
        //前期结算可售面积
        DynamicObject lastOne = queryLastPeriod(orgid, projectId, stage, skssqq, skssqz);

        //已清卖已售套数面积
        BigDecimal yqqjydjjrksmj = lastOne==null?BigDecimal.ZERO:
                lastOne.getBigDecimal("entryentity.yqqjydjjrksmj").add(lastOne.getBigDecimal("entryentity.dqdjjrksmj"));
        //前期结算已售单价土地款
        BigDecimal yqqjydjdjjk = lastOne==null?BigDecimal.ZERO:
                lastOne.getBigDecimal("entryentity.yqqjydjdjjk").add(lastOne.getBigDecimal("entryentity.dqsjdjtdjk"));


        //计算本期数据

        //获取预售累计台账
        DynamicObjectCollection saleBook = EstateSalesConfirmLedgerService.queryPeriodData(orgid, projectId, stage, skssqq, skssqz);
        //本期结算入住可售面积
        BigDecimal dqdjjrksmj = saleBook.stream()
                .map(a -> a.getBigDecimal("roomarea").multiply(a.getBigDecimal("dqqrxsebl")))
                .reduce(BigDecimal.ZERO, BigDecimal::add);

        //本期应单价土地款：累计面积占比分摊的土地款减去前期已扣部分
        BigDecimal dqydjtdjk = BigDecimal.ZERO.compareTo(dsjrzksmj) == 0 ? BigDecimal.ZERO : ((yqqjydjjrksmj.add(dqdjjrksmj).multiply(yxdjtdjkhj)
                .divide(dsjrzksmj, 2, RoundingMode.HALF_UP))).subtract(yqqjydjdjjk);
        //本期实际单价土地款
        BigDecimal dqsjdjtdjk = dqydjtdjk;

        //剩余待结算入住可售面积
        BigDecimal sykdjjrksmj = dsjrzksmj.subtract(yqqjydjjrksmj).subtract(dqdjjrksmj);

        //剩余可单价土地款
        BigDecimal sykdjtdjk = yxdjtdjkhj.subtract(yqqjydjdjjk).subtract(dqsjdjtdjk);

        // Worked example: total area 1000 and total land price 500000, with prior area 200 and
        // prior amount 100000, plus this period's area 100. That gives (200+100)*500000/1000 =
        // 150000.00 minus 100000 = 50000. The remaining area is 1000-200-100 = 700, and the
        // remaining amount is 500000-100000-50000 = 350000.
        HashMap<String, Object> hashMap = new HashMap<>();
        hashMap.put("dsjrzksmj",dsjrzksmj);
        hashMap.put("yxdjtdjkhj",yxdjtdjkhj);
        hashMap.put("yqqjydjjrksmj",yqqjydjjrksmj);
        hashMap.put("yqqjydjdjjk",yqqjydjdjjk);
        hashMap.put("dqdjjrksmj",dqdjjrksmj);
        hashMap.put("dqydjtdjk",dqydjtdjk);
        hashMap.put("dqsjdjtdjk",dqsjdjtdjk);
        hashMap.put("sykdjjrksmj",sykdjjrksmj);
        hashMap.put("sykdjtdjk",sykdjtdjk);

        result.add(hashMap);

        // The list always holds exactly one map.
        return result;
    }

    /**
     * 查询分期在本属期已有的土地价款扣除单据
     * @param stages
     * @param skssqq
     * @param skssqz
     * @return
     */
    public static DynamicObjectCollection queryAllStage(List<Long> stages,Date skssqq,Date skssqz) {
        // A stage matches only when both period bounds are exactly equal. Only id and stage are
        // fetched, which is enough for the caller's existence set.
        QFilter status = new QFilter("stage","in",stages);
        QFilter qFilter = new QFilter("skssqq","=", skssqq);
        QFilter qFilter1 = new QFilter("skssqz","=", skssqz);

        DynamicObjectCollection query = QueryServiceHelper.query(LandPriceDeductOutputService.FDC_DJDJXX_TZ, "id,stage", new QFilter[]{status,qFilter,qFilter1});

        return query;
    }


    /**
     * 前一期数据清卖清算单
     * @param orgid
     * @param projectId
     * @param stage
     * @param skssqq
     * @param skssqz
     * @return
     */
    private static DynamicObject queryLastPeriod(Long orgid,Long projectId,Long stage,Date skssqq,Date skssqz) {

        // The previous record must match the same org, project and stage as the current one.
        QFilter taxorg = new QFilter("org","=",orgid);
        QFilter enable = new QFilter("project","=",projectId);
        QFilter status = new QFilter("stage","=",stage);

        // PeriodService.preTaxPeriod is given the org and the current period start, and supplies
        // the previous period as startDate and endDate.
        Map<String, Date> map = PeriodService.preTaxPeriod(orgid.toString(), skssqq);
        Date startDate = map.get("startDate");
        // The end date goes through DateUtils.trunc before the equality match on skssqz.
        Date endDate = DateUtils.trunc(map.get("endDate"));
        QFilter qFilter = new QFilter("skssqq","=",startDate);
        QFilter qFilter1 = new QFilter("skssqz","=",endDate);

        // The fields carry no alias, so callers read them by their full "entryentity.x" names. A
        // null result makes calcEntryDefaultData use zero carry-forwards.
        DynamicObject queryOne = QueryServiceHelper.queryOne(LandPriceDeductOutputService.FDC_DJDJXX_TZ, "id,entryentity.id entryid ,entryentity.dsjrzksmj ," +
                "entryentity.yxdjtdjkhj ,entryentity.yqqjydjjrksmj ," +
                "entryentity.yqqjydjdjjk ,entryentity.dqdjjrksmj ," +
                "entryentity.dqydjtdjk ,entryentity.dqsjdjtdjk ," +
                "entryentity.sykdjjrksmj, entryentity.sykdjtdjk", new QFilter[]{taxorg,enable,status,qFilter,qFilter1});

        return queryOne;
    }


    /**
     * 开发地块信息单据体查询
     * @param stage
     * @param skssqq
     * @param skssqz
     * @return
     */
    private static DynamicObjectCollection queryDevelopLandInfoMj(Long stage,Date skssqq,Date skssqz) {

        // Rows are entry-level, so one stage can yield several rows, one per change entry.
        QFilter stageQf = new QFilter("stage","=",stage);
        // Only entries whose bgdjsq is on or before the period start qualify. Descending order
        // puts the latest such entry first, which is the only row calcEntryDefaultData uses.
        QFilter bgdjsq = new QFilter("entryentity.bgdjsq","<=",skssqq);
        DynamicObjectCollection query = QueryServiceHelper.query(LandPriceDeductOutputService.DEVELOP_LAND_INFO, "id,entryentity.bgdjsq bgdjsq," +
                "entryentity.dsjrzksmj1 dsjrzksmj1,entryentity.yxdjtdjkhj1 yxdjtdjkhj1", new QFilter[]{stageQf,bgdjsq},"entryentity.bgdjsq desc");

        return query;
    }

    /**
     * 查询分期对应的开发地块信息单据
     * @param stage
     * @return
     */
    public static DynamicObject queryDevelopLandInfo(Long stage) {

        // Loads the full record, which createOne stores as devlandinfo. A missing record yields
        // null and tells createOne to skip the stage.
        QFilter stageQf = new QFilter("stage","=",stage);
        DynamicObject queryOne = BusinessDataServiceHelper.loadSingleFromCache(LandPriceDeductOutputService.DEVELOP_LAND_INFO, new QFilter[]{stageQf});

        return queryOne;
    }


}
