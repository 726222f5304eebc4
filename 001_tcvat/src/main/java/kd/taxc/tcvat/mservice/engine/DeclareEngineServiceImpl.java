/*
 * Generates VAT declaration forms for an organisation from a JSON request and returns the outcome
 * as a JSON EngineResponse. generate checks the zero-declaration license, works out the tax
 * period, and checks the taxpayer type. It then either creates one form through createSBB or, for
 * a head-office type, fans out across the organisation group. Branch organisations are handled by
 * calling generate again, and first-level organisations by calling createSBB directly. createSBB
 * holds a distributed lock per organisation, period and template while it checks for an existing
 * form and drives the template handler's query, save and savePost sequence.
 */
package kd.taxc.tcvat.mservice.engine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.actions.SerializationUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.constant.TemplateTypeConstant;
import kd.taxc.bdtaxr.common.db.table.tctb.YbnsrService;
import kd.taxc.bdtaxr.common.declare.handler.QueryOrSaveDeclareHandler;
import kd.taxc.bdtaxr.common.declare.handler.QueryOrSaveDeclareServiceFactory;
import kd.taxc.bdtaxr.common.declare.helper.DeclareServiceHelper;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.util.DeclareUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.param.SystemParamUtil;
import kd.taxc.bdtaxr.common.vo.DeclareRequest;
import kd.taxc.bdtaxr.common.vo.EngineResponse;
import kd.taxc.tcvat.business.service.TaxDeclareHelper;
import kd.taxc.tcvat.business.service.draft.PeriodService;
import kd.taxc.tcvat.mservice.api.EngineService;

public class DeclareEngineServiceImpl implements EngineService {

    private static Log LOGGER = LogFactory.getLog(DeclareEngineServiceImpl.class);
    /**
     * Takes and returns JSON, so it can call itself recursively with a serialized clone for each
     * branch organisation and read back that branch's serialized result.
     */
    @Override
    public String generate(String request) {
        DeclareRequest engineRequest = SerializationUtils.fromJsonString(request, DeclareRequest.class);
        Map<String,Object> paramMap = new HashMap<>();
        // The response starts with success FALSE and code "500". Only createSBB sets success to
        // true, so every early return below keeps it false and replaces only the message.
        EngineResponse engineResponse = new EngineResponse(Boolean.FALSE,paramMap, ResManager.loadKDString("增值税申报任务生成成功", "DeclareEngineServiceImpl_5", "taxc-tcvat-mservice", new Object[0]),"500");
        try {
            //是否零申报组织
            boolean zerodeclare = SystemParamUtil.getZeroDeclareParameter("tcvat", "zerodeclare",Long.parseLong(engineRequest.getOrgId()));
            //校验零申报组织许可
            EngineResponse verifyRes = TaxDeclareHelper.verifyZeroDeclareLicenseOrg(zerodeclare,true,engineRequest.getOrgId());
            if(!verifyRes.getSuccess()){
                engineResponse.setMessage(verifyRes.getMessage());
                return SerializationUtils.toJsonString(engineResponse);
            }
            Date startDate;
            Date endDate;
            // When both dates are absent, the previous tax period is derived from the execute
            // time. If only one date is given, the else branch rejects the request at the null
            // check.
            if (Objects.isNull(engineRequest.getStartDate()) && Objects.isNull(engineRequest.getEndDate())){
                // 默认生成上期税款所属期申报
                Map<String, Date> initDateMap = PeriodService.preTaxPeriod(engineRequest.getOrgId(),engineRequest.getExecuteTime());
                startDate = initDateMap.get("startDate");
                endDate = initDateMap.get("endDate");
            }else {
                //指定的税款所属期起始时间开始进行申报
                startDate= engineRequest.getStartDate();
                endDate=engineRequest.getEndDate();
                if (null==startDate || null==endDate){
                    engineResponse.setMessage(ResManager.loadKDString("申报属期不能为空。","DeclareEngineServiceImpl_1", "taxc-tcvat-mservice", new Object[0]));
                    return SerializationUtils.toJsonString(engineResponse);
                }
            }
            // paramMap is the map held by the response, so the chosen period is returned to the
            // caller even when a later check fails.
            paramMap.put("skssqq", startDate);
            paramMap.put("skssqz", endDate);
            Map<String, Object> taxPayerTypeMap = TaxDeclareHelper.getTaxPayerType(engineRequest.getOrgId(), startDate,endDate);
            String taxpayertype = (String) taxPayerTypeMap.get("taxpayertype");
            LOGGER.info("DeclareTaxPayerTypeMap"+ SerializationUtils.toJsonString(taxPayerTypeMap));
            EngineResponse verifyResult = TaxDeclareHelper.verifyDeclareTaxpayerType(taxPayerTypeMap,zerodeclare,engineRequest.getOrgId(),startDate,endDate);
            if(!verifyResult.getSuccess()){
                engineResponse.setMessage(verifyResult.getMessage());
                return SerializationUtils.toJsonString(engineResponse);
            }
            // 零申报组织申报
            if(zerodeclare){
                engineResponse = createSBB(engineRequest.getOrgId(),engineResponse, startDate, endDate, taxpayertype,true);
                return SerializationUtils.toJsonString(engineResponse);
            }

            // For a head-office taxpayer, the group's member organisations for this period are
            // loaded, and each one is handled according to its level.
            if ("zzsybnsr_yz_zjg".equals(taxpayertype)) {
                //总机构生成各个分支机构的申报表
                DynamicObjectCollection collection = OrgUtils.queryOrgGroupDetailForCollectedOrg("zzs",engineRequest.getOrgId(), DateUtils.format(startDate));
                List<String> zjgOrgid = new ArrayList(10);
                List<String> failMsgs = new ArrayList<>(10);
                List<Long> colOrgs = collection.stream().map(orgObj -> {
                    return orgObj.getLong("orgid");
                }).collect(Collectors.toList());
                // The zerodeclare parameter is fetched for all group organisations in one batch
                // call, keyed by Long org id, which is why orgid is parsed before the lookup.
                Map<Long, Object> appParameterBatch = SystemParamUtil.getAppParameterBatch("tcvat", "zerodeclare", colOrgs);
                for (DynamicObject planObj : collection) {
                    String orgid = planObj.getString("orgid");
                    Object isZeroDeclare = appParameterBatch.get(Long.parseLong(orgid));
                    // A member is included only if it is flagged to issue a form or is a
                    // zero-declaration organisation. Level "1" members are deferred to the loop
                    // below, level "2" members are generated immediately, and any other level is
                    // ignored.
                    if ("1".equals(planObj.getString("levelname"))  && (planObj.getBoolean("issuesbb") || Boolean.TRUE.equals(isZeroDeclare)) ) {
                        zjgOrgid.add(orgid);
                    } else if ("2".equals(planObj.getString("levelname")) && (planObj.getBoolean("issuesbb") || Boolean.TRUE.equals(isZeroDeclare))) {
                        // Cloning leaves the caller's request untouched. The recursive generate
                        // repeats the whole flow for the branch, including its own license, period
                        // and taxpayer-type checks.
                        DeclareRequest clone = engineRequest.clone();
                        clone.setOrgId(orgid);
                        String generate = this.generate(SerializationUtils.toJsonString(clone));
                        // engineResponse is replaced by each branch's deserialized result. The
                        // object later passed into createSBB for level "1" members is therefore
                        // the last branch's response.
                        engineResponse=SerializationUtils.fromJsonString(generate, EngineResponse.class);
                        if (!Boolean.TRUE.equals(engineResponse.getSuccess())) {
                            failMsgs.add(engineResponse.getMessage());
                        }

                    }
                }
                // Level "1" organisations are processed only after every branch has been
                // generated, and each call continues on the response returned by the previous one.
                for (String orgid : zjgOrgid) {
                     engineResponse = createSBB(orgid, engineResponse, startDate, endDate, taxpayertype,false);
                }
                // Any branch failure overrides the final success flag, and the messages are joined
                // one per line. For example, two failing branches yield a two-line message even if
                // the level "1" forms succeeded.
                if (!failMsgs.isEmpty()) {
                    engineResponse.setSuccess(Boolean.FALSE);
                    engineResponse.setMessage(String.join("\r\n", failMsgs));
                }

            } else {
                engineResponse = createSBB(engineRequest.getOrgId(),engineResponse, startDate, endDate, taxpayertype,false);
            }
        } catch (Exception e) {
            // Exceptions from any step, including the missing-template KDBizException thrown in
            // createSBB, end up here as a failed response carrying the exception message.
            engineResponse.setSuccess(Boolean.FALSE);
            engineResponse.setMessage(e.getMessage());
        }

        return SerializationUtils.toJsonString(engineResponse);


    }

    /**
     * Mutates and returns the response passed in. success becomes TRUE only after the form has
     * been saved; the other exits change only the message.
     */
    private EngineResponse createSBB(String orgid, EngineResponse engineResponse, Date startDate, Date endDate, String taxpayertype,boolean zerodeclare) {
        Map<String, Object> cache = TaxDeclareHelper.getTemplateType("declare",orgid, DateUtils.format(startDate),
                DateUtils.format(endDate),"nssb");
        LOGGER.info("DeclareCache"+ SerializationUtils.toJsonString(cache));
        // An organisation-level message from the template lookup stops generation before any lock
        // is taken.
        if (null != cache.get("orgmsg")) {
            engineResponse.setMessage((String) cache.get("orgmsg"));
            return engineResponse;
        }
        String templateType =(String) cache.get("templatetype");
        // The key is built from org id, both formatted dates and the template type as looked up.
        // The zero-declaration override further down does not change the key, so concurrent runs
        // for the same organisation and period still contend on one lock.
        String lockKey = String.format("zzscreatelock-%s-%s-%s-%s", orgid,DateUtils.format(startDate), DateUtils.format(endDate),templateType);
        DLock reentrant = DLock.createReentrant(lockKey,"kd.taxc.tcvat.mservice.engine.DeclareEngineServiceImpl.createSBB");
        reentrant.fastMode();
        // Waits up to 1000 for the lock. If another task holds it, a busy message is returned and
        // nothing is unlocked, because the try block is never entered.
        boolean locked = reentrant.tryLock(1000);
        if (!locked) {
            engineResponse.setMessage(ResManager.loadKDString("已有任务在执行生成此申报表", "DeclareEngineServiceImpl_4", "taxc-tcvat-mservice", new Object[0]));
            return engineResponse;
        }
        try {

            // Looks for any existing declaration of the six VAT form types for this organisation
            // and exact truncated period. A hit of any type blocks generation, whatever template
            // is chosen.
            QFilter filterList = new QFilter("org", "=",Long.parseLong(orgid))
                    .and(new QFilter("skssqq", "=", DateUtils.trunc(startDate)))
                    .and(new QFilter("skssqz", "=", DateUtils.trunc(endDate)))
                    .and(new QFilter("type","in", Arrays.asList("zzsybnsr","zzsxgmnsr","zzsybnsr_ybhz","zzsybnsr_hz_zjg","zzsybnsr_yz_zjg","zzsybnsr_yz_fzjg")));
            DynamicObject object = QueryServiceHelper.queryOne("tcvat_zzs_declare_list", "type", new QFilter[]{filterList});
            if (null != object) {
                String orgName = OrgUtils.getOrgNameById(orgid);
                String declareType = (String) TemplateTypeConstant.getMap().get(object.getString("type"));
                LOGGER.info("DeclareEngineResponse"+ SerializationUtils.toJsonString(engineResponse));
                // Reports the organisation name, the period and the existing form's display type.
                // success is left as it was.
                engineResponse.setMessage(String.format(ResManager.loadKDString("组织【%1$s】已存在属期为【%2$s】至【%3$s】的【%4$s】申报表,无需生成。", "DeclareEngineServiceImpl_0", "taxc-tcvat-mservice", new Object[0]), orgName, DateUtils.format(startDate), DateUtils.format(endDate), declareType));
                return engineResponse;
            }
            // Zero-declaration organisations use the general template unless the looked-up
            // template is the small-scale one.
            if (zerodeclare && !"zzsxgmnsr".equals(cache.get("templatetype"))) {
                templateType = "zzsybnsr";
            }
            DeclareRequestModel requestModel = new DeclareRequestModel();
            requestModel.setOrgId(Long.parseLong(orgid));
            requestModel.setSkssqq(DateUtils.format(startDate));
            requestModel.setSkssqz(DateUtils.format(endDate));
            Map<String,String> bizParams =new HashMap<>(16);
            //纳税人类型作为生成申报表规则的参数
            bizParams.put("taxPayerType",taxpayertype);
            // This lookup supplies the zlbid parameter, which falls back to "0" when no record
            // matches.
            DynamicObject zlb = YbnsrService.queryYbnsr(orgid, templateType, DateUtils.format(startDate), DateUtils.format(endDate),0,null);
            bizParams.put("zlbid",null == zlb ? "0" :zlb.getString("id"));
            // 税务登记类型
            bizParams.put("registerType",TaxDeclareHelper.getTaxRegisterType(orgid));
            // The id from this second lookup is passed as cache_sbbid only when a record exists,
            // so the business map omits that key otherwise.
            DynamicObject declare = YbnsrService.queryYbnsr(orgid, templateType, DateUtils.format(startDate), DateUtils.format(endDate),Collections.emptyMap());
            if(declare!=null){
                bizParams.put("cache_sbbid",declare.getString("id"));
            }
            Map<String,Object> extendParamMap=new HashMap<>();
            // The zero-declaration flag is sent twice, as "1" or "0", in both the extend
            // parameters and the business map.
            extendParamMap.put("zerodeclare",zerodeclare ? "1":"0");
            requestModel.setExtendParams(extendParamMap);
            bizParams.put("zerodeclare",zerodeclare ? "1":"0");
            String billNo = DeclareUtils.getBillNo(orgid, startDate, endDate, templateType);
            requestModel.setBillNo(billNo);
            requestModel.setBusinessMap(bizParams);
            requestModel.setTemplateType(templateType);
            // The template id depends on the fully built model, so it must be resolved after the
            // business map, bill number and template type are set.
            Long templateId = DeclareServiceHelper.getTemplateId(requestModel);
            if (null == templateId) {
                throw new KDBizException(ResManager.loadKDString("生成申报表失败，模板未找到", "DeclareEngineServiceImpl_6", "taxc-tcvat-mservice", new Object[0]));
            }
            requestModel.setTemplateId(templateId);
            requestModel.setRefresh(Boolean.TRUE);
            // The handler is chosen by template id. query must run before save, which receives the
            // queried data as both of its data arguments, and savePost runs last with the same
            // response model.
            QueryOrSaveDeclareHandler handler = QueryOrSaveDeclareServiceFactory.create(requestModel.getTemplateId());
            DeclareResponseModel responseModel =handler.query(requestModel);
            handler.save(requestModel,responseModel.getData(),responseModel.getData(),responseModel.getMetaDataMap());
            handler.savePost(requestModel,responseModel);
            engineResponse.setSuccess(Boolean.TRUE);
        } finally {

            // Runs after both the early return for an existing form and any exception, so the lock
            // is released on every path once it has been acquired.
            reentrant.unlock();
        }
        return engineResponse;
        }
}
