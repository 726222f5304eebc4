/*
 * Collects the ids and screen settings behind the VAT draft query page. It finds permitted
 * general-taxpayer orgs, finds audited drafts, declared returns and their payment records for one
 * org and period, and loads one query record by id or bill number. It builds list-page parameters
 * for linked records and for the provision tax bill list. It also turns a batch operation result
 * into space-separated bill numbers, logs them and returns a message. The methods share no state.
 */
package kd.taxc.tcvat.business.service.draft.vatrta;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;

import org.apache.commons.collections4.CollectionUtils;

public class VatRtaService {

    /**
     * Entity read by loadSingleVatRta and queryOneVatRtaByBillno.
     */
    public static final  String VATRTA_ENTITY = "tcvat_rta_query";


    /**
     * Works in two steps: it asks for the orgs the user may see with the given app and entity,
     * then loads their VAT tax main records. It keeps an org only if its first category entry has
     * taxpayertype "ybnsr" and enable "1". Any failed or empty step gives an empty list. An org
     * listed by several records appears once.
     */
    public List<Long> queryYbnsrOrgIdsWithPerm(long userId, String appid, String entityid){
        TaxResult<List<Long>> taxResult = TaxcCombineDataServiceHelper.queryTaxcMainOrgIdByIsTaxpayerWithPerm(Long.valueOf(userId), appid, entityid, "47150e89000000ac");
        if (taxResult.isSuccess()) {
            List<Long> data = taxResult.getData();
            if (CollectionUtils.isNotEmpty(data)) {
                TaxResult<List<DynamicObject>> result = TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(data);
                if (result.isSuccess() && CollectionUtils.isNotEmpty((Collection) result.getData())) {
                    return result.getData().stream().filter((taxMain) -> {
                        DynamicObjectCollection categoryentryentity = taxMain.getDynamicObjectCollection("categoryentryentity");
                        // Only the first category entry is checked, so a matching entry further
                        // down the list does not count.
                        return CollectionUtils.isNotEmpty(categoryentryentity) && "ybnsr".equals(categoryentryentity.get(0).getString("taxpayertype")) && "1".equals(categoryentryentity.get(0).getString("enable"));
                    }).map((o) -> {
                        return o.getLong("orgid.id");
                    }).distinct().collect(Collectors.toList());
                }
            }
        }
        return Collections.emptyList();
    }

    /**
     * Only drafts whose whole period lies inside the range match: skssqq must be on or after
     * startDate and skssqz on or before endDate. For example, with a range of one quarter, a
     * monthly draft inside that quarter matches, but a draft that runs past the quarter's end does
     * not.
     */
    public List<Long> querySjjtDraftIds(Long orgId, String templatetype, Date startDate, Date endDate) {
        List<QFilter> filterList = new ArrayList<>();
        QFilter and = new QFilter("org", "=", orgId).and(new QFilter("templatetype", "=", templatetype));
        filterList.add(and);
        filterList.add(new QFilter("skssqq", ">=", startDate).and(new QFilter("skssqz", "<=", endDate)));
        filterList.add(new QFilter("billstatus", "=", "C"));//只查审核后的
        DynamicObjectCollection draftCollect = QueryServiceHelper.query("tcvat_sjjt_draft_query", "id", filterList.toArray(new QFilter[0]));
        return draftCollect.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Matches returns of the given type for the org whose period lies inside the range and whose
     * status is "declared".
     */
    public List<Long> querySbbIds(Long orgId, String templatetype, Date startDate, Date endDate) {
        List<QFilter> filterList = new ArrayList<>();
        QFilter and = new QFilter("org", "=", orgId).and(new QFilter("type", "=", templatetype));
        filterList.add(and);
        filterList.add(new QFilter("skssqq", ">=", startDate).and(new QFilter("skssqz", "<=", endDate)));
        filterList.add(new QFilter("declarestatus", "=", "declared"));
        DynamicObjectCollection draftCollect = QueryServiceHelper.query("tcvat_zzs_declare_list", "id", filterList.toArray(new QFilter[0]));
        return draftCollect.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
    }

    /**
     * Chains on querySbbIds: the payment records are those whose sbbid points at one of the
     * declared returns found for the same org, type and period.
     */
    public List<Long> queryPayRecordIds(Long orgId, String templatetype, Date startDate, Date endDate) {
        List<Long> sbbIds = querySbbIds(orgId, templatetype, startDate, endDate);
        // The ids are turned into strings before the "in" filter, so sbbid is matched as text.
        QFilter filter = new QFilter("sbbid", "in", sbbIds.stream().map(Object::toString).toArray());
        DynamicObjectCollection draftCollect = QueryServiceHelper.query("bdtaxr_pay_record", "id", new QFilter[]{filter});
        return draftCollect.stream().map(o -> o.getLong("id")).collect(Collectors.toList());
    }
    /**
     * A null id returns null without a query. Otherwise the full record is loaded.
     */
    public DynamicObject loadSingleVatRta(Long id){
        if (id == null){
            return null;
        }
        else {
            return BusinessDataServiceHelper.loadSingle(id, VATRTA_ENTITY);
        }
    }

    /**
     * A blank bill number returns null without a query. Only id and generatebusinessdoc are read,
     * not the full record.
     */
    public DynamicObject queryOneVatRtaByBillno(String billNo) {
        if(StringUtils.isBlank(billNo)){
            return null;
        }
        else {
            return  QueryServiceHelper.queryOne(VATRTA_ENTITY, "id,generatebusinessdoc", new QFilter[]{new QFilter("billno", "=", billNo)});
        }
    }

    /**
     * Sets up a list page for entityName that shows only the given primary keys, with its filter
     * panels hidden, and opens it in a new main tab. linkQueryPkIds must not be null, because the
     * loop reads it directly. Null or empty customParams are left unset.
     */
    public ListShowParameter getJointSearchParameter(String entityName, List<Long> linkQueryPkIds, Map<String, Object> customParams) {
        //查询业务数据
        ListShowParameter showParameter = new ListShowParameter();
        showParameter.setShowFilter(false);
        showParameter.setShowQuickFilter(false);
        showParameter.setBillFormId(entityName);
        for (Long pkId : linkQueryPkIds) {
            showParameter.addLinkQueryPkId(pkId);
        }
        if (null != customParams && !customParams.isEmpty()) {
            showParameter.setCustomParams(customParams);
        }
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);

        return showParameter;
    }

    /**
     * Appends to both builders without clearing them, so any text the caller already put there is
     * kept. Each bill number goes to successMessage if its key, read as a Long, is among the
     * success ids, and to failMessage otherwise. Numbers are joined with one space. For example,
     * keys 1→"A01" and 2→"A02" with success ids [2] give failMessage "A01" and successMessage
     * "A02". A key whose text is not a number throws NumberFormatException.
     */
    public void getLogResultMessage(OperationResult operationResult, StringBuilder successMessage, StringBuilder failMessage) {
        List<Object> successPkIds = operationResult.getSuccessPkIds();
        Map<Object, String>  billNos = operationResult.getBillNos();

        Set<Map.Entry<Object,String>> entries = billNos.entrySet();
        Iterator<Map.Entry<Object,String>> entryIterator = entries.iterator();
        while (entryIterator.hasNext()){
            Map.Entry<Object,String> entry = entryIterator.next();
            if (successPkIds.contains(Long.valueOf(entry.getKey().toString()))){
                if (successMessage.length() > 0) {
                    successMessage.append(" ");
                }
                successMessage.append(entry.getValue());
            }else{
                if (failMessage.length() > 0) {
                    failMessage.append(" ");
                }
                failMessage.append(entry.getValue());
            }
        }
    }

    /**
     * Opens the itp_proviston_taxes bill in the standard list form in a new tab. The custom params
     * pass the draft bill number as "entitynumber", along with the org, tax system, app and tax
     * type number, and mark the call as coming from a draft.
     */
    public ListShowParameter getProvistonBillPageParameter(String appid,String orgId,String taxsystem,String draftBillNo,String taxtype) {
        ListShowParameter listShowParameter = new ListShowParameter();
        listShowParameter.setBillFormId("itp_proviston_taxes");
        listShowParameter.setFormId("bos_list");
        listShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        Map<String, Object> hashMap = new HashMap<>();
        hashMap.put("isFromDraft", "true");
        hashMap.put("entitynumber", draftBillNo);
        hashMap.put("orgId", orgId);
        hashMap.put("taxsystem", taxsystem);
        hashMap.put("appid", appid);
        hashMap.put("taxtype.number",taxtype);
        listShowParameter.setCustomParams(hashMap);
        return  listShowParameter;
    }

    /**
     * The failure sentence is built before the success sentence. operateName is appended straight
     * after the bill numbers, with no separator: failures "A01 A02" with operateName "Audit" fill
     * the placeholder with "A01 A02Audit". The combined text is written to the operation log under
     * "zzs". The returned string is built from operateName alone.
     */
    public String processJtdMsg(OperationResult operationResult, String entityId, String operateName) {
        StringBuilder successMessage = new StringBuilder();
        StringBuilder failMessage = new StringBuilder();
        getLogResultMessage(operationResult, successMessage, failMessage);
        StringBuilder resultMessage = new StringBuilder();
        if (failMessage.length() > 0) {
            resultMessage.append(String.format(ResManager.loadKDString("编码：%s失败。", "VatRtaService_0", "taxc-tcvat", new Object[0]), failMessage + operateName));
        }
        if (successMessage.length() > 0) {
            resultMessage.append(String.format(ResManager.loadKDString("编码: %s成功。", "VatRtaService_1", "taxc-tcvat", new Object[0]), successMessage + operateName));
        }
        OperatorDialogUtils.operateDialog("zzs", entityId, operateName, resultMessage.toString());
        String resultMsg = String.format(ResManager.loadKDString("%s成功。", "VatRtaService_2", "taxc-tcvat", new Object[0]), operateName);
        return resultMsg;
    }
}
