/*
 * Supplies the configurations of entity tcvat_ncp_rule that apply to an organization. Its own
 * configs come from the superclass's private query. Shared ones are found through sharing plans:
 * their rule ids are loaded as configs of rule type public that also pass the enable filters built
 * here. Both lists are appended into one result, private first, without merging, so a config
 * returned by both queries appears twice. The sharing-plan step returns nothing whenever no
 * sharing-plan entity name is set.
 */
package kd.taxc.tcvat.business.dynamicrow.ncp.hyncpsl.sjgdg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.taxc.bdtaxr.business.rule.impl.AbstractRuleAccessConfigService;
import kd.taxc.bdtaxr.common.util.metadata.MetadataUtil;
import kd.taxc.bdtaxr.common.util.string.StringUtil;

import org.apache.commons.lang3.ObjectUtils;

/**
 * 描述：农产品取数配置业务服务
 */
public class TcvatNcpSjgDraftAccessConfigBusiness extends AbstractRuleAccessConfigService {


    public TcvatNcpSjgDraftAccessConfigBusiness() {
        this.accessConfigEntityName = "tcvat_ncp_rule";

        // The select field list is built from the entity's metadata once, at construction, and
        // reused for every load.
        this.accessConfigSelectFields = MetadataUtil.getAllSubFieldString(this.accessConfigEntityName);
    }


    /**
     * 构建生效状态，取数配置启用，数据状态，单据状态为有效，原料分类为sjg
     */
    protected List<QFilter> buildEnableQfilter(String entityNumber) {
        // Each condition is added only when the entity's metadata has that property with a
        // non-blank alias, so an entity lacking, say, billstatus gets no billstatus condition.
        // With none of the four present the list is empty and no status filtering happens.
        List<QFilter> list = new ArrayList<>(2);
        MainEntityType mainEntityType = MetadataServiceHelper.getDataEntityType(entityNumber);

        IDataEntityProperty enableProperty = mainEntityType.findProperty("enable");
        IDataEntityProperty statusProperty = mainEntityType.findProperty("status");
        IDataEntityProperty billstatusProperty = mainEntityType.findProperty("billstatus");
        IDataEntityProperty ylflProperty = mainEntityType.findProperty("ylfl");

        // enable is compared with the character '1', while status and billstatus must equal "A"
        // and ylfl must equal "sjg".
        if (ObjectUtils.isNotEmpty(enableProperty) && StringUtil.isNotBlank(enableProperty.getAlias())) {
            list.add(new QFilter("enable", QCP.equals, Character.valueOf('1')));
        }
        if (ObjectUtils.isNotEmpty(statusProperty) && StringUtil.isNotBlank(statusProperty.getAlias())) {
            list.add(new QFilter("status", QCP.equals, "A"));
        }
        if (ObjectUtils.isNotEmpty(billstatusProperty) && StringUtil.isNotBlank(billstatusProperty.getAlias())) {
            list.add(new QFilter("billstatus", QCP.equals, "A"));
        }
        if (ObjectUtils.isNotEmpty(ylflProperty) && StringUtil.isNotBlank(ylflProperty.getAlias())) {
            list.add(new QFilter("ylfl", QCP.equals, "sjg"));
        }

        return list;
    }

    @Override
    protected List<DynamicObject> querySharingPlanAccessConfig(Long orgId, QFilter sharingPlanWhereFilter) {
        List<DynamicObject> list = new ArrayList<>();

        // Without a sharing-plan entity name there is nothing to look up, so an empty list is
        // returned instead of calling the superclass query.
        if (StringUtil.isBlank(this.sharingplanEntityName)) {
            return list;
        }

        return super.querySharingPlanAccessConfig(orgId, sharingPlanWhereFilter);
    }

    /**
     * accessWhereFilter applies only to the private query and sharingPlanWhereFilter only to the
     * sharing-plan query. The shared configs themselves are narrowed only by id, rule type and the
     * enable filters.
     */
    public List<DynamicObject> queryMatchAccessConfig(Long orgId, QFilter accessWhereFilter, QFilter sharingPlanWhereFilter) {
        List<DynamicObject> allAccessConfigList = new ArrayList<>();

        /**
         * 本体查询
         */
        List<DynamicObject> accessConfigList = queryPrivateAccessConfig(orgId, accessWhereFilter);
        allAccessConfigList.addAll(accessConfigList);

        /**
         * 共享查询
         */
        List<DynamicObject> sharingPlanList = querySharingPlanAccessConfig(orgId, sharingPlanWhereFilter);

        // Each sharing plan row points at one config through its rule field; these ids, which may
        // repeat, drive the second load.
        List<Long> publicAccessProjectIds = sharingPlanList.stream()
                .map(o -> o.getLong(sharingPlan_Rule))
                .collect(Collectors.toList());

        // An empty id list skips the second load entirely, leaving only the private configs.
        if (ObjectUtils.isNotEmpty(publicAccessProjectIds)) {
            List<DynamicObject> publicAccessConfigList = new ArrayList<>();

            QFilter accessIdQ = new QFilter("id", QCP.in, publicAccessProjectIds);
            QFilter publicFilter = new QFilter(accessConfig_RuleType, QCP.equals, "public");

            // Each enable filter is passed to accessIdQ.and, and accessIdQ is then used as the
            // first filter of the load, next to the public rule-type filter.
            List<QFilter> list = buildEnableQfilter(accessConfigEntityName);
            list.stream().forEach(o -> accessIdQ.and(o));

            DynamicObject[] collection = BusinessDataServiceHelper.load(
                    accessConfigEntityName,
                    this.accessConfigSelectFields,
                    new QFilter[]{accessIdQ, publicFilter});

            // A null or empty load result adds nothing to the combined list.
            if (ObjectUtils.isNotEmpty(collection)) {
                Collections.addAll(publicAccessConfigList, collection);
                allAccessConfigList.addAll(publicAccessConfigList);
            }
        }

        return allAccessConfigList;
    }
}
