/*
 * A list plugin for the declare-report multi-query page that opens the declare page for the
 * "ncpdg" template. When a row is opened, it adds that row's hyncpmcid id to the page parameters.
 * The "new" operation opens a blank declare page with the query type it derives. Only
 * "viewflowchart" is passed on to the parent handler. Every operation ends by refreshing the
 * billlistap list.
 */
package kd.taxc.tcvat.formplugin.ncp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.list.BillList;
import kd.taxc.bdtaxr.common.enums.MultiTableEnum;
import kd.taxc.bdtaxr.formplugin.taxdeclare.AbstractDeclareReportMultiQueryListPlugin;

public class NcpQuantityMultiQueryListPlugin extends AbstractDeclareReportMultiQueryListPlugin {

    @Override
    protected void setExtendCustomParams(Map<String, Object> customParams, DynamicObject object) {
    }

    @Override
    public String getModelNumber() {
        return MultiTableEnum.TSD001.getModel();
    }

    @Override
    protected List<String> getTemplateTypeList() {
        List<String> types = new ArrayList<>();
        // The only template type this list offers.
        types.add("ncpdg");
        return types;
    }

    @Override
    protected void showDeclarePage(String type, Map<String, Object> customParams, String declarestatus, DynamicObject object){
        // The object is null when the page is opened from "new", so no hyncpmcid is added in that
        // case.
        if(null!=object){
            customParams.put("hyncpmcid",object.getDynamicObject("hyncpmcid").getString("id"));
        }
        super.showDeclarePage(type, customParams,declarestatus,object);
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs evt) {
        String operateKey = evt.getOperateKey();
        if ("new".equals(operateKey)) {
            String querytype = getQuerytype(evt.getOperateKey());
            Map<String,Object> custom=new HashMap<String,Object>(16);
            custom.put("type",querytype);
            // A null status and null object open the declare page with only the type in the custom
            // parameters.
            showDeclarePage(querytype,custom,null,null);
        }
        // Other operations, "new" included, never reach the parent's afterDoOperation.
        if ("viewflowchart".equals(evt.getOperateKey())) {
            super.afterDoOperation(evt);
        }
        // The refresh runs after every operation, matched or not.
        BillList billList = (BillList) this.getControl("billlistap");
        billList.refresh();
    }
}
