/*
 * Opens the "tcvat_wkpsr" form in view mode inside the current form as soon as the bill's data
 * loads, without the user clicking anything. afterLoadData builds a one-entry JSON command that
 * names control "labelap1" and method "click". invokeOperation replays that command through the
 * form controller, so the control's click event reaches this plugin's click method. That method
 * reads the bill's org and "skssqq" date and passes them to the new form. The "labelap1" key must
 * match in registerListener, click and the JSON command for this chain to fire.
 */
package kd.taxc.tcvat.formplugin.account.wkpsr;

import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.form.IFormController;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;

import org.apache.commons.lang3.reflect.MethodUtils;

public class TcvatWkpsrBillPlugin extends AbstractBillPlugIn {

    private static Log LOGGER = LogFactory.getLog(TcvatWkpsrBillPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // Registering "labelap1" here is what lets the replayed click in invokeOperation reach
        // click().
        this.addClickListeners(new String[] { "labelap1"});
    }

    public void click(EventObject evt) {
        Control c = (Control)evt.getSource();
        if ("labelap1".equals(c.getKey())){
            Map<String, Object> customParams = new HashMap<>(4);
            DynamicObject org = (DynamicObject) this.getModel().getValue("org");
            customParams.put("orgid", org.getString("id"));
            // The "skssqq" date is sent as a yyyy-MM-dd string, so the target form gets only the
            // day part.
            String start = DateUtils.format((Date)this.getModel().getValue("skssqq"), "yyyy-MM-dd");
            customParams.put("taxperiod", start);
            customParams.put("inFlow", "true");
            // Passing this plugin as the last argument ties the opened form to this plugin.
            PageShowCommon.showForm(OperationStatus.VIEW, ShowType.InCurrentForm, "tcvat_wkpsr", this.getView(), customParams, this);
        }
    }

    @Override
    public void afterLoadData(EventObject e) {

        // Each map holds "key" (control key), "methodName", "args" (an empty list) and "postData"
        // (an empty object and an empty list) for the controller.
        List<Map<String, Object>> params = (List)SerializationUtils.fromJsonString( "[{\"key\":\"labelap1\",\"methodName\":\"click\",\"args\":[],\"postData\":[{},[]]}]",List.class);
        invokeOperation(this.getView(),params);

    }
    private void invokeOperation(IFormView view, List<Map<String,Object>> params){
        IFormController srv = (IFormController)view.getService(IFormController.class);
        try {
            for(Map<String,Object> param:params){
                String key = (String)param.get("key");
                String methodName = (String)param.get("methodName");
                Object argList = param.get("args");
                Object post = param.get("postData");
                Object[] args = ((List)argList).toArray();
                List<Map<String,Object>> postData = (List)post;
                // Post data is sent to the controller before each invocation, even when it is
                // empty.
                srv.postData(postData);
                // A blank key sends the method to the controller itself; otherwise it goes to the
                // named control.
                if(StringUtils.isBlank(key)){
                    MethodUtils.invokeMethod(srv, methodName, args);
                }else{
                    // Listeners are registered again before the control is looked up, so the
                    // reflective click reaches this plugin's click handler.
                    srv.registerListener();
                    Object ctl = view.getControl(key);
                    // If no control has the key, the entry is skipped silently.
                    if(ctl != null){
                        MethodUtils.invokeMethod(ctl,methodName, args);
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error(e);
        }
    }

}
