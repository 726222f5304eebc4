/*
 * Both hooks rely on queryTaxpayers, which asks JzjtService for the general-taxpayer organizations
 * the current user may access for this list's bill form and app. filterContainerInit rebuilds the
 * options of the org.name common filter from that result and picks a default. setFilter limits the
 * list rows to the same org ids. The query runs again on each hook call.
 */
package kd.taxc.tcvat.formplugin.taxrefund;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.filter.CommonFilterColumn;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.ComboItem;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.taxc.tcvat.business.service.jzjt.JzjtService;

/**
 * 留抵退税列表的基类：组织过滤只列出有权限的增值税一般纳税人，默认登录组织，列表数据限于这些组织
 */
public abstract class AbstractRefundListPlugin extends AbstractListPlugin {

    protected static final String ORG_FILTER_FIELD = "org.name";

    private final JzjtService jzjtService = new JzjtService();

    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<DynamicObject> taxpayers = queryTaxpayers();
        // Ids are collected into a set for the membership test on the login organization below.
        Set<Long> orgIdSet = taxpayers.stream().map(o -> o.getLong("orgid.id")).collect(Collectors.toSet());
        for (FilterColumn column : args.getCommonFilterColumns()) {
            // Only the common filter column for org.name is changed; other columns keep their
            // options.
            if (!ORG_FILTER_FIELD.equals(column.getFieldName()) || !(column instanceof CommonFilterColumn)) {
                continue;
            }
            CommonFilterColumn orgColumn = (CommonFilterColumn) column;
            List<ComboItem> comboItems = jzjtService.buildOrgComboItems(orgColumn.getComboItems(), taxpayers, orgIdSet);
            orgColumn.setComboItems(comboItems);
            long orgId = RequestContext.get().getOrgId();
            // The default is the login organization when it is a permitted taxpayer, otherwise the
            // first returned taxpayer. With an empty result no default is set.
            if (orgIdSet.contains(orgId)) {
                column.setDefaultValue(String.valueOf(orgId));
            } else if (!taxpayers.isEmpty()) {
                column.setDefaultValue(String.valueOf(taxpayers.get(0).getLong("orgid.id")));
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        List<Long> orgIds = queryTaxpayers().stream().map(o -> o.getLong("orgid.id")).collect(Collectors.toList());
        // The condition is added alongside the existing filters, so rows must also match this org
        // restriction.
        e.getQFilters().add(new QFilter("org", "in", orgIds));
    }

    protected List<DynamicObject> queryTaxpayers() {
        long userId = RequestContext.get().getCurrUserId();
        String entityId = ((ListView) this.getView()).getBillFormId();
        String appId = this.getView().getFormShowParameter().getAppId();
        return jzjtService.queryYbnsrOrgIdsWithPerm(userId, appId, entityId);
    }
}
