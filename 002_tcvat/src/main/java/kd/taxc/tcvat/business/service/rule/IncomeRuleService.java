/*
 * Works out which tax rates and taxation methods an income rule may choose, based on the selected
 * tpo_tcvat_taxrateentry records. megerTaxBusinessType loads those records with their entries.
 * getTaxRateList and getTaxActionList then keep only the values common to every record among the
 * entries that apply to the taxpayer type. getTaxActionList also adds the export taxation numbers
 * when exporting, and getTaxRateNumberFilter turns a comma-separated rate list into a filter.
 * validateEntityEmpty reports whether none of the three data-source entries has a table set.
 */
package kd.taxc.tcvat.business.service.rule;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

import org.apache.commons.lang.StringUtils;

/**
 * 收入规则：按所选增值税开票业务（tpo_tcvat_taxrateentry）确定可选税率与计税方法
 */
public class IncomeRuleService {

    /**
     * These taxation numbers are appended to the method list when exporting, and they also allow
     * the zero rate in getTaxRateNumberFilter.
     */
    public static final List<String> export_taxation = Collections.unmodifiableList(Arrays.asList("Export_02", "Export_01"));

    private static final String BUSINESS_TYPE = "tpo_tcvat_taxrateentry";
    private static final String MS = "MS";
    private static final String ZERO_RATE = "0%";

    /**
     * Accepts a Boolean, or text that is 1 or true in any letter case. Null and every other value
     * count as not exporting.
     */
    public boolean isExporting(Object exporting) {
        if (exporting instanceof Boolean) {
            return (Boolean) exporting;
        }
        return exporting != null && ("1".equals(exporting.toString()) || "true".equalsIgnoreCase(exporting.toString()));
    }

    /**
     * 可选税率；免税或出口时可选 0%
     */
    public QFilter getTaxRateNumberFilter(String taxratestr, DynamicObject taxation) {
        // taxratestr must not be null. Parts are not trimmed, so 13%,9% gives the numbers 13% and
        // 9%, while 13%, 9% keeps a leading space on the second part.
        QFilter filter = new QFilter("number", "in", Arrays.asList(taxratestr.split(",")));
        if (taxation != null && (MS.equals(taxation.getString("number")) || export_taxation.contains(taxation.getString("number")))) {
            // With taxation MS or one of the export numbers, 0% is offered as an alternative even
            // when it is absent from taxratestr.
            filter.or(new QFilter("number", "=", ZERO_RATE));
        }
        return filter;
    }

    /**
     * 所选开票业务：id -> 开票业务（含税率、计税方法分录）
     */
    public Map<String, DynamicObject> megerTaxBusinessType(ListSelectedRowCollection listSelectedRows, String orgId, String taxPayerType) {
        List<Object> ids = new ArrayList<>(listSelectedRows.size());
        for (ListSelectedRow row : listSelectedRows) {
            ids.add(row.getPrimaryKeyValue());
        }
        DynamicObject[] businessTypes = BusinessDataServiceHelper.load(BUSINESS_TYPE,
                "id,number,name,mergecode,entryentity.taxpayertype,entryentity.taxrate,entryentity.taxation",
                new QFilter[]{new QFilter("id", "in", ids)});
        // Keyed by id as a string, in load order. The orgId and taxPayerType arguments do not
        // affect the result.
        Map<String, DynamicObject> result = new LinkedHashMap<>();
        for (DynamicObject businessType : businessTypes) {
            result.put(businessType.getString("id"), businessType);
        }
        return result;
    }

    /**
     * 各开票业务在该纳税人类型下税率的交集
     */
    public List<String> getTaxRateList(Map<String, DynamicObject> taxrates, String taxPayerType) {
        return intersect(taxrates, taxPayerType, entry -> number(entry.get("taxrate")));
    }

    /**
     * 各开票业务在该纳税人类型下计税方法的交集；跨境时加出口计税方法
     */
    public List<String> getTaxActionList(Map<String, DynamicObject> taxrates, String taxPayerType, Object exporting) {
        // The common methods come first in encounter order, and the export numbers are appended
        // only when not already present.
        List<String> actions = intersect(taxrates, taxPayerType, entry -> number(entry.get("taxation")));
        if (isExporting(exporting)) {
            for (String export : export_taxation) {
                if (!actions.contains(export)) {
                    actions.add(export);
                }
            }
        }
        return actions;
    }

    /**
     * 三个取数分录都没有配置数据源时不能保存
     */
    public boolean validateEntityEmpty(DynamicObjectCollection invoiceEntity, DynamicObjectCollection entryEntity, DynamicObjectCollection entryEntity1) {
        // Returns true only when all three collections count as empty. A collection counts as
        // empty when it is null, or when every entry has the table property with a null value. An
        // entry lacking the property therefore counts as configured.
        return noTable(invoiceEntity, "table12") && noTable(entryEntity, "table") && noTable(entryEntity1, "table1");
    }

    private boolean noTable(DynamicObjectCollection entries, String tableKey) {
        if (entries == null) {
            return true;
        }
        for (DynamicObject entry : entries) {
            if (!entry.containsProperty(tableKey) || entry.get(tableKey) != null) {
                return false;
            }
        }
        return true;
    }

    private List<String> intersect(Map<String, DynamicObject> businessTypes, String taxPayerType, Function<DynamicObject, String> value) {
        // Null means no business type has been seen yet, so the first record's values seed the
        // result instead of being intersected with an empty set. For example, rates {13%, 9%} and
        // {9%, 6%} give [9%], and an empty map gives an empty list.
        Set<String> result = null;
        for (DynamicObject businessType : businessTypes.values()) {
            Set<String> values = new LinkedHashSet<>();
            for (DynamicObject entry : businessType.getDynamicObjectCollection("entryentity")) {
                String type = entry.getString("taxpayertype");
                // An entry applies when its taxpayertype is blank, when no taxpayer type was
                // given, when it matches exactly, or when it matches after zzs is put in front.
                // For example, an entry type A applies to the requested type zzsA.
                if (StringUtils.isBlank(type) || taxPayerType == null || taxPayerType.equals(type) || taxPayerType.equals("zzs" + type)) {
                    String v = value.apply(entry);
                    if (StringUtils.isNotBlank(v)) {
                        values.add(v);
                    }
                }
            }
            if (result == null) {
                result = values;
            } else {
                result.retainAll(values);
            }
        }
        return result == null ? new ArrayList<>() : new ArrayList<>(result);
    }

    private String number(Object value) {
        // Reference values yield their number field and plain values their string form, so both
        // field kinds compare as text.
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getString("number");
        }
        return value == null ? null : value.toString();
    }
}
