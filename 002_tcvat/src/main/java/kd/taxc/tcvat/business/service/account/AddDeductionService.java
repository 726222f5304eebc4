/*
 * Saves edited add-deduction rows, loads stored rows for a declaration period, and runs the engine
 * that generates them. save copies values from the edited entry rows onto records reloaded by id,
 * then saves them and sets the draft status to "2" in one transaction. loadPreAddDeduction reads
 * stored rows filtered by org, period list and deadline. executeAddDeductionEngine packs the
 * period dates and deadline into an engine model for AddDeductionEngine. Each method resolves its
 * metadata names from the custom params through DraftMetaDataDTO.
 */
package kd.taxc.tcvat.business.service.account;

import java.util.Date;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.impl.AddDeductionEngine;

public class AddDeductionService {

    public static void save(Map<String, Object> customParams, DynamicObjectCollection entryentity) {
        // An empty collection returns at once, so nothing is saved and the draft status is left
        // unchanged.
        if (entryentity.isEmpty()) {
            return;
        }
        Object orgid = customParams.get("orgid");
        // Takes the first seven characters of skssqq as the period, a year-month prefix when
        // skssqq is formatted yyyy-MM-dd; a shorter string throws.
        Object taxperiod = ((String) customParams.get("skssqq")).substring(0, 7);
        DraftMetaDataDTO addDeductionMetaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParams);
        // Reloads the stored records by the ids of the edited rows, so an edited row whose id is
        // not stored produces no record and is not saved.
        DynamicObject[] load = BusinessDataServiceHelper.load(entryentity.stream().map(o -> o.getLong("id")).toArray(),
                MetadataServiceHelper.getDataEntityType(addDeductionMetaData.getAddDeduction().getAccountMetaDataName()));
        // On duplicate ids the merge function keeps the first row.
        Map<Long, DynamicObject> updateMap = entryentity.stream().collect(Collectors.toMap(o -> o.getLong("id"), o -> o, (o1, o2) -> o1));
        for (DynamicObject dObj : load) {
            // Every loaded id came from entryentity, so this lookup finds a row; org comes from
            // customParams, not from the row.
            DynamicObject dynamicObject = updateMap.get(dObj.getLong("id"));
            dObj.set("org", orgid);
            dObj.set("servicetype", dynamicObject.get("servicetype"));
            dObj.set("currentamount", dynamicObject.get("currentamount"));
            dObj.set("currentdecrease", dynamicObject.get("currentdecrease"));
            dObj.set("rowno", dynamicObject.get("rowno"));
            dObj.set("taxperiod", dynamicObject.get("taxperiod"));
        }
        // The save and the status update share one required transaction; any failure marks it for
        // rollback and is rethrown, so neither change persists.
        try (TXHandle h = TX.required()) {
            try {
                SaveServiceHelper.save(load);
                //更新草稿状态
                StatusService.updateStatus((String) orgid, (String) taxperiod, "2", addDeductionMetaData.getPolicyConfirm().getAccountMetaDataName(), addDeductionMetaData.getDraftPurpose());
            } catch (Throwable e) {
                h.markRollback();
                throw e;
            }
        }
    }

    /**
     * 获取附列数据
     *
     * @param customParams
     * @param skssqq
     * @param skssqz
     * @param deadLine
     * @return
     */
    public DynamicObject[] loadPreAddDeduction(Map<String, Object> customParams, Date skssqq, Date skssqz, String deadLine) {
        DraftMetaDataDTO addDeductionMetaData = DraftMetaDataDTO.getMetaDataByCustomParam(customParams);
        QFilter orgFilter = new QFilter("org", "=", Long.parseLong(customParams.get("orgid").toString()));
        // Matches every period that PeriodService lists between the two dates.
        QFilter taxPeriodFilter = new QFilter("taxperiod", "in", PeriodService.getPeriodList(skssqq, skssqz));
        QFilter deadLineFilter = new QFilter("deadline", "=", deadLine);
        // Rows are returned sorted by taxperiod, then servicetype.
        return BusinessDataServiceHelper.load(addDeductionMetaData.getAddDeduction().getAccountMetaDataName(),
                "id,servicetype,taxperiod,currentamount,currentdecrease,rowno", new QFilter[]{orgFilter, taxPeriodFilter, deadLineFilter}, "taxperiod,servicetype");
    }

    /**
     * 执行引擎，生成附列数据
     *
     * @param customParams
     * @param deductionMateData
     * @param org
     */
    public void executeAddDeductionEngine(Map<String, Object> customParams, DraftMetaDataDTO deductionMateData, String org) {
        String startdate = (String) customParams.get("skssqq");
        String enddate = (String) customParams.get("skssqz");
        TcvatEngineModel engineModel = new TcvatEngineModel(org, startdate, enddate);
        engineModel.setDraftMetaDataDTO(deductionMateData);
        // The engine receives the deadline and both period dates through its custom map, besides
        // the constructor arguments.
        engineModel.getCustom().put("deadLine", customParams.get("deadLine"));
        engineModel.getCustom().put("skssqq", startdate);
        engineModel.getCustom().put("skssqz", enddate);
        AddDeductionEngine engine = new AddDeductionEngine();
        engine.insertData(org, engineModel);
    }

}
