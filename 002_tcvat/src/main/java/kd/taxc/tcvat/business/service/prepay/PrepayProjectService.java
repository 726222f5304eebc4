/*
 * Supports picking prepayment projects and totalling their contract amounts. openProjectList turns
 * the selected output invoices into their distinct tax organisations and builds a modal list of
 * PROJECT_INFO records filtered to those organisations. getProjects and getProjectAmount then take
 * the chosen project ids: the first returns their header fields ordered by number, the second a
 * per-project sum of contract entry amounts.
 */
package kd.taxc.tcvat.business.service.prepay;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 预缴项目：项目选择、项目合同金额
 */
public class PrepayProjectService {

    private static final Log LOGGER = LogFactory.getLog(PrepayProjectService.class);

    public static final String PROJECT_INFO = "tcvat_prepay_project_info";

    private PrepayProjectService() {
    }

    /**
     * 选择发票所属纳税组织下未关闭的项目
     */
    public static ListShowParameter openProjectList(Object[] invoiceIds) {
        // Invoices are reduced to distinct orgid values, so ten invoices of one organisation give
        // a one-element list for the project filter.
        List<Long> taxOrgs = QueryServiceHelper.query("sim_vatinvoice_output_sig", "orgid", new QFilter[]{new QFilter("id", "in", Arrays.asList(invoiceIds))})
                .stream().map(o -> o.getLong("orgid")).distinct().collect(Collectors.toList());
        ListShowParameter parameter = ShowFormHelper.createShowListForm(PROJECT_INFO, false);
        // A project is listed only if its taxorg is one of the invoice organisations and its
        // projectstatus is anything other than close.
        parameter.getListFilterParameter().setFilter(new QFilter("taxorg", "in", taxOrgs).and(new QFilter("projectstatus", "!=", "close")));
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        parameter.setCaption(ResManager.loadKDString("选择预缴项目", "PrepayProjectService_0", "taxc-tcvat", new Object[0]));
        return parameter;
    }

    public static DynamicObjectCollection getProjects(List<Long> projectids) {
        return QueryServiceHelper.query(PROJECT_INFO, "id,number,name,org,taxorg,projectstatus", new QFilter[]{new QFilter("id", "in", projectids)}, "number");
    }

    /**
     * 各项目合同金额合计
     */
    public static Map<Long, Object> getProjectAmount(List<Long> projectids, String caller) {
        // Every requested id is seeded with zero first, so a project without contract lines still
        // appears with 0. The LinkedHashMap keeps the ids in the caller's order.
        Map<Long, Object> amounts = new LinkedHashMap<>();
        projectids.forEach(id -> amounts.put(id, BigDecimal.ZERO));
        DynamicObjectCollection contracts = QueryServiceHelper.query(PROJECT_INFO, "id,scontractentity.contractamount as contractamount",
                new QFilter[]{new QFilter("id", "in", projectids)});
        for (DynamicObject contract : contracts) {
            // The query returns one row per contract entry, so contract lines of 100 and 250 on
            // one project merge into 350 under that project's id.
            amounts.merge(contract.getLong("id"), contract.getBigDecimal("contractamount"), (a, b) -> ((BigDecimal) a).add((BigDecimal) b));
        }
        LOGGER.info(String.format("%s project amounts:%s", caller, amounts));
        return amounts;
    }
}
