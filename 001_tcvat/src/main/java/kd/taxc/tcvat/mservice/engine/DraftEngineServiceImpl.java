/*
 * Turns a JSON draft request into one VAT working-paper generation run and returns the outcome as
 * a JSON EngineResponse. generate works out the previous tax period from the organisation and
 * execute time, looks up the taxpayer type for that period, then takes a distributed reentrant
 * lock keyed on organisation, period and type. While holding the lock it runs a chain of checks
 * and returns the first failure message it meets. If every check passes, it builds an EngineModel
 * and hands it to a handler chosen by taxpayer type.
 */
package kd.taxc.tcvat.mservice.engine;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.license.api.LicenseCheckResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.taxc.bdtaxr.common.onekeygenerate.EngineHandler;
import kd.taxc.bdtaxr.common.onekeygenerate.EngineHandlerFactory;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.tctb.helper.LicenseCheckServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.vo.DraftRequest;
import kd.taxc.bdtaxr.common.vo.EngineResponse;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.business.service.draft.TcvatDraftService;
import kd.taxc.tcvat.mservice.api.EngineService;

public class DraftEngineServiceImpl implements EngineService {

    private static Log LOGGER = LogFactory.getLog(DraftEngineServiceImpl.class);
    /**
     * Instance field reused on every call; used only to check whether a draft already exists for
     * the period.
     */
    private TcvatDraftService draftService =new TcvatDraftService();
    @Override
    public String generate(String request) {
        DraftRequest engineRequest = SerializationUtils.fromJsonString(request, DraftRequest.class);
        Map<String,Object> paramMap = new HashMap<>();
        // The response starts as a failure, so every early return reports failure unless success
        // is set explicitly.
        EngineResponse engineResponse = new EngineResponse(Boolean.FALSE,paramMap,null,null);
        // 默认生成上期税款所属期申报
        Map<String, Date> initDateMap = PeriodService.preTaxPeriod(engineRequest.getOrgId(),engineRequest.getExecuteTime());
        Date startDate = initDateMap.get("startDate");
        // The end date goes through getLastDateOfMonth2, and that value is used in the lock key,
        // the template lookup, the existing-draft check and the model.
        Date endDate = DateUtils.getLastDateOfMonth2(initDateMap.get("endDate"));
        paramMap.put("skssqq", startDate);
        paramMap.put("skssqz", endDate);
        Map<String, Object> taxPayerTypeMap = TaxDeclareHelper.getTaxPayerType(engineRequest.getOrgId(), startDate,endDate);
        String taxpayertype = (String) taxPayerTypeMap.get("taxpayertype");
        LOGGER.info("draftTaxPayerTypeMap"+ SerializationUtils.toJsonString(taxPayerTypeMap));
        DLock reentrant = createReentrantLock(engineRequest, startDate, endDate, taxpayertype);
        // If the lock is not acquired within the timeout, the method returns before the try block,
        // so it never calls unlock on a lock it does not hold.
        boolean zzsdraftcreatelock = reentrant.tryLock(1000);
        if (!zzsdraftcreatelock) {
            engineResponse.setMessage(ResManager.loadKDString("已有任务在执行生成此底稿", "DraftEngineServiceImpl_3", "taxc-tcvat-mservice", new Object[0]));
            return SerializationUtils.toJsonString(engineResponse);
        }
        // Every return inside this block still passes through finally, so the lock is released on
        // each exit after it was acquired.
        try {
            LicenseCheckResult result = LicenseCheckServiceHelper.checkTxftPerformGroup("tcdrs");
            if (!result.getHasLicense()) {
                engineResponse.setMessage(result.getMsg());
                return SerializationUtils.toJsonString(engineResponse);
            }
            String verifyMsg = TaxDeclareHelper.verify(engineRequest.getOrgId());
            if (null!=verifyMsg) {
                engineResponse.setMessage(verifyMsg);
                return SerializationUtils.toJsonString(engineResponse);
            }
            // Long.parseLong throws NumberFormatException for a non-numeric org id; that exception
            // is not a KDBizException, so it escapes the catch but still releases the lock.
            boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter("tcvat", "zerodeclare",Long.parseLong(engineRequest.getOrgId()));
            // Organisations set for zero declaration are rejected unless their taxpayer type is
            // zzsxgmnsr.
            if (zerodeclare && !taxpayertype.equals("zzsxgmnsr")) {
                String orgname = OrgUtils.getOrgNameById(engineRequest.getOrgId());
                engineResponse.setMessage(String.format(ResManager.loadKDString("【%s】为核定零申报组织，不支持编制计税底稿。", "DraftEngineServiceImpl_1", "taxc-tcvat-mservice", new Object[0]), orgname));
                return SerializationUtils.toJsonString(engineResponse);
            }
            // A taxpayertypemsg blocks generation only for these three general-taxpayer types; for
            // other types it is ignored.
            if ((taxpayertype.equals("zzsybnsr") || taxpayertype.equals("zzsybnsr_yz_fzjg") || taxpayertype.equals("zzsybnsr_hz_fzjg")) && null != taxPayerTypeMap.get("taxpayertypemsg")) {
                engineResponse.setMessage((String) taxPayerTypeMap.get("taxpayertypemsg"));
                return SerializationUtils.toJsonString(engineResponse);

            }
            Map<String, Object> cache = TaxDeclareHelper.getTemplateType("draft",engineRequest.getOrgId(), DateUtils.format(startDate),
                    DateUtils.format(endDate),"nssb");
            LOGGER.info("draftCache"+ SerializationUtils.toJsonString(cache));
            // A non-null orgmsg from the template lookup stops the run and becomes the response
            // message.
            if (null != cache.get("orgmsg")) {
                engineResponse.setMessage((String) cache.get("orgmsg"));
                return SerializationUtils.toJsonString(engineResponse);
            }
            // A non-blank message means the draft for this period cannot be created, for example
            // because one already exists.
            String errMsg = draftService.checkAlreadyExistsDraft("nssb", engineRequest.getOrgId(), startDate, endDate);
            if (StringUtils.isNotBlank(errMsg)) {
                engineResponse.setMessage(errMsg);
                LOGGER.info("draftEngineResponse"+ SerializationUtils.toJsonString(engineResponse));
                return SerializationUtils.toJsonString(engineResponse);
            } else {
                EngineHandler handler = EngineHandlerFactory.createHandler(taxpayertype);
                EngineModel engineModel = TaxDeclareHelper.buildEngineModel(engineRequest.getOrgId(), DateUtils.format(startDate), DateUtils.format(endDate), taxpayertype, null,"nssb");
                LOGGER.info("draftEngineModel"+ SerializationUtils.toJsonString(engineModel));
                // validate runs before execute, so a KDBizException from validation stops the run
                // before execute is called.
                handler.validate(engineModel);
                handler.execute(engineModel);
                engineResponse.setSuccess(Boolean.TRUE);
                engineResponse.setMessage(ResManager.loadKDString("增值税底稿任务生成成功", "DraftEngineServiceImpl_2", "taxc-tcvat-mservice", new Object[0]));
            }
        }catch (KDBizException exception){
            engineResponse.setSuccess(Boolean.FALSE);
            engineResponse.setMessage(exception.getMessage());
        }finally {
            reentrant.unlock();
        }

        return SerializationUtils.toJsonString(engineResponse);
    }

     /**
      * The key joins org id, formatted start and end dates and taxpayer type, for example
      * zzsdraftcreatelock-100-<start>-<end>-zzsybnsr. Runs for different periods or types
      * therefore do not block each other.
      */
     public DLock createReentrantLock(DraftRequest engineRequest, Date startDate, Date endDate, String taxpayertype) {
        String lockKey = String.format("zzsdraftcreatelock-%s-%s-%s-%s", engineRequest.getOrgId(), DateUtils.format(startDate), DateUtils.format(endDate), taxpayertype);
        DLock reentrant = DLock.createReentrant(lockKey, "kd.taxc.tcvat.mservice.engine.DeclareEngineServiceImpl.createSBB");
        reentrant.fastMode();
        return reentrant;
    }

}
