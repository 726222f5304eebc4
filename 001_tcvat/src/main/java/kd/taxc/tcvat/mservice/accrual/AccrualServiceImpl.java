/*
 * Generates an "sjjt" draft from a JSON request and returns a JSON EngineResponse. generate wraps
 * doGenerate and turns a KDBizException into a 400 failure and any other exception into a 500
 * failure. doGenerate verifies the draft and takes the period and taxpayer type from the first
 * successful response. It then takes a distributed lock on organisation, period, taxpayer type and
 * purpose. Still holding the lock, it rejects periods that already have a draft, then builds the
 * engine model and runs the handler's validate and execute.
 */
package kd.taxc.tcvat.mservice.accrual;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.taxc.bdtaxr.common.onekeygenerate.EngineHandler;
import kd.taxc.bdtaxr.common.onekeygenerate.EngineHandlerFactory;
import kd.taxc.bdtaxr.common.taxdeclare.engine.EngineModel;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.vo.AccrualRequest;
import kd.taxc.bdtaxr.common.vo.EngineResponse;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.draft.TcvatDraftService;
import kd.taxc.tcvat.mservice.api.AccrualService;

/**
 * desc:申报中台-应计引擎生成底稿
 */
public class AccrualServiceImpl implements AccrualService {

    private static Log LOGGER = LogFactory.getLog(AccrualServiceImpl.class);
    /**
     * One draft service per service instance; it is used only for the check for an existing draft.
     */
    private TcvatDraftService draftService = new TcvatDraftService();
    public static final String BAD_REQUEST = "400";
    public static final String SERVICE_ERROR = "500";

    @Override
    public String generate(String request) {
        EngineResponse response;
        try {
            // doGenerate already returns JSON; parsing it back here lets every path, success or
            // failure, be reserialised in the same shape.
            response = SerializationUtils.fromJsonString(doGenerate(request), EngineResponse.class);
        } catch (KDBizException e) {
            LOGGER.error(e);
            response = EngineResponse.failByMsgCode(e.getMessage(), BAD_REQUEST);
        } catch (Exception e) {
            LOGGER.error(e);
            response = EngineResponse.failByMsgCode(e.getMessage(), SERVICE_ERROR);
        }
        return SerializationUtils.toJsonString(response);
    }

    /**
     * 底稿生成
     *
     * @param request 请求参数
     * @return 结果
     */
    public String doGenerate(String request) {
        AccrualRequest requestVo = SerializationUtils.fromJsonString(request, AccrualRequest.class);
        // Starts out as a failure with an empty data map, so every early return below reports
        // success false unless it is changed later.
        EngineResponse engineResponse = new EngineResponse(Boolean.FALSE, new HashMap<>(), null, null);
        //底稿校验
        List<EngineResponse> engineResponses = TaxDeclareHelper.doDraftVerify(Long.parseLong(requestVo.getOrgId()), requestVo.getAccrualDate(), null, null, false, false, "sjjt");
        Optional<EngineResponse> first = engineResponses.stream().filter(EngineResponse::getSuccess).findFirst();
        // When no verification succeeds, the first response is returned unchanged, with its own
        // message.
        if (!first.isPresent()) {
            return SerializationUtils.toJsonString(engineResponses.get(0));
        }
        Map<String, Object> data = (Map<String, Object>) first.get().getData();
        engineResponse.setData(data);
        // The successful data must hold skssqq and skssqz as Date and taxpayertype as String,
        // because these casts feed both the lock key and the engine model.
        Date skssqq = (Date) data.get("skssqq");
        Date skssqz = (Date) data.get("skssqz");
        String taxpayertype = (String) data.get("taxpayertype");

        //加个锁控制一下
        DLock reentrant = createReentrantLock(requestVo, skssqq, skssqz, taxpayertype, "sjjt");
        // Waits a bounded time for the lock. A second request for the same organisation, period,
        // taxpayer type and purpose fails fast instead of building a duplicate draft.
        boolean zzsdraftcreatelock = reentrant.tryLock(1000);
        if (!zzsdraftcreatelock) {
            //已经有任务在生成底单
            engineResponse.setMessage(ResManager.loadKDString("已有任务在执行生成此底稿", "DraftEngineServiceImpl_3", "taxc-tcvat-mservice", new Object[0]));
            return kd.bos.login.actions.SerializationUtils.toJsonString(engineResponse);
        }
        try {
            // The existence check runs only while the lock is held, so two concurrent callers
            // cannot both pass it and both create a draft.
            String errMsg = draftService.checkAlreadyExistsDraft("sjjt",requestVo.getOrgId(), skssqq, skssqz);
            if (StringUtils.isNotBlank(errMsg)) {
                //已存在底稿
                engineResponse.setMessage(errMsg);
                LOGGER.info("sjjtdraftEngineResponse"+SerializationUtils.toJsonString(engineResponse));
                return SerializationUtils.toJsonString(engineResponse);
            }

            //底稿生成
            EngineHandler handler = EngineHandlerFactory.createHandler(taxpayertype);
            EngineModel engineModel = TaxDeclareHelper.buildEngineModel(requestVo.getOrgId(), DateUtils.format(skssqq), DateUtils.format(skssqz), taxpayertype, null, "sjjt");
            LOGGER.info("sjjtdraftEngineModel"+SerializationUtils.toJsonString(engineModel));
            // validate runs before execute, so a KDBizException for an invalid model stops the run
            // before anything is generated.
            handler.validate(engineModel);
            handler.execute(engineModel);
            engineResponse.setSuccess(true);
            engineResponse.setMessage(ResManager.loadKDString("增值税底稿任务生成成功", "AccrualServiceImpl_0", "taxc-tcvat-mservice", new Object[0]));
        } catch (KDBizException exception) {
            engineResponse.setSuccess(false);
            engineResponse.setMessage(exception.getMessage());
        } finally {
            // This unlock is reached only after tryLock succeeded, because the failed-lock path
            // returns before the try.
            reentrant.unlock();
        }
        return SerializationUtils.toJsonString(engineResponse);
    }

    /**
     * For example, organisation 100 with taxpayer type T gives
     * "zzsdraftcreatelock-100-<start>-<end>-T-sjjt", where the dates are formatted by
     * DateUtils.format.
     */
    public DLock createReentrantLock(AccrualRequest requestVo, Date skssqq, Date skssqz, String taxpayertype, String draftPurposeIdBizType) {
        String lockKey = String.format("zzsdraftcreatelock-%s-%s-%s-%s-%s", requestVo.getOrgId(), DateUtils.format(skssqq), DateUtils.format(skssqz), taxpayertype, draftPurposeIdBizType);
        DLock reentrant = DLock.createReentrant(lockKey, "kd.taxc.tcvat.mservice.accrual.AccrualServiceImpl.doGenerate");
        reentrant.fastMode();
        return reentrant;
    }
}
