/*
 * Finds the jzjt qualification filings of an organisation whose validity range overlaps a period,
 * optionally limited to one jmxmmc project. Both queries share the filters from buildFilters and
 * sort by bayxqq.
 */
package kd.taxc.tcvat.business.dao.jzjt;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.tcvat.common.dto.jzjt.JzjtDto;

/**
 * 即征即退资格备案：备案项目（jmxmmc）与备案有效期（bayxqq ~ bayxqz）
 */
public class QualityFillingDao {

    public static final String ENTITY = "tcvat_jzjt_filing";
    private static final String FIELDS = "id,org,jmxmmc,bayxqq,bayxqz,billstatus";

    /**
     * 组织在期间内有效的已审核备案
     */
    public DynamicObjectCollection queryFillingByOrgAndDate(JzjtDto jzjtDto) {
        return QueryServiceHelper.query(ENTITY, FIELDS, buildFilters(jzjtDto).toArray(new QFilter[0]), "bayxqq");
    }

    public DynamicObjectCollection queryFillingByOrgAndDateAndJmxmmc(JzjtDto jzjtDto) {
        List<QFilter> filters = buildFilters(jzjtDto);
        filters.add(new QFilter("jmxmmc", "=", jzjtDto.getJmxmmcid()));
        return QueryServiceHelper.query(ENTITY, FIELDS, filters.toArray(new QFilter[0]), "bayxqq");
    }

    /**
     * Overlap test: a filing valid from day 1 to day 20 matches a period from day 15 to day 31,
     * because 1 ≤ 31 and 20 ≥ 15.
     */
    private List<QFilter> buildFilters(JzjtDto jzjtDto) {
        List<QFilter> filters = new ArrayList<>(4);
        filters.add(new QFilter("org", "=", jzjtDto.getOrgId()));
        filters.add(new QFilter("bayxqq", "<=", jzjtDto.getEndDate()));
        filters.add(new QFilter("bayxqz", ">=", jzjtDto.getStartDate()));
        // When the DTO carries no bill status, "C" is used.
        filters.add(new QFilter("billstatus", "=", jzjtDto.getBillStatus() == null ? "C" : jzjtDto.getBillStatus()));
        return filters;
    }
}
