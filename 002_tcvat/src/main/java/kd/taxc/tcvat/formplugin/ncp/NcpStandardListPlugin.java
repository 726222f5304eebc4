/*
 * A list plugin that limits the organisation picker to tax main organisations and picks a default
 * for the useorg.id common filter. It uses the current organisation when it is a tax main
 * organisation. Otherwise it uses the first permitted taxpayer organisation that passes the page
 * check for tcvat_ncpkc_standard. If one is found, it is cached as "createOrg" and an "init" flag
 * stops later init calls from recomputing it. If none is found, the create and manage toolbar
 * buttons are hidden.
 */
package kd.taxc.tcvat.formplugin.ncp;

import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.filter.FilterColumn;
import kd.bos.form.events.FilterContainerInitArgs;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;
import kd.taxc.bdtaxr.common.dto.TaxResult;
import kd.taxc.bdtaxr.common.helper.TaxcCombineDataServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.tcvat.common.util.ZzsOrgCheckUtil;

public class NcpStandardListPlugin extends AbstractListPlugin {
    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        super.filterContainerBeforeF7Select(args);
        // Only the bos_org picker is filtered, and it keeps just the ids returned by
        // queryTaxcMainOrgIds.
        if("bos_org".equals(args.getRefEntityId())){
            TaxResult<List<Long>> listTaxResult = TaxcMainDataServiceHelper.queryTaxcMainOrgIds();
            args.getCustomQFilters().add(new QFilter("id","in",listTaxResult.getData()));
        }
    }

    /**
     * 重写高级条件过滤面板生成方法产生针对高级过滤条件的二次处理
     */
    @Override
    public void filterContainerInit(FilterContainerInitArgs args) {
        super.filterContainerInit(args);
        List<FilterColumn> cmmFilters = args.getCommonFilterColumns();
        for (FilterColumn cmmFilter : cmmFilters) {
            String fieldName = cmmFilter.getFieldName();
            if("useorg.id".equals(fieldName)){

                // The "init" flag is written only once a default has been found, so a page with no
                // usable organisation runs the search again on each filter init.
                if(StringUtils.isNotBlank(this.getPageCache().get("init"))){
                    return;
                }
                Long orgid=null;
                // The default is cleared first, so a failed lookup leaves the filter empty instead
                // of keeping a stale value.
                cmmFilter.setDefaultValue(null);
                //获取默认组织信息
                long orgId = RequestContext.get().getOrgId();
                TaxResult<Boolean> taxcMainByOrgId = TaxcMainDataServiceHelper.isTaxcMainByOrgId(orgId);
                if(!Boolean.TRUE.equals(taxcMainByOrgId.getData())) {
                    //获取有权限的一般纳税人的税务组织
                    TaxResult<List<Long>> orgIdTaxResult = TaxcCombineDataServiceHelper.queryTaxcMainOrgIdByIsTaxpayerWithPerm(RequestContext.get().getCurrUserId());
                    //判断有无维护过相应页面权限
                    String s = "tcvat_ncpkc_standard";
                    List<Long> orgIdList = orgIdTaxResult.getData();
                    // Order matters: the first id whose checkOrg message is blank wins, and the
                    // rest are not checked.
                    for (Long id : orgIdList) {
                        String failInfo = ZzsOrgCheckUtil.checkOrg(id.toString(), s);
                        if (StringUtils.isBlank(failInfo)) {
                            orgid = id;
                            break;
                        }
                    }
                }else {
                    orgid=orgId;
                }
                // A null orgid means neither the current organisation nor any permitted candidate
                // qualified.
                if(orgid!=null){
                    this.getPageCache().put("createOrg", orgid.toString());
                    cmmFilter.setDefaultValue(orgid.toString());
                    this.getPageCache().put("init", "1");
                }else {
                    this.getView().setVisible(Boolean.FALSE,"tblnew","tbldel","tbldisable","tblassign","bar_manage");
                }

            }
        }
    }
}
