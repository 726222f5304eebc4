/*
 * Lists an organisation's prepayment projects whose projectstatus is not "close". It returns id,
 * number, name, org and status, sorted by id ascending.
 */
package kd.taxc.tcvat.business.dao.prepay.project;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 预缴项目信息（tcvat_prepay_project_info）
 */
public class PrepayProjectDao {

    /**
     * 组织下未关闭的项目
     */
    public DynamicObjectCollection queryProjectByOrg(Long orgId) {
        QFilter filter = new QFilter("org", "=", orgId).and(new QFilter("projectstatus", "!=", "close"));
        return QueryServiceHelper.query("tcvat_prepay_project_info", "id,number,name,org,projectstatus", new QFilter[]{filter}, "id");
    }
}
