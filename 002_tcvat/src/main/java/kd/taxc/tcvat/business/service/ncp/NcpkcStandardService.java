/*
 * Validates agricultural product deduction standards before they are saved, and looks up the
 * standard in effect for a product on a given date. The save check runs in a fixed order and stops
 * at the first failure: date order, then first-level tax office, then DAO queries for a
 * time-overlapping or unit-conflicting standard. Each check returns a localized error message, or
 * null when it passes. All reads go through the one DAO instance held in a field.
 */
package kd.taxc.tcvat.business.service.ncp;

import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.bastax.taxcorgan.TaxcOrganDataServiceHelper;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.dao.ncp.NcpkcStandardDao;
import kd.taxc.tcvat.common.dto.ncp.NcpkcStandardDto;

import org.apache.commons.lang3.ObjectUtils;

/**
 *农产品扣除标准业务插件服务
 */
public class NcpkcStandardService {
    private NcpkcStandardDao ncpkcStandardDao = new NcpkcStandardDao();

    /**
     * 保存前校验
     */
    public String checkSave(NcpkcStandardDto dto) {
        Long orgId = dto.getOrgId();
        Long taxofficeId = dto.getTaxoffice();
        String ncphdkcff = dto.getNcphdkcff();
        Long cpmcId = dto.getCpmc();
        Long hyncpmcId = dto.getHyncpmc();
        Long unitId = dto.getUnit();
        Date startDate = dto.getStartDate();
        Date endDate = dto.getEndDate();
        Long pkValue = dto.getPkValue();
        // Returns null here without checking anything when any required field is missing, so
        // callers must not treat null as proof that every check ran. This guard also lets the
        // later comparison with unitId unbox it without a null risk.
        if (ObjectUtils.anyNull(orgId, taxofficeId, ncphdkcff, cpmcId, hyncpmcId, unitId, startDate)) {
            return null;
        }

        String errMsg = checkDate(startDate, endDate);
        if (StringUtils.isNotBlank(errMsg)) {
            return errMsg;
        }
        // 校验税务机关是否为1级
        errMsg = checkTaxOfficeIsLevelOne(taxofficeId);
        if (StringUtils.isNotBlank(errMsg)) {
            return errMsg;
        }

        //判断该 成本计算方法、特定农产品名称、 行业适用产品名称、税务机关 相同的标准 是否存在 时间上重复的
        QFilter orgFilter = new QFilter("useorg", "=", orgId);
        QFilter taxofficeFilter = new QFilter("taxoffice", "=", taxofficeId);
        QFilter ncphdkcffFilter = new QFilter("ncphdkcff", "=", ncphdkcff);
        QFilter cpmcFilter = new QFilter("cpmc", "=", cpmcId);
        QFilter hyncpmcFilter = new QFilter("hyncpmc", "=", hyncpmcId);
        // Excludes the record being edited, so re-saving a standard does not report a conflict
        // with itself.
        QFilter idFilter = new QFilter("id", "!=", pkValue);
        // An existing standard overlaps when it is open-ended or ends on or after the new start,
        // and, if the new standard has an end, starts on or before that end. For example, an
        // open-ended standard starting on day 10 overlaps a new range from day 1 to day 15,
        // because 10 <= 15.
        QFilter overlapFilter = new QFilter("enddate", "is null", null).or("enddate", ">=", startDate);
        if (endDate != null) {
            overlapFilter = overlapFilter.and(new QFilter("startdate", "<=", endDate));
        }
        DynamicObject object = ncpkcStandardDao.queryOneNcpkcStandardData(new QFilter[]{orgFilter, taxofficeFilter, ncphdkcffFilter, cpmcFilter, hyncpmcFilter, idFilter, overlapFilter});
        if (object == null) {
            // When nothing overlaps, falls back to any standard with the same keys. That record
            // still goes through the time-repeat check below and the unit comparison.
            object = ncpkcStandardDao.queryOneNcpkcStandardData(new QFilter[]{orgFilter, taxofficeFilter, ncphdkcffFilter, cpmcFilter, hyncpmcFilter, idFilter});
        }
        if (object != null) {
            Date enddate = object.getDate("enddate");
            Date startdate = object.getDate("startdate");
            if (!DateUtils.checkTimeRepeat(startdate, enddate, startDate, endDate)) {
                return String.format(ResManager.loadKDString("当前扣除标准与编码为“%s”的扣除标准重复，请修改。", "NcpkcStandardService_0", "taxc-tcvat", new Object[0]), object.getString("number"));
            }
            // The unit field is read as a primitive long and compared by value with the unboxed
            // unitId.
            long unitid = object.getLong("unitId");
            if (unitid != unitId) {
                return String.format(ResManager.loadKDString("计量单位与 “%s”扣除标准不一致，请修改。", "NcpkcStandardService_1", "taxc-tcvat", new Object[0]), object.getString("number"));
            }
        } else {
            // 判断相同行业适用产品名称下是否存在计量单位不一致的标准
            object = ncpkcStandardDao.queryOneNcpkcStandardData(new QFilter[]{hyncpmcFilter, new QFilter("unit", "!=", unitId), idFilter});
            if (object != null) {
                return String.format(ResManager.loadKDString("计量单位与 “%s”扣除标准不一致，请修改。", "NcpkcStandardService_1", "taxc-tcvat", new Object[0]), object.getString("number"));
            }
        }
        return null;
    }

    /**
     * 校验日期
     */
    public String checkDate(Date startDate, Date endDate) {
        // Equal start and end dates pass, and a missing date on either side skips the check.
        if (endDate != null && startDate != null && endDate.before(startDate)) {
            return ResManager.loadKDString("有效期止日期小于有效期起日期，请修改", "NcpkcStandardService_2", "taxc-tcvat", new Object[0]);
        }
        return null;
    }

    /**
     * 校验税务机关必须是1级
     */
    public String checkTaxOfficeIsLevelOne(Long taxOfficeId) {
        TaxResult<List<Long>> listTaxResult = TaxcOrganDataServiceHelper.queryFirstLevelTaxcOrganIds();
        List<Long> data = listTaxResult.getData();
        // If the service returns no list, the check passes rather than failing.
        if (data != null && !data.contains(taxOfficeId)) {
            return ResManager.loadKDString("税务机关维护错误，请维护一级税务机关。", "NcpkcStandardService_3", "taxc-tcvat", new Object[0]);
        }

        return null;
    }

    /**
     * 校验特定农产品名称是否已经存在
     */
    public boolean existsProductName(List<QFilter> qFilterList) {
        // The filters are passed to the DAO unchanged, so the caller decides which fields define
        // "already exists".
        return this.ncpkcStandardDao.existsProductName(qFilterList.toArray(new QFilter[0]));
    }

    /**
     * 校验行业适用产品名称是否已经存在
     */
    public boolean existsHyncpName(List<QFilter> qFilterList) {
        return this.ncpkcStandardDao.existsHyncpName(qFilterList.toArray(new QFilter[0]));
    }

    /**
     * 根据特定农产品名称和日期获取一条有效的扣除标准
     */
    public DynamicObject queryNcpkcStandardDataByCpmcIdAndDate(Long orgId, Long cpmcId, Date now) {
        if (cpmcId == null) {
            return null;
        }
        QFilter orgFilter = new QFilter("useorg", "=", orgId);
        // Both bounds are inclusive: a standard is valid from its start date through its end date,
        // and with no end date it stays valid indefinitely. If several standards match, the DAO's
        // single-record query decides which one is returned.
        QFilter dateFilter = new QFilter("startdate", "<=", now).and(new QFilter("enddate","is null",null).or("enddate", ">=",now));
        QFilter cpmcFilter = new QFilter("cpmc", "=", cpmcId);
        return ncpkcStandardDao.queryOneNcpkcStandardData(new QFilter[]{orgFilter, cpmcFilter, dateFilter});
    }

    /**
     * 根据行业适用产品名称和日期获取一条有效的扣除标准
     */
    public DynamicObject queryNcpkcStandardDataByNyncpIdAndDate(Long orgId, Long hyncpId, Date now) {
        // Returns null for a missing id without querying. Otherwise the query matches the industry
        // product name field, with the same org and inclusive date window as the lookup by
        // specific product name.
        if (hyncpId == null) {
            return null;
        }
        QFilter orgFilter = new QFilter("useorg", "=", orgId);
        QFilter dateFilter = new QFilter("startdate", "<=", now).and(new QFilter("enddate","is null",null).or("enddate", ">=",now));
        QFilter cpmcFilter = new QFilter("hyncpmc", "=", hyncpId);
        return ncpkcStandardDao.queryOneNcpkcStandardData(new QFilter[]{orgFilter, cpmcFilter, dateFilter});
    }
}
