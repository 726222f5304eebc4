/*
 * Finds a wait-deduction rule by primary key and starts the rule calculations on a thread pool.
 * calResult makes three NewRuleSettingTask objects for the amount, count and tax amount parts.
 * Each task gets its own entry collection ("entryentity", "entryentity11", "entryentity1"),
 * matching suffix and result kind. All three tasks share the same rule and model and write to the
 * detail entity mapped to "tcvat_wait_deduction_det". The method returns their futures keyed
 * "amount", "count" and "taxamount" without waiting, so the caller must collect the results.
 */
package kd.taxc.tcvat.business.service.engine.impl.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.task.NewRuleSettingTask;

public class WaitDeductionUtils {
	/**	
	 * 获取符合规则的抵减规则
	 * @param waitDeductionId
	 * @param rules
	 * @return
	 */
	public static DynamicObject getWaitDeductionRule(Long waitDeductionId, List<DynamicObject> rules) {
		// An empty list returns null, but a null list throws NullPointerException here. The first
		// rule whose primary key equals waitDeductionId is returned.
		if (rules.isEmpty()) {
			return null;
		}
		for (DynamicObject rule : rules) {
			if (rule.getPkValue().equals(waitDeductionId)) {
				return rule;
			}
		}
		return null;
	}

	/**
	 * 履行业务计算
	 * @param rule
	 * @param model
	 * @param serialno
	 * @param taxperiod
	 * @return
	 */
	public static Map<String, List<Future<Object>>> calResult(DynamicObject rule, TcvatEngineModel model, String serialno, String taxperiod) {
		Map<String, String> detailMetaDataNameMap = model.getDraftMetaDataDTO().getWaitDeduction().getDetailMetaDataNameMap();
		//线程执行的结果
		Map<String, List<Future<Object>>> futuresMap = new HashMap<>();

		DynamicObjectCollection entryentity = rule.getDynamicObjectCollection("entryentity");
		rule.set("entryentity", entryentity);//金额
		// Each task gets fresh ConcurrentHashMaps, so the three tasks share no map state.
		NewRuleSettingTask amountRuleTask = new NewRuleSettingTask(new ConcurrentHashMap<>(), new ConcurrentHashMap<>(), rule, model, entryentity,
										  serialno, detailMetaDataNameMap.get("tcvat_wait_deduction_det"), null, "", "amount" ,taxperiod);
		// Submitting returns at once with futures. Work may still be running when this method
		// returns.
		List<Future<Object>> amountFutures = ThreadPoolsService.getInstance().submitReturnFuture(amountRuleTask);
		futuresMap.put("amount", amountFutures);

		DynamicObjectCollection entryentity11 = rule.getDynamicObjectCollection("entryentity11");
		rule.set("entryentity11", entryentity11);//份数
		NewRuleSettingTask countRuleTask = new NewRuleSettingTask(new ConcurrentHashMap<>(), new ConcurrentHashMap<>(), rule, model, entryentity11,
			serialno, detailMetaDataNameMap.get("tcvat_wait_deduction_det"), null, "11", "count", taxperiod);
		List<Future<Object>> countFutures = ThreadPoolsService.getInstance().submitReturnFuture(countRuleTask);
		futuresMap.put("count", countFutures);

		DynamicObjectCollection entryentity1 = rule.getDynamicObjectCollection("entryentity1");
		rule.set("entryentity1", entryentity1);//税额
		NewRuleSettingTask taxRuleTask = new NewRuleSettingTask(new ConcurrentHashMap<>(), new ConcurrentHashMap<>(), rule, model, entryentity1,
			serialno, detailMetaDataNameMap.get("tcvat_wait_deduction_det"), null, "1", "taxamount", taxperiod);
		List<Future<Object>> taxFutures = ThreadPoolsService.getInstance().submitReturnFuture(taxRuleTask);
		futuresMap.put("taxamount", taxFutures);

		// The keys "amount", "count" and "taxamount" match the kind argument passed to each task.
		return futuresMap;
	}
}
