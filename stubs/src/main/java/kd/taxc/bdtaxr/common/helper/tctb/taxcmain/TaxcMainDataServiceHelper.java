// Stand-in for the tax base module's tax main card helper: reads the tax main cards (tctb_tax_main) from the store.
package kd.taxc.bdtaxr.common.helper.tctb.taxcmain;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.util.FilterBuilderUtils;

public class TaxcMainDataServiceHelper {

    public static final String ENTITY = "tctb_tax_main";
    public static final long ZZS_TAX_TYPE = 1L;

    static <T> TaxResult<T> ok(T data) {
        TaxResult<T> result = new TaxResult<>();
        result.setSuccess(true);
        result.setData(data);
        return result;
    }

    static List<DynamicObject> load(QFilter filter) {
        List<DynamicObject> list = new ArrayList<>();
        Collections.addAll(list, BusinessDataServiceHelper.load(ENTITY, "id", new QFilter[]{filter}));
        List<DynamicObject> full = new ArrayList<>();
        for (DynamicObject o : list) {
            full.add(BusinessDataServiceHelper.loadSingle(o.getPkValue(), ENTITY));
        }
        return full;
    }

    private static List<DynamicObject> enabledByOrgIds(List<Long> orgIds) {
        return load(new QFilter("orgid", "in", orgIds).and(new QFilter("enable", "=", "1")));
    }

    private static boolean isZzs(DynamicObject category) {
        DynamicObject taxType = category.getDynamicObject("taxtype");
        return taxType != null && taxType.getLong("id") == ZZS_TAX_TYPE;
    }

    private static DynamicObjectCollection zzsCategories(DynamicObject main) {
        DynamicObjectCollection categories = main.getDynamicObjectCollection("categoryentryentity");
        categories.removeIf(c -> !isZzs(c));
        return categories;
    }

    private static boolean isTaxpayer(DynamicObject main) {
        return "1".equals(main.getString("istaxpayer"));
    }

    private static boolean isYbnsr(DynamicObject main) {
        return zzsCategories(main).stream().anyMatch(c -> "ybnsr".equals(c.getString("taxpayertype")));
    }

    private static List<Long> orgIdsOf(List<DynamicObject> mains) {
        return mains.stream().map(m -> (Long) m.getDynamicObject("orgid").getPkValue()).distinct().collect(Collectors.toList());
    }

    public static TaxResult<Boolean> isTaxcMainByOrgId(Long orgId) {
        boolean found = !enabledByOrgIds(Collections.singletonList(orgId)).isEmpty();
        TaxResult<Boolean> result = ok(found);
        result.setSuccess(found);
        return result;
    }

    public static TaxResult<Boolean> isTaxcMainByOrgNum(String orgNumber) {
        return ok(!load(new QFilter("orgid.number", "=", orgNumber).and(new QFilter("enable", "=", "1"))).isEmpty());
    }

    public static TaxResult<Boolean> isTaxcMainByOrgIdAndIsTaxpayer(Long orgId) {
        boolean found = enabledByOrgIds(Collections.singletonList(orgId)).stream().anyMatch(TaxcMainDataServiceHelper::isTaxpayer);
        TaxResult<Boolean> result = ok(found);
        result.setSuccess(found);
        return result;
    }

    public static TaxResult<DynamicObject> queryTaxcMainByOrgId(Long orgId) {
        List<DynamicObject> mains = enabledByOrgIds(Collections.singletonList(orgId));
        return ok(mains.isEmpty() ? null : mains.get(0));
    }

    public static TaxResult<DynamicObject> queryTaxcMainByOrgNum(String orgNumber) {
        List<DynamicObject> mains = load(new QFilter("orgid.number", "=", orgNumber).and(new QFilter("enable", "=", "1")));
        return ok(mains.isEmpty() ? null : mains.get(0));
    }

    public static TaxResult<List<DynamicObject>> queryTaxcMainByOrgIds(List<Long> orgIds) {
        return ok(enabledByOrgIds(orgIds));
    }

    public static TaxResult<Boolean> queryTaxcMainByOrgIdAndWhereJson(Long orgId, String whereJson) {
        QFilter filter = new QFilter("orgid", "=", orgId).and(new QFilter("enable", "=", "1"));
        QFilter where = whereJson == null || whereJson.trim().isEmpty() ? null : FilterBuilderUtils.buildFilter(whereJson, ENTITY);
        if (where != null) {
            filter = filter.and(where);
        }
        return ok(QueryServiceHelper.exists(ENTITY, new QFilter[]{filter}));
    }

    public static TaxResult<List<DynamicObject>> queryTaxcMainZzsByOrgId(List<Long> orgIds) {
        List<DynamicObject> mains = enabledByOrgIds(orgIds);
        mains.forEach(TaxcMainDataServiceHelper::zzsCategories);
        return ok(mains);
    }

    public static TaxResult<List<DynamicObject>> queryTaxcMainFjsfByOrgId(List<Long> orgIds) {
        return ok(enabledByOrgIds(orgIds));
    }

    public static TaxResult<List<Long>> queryTaxcMainOrgIds() {
        return ok(orgIdsOf(load(new QFilter("enable", "=", "1"))));
    }

    public static TaxResult<List<Long>> queryTaxcMainOrgIdByIsTaxpayer() {
        return ok(orgIdsOf(load(new QFilter("enable", "=", "1")).stream().filter(TaxcMainDataServiceHelper::isTaxpayer)
                .collect(Collectors.toList())));
    }

    public static TaxResult<List<Long>> queryTaxcMainOrgIdsByOrgIdsForZzs(List<Long> orgIds) {
        return ok(orgIdsOf(enabledByOrgIds(orgIds).stream().filter(m -> !zzsCategories(m).isEmpty())
                .collect(Collectors.toList())));
    }

    public static TaxResult<List<Long>> queryTaxcMainByOrgIdsAndIsTaxpayerAndIsYbnsr(List<Long> orgIds) {
        return ok(orgIdsOf(enabledByOrgIds(orgIds).stream().filter(m -> isTaxpayer(m) && isYbnsr(m))
                .collect(Collectors.toList())));
    }
}
