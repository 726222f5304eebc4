/*
 * Serves the refund calculation draft and refund application entities. One path narrows
 * organizations step by step: permitted orgs, then enabled general-taxpayer tax mains, then orgs
 * with a currently valid filing. Drafts are linked to applications through the application's
 * jzjtdraft multi-basedata field. Several methods query that link to find drafts that are already
 * used, to find applications for given drafts, or to reject drafts before an application is
 * created. The class also builds form-opening parameters and turns a refund service result map
 * into per-bill failure messages. It holds no state beyond constants.
 */
package kd.taxc.tcvat.business.service.jzjt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.field.ComboItem;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.dao.jzjt.QualityFillingDao;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 即征即退：退税计算底稿（tcvat_tsjs_draft_query）与退税申请表（tcvat_tssqb_query）
 */
public class JzjtService {

    public static final String TSJS_DRAFT = "tcvat_tsjs_draft_query";
    public static final String TSSQB = "tcvat_tssqb_query";
    /**
     * Messages are joined with this separator, and the trailing one is cut off at the end of
     * checkBeforeCreateSqb.
     */
    private static final String SEPARATOR = System.getProperty("line.separator");
    /**
     * Passed unchanged as the taxpayer-type key to the permission query.
     */
    private static final String TAXPAYER_ZZS = "47150e89000000ac";

    /**
     * 纳税主体的主管税务机关
     */
    public Long getTaxoffice(Long orgid) {
        // Returns null when there is no main data or no taxoffice property. The property may be a
        // reference object, whose id is taken, or a raw value parsed as a Long.
        TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(orgid);
        DynamicObject taxMain = result == null ? null : result.getData();
        if (taxMain == null || !taxMain.containsProperty("taxoffice")) {
            return null;
        }
        Object taxoffice = taxMain.get("taxoffice");
        if (taxoffice instanceof DynamicObject) {
            return ((DynamicObject) taxoffice).getLong("id");
        }
        return taxoffice == null ? null : Long.valueOf(taxoffice.toString());
    }

    /**
     * 有权限且已启用的增值税一般纳税人税务主体
     */
    public List<DynamicObject> queryYbnsrOrgIdsWithPerm(long userId, String appid, String entityid) {
        TaxResult<List<Long>> permOrgs = TaxcCombineDataServiceHelper.queryTaxcMainOrgIdByIsTaxpayerWithPerm(Long.valueOf(userId), appid, entityid, TAXPAYER_ZZS);
        // Any failed or empty lookup returns an immutable empty list, so callers must not add to
        // the result.
        if (permOrgs == null || !permOrgs.isSuccess() || CollectionUtils.isEmpty(permOrgs.getData())) {
            return Collections.emptyList();
        }
        TaxResult<List<DynamicObject>> taxMains = TaxcMainDataServiceHelper.queryTaxcMainZzsByOrgId(permOrgs.getData());
        if (taxMains == null || !taxMains.isSuccess() || CollectionUtils.isEmpty(taxMains.getData())) {
            return Collections.emptyList();
        }
        Set<Long> seen = new HashSet<>();
        // Only the first category entry is checked: it must have type ybnsr and enable 1. The
        // second filter keeps the first tax main per org id, using a set local to this call.
        return taxMains.getData().stream().filter(taxMain -> {
            DynamicObjectCollection category = taxMain.getDynamicObjectCollection("categoryentryentity");
            return CollectionUtils.isNotEmpty(category) && "ybnsr".equals(category.get(0).getString("taxpayertype"))
                    && "1".equals(category.get(0).getString("enable"));
        }).filter(taxMain -> seen.add(taxMain.getLong("orgid.id"))).collect(Collectors.toList());
    }

    /**
     * 有权限的一般纳税人中，当前有有效即征即退资格备案的组织
     */
    public List<Long> queryYbnsrJzjtFilingTaxMainOrgIdsWithPerm(long userId, String appid, String entityid) {
        List<Long> orgIds = queryYbnsrOrgIdsWithPerm(userId, appid, entityid).stream().map(o -> o.getLong("orgid.id")).collect(Collectors.toList());
        // Returning early avoids querying with an empty "in" list.
        if (orgIds.isEmpty()) {
            return orgIds;
        }
        // A filing counts only if it is audited (status C) and its validity end date is not before
        // the start of today. The permitted-org order is kept.
        QFilter filter = new QFilter("org", "in", orgIds).and(new QFilter("billstatus", "=", "C"))
                .and(new QFilter("bayxqz", ">=", DateUtils.getDayFirst(new java.util.Date())));
        Set<Long> filingOrgs = QueryServiceHelper.query(QualityFillingDao.ENTITY, "org", new QFilter[]{filter}).stream()
                .map(o -> o.getLong("org")).collect(Collectors.toSet());
        return orgIds.stream().filter(filingOrgs::contains).collect(Collectors.toList());
    }

    /**
     * 组织过滤下拉：保留有权限的组织，补上缺少的
     */
    public List<ComboItem> buildOrgComboItems(List<ComboItem> comboItems, List<DynamicObject> taxpayers, Set<Long> orgIdSet) {
        // Existing items are kept, in their order, only when their value, parsed as a Long, is in
        // orgIdSet. A duplicate value replaces the item but keeps its first position.
        Map<String, ComboItem> items = new LinkedHashMap<>();
        if (comboItems != null) {
            for (ComboItem item : comboItems) {
                if (item.getValue() != null && orgIdSet.contains(Long.valueOf(item.getValue()))) {
                    items.put(item.getValue(), item);
                }
            }
        }
        // Taxpayers missing from the list are appended with their org name. An existing item wins
        // over a taxpayer entry, and taxpayers are added even when outside orgIdSet.
        for (DynamicObject taxpayer : taxpayers) {
            String orgId = taxpayer.getString("orgid.id");
            items.computeIfAbsent(orgId, k -> new ComboItem(new LocaleString(taxpayer.getString("orgid.name")), k));
        }
        return new ArrayList<>(items.values());
    }

    /**
     * 即征即退项目类型
     */
    public DynamicObjectCollection queryJzjtType() {
        // Returns the enabled entries of business definition jmxmmc_jzjt as id/value rows.
        return QueryServiceHelper.query("tpo_tcvat_bizdef_entity", "id,value",
                new QFilter[]{new QFilter("bizdef.number", "=", "jmxmmc_jzjt"), new QFilter("status", "=", Boolean.TRUE)});
    }

    public DynamicObject loadSingleTsjsDraft(Object pkId) {
        return BusinessDataServiceHelper.loadSingle(pkId, TSJS_DRAFT);
    }

    public DynamicObject[] loadTsjsDraft(Object[] pkIds) {
        // Only the listed fields are loaded, so callers must not read other draft properties from
        // these objects.
        return BusinessDataServiceHelper.load(TSJS_DRAFT, "id,billno,billstatus,org,skssqq,skssqz,jzjttype,entryentity.sbbid",
                new QFilter[]{new QFilter("id", "in", Arrays.asList(pkIds))});
    }

    public DynamicObject loadSingleTssqb(Object pkId) {
        return BusinessDataServiceHelper.loadSingle(pkId, TSSQB);
    }

    /**
     * 引用了该退税计算底稿的申请表
     */
    public DynamicObject loadSingleTssqbByTsjsDraftId(Object draftId) {
        // A light query finds the referencing application's id, and only then is the full object
        // loaded. The result is null when no application references the draft.
        DynamicObject tssqb = QueryServiceHelper.queryOne(TSSQB, "id", new QFilter[]{new QFilter("jzjtdraft.fbasedataid", "=", draftId)});
        return tssqb == null ? null : loadSingleTssqb(tssqb.get("id"));
    }

    /**
     * 引用了该增值税申报表的退税计算底稿
     */
    public DynamicObject queryOneTsjsDraftBySbbId(Long sbbId) {
        return QueryServiceHelper.queryOne(TSJS_DRAFT, "id,billno", new QFilter[]{new QFilter("entryentity.sbbid", "=", sbbId)});
    }

    /**
     * 组织下可生成申请表的底稿：已审核且未被申请表引用
     */
    public List<Long> queryDraftIdSqbShow(Long orgId) {
        // Audited drafts of the org that no application references yet, in query order. The empty
        // check avoids an "in" query on an empty list.
        List<Long> draftIds = QueryServiceHelper.query(TSJS_DRAFT, "id", new QFilter[]{new QFilter("org", "=", orgId), new QFilter("billstatus", "=", "C")})
                .stream().map(o -> o.getLong("id")).collect(Collectors.toList());
        if (draftIds.isEmpty()) {
            return draftIds;
        }
        Set<Long> used = QueryServiceHelper.query(TSSQB, "jzjtdraft.fbasedataid as draftid", new QFilter[]{new QFilter("jzjtdraft.fbasedataid", "in", draftIds)})
                .stream().map(o -> o.getLong("draftid")).collect(Collectors.toSet());
        return draftIds.stream().filter(id -> !used.contains(id)).collect(Collectors.toList());
    }

    /**
     * 引用这些底稿的申请表
     */
    public List<Long> getTssqbId(DynamicObjectCollection jzjtdraft) {
        if (CollectionUtils.isEmpty(jzjtdraft)) {
            return new ArrayList<>();
        }
        // The rows of the multi-basedata field hold the draft reference. Ids are made distinct
        // because one application may reference several of these drafts.
        List<Long> draftIds = jzjtdraft.stream().map(o -> o.getLong("fbasedataid.id")).collect(Collectors.toList());
        return QueryServiceHelper.query(TSSQB, "id", new QFilter[]{new QFilter("jzjtdraft.fbasedataid", "in", draftIds)})
                .stream().map(o -> o.getLong("id")).distinct().collect(Collectors.toList());
    }

    /**
     * 更新申请表的办理进度
     */
    public void updateTssqbBljdbs(Long sbbid, String bljd) {
        // sbbid is used as the application's primary key. A missing application is ignored,
        // otherwise every entry row gets the same progress value and is saved.
        DynamicObject tssqb = loadSingleTssqb(sbbid);
        if (tssqb == null) {
            return;
        }
        for (DynamicObject entry : tssqb.getDynamicObjectCollection("entryentity")) {
            entry.set("bljd", bljd);
        }
        SaveServiceHelper.update(tssqb);
    }

    /**
     * 打开申请表的参数：申请表、组织、属期、引用的底稿由回调补充
     */
    public Map<String, Object> buildMultiSbbCustomParams(DynamicObject sqb, BiConsumer<DynamicObject, Map<String, Object>> extend) {
        // The same id is stored under pkId and sbbid, and the org under orgId and orgid, so
        // readers of either key work. The callback runs last and may override any key.
        Map<String, Object> customParams = new HashMap<>(16);
        customParams.put("pkId", sqb.getString("id"));
        customParams.put("sbbid", sqb.getString("id"));
        customParams.put("billno", sqb.getString("billno"));
        customParams.put("orgId", sqb.getString("org.id"));
        customParams.put("orgid", sqb.getString("org.id"));
        customParams.put("skssqq", DateUtils.format(sqb.getDate("skssqq")));
        customParams.put("skssqz", DateUtils.format(sqb.getDate("skssqz")));
        customParams.put("type", sqb.getString("templatetype.number"));
        if (extend != null) {
            extend.accept(sqb, customParams);
        }
        return customParams;
    }

    /**
     * 生成申请表前校验：已审核、同一组织、未被其他申请表引用
     */
    public StringBuilder checkBeforeCreateSqb(DynamicObject[] drafts, ListSelectedRowCollection selectedRows) {
        // An empty builder means the drafts passed. The org message appears once for the whole
        // set, and the status and already-used messages appear per draft. For example, two drafts
        // from different orgs with one unaudited give two lines joined by one separator.
        StringBuilder message = new StringBuilder();
        if (drafts == null || drafts.length == 0) {
            return message;
        }
        Set<String> orgs = Arrays.stream(drafts).map(d -> d.getString("org.id")).collect(Collectors.toSet());
        if (orgs.size() > 1) {
            message.append(ResManager.loadKDString("请选择同一组织的退税计算底稿生成申请表。", "JzjtService_0", "taxc-tcvat", new Object[0])).append(SEPARATOR);
        }
        List<Long> draftIds = Arrays.stream(drafts).map(d -> d.getLong("id")).collect(Collectors.toList());
        Set<Long> used = QueryServiceHelper.query(TSSQB, "jzjtdraft.fbasedataid as draftid", new QFilter[]{new QFilter("jzjtdraft.fbasedataid", "in", draftIds)})
                .stream().map(o -> o.getLong("draftid")).collect(Collectors.toSet());
        for (DynamicObject draft : drafts) {
            String billno = draft.getString("billno");
            if (!"C".equals(draft.getString("billstatus"))) {
                message.append(String.format(ResManager.loadKDString("退税计算底稿%s未审核，不能生成申请表。", "JzjtService_1", "taxc-tcvat", new Object[0]), billno)).append(SEPARATOR);
            }
            if (used.contains(draft.getLong("id"))) {
                message.append(String.format(ResManager.loadKDString("退税计算底稿%s已生成申请表。", "JzjtService_2", "taxc-tcvat", new Object[0]), billno)).append(SEPARATOR);
            }
        }
        if (message.length() > 0) {
            message.setLength(message.length() - SEPARATOR.length());
        }
        return message;
    }

    /**
     * 退税信息服务的处理结果：失败的申请表编号 -> 原因
     */
    @SuppressWarnings("unchecked")
    public Map<Object, Object> getResultMessage(Map<String, Object> result, String operationKey) {
        // A null result or success TRUE yields an empty map. Data of any type other than a Map or
        // a Collection also yields an empty map, even for an unsuccessful result.
        Map<Object, Object> failed = new HashMap<>();
        if (result == null || Boolean.TRUE.equals(result.get("success"))) {
            return failed;
        }
        Object data = result.get("data");
        if (data instanceof Map) {
            // Map entries whose value is non-null and not TRUE count as failures, with the value
            // as the reason. For example, {A001: true, A002: "no data"} gives {A002: "no data"}.
            for (Map.Entry<Object, Object> entry : ((Map<Object, Object>) data).entrySet()) {
                if (entry.getValue() != null && !Boolean.TRUE.equals(entry.getValue())) {
                    failed.put(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
        } else if (data instanceof Collection) {
            String message = result.get("message") == null ? "" : String.valueOf(result.get("message"));
            for (Object billno : (Collection<Object>) data) {
                failed.put(billno, String.format(ResManager.loadKDString("%1$s失败：%2$s", "JzjtService_3", "taxc-tcvat", new Object[0]), operationKey, message));
            }
        }
        return failed;
    }
}
