/*
 * Runs a VAT working-paper calculation as a scheduled task and reports its progress. execute reads
 * organisation, period, taxpayer type and draft purpose from params, picks a TcvatStrategy, and
 * builds an engine model that holds this task so engines can call customFeedbackProgress. The
 * strategy's engine run happens inside one required transaction. For calcType refetch,
 * updateRuleSetting first stores a JSON snapshot of the current rules on the policy confirmation
 * record, and after the transaction block the third engine for the taxpayer type is cleared and
 * rerun. Check data is then inserted, and the params map, marked successful, is sent back as
 * custom data.
 */
package kd.taxc.tcvat.business.service.engine.task;

import java.util.Date;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDException;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.bdtaxr.common.constant.RuleTypeEnum;
import kd.taxc.bdtaxr.common.onekeygenerate.EngineHandler;
import kd.taxc.bdtaxr.common.onekeygenerate.EngineHandlerFactory;
import kd.taxc.bdtaxr.common.onekeygenerate.IEngine;
import kd.taxc.bdtaxr.common.util.RuleUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.account.AccountSelectFormService;
import kd.taxc.tcvat.business.service.draft.TcvatDraftService;
import kd.taxc.tcvat.business.service.draft.strategy.TcvatStrategy;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;

/**
 * 增值税单据引擎计算任务
 */
public class TcvatDraftEngineCalcTask extends AbstractTask
{

	/**
	 * Task description built in execute and shown with each progress step; it stays null until
	 * execute has formatted it.
	 */
	private String message;

	public String getMessage()
	{
		return message;
	}

	@Override
	public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException
	{
		feedbackProgress(0, ResManager.loadKDString("数据计算中，请稍后", "TcvatDraftPlugin_37", "taxc-tcvat", new Object[0]), null);
		String orgId = (String) params.get("orgid");
		// The org ID may arrive under either key; orgid wins when it is non-blank.
		if(StringUtil.isBlank(orgId)){
			orgId = (String) params.get("orgId");
		}
		String orgName = (String) params.get("orgname");
		Date startdate = DateUtils.stringToDate2((String) params.get("startdate"));
		Date enddate = DateUtils.stringToDate2((String) params.get("enddate"));
		String taxpayertype = (String) params.get("taxpayertype");
		// 预缴税率
		String prelevyrate = (String) params.get("prelevyrate");
		// 草稿ID
		String planid = (String) params.get("planid");
		// 草稿目的
		String draftpurpose = (String) params.get("draftpurpose");

		TcvatStrategy strategy = TcvatDraftService.getStrategy(taxpayertype, prelevyrate);
		TcvatEngineModel engineModel = TaxDeclareHelper.buildEngineModel(orgId, DateUtils.format(startdate),
				DateUtils.format(enddate), taxpayertype, null, draftpurpose);
		// 不能删除 注入进度监听任务
		engineModel.setDraftEngineCalcTask(this);
		engineModel.addCustom("calcType", params.get("calcType"));
		// 增加自定义入参
		engineModel.addCustom("remove_adjust_by_hand", params.get("remove_adjust_by_hand"));

		// %S upper-cases each argument. The last argument is the purpose word: a draftpurpose of
		// nssb picks 计税, and any other value, including null, picks 计提.
		message = String.format(ResManager.loadKDString("“%1$S”在“%2$S”至“%3$S”的“%4$S”底稿计算任务",
				"TcvatDraftEngineCalcTask_0", "taxc-tcvat", new Object[0]), orgName, params.get("startdate"),
				params.get("enddate"), "nssb".equals(draftpurpose)
						? ResManager.loadKDString("计税", "TcvatDraftPlugin_39", "taxc-tcvat", new Object[0])
						: ResManager.loadKDString("计提", "TcvatDraftPlugin_36", "taxc-tcvat", new Object[0]));
		feedbackProgress(10, message, null);

		if ("refetch".equals(params.get("calcType"))) {
			// 修改规则配置数据标签
			updateRuleSetting(engineModel);
		}

		// 数据包状态推动，引擎执行在次事务内
		try (TXHandle txHandle = TX.required()) {
			// Any Throwable, checked or not, marks the transaction for rollback before it is
			// rethrown wrapped in a RuntimeException, so a failed engine run leaves nothing
			// committed.
			try {
				strategy.engineExecute(engineModel);
			} catch (Throwable e) {
				txHandle.markRollback();
				throw new RuntimeException(e);
			}
		}

		// Runs after the transaction block has closed, so this delete and rerun are not covered by
		// the rollback above; index 2 needs at least three engines in the handler's list.
		if ("refetch".equals(params.get("calcType"))) {
		    // 取该纳税人类型的第三个引擎，删除旧数据后重新生成
            EngineHandler handler = EngineHandlerFactory.createHandler(taxpayertype);
            IEngine iEngine = (IEngine)handler.getEngineList().get(2);
            iEngine.deleteData(engineModel);
            iEngine.runEngine(engineModel);
        }

		feedbackProgress(90, message, null);
		strategy.insertCheckData(engineModel, orgId, (String) params.get("startdate"), (String) params.get("enddate"),
				planid);
		feedbackProgress(100, message, null);
		// params itself is updated and fed back, so the receiver sees success and message
		// alongside the original inputs.
		params.put("success", "true");
		params.put("message", message);
		feedbackCustomdata(params);
	}

	/**
	 * Skips records of tcvat_ybhz_policy_confirm. Otherwise it loads the policy confirmation for
	 * the model's org, period, purpose and taxpayer type, serialises the shared and org rules into
	 * ruledata_tag, and saves the record through the save operation on that same entity.
	 */
	private void updateRuleSetting(TcvatEngineModel engineModel) {
		String accountMetaDataName = engineModel.getDraftMetaDataDTO().getPolicyConfirm().getAccountMetaDataName();
		if ("tcvat_ybhz_policy_confirm".equals(accountMetaDataName)) {
			return;
		}
		final AccountSelectFormService accountSelectFormService = new AccountSelectFormService();

		DynamicObject policy = accountSelectFormService.queryPolicyConfirm(
				engineModel.getOrgId(),
				engineModel.getStartDate(),
				engineModel.getEndDate(),
				engineModel.getDraftMetaDataDTO().getDraftPurpose(),
				(String)engineModel.getCustom().get("taxPayerType"),
				accountMetaDataName);

		// The rule lookup takes the taxpayer type with every zzs removed, so a value zzsX is
		// looked up as X.
		Map<RuleTypeEnum, List<DynamicObject>> rules = RuleUtils.getSharingAndOrgRules(
				Long.parseLong(engineModel.getOrgId()),
				RuleTypeEnum.ALL,
				((String)engineModel.getCustom().get("taxPayerType")).replace("zzs", ""),
				engineModel.getDraftMetaDataDTO().getDraftPurpose()
		);

		String ruledata = SerializationUtils.toJsonString(rules);
		policy.set("ruledata_tag", ruledata);

		OperationServiceHelper.executeOperate("save", accountMetaDataName, new DynamicObject[]{policy}, OperateOption.create());

	}


	/**
	 * Lets code that holds this task, such as engines reached through the engine model, report
	 * progress with feedbackProgress.
	 */
	public void customFeedbackProgress(int progress, String desc, Map<String, Object> customData) {
		feedbackProgress(progress, desc, customData);
	}

}
