/*
 * Home-page form plugin for a VAT app that chooses the current organization and caches page data
 * for other steps to read. When the form is created, it stores the organizations the user may
 * access, picks a default one, and checks it against product control. refreshCache then stores the
 * selected organization's id and works out a tax period for that organization from a tax calendar.
 * When the organization field changes, the new value is checked and may be reverted to the cached
 * one. Each change then refreshes the cache and tells the grid container on the client to reload.
 */
package kd.taxc.tcvat.formplugin.apphome;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgCheckUtil;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcvat.business.service.apphome.AppHomeService;

public class TcvatAppHomePlugin extends AbstractFormPlugin {

    /**
     * Maps month numbers 1 to 12 to the tax-calendar column names used in the query, so the
     * current month's filing-date column can be chosen.
     */
    private static Map<Integer,String> monthMap = new HashMap<>();
    static{
        monthMap.put(1, "january");
        monthMap.put(2, "february");
        monthMap.put(3, "march");
        monthMap.put(4, "april");
        monthMap.put(5, "may");
        monthMap.put(6, "june");
        monthMap.put(7, "july");
        monthMap.put(8, "august");
        monthMap.put(9, "september");
        monthMap.put(10, "october");
        monthMap.put(11, "november");
        monthMap.put(12, "december");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        //获取有权限的组织
        HasPermOrgResult hasPermOrgs = PermissionUtils.getAllPermOrgs(getView());
        List<Long> hasPermOrgList = OrgCheckUtil.hasPermOrgList(hasPermOrgs);
        // The page cache holds strings, so the id list is stored as JSON.
        getPageCache().put("orgList", SerializationUtils.toJsonString(hasPermOrgList));
        Object object = this.getModel().getValue("org");
        Long orgid = null;
        if (object == null) {
            // A default is derived from the login organization and the permitted list; a null
            // result leaves the field and cache unset.
            orgid = OrgCheckUtil.setDefaultOrg(getView(), Long.valueOf(RequestContext.get().getOrgId()), hasPermOrgList);
            if(null == orgid){
                return;
            }
            //校验登录组织是否管控
            if(OrgCheckUtil.check(this.getView(), String.valueOf(orgid), "tcvat","zzs")){
                orgid = null;
            }
        } else {
            orgid = ((DynamicObject)object).getLong("id");
        }
        this.getModel().setValue("org", orgid);
        refreshCache();
    }

    private void refreshCache(){
        //缓存当前组织
        DynamicObject org = this.getModel().getDataEntity().getDynamicObject("org");
        if (org == null) {
            getPageCache().remove("org");
            return;
        }
        getPageCache().put("org", org.getString("id"));
        // The period is cached per organization key, so the calendar lookup runs once per
        // organization for the life of the page.
        if (this.getPageCache().get("period_" + org.getPkValue()) != null) {
            return;
        }

        // 缓存税款所属期
        TaxResult<DynamicObject> result = TaxcMainDataServiceHelper.queryTaxcMainByOrgId(Long.parseLong(String.valueOf(org.getPkValue())));
        DynamicObject taxmain = result.getData();
        // Without a tax main record or a registered address, no period is cached.
        if (taxmain == null || StringUtil.isBlank(taxmain.getString("registeraddress"))) return;
        Long addressid = taxmain.getLong("registeraddress");
        Map<String, Object> provinceAndCityMap = AppHomeService.getProvinceAndCityid(addressid);
        QFilter provinceFilter = new QFilter("entryentity.provinces","=",provinceAndCityMap.get("provinceid"));
        QFilter cityFilter = new QFilter("entryentity.city","=",provinceAndCityMap.get("cityid"));
        QFilter taxtypeFilter = new QFilter("entryentity.taxtype","=","1");
        QFilter methodsFilter = new QFilter("entryentity.methods","=","2");
        Date now = new Date();
        // Date.getYear counts from 1900 and getMonth from 0, so March 2024 gives year 2024 and
        // month 3, which matches the monthMap keys.
        int year = now.getYear()+1900;
        int month = now.getMonth()+1;
        QFilter yearFilter = new QFilter("year","=",String.valueOf(year));
        DynamicObject dynamicObjects = QueryServiceHelper.queryOne("tpo_tax_calendar", "id, entryentity." + monthMap.get(month) + " as date", new QFilter[] { provinceFilter, cityFilter, taxtypeFilter, methodsFilter, yearFilter });
        // If no calendar row matches both province and city, the lookup is retried with the
        // province alone.
        if(dynamicObjects == null){
            dynamicObjects = QueryServiceHelper.queryOne("tpo_tax_calendar", "id, entryentity." + monthMap.get(month) + " as date", new QFilter[] { provinceFilter, taxtypeFilter, methodsFilter, yearFilter });
        }
        if (dynamicObjects != null){
            String datestr = dynamicObjects.getString("date");
            // The current year is combined with the stored month-day text through a localized
            // pattern, then parsed into this month's filing date.
            Date date = DateUtils.formatDateStr2(String.format(ResManager.loadKDString("%1$s年%2$s", "TcvatAppHomePlugin_0", "taxc-tcvat", new Object[0]), year,datestr));
            String period;
            // After this month's filing date, the period is the current month. Up to and on that
            // date, it is the previous month, because that month is still being filed.
            if (now.after(date)){
                period = DateUtils.formatMonth(now);
            }else {
                period = DateUtils.getLastMonthFirstDateStr("yyyy-MM");
            }
            getPageCache().put("period_" + org.getPkValue(), period);
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        if("org".equals(e.getProperty().getName())){
            //更换当前组织
            ChangeData[] changeData = e.getChangeSet();
            if (changeData != null && changeData.length > 0) {
                DynamicObject newOrg = (DynamicObject)changeData[0].getNewValue();
                // A cleared field is filled again with the last cached organization id.
                if(null == newOrg){
                    getView().getModel().setValue("org", getPageCache().get("org"));
                    return;
                }
                String neworgid = newOrg.getString("id");
                String appid = this.getView().getFormShowParameter().getAppId();
                //校验当前组织是否管控该产品
                if(OrgCheckUtil.check(this.getView(), neworgid, appid,"zzs")){
                    getView().getModel().setValue("org", getPageCache().get("org"));
                }
            }

            // This runs even after a revert, so the cache and view follow whatever value the field
            // now holds.
            refreshCache();
            refreshView();
        }
    }

    /**
     * 刷新页面
     */
    private void refreshView(){
        IClientViewProxy proxy = (IClientViewProxy) getView().getService(IClientViewProxy.class);
        Map<String,Object> dataMap = new HashMap<>();
        // The empty map is passed as the argument of the client-side "trigger" method on the grid
        // container.
        proxy.invokeControlMethod("gridcontainerap", "trigger", new Object[]{dataMap});
    }

    @Override
    public void customEvent(CustomEventArgs e) {
        // The grid container can also ask for this refresh through a custom event.
        if ("refreshFromGridContainer".equals(e.getKey()))
            refreshView();
    }
}
