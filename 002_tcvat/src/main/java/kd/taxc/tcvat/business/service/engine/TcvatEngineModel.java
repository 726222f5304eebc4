/*
 * Carries the settings and shared results of a VAT draft calculation run and chooses which engines
 * that run uses. On top of the base EngineModel state it holds the draft metadata that engines
 * read to find their entity names, an error map, the set of entry ids and the scheduled task
 * driving the run. getEngineList maps a taxpayer type code to an ordered list of engine groups;
 * the four codes it checks are distinct, so at most one branch contributes. Engines reached
 * through the model can report errors at the same time, which is why the error map is concurrent
 * and addErrorMap is synchronized.
 */
package kd.taxc.tcvat.business.service.engine;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.IPageCache;
import kd.bos.schedule.executor.AbstractTask;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineTask;
import kd.taxc.tcvat.business.service.draft.metadata.dto.DraftMetaDataDTO;
import kd.taxc.tcvat.business.service.engine.impl.DeductionEngine;
import kd.taxc.tcvat.business.service.engine.impl.DiffDeductionEngine;
import kd.taxc.tcvat.business.service.engine.impl.IncomeEngine;
import kd.taxc.tcvat.business.service.engine.impl.PerpreEngine;
import kd.taxc.tcvat.business.service.engine.impl.RollOutEngine;
import kd.taxc.tcvat.business.service.engine.impl.SmallScaleCurrentPaymentEngine;
import kd.taxc.tcvat.business.service.engine.impl.SmallScaleDiffDeductionEngine;
import kd.taxc.tcvat.business.service.engine.impl.SmallScaleIncomeEngine;
import kd.taxc.tcvat.business.service.engine.impl.SmallScaleTaxReductionEngine;
import kd.taxc.tcvat.business.service.engine.impl.TaxReductionEngine;
import kd.taxc.tcvat.business.service.engine.impl.WaitDeductionEngine;
import kd.taxc.tcvat.business.service.engine.impl.YbnsrDeductionEngine;
import kd.taxc.tcvat.business.service.engine.impl.YbnsrJzjtJxseEngine;
import kd.taxc.tcvat.business.service.engine.impl.hzsb.HzDeductionEngine;
import kd.taxc.tcvat.business.service.engine.impl.hzsb.HzDiffDeductionEngine;
import kd.taxc.tcvat.business.service.engine.impl.hzsb.ybhz.YbhzDeductionEngine;
import kd.taxc.tcvat.business.service.engine.impl.hzsb.ybhz.YbhzIncomeEngine;
import kd.taxc.tcvat.business.service.engine.impl.hzsb.ybhz.YbhzPerpreEngine;
import kd.taxc.tcvat.business.service.engine.impl.hzsb.ybhz.YbhzRollOutEngine;
import kd.taxc.tcvat.business.service.engine.impl.hzsb.ybhz.YbhzTaxReductionEngine;
import kd.taxc.tcvat.business.service.engine.impl.hzsb.ybhz.YbhzWaitDeductionEngine;
import kd.taxc.tcvat.business.service.taxrefund.engine.AccountRecalcEngine;

public class TcvatEngineModel extends EngineModel {
    private DraftMetaDataDTO draftMetaDataDTO;
    /**
     * Keyed by a string, with each value holding that key's error details; starts as a
     * ConcurrentHashMap so engines can write to it concurrently.
     */
    private Map<String,Map<String,Object>> errorMap = new ConcurrentHashMap<>();
    /**
     * Defensively copied on both get and set, so changing a returned set or the caller's original
     * never changes the model's own set.
     */
    private Set<String> entryIds = new HashSet<>();
    /**
     * Scheduled task running this draft calculation, kept so code reached through the model can
     * reach the task.
     */
    private AbstractTask draftEngineCalcTask;

    public AbstractTask getDraftEngineCalcTask() {
        return draftEngineCalcTask;
    }

    public void setDraftEngineCalcTask(AbstractTask draftEngineCalcTask) {
        this.draftEngineCalcTask = draftEngineCalcTask;
    }

    public TcvatEngineModel(String orgId, String startDate, String endDate) {
        super(orgId, startDate, endDate);
    }

    public TcvatEngineModel(String orgId, String startDate, String endDate, String declareType, IPageCache pageCache) {
        super(orgId, startDate, endDate, declareType, pageCache);
    }

    public Map<String,Map<String,Object>> getErrorMap() {
        return errorMap;
    }

    /**
     * Replaces the map object itself, so later addErrorMap calls merge into whatever map was
     * passed here.
     */
    public void setErrorMap(Map<String,Map<String,Object>> errorMap) {
        this.errorMap = errorMap;
    }

    /**
     * Merges rather than replaces: an existing key is overwritten by the incoming value for that
     * key.
     */
    public synchronized void addErrorMap(Map<String,Map<String,Object>> errorMap){
        this.errorMap.putAll(errorMap);
    }

    public Set<String> getEntryIds() {
        return new HashSet<>(entryIds);
    }

    public void setEntryIds(Set<String> entryIds) {
        this.entryIds = new HashSet<>(entryIds);
    }

    public DraftMetaDataDTO getDraftMetaDataDTO() {
        return draftMetaDataDTO;
    }

    public void setDraftMetaDataDTO(DraftMetaDataDTO draftMetaDataDTO) {
        this.draftMetaDataDTO = draftMetaDataDTO;
    }

    /**
     * Each array is one group of engines, and groups are returned in the order they are added: for
     * "zzsybnsr" income and difference deduction come before roll-out, deduction, reduction and
     * prepayment engines. An unrecognised type yields an empty list, so no engine runs.
     */
    public static List<EngineTask<TcvatEngineModel, DynamicObject>[]> getEngineList(String taxPayerType) {
        List<EngineTask<TcvatEngineModel, DynamicObject>[]> engineTaskList = new ArrayList<>();
        // 一般纳税人
        if ("zzsybnsr".equals(taxPayerType)) {
            // 收入解析结果
            engineTaskList.add(new EngineTask[]{new IncomeEngine(), new DiffDeductionEngine()});

                engineTaskList.add(new EngineTask[]{new RollOutEngine(), new YbnsrDeductionEngine(),new DeductionEngine(), new YbnsrJzjtJxseEngine(), new WaitDeductionEngine(),   new TaxReductionEngine(),new PerpreEngine()});

        }
        if ("zzsybnsr_ybhz".equals(taxPayerType)) {
            // 收入解析结果
            engineTaskList.add(new EngineTask[]{new YbhzIncomeEngine(), new HzDiffDeductionEngine(),new YbhzTaxReductionEngine(), new YbhzWaitDeductionEngine()});

                engineTaskList.add(new EngineTask[]{new YbhzRollOutEngine(), new YbhzDeductionEngine(), new HzDeductionEngine(),  new YbhzPerpreEngine()});

        }

        // 小规模纳税人
        if ("zzsxgmnsr".equals(taxPayerType)) {
            engineTaskList.add(new EngineTask[]{new SmallScaleIncomeEngine(), new SmallScaleDiffDeductionEngine(),new SmallScaleTaxReductionEngine()});
            engineTaskList.add(new EngineTask[]{new SmallScaleCurrentPaymentEngine()});
        }

        //退税引擎
        if ("tcvat_taxrefund".equals(taxPayerType)) {
            engineTaskList.add(new EngineTask[]{new AccountRecalcEngine()});
        }
        return engineTaskList;
    }



}
