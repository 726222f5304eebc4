// Stand-in for the tax base module's declaration handler: fills a template for the request (query; the app's
// hide service under dynamicrow.hide.<template number> names hidden columns), stores the declaration (save, the head
// keeping the app's extra parameters) and announces it (savePost).
package kd.taxc.bdtaxr.common.declare.handler;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.host.AppRegistry;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.business.taxdeclare.extensionpoint.declarereporthide.service.DeclareReportHideService;
import kd.taxc.bdtaxr.common.declare.model.request.DeclareRequestModel;
import kd.taxc.bdtaxr.common.declare.model.response.DeclareResponseModel;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.common.mq.DeclareMQSender;
import kd.taxc.bdtaxr.common.mq.DeclareMQType;
import kd.taxc.bdtaxr.common.refactor.template.TemplateEngine;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class QueryOrSaveDeclareHandler {

    private final Long templateId;
    private DynamicObject saved;

    public QueryOrSaveDeclareHandler(Long templateId) {
        this.templateId = templateId;
    }

    public DeclareResponseModel query(DeclareRequestModel request) {
        DynamicObject template = TemplateEngine.loadTemplate(templateId);
        Map<String, Object> params = new HashMap<>();
        if (request.getBusinessMap() != null) {
            params.putAll(request.getBusinessMap());
        }
        if (request.getExtendParams() != null) {
            params.putAll(request.getExtendParams());
        }
        params.put("declareRequest", request);
        Map<String, String> cells = TemplateEngine.compute(template, String.valueOf(request.getOrgId()),
                DateUtils.stringToDate(request.getSkssqq()), DateUtils.stringToDate(request.getSkssqz()), params, null);
        DeclareResponseModel response = new DeclareResponseModel();
        response.setData(cells);
        for (DynamicObject cell : template.getDynamicObjectCollection("cellentity")) {
            response.getMetaDataMap().put(cell.getString("cellkey"), cell.getString("datatype"));
        }
        String hideClass = AppRegistry.get("dynamicrow.hide." + template.getString("number"));
        if (hideClass != null) {
            List<String> hidden = ((DeclareReportHideService) AppRegistry.newInstance(hideClass)).hideCol(request);
            response.getMetaDataMap().put("hidecolumns", hidden);
        }
        return response;
    }

    public void save(DeclareRequestModel request, Map<String, String> data, Map<String, String> oldData,
                     Map<String, Object> metaDataMap) {
        Date start = DateUtils.stringToDate(request.getSkssqq());
        Date end = DateUtils.stringToDate(request.getSkssqz());
        MultiTableEnum multi = request.getModelId() == null ? null : MultiTableEnum.getMultiTableByModelNumber(request.getModelId());
        String entity = multi == null ? DeclareStore.DECLARE_ENTITY : multi.getDeclareMainTable();
        saved = DeclareStore.saveDeclare(entity, request.getOrgId(), request.getTemplateType(), templateId, start, end,
                request.getBillNo(), data);
        request.setId((Long) saved.getPkValue());
        Map<String, Object> extend = request.getExtendParams();
        if (extend != null && (extend.get("sbbid") != null || extend.get("draftIds") != null
                || extend.get("hyncpmcid") != null || extend.get("draftpurpose") != null)) {
            keepExtendParams(extend);
        }
    }

    /** The head keeps the draft's declaration (entryentity.sbbid), the application's drafts (jzjtdraft) and the
     * NCP draft's product (hyncpmcid) and purpose (draftpurpose). */
    private void keepExtendParams(Map<String, Object> extend) {
        Object sbbid = extend.get("sbbid");
        if (sbbid != null && !sbbid.toString().isEmpty()) {
            DynamicObjectCollection entry = saved.getDynamicObjectCollection("entryentity");
            (entry.isEmpty() ? entry.addNew() : entry.get(0)).set("sbbid", Long.valueOf(sbbid.toString()));
        }
        Object draftIds = extend.get("draftIds");
        if (draftIds != null) {
            DynamicObjectCollection drafts = saved.getDynamicObjectCollection("jzjtdraft");
            drafts.clear();
            for (String id : draftIds.toString().split(",")) {
                if (!id.isEmpty()) {
                    drafts.addNew().set("fbasedataid", BusinessDataServiceHelper.loadSingle(Long.valueOf(id), "tcvat_tsjs_draft_query"));
                }
            }
        }
        Object hyncpmcid = extend.get("hyncpmcid");
        if (hyncpmcid != null) {
            saved.set("hyncpmcid", BusinessDataServiceHelper.loadSingle(Long.valueOf(hyncpmcid.toString()), "tcvat_ncp_product"));
        }
        if (extend.get("draftpurpose") != null) {
            saved.set("draftpurpose", extend.get("draftpurpose"));
        }
        SaveServiceHelper.save(new DynamicObject[]{saved});
    }

    public void savePost(DeclareRequestModel request, DeclareResponseModel response) {
        if (saved != null) {
            DeclareMQSender.sendMQ(saved, null, DeclareMQType.DECLARE.name(),
                    request.getOperation() == null ? "SAVE" : request.getOperation().toUpperCase(), saved.getDataEntityType().getName());
        }
    }
}
