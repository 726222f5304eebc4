/*
 * Configures rule access lookup for the "tcvat_ncp_product_rule" entity, selecting all of its
 * sub-fields. queryMatchAccessConfig returns an org's private configurations followed by public
 * ones. The public ones are those whose ids appear in the sharing plan rows and whose rule type is
 * "public". buildEnableQfilter adds enable, status and billstatus conditions only for fields the
 * entity really defines, so the same query works for entities that lack some of them.
 */
package kd.taxc.tcvat.business.dynamicrow.ncp.hyncpsl.hyncpsl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.taxc.bdtaxr.business.rule.impl.AbstractRuleAccessConfigService;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

import org.apache.commons.lang3.ObjectUtils;

public class TcvatNcpDraftAccessConfigBusiness extends AbstractRuleAccessConfigService {
    public TcvatNcpDraftAccessConfigBusiness() {
        this.accessConfigEntityName = "tcvat_ncp_product_rule";
        this.accessConfigSelectFields = MetadataUtil.getAllSubFieldString(this.accessConfigEntityName);
    }

    /**
     * Returns between zero and three filters. Each field is checked on the metadata of the given
     * entity number, so an entity with none of the three fields yields an empty list and no state
     * restriction.
     */
    protected List<QFilter> buildEnableQfilter(String entityNumber) {
        List<QFilter> list = new ArrayList(2);
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);
        IDataEntityProperty enableProperty = mainEntityType.findProperty("enable");
        IDataEntityProperty statusProperty = mainEntityType.findProperty("status");
        IDataEntityProperty billstatusProperty = mainEntityType.findProperty("billstatus");
        // A property counts as present only if it is found and has a non-blank alias; otherwise
        // filtering on that field is skipped.
        if (ObjectUtils.isNotEmpty(enableProperty) && StringUtil.isNotBlank(enableProperty.getAlias())) {
            list.add(new QFilter("enable", "=", '1'));
        }

        if (ObjectUtils.isNotEmpty(statusProperty) && StringUtil.isNotBlank(statusProperty.getAlias())) {
            list.add(new QFilter("status", "=", "A"));
        }

        if (ObjectUtils.isNotEmpty(billstatusProperty) && StringUtil.isNotBlank(billstatusProperty.getAlias())) {
            list.add(new QFilter("billstatus", "=", "A"));
        }

        return list;
    }

    @Override
    protected List<DynamicObject> querySharingPlanAccessConfig(Long orgId, QFilter sharingPlanWhereFilter) {
        List<DynamicObject> list = new ArrayList();
        // With no sharing plan entity name set, no sharing query is run and an empty list comes
        // back, so queryMatchAccessConfig then returns only private configurations.
        if (StringUtil.isBlank(this.sharingplanEntityName)) {
            return list;
        } else {
            return super.querySharingPlanAccessConfig(orgId, sharingPlanWhereFilter);
        }
    }

    /**
     * The result lists the private configurations first, then any loaded public ones. An org with
     * neither gets an empty list, never null.
     */
    public List<DynamicObject> queryMatchAccessConfig(Long orgId, QFilter accessWhereFilter, QFilter sharingPlanWhereFilter) {
        List<DynamicObject> allAccessConfigList = new ArrayList();
        List<DynamicObject> privateAccessConfigList = this.queryPrivateAccessConfig(orgId, accessWhereFilter);
        allAccessConfigList.addAll(privateAccessConfigList);
        List<DynamicObject> sharingPlanList = this.querySharingPlanAccessConfig(orgId, sharingPlanWhereFilter);
        // Each sharing plan row contributes the rule id stored in its sharingPlan_Rule field;
        // these ids drive the public load below.
        List<Long> publicAccessProjectIds = (List)sharingPlanList.stream().map((o) -> {
            return o.getLong(sharingPlan_Rule);
        }).collect(Collectors.toList());
        // With no referenced rule ids, the public load is skipped entirely.
        if (ObjectUtils.isNotEmpty(publicAccessProjectIds)) {
            List<DynamicObject> publicAccessConfigList = new ArrayList();
            QFilter accessIdQ = new QFilter("id", "in", publicAccessProjectIds);
            QFilter publicFilter = new QFilter(accessConfig_RuleType, "=", "public");
            List<QFilter> list = this.buildEnableQfilter(this.accessConfigEntityName);
            // The enable and state conditions are chained onto the id filter, so they apply to the
            // public rows only.
            list.stream().forEach((o) -> {
                accessIdQ.and(o);
            });
            // Both filters must hold: the id must be among the shared rule ids and the rule type
            // must be "public".
            DynamicObject[] collection = BusinessDataServiceHelper.load(this.accessConfigEntityName, this.accessConfigSelectFields, new QFilter[]{accessIdQ, publicFilter});
            if (ObjectUtils.isNotEmpty(collection)) {
                Collections.addAll(publicAccessConfigList, collection);
                allAccessConfigList.addAll(publicAccessConfigList);
            }
        }

        return allAccessConfigList;
    }
}
