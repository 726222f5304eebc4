/*
 * Fills four summary labels with counts of organizations, grouped by VAT declaration status, for
 * the previous calendar month. The organization id list comes as JSON from the parent view's page
 * cache, so the form needs a parent that has stored "orgList". Active VAT organization-group rows
 * are first grouped by their collecting organization. Each declaration record for the month then
 * counts either once, or once per member row when its org is a collecting org.
 */
package kd.taxc.tcvat.formplugin.apphome.abstractOrganization;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Label;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.util.EmptyCheckUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;

public class abstractOrganization extends AbstractFormPlugin {

    private final static String FIELD_EFFECTDATE = "effectdate";

    private final static String FIELD_INVALIDDATE = "invaliddate";

    private final static String SELECT_FIELDS = "orgrow.orgid as orgid,orgrow.collectorg as collectorg";

    protected IPageCache getParentPageCache() {
        return(IPageCache)this.getView().getParentView().getService(IPageCache.class);
    }

    @Override
    public void afterCreateNewData(EventObject e){
        String str = getParentPageCache().get("orgList");
        List < Long > idList = new ArrayList<>();
        idList = (List<Long>)SerializationUtils.fromJsonString(str,idList.getClass());
        // A missing or empty list returns before any query, so every label keeps its designed
        // text.
        if(EmptyCheckUtils.isEmpty(idList)){
            return;
        }
        int editting = 0;
        int declared = 0;
        int other = 0;
        // The period is relative to the current time: run on any day of March, the start and end
        // dates span the whole of February.
        Date lastMonth = DateUtils.addMonth(new Date(),-1);
        String period = DateUtils.format(lastMonth,"yyyy-MM");
        if (period != null){
            QFilter filter = new QFilter("org", "in",idList);
            // 获取年，月
            Date perioddate = DateUtils.stringToDate(period, "yyyy-MM");
            Date startdate = DateUtils.getFirstDateOfMonth(perioddate);
            Date enddate = DateUtils.getLastDateOfMonth(perioddate);
            // 所属期在上月之内的申报表
            QFilter skssqq = new QFilter("skssqq",">=", startdate);
            QFilter skssqz = new QFilter("skssqz","<=", enddate);
            Date lastDateOfMonth = DateUtils.getLastDateOfMonth(lastMonth);
            Date firstDateOfMonth = DateUtils.getFirstDateOfMonth(lastMonth);
            QFilter q1 = new QFilter("status","=","2");
            // A group row is active if it has no invalid date, or if its effective-to-invalid span
            // covers the whole previous month.
            QFilter q2 = QFilter.isNull(FIELD_INVALIDDATE);
            q2 = q2.or(new QFilter(FIELD_EFFECTDATE, "<=", firstDateOfMonth).and(FIELD_INVALIDDATE,">=",lastDateOfMonth));
            QFilter q3 = new QFilter("taxtype","=","zzs");
            // 按汇总组织分组的有效增值税组织
            DynamicObjectCollection dcoll = QueryServiceHelper.query("tctb_org_group_latest", SELECT_FIELDS, new QFilter[] {q1,q2,q3});
            Map < String, List < DynamicObject >> orgMap = new HashMap < >();
            for (DynamicObject object : dcoll) {
                String collectorg = object.getString("collectorg");
                if (!orgMap.containsKey(collectorg)) {
                    List < DynamicObject > list = new ArrayList<>();
                    orgMap.put(collectorg, list);
                }
                orgMap.get(collectorg).add(object);
            }
            QFilter typeFilter = new QFilter("type","in",new String[]{"zzsybnsr","zzsxgmnsr"});
            // The org filter uses the cached ids, so only declarations of listed organizations are
            // counted.
            DynamicObjectCollection nsrxxs = QueryServiceHelper.query("tcvat_nsrxx", "id,declarestatus,org,type", new QFilter[] { filter,typeFilter,skssqq,skssqz });
            for(DynamicObject nsrxx : nsrxxs){
                String org = nsrxx.getString("org");
                String declarestatus = nsrxx.getString("declarestatus");
                List<DynamicObject> dynamicObjectList = orgMap.get(org);
                // When the record's org collects for others, its status is credited to each member
                // row. For example, a collecting org with three member rows and an "editing"
                // record adds 3 to editting; an org with no group rows adds 1.
                if(null != dynamicObjectList){
                    if("editing".equals(declarestatus)){
                        editting+=dynamicObjectList.size();
                    }else if("declared".equals(declarestatus)){
                        declared+=dynamicObjectList.size();
                    }else{
                        other+=dynamicObjectList.size();
                    }
                }else{
                    if("editing".equals(declarestatus)){
                        editting+=1;
                    }else if("declared".equals(declarestatus)){
                        declared+=1;
                    }else{
                        other+=1;
                    }
                }
            }
        }
        Label total = this.getControl("total");
        total.setText(String.valueOf(idList.size()));
        Label doing = this.getControl("doing");
        doing.setText(String.valueOf(editting));
        Label done = this.getControl("done");
        done.setText(String.valueOf(declared));
        Label unstart = this.getControl("unstart");
        // Not-started is the total minus the editing, declared and other counts. For example, 10
        // orgs with 3 editing, 4 declared and 1 other give 2, while "other" itself has no label.
        unstart.setText(String.valueOf(idList.size()-editting-declared-other));
    }
}
