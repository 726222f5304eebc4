/*
 * Adapts the base tax draft strategy to one taxpayer type. It builds the engine model with extra
 * custom entries, runs the engine on the current request context, and rebuilds the check data.
 * Rebuilding deletes earlier rows for the org, period and draft purpose before saving
 * repeated-invoice and unconfigured-invoice records. Deduction-draft validation is fixed to false.
 */
package kd.taxc.tcvat.business.service.draft.strategy.impl;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeoutException;

import kd.bos.context.RequestContext;
import kd.bos.form.IPageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.taxc.bdtaxr.common.tctb.helper.TaxOrgTakeRelationServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.draft.strategy.TcvatStrategy;
import kd.taxc.tcvat.business.service.engine.TcvatEngineModel;
import kd.taxc.tcvat.business.service.engine.util.EngineUtils;
import kd.taxc.tcvat.common.dto.draft.DraftDto;

/**
 * 一般纳税人 YbnsrStrategyImpl
 *
 */
public class YbnsrStrategyImpl extends TcvatStrategy {


    @Override
    public TcvatEngineModel buildEngineModel(String orgId, String skssqq, String skssqz, String taxPayerType, IPageCache pageCache, String draftPurpose) {
        // The cast relies on the base builder returning a TcvatEngineModel; the custom entries
        // below are added on top of whatever the base put in.
        TcvatEngineModel engineModel = (TcvatEngineModel) super.buildEngineModel(orgId, skssqq, skssqz, taxPayerType, pageCache, draftPurpose);
        List<Long> curOrgList = Collections.singletonList(Long.parseLong(orgId));
        engineModel.addCustom("policyconfirmentry", "tcvat_policy_confirm");
        // The relation map is looked up for this single org only, over the period from skssqq to
        // skssqz after both are parsed into dates.
        Map<String, List<Long>> orgRelationMap = TaxOrgTakeRelationServiceHelper.getOrgRelationMapByTaxOrgs(curOrgList, DateUtils.stringToDate(skssqq), DateUtils.stringToDate(skssqz));
        engineModel.addCustom("OrgRelationMap", orgRelationMap);
        return engineModel;
    }

    @Override
    public TcvatEngineModel engineExecute(TcvatEngineModel engineModel) throws InterruptedException, ExecutionException, TimeoutException {
            RequestContext requestContext = RequestContext.getOrCreate();
            // The engine gets the current request context, obtained or created here, and this same
            // model instance is then returned to the caller.
            EngineUtils.execute(requestContext, engineModel);
            return engineModel;
    }

    @Override
    public void insertCheckData(TcvatEngineModel engineModel, String orgId, String startdate,
            String enddate, String planid) {
        super.insertCheckData(engineModel, orgId, startdate, enddate, planid);
        Map<String, String> invoiceTypeMap = getInvoiceTypeMap();
        String draftPurpose = engineModel.getDraftMetaDataDTO().getDraftPurpose();
        // One filter by org, period and draft purpose clears both tables, so rerunning the check
        // replaces rows for that scope instead of adding more.
        QFilter filter = getDeleteCheckDataFilter(orgId, startdate, enddate, draftPurpose);
        DeleteServiceHelper.delete("tcvat_ybnsr_repeat_invoic", new QFilter[]{filter});
        DeleteServiceHelper.delete("tcvat_ybnsr_rule_invoice", new QFilter[]{filter});
        saveRepInvoiceData(orgId, engineModel, DateUtils.stringToDate(startdate), DateUtils.stringToDate(enddate), invoiceTypeMap, "tcvat_ybnsr_repeat_invoic", null);
        saveInvoiceNotConfigData(engineModel, orgId, engineModel.getEntryIds(), DateUtils.stringToDate(startdate), DateUtils.stringToDate(enddate), invoiceTypeMap, "tcvat_ybnsr_rule_invoice", null);
    }

    @Override
    public Boolean validDeductionDraft(DraftDto draftDto) {
        // Returns false for every draftDto without looking at it.
        return Boolean.FALSE;
    }
}
