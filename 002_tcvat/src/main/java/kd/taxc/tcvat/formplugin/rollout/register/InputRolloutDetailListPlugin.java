/*
 * Backs a pop-up list of rollout register records that either shows register details or cancels
 * registrations. preOpenForm sets the caption from the "source" custom parameter, and initialize
 * filters the embedded list "billlistap" by the "invoicePkIdList" parameter. Clicking "btnok"
 * collects the selected primary keys, and confirmCallBack can also supply them from a confirmation
 * dialog's JSON payload; both call submitUodoRegisterClick. Inside one transaction, that method
 * marks each original as cancelled and inserts a negated reversal row, then reverses linked
 * apportion rows and voids and reverses matching sign records in tcvat_input_invoice_sign.
 */
package kd.taxc.tcvat.formplugin.rollout.register;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
* @Description 进项转出登记、进项转出分摊次数明细
*/
public class InputRolloutDetailListPlugin extends AbstractFormPlugin {

    /**
     * Entity both queried and saved by the cancel logic; reversal rows are created from its
     * metadata too.
     */
    public static final String ENTITY_NAME = "tcvat_rollout_register";
    /**
     * Comma-separated field list for the load in submitUodoRegisterClick; any field read or copied
     * there must appear here, and the full loaded rows are what the first save writes back.
     */
    public static final String ENTITY_NAME_ALL_FIELDS ="id," +
            "taxperiod," +
            "avaliabletaxamount," +
            "registeredtaxamount," +
            "currentregistertaxamount," +
            "registerrule," +
            "rolloutrate," +
            "consumertype," +
            "remark," +
            "invoicepkid," +
            "creator," +
            "createtime," +
            "modifier," +
            "modifytime," +
            "registercoid," +
            "registerstatus," +
            "registertype," +
            "effectivetaxamount," +
            "rollouttype," +
            "invoiceregistertype," +
            "invoicecode,"+ 
            "invoiceno,"+
            "invoicetype,"+
            "projectincome,"+
            "incomesummary,"+
            "apportionrate,"+
            "apportiontaxamount,"+
            "apportionstatus,"+
            "apportiontype,"+    
            "apportioncreatetime,"+
            "apportionmodifytime,"+ 
            "rolloutperiod,"+ 
            "rollouttaxperiod,"+
            "apportionremark,"+    
            "summaryflag,"+
            "registercoshareid,"+
            "org,"+
            "baseinvoicetype,"+
            "rollouttaxamount,"+
            "billno,"+
            "billstatus,"+
            "isvoucher";


    @Override
    public void registerListener(EventObject e) {
        // Only "btnok" gets a click listener, and click reacts to that key alone.
        this.addClickListeners("btnok");
    }
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        // Caption depends on the "source" parameter; any other value keeps the form's default
        // caption.
        FormShowParameter showParameter = (FormShowParameter)e.getSource();
        String source = (String)showParameter.getCustomParam("source");
        if("undoregister".equals(source)){
            showParameter.setCaption(ResManager.loadKDString("取消登记", "InputRolloutDetailListPlugin_0", "taxc-tcvat", new Object[0]));
        }else  if("rolloutregisterdetail".equals(source)){
            showParameter.setCaption(ResManager.loadKDString("登记明细", "InputRolloutDetailListPlugin_1", "taxc-tcvat", new Object[0]));
        }
    }

    @Override
    public void initialize() {
        BillList billlist = this.getControl("billlistap");
        // Ids arrive as strings; in cancel mode the parameter must be present, since the stream
        // call below needs a non-null list.
        List<String> invoicepkid = (List<String>)getView().getFormShowParameter().getCustomParam("invoicePkIdList");
        String source = (String)getView().getFormShowParameter().getCustomParam("source");
        // A non-blank source other than "rolloutregisterdetail" (such as "undoregister") is cancel
        // mode: rows are matched by their own id, each string parsed with Long::parseLong, so a
        // non-numeric entry throws NumberFormatException.
        if(!StringUtils.isBlank(source) && !"rolloutregisterdetail".equals(source)){
            QFilter f=new QFilter("id",QCP.in,invoicepkid.stream().map(Long::parseLong).toArray());
            // Restricts cancel mode to rows with registertype "1" and registerstatus "1".
            QFilter signtype1 = new QFilter("registertype", QCP.equals,"1");
            QFilter signstatus1 = new QFilter("registerstatus", QCP.equals,"1");
            // 仅撤销分摊汇总数据=是的记录
            QFilter signstatus = new QFilter("summaryflag", QCP.equals,"1");
            billlist.setFilter(f.and(signtype1).and(signstatus1).and(signstatus));
        }else{
            // Detail mode (blank source or "rolloutregisterdetail") matches on invoicepkid instead
            // of id.
            QFilter f = new QFilter("invoicepkid",QCP.in,invoicepkid);
            QFilter signstatus = new QFilter("summaryflag", QCP.equals,"1");
            billlist.setFilter(f.and(signstatus));
            // Hiding "btnok" leaves detail mode read-only, so the cancel path is reachable only in
            // cancel mode.
            this.getView().setVisible(false, new String[] {"btnok"});
        }
    }

    @Override
    public void click(EventObject evt) {

        Control control = (Control)evt.getSource();
        if ("btnok".equals(control.getKey() ) ) {
            BillList billlist = this.getControl("billlistap");
            ListSelectedRowCollection list = billlist.getSelectedRows();
            // A null or empty selection stops with an error before anything is loaded.
            if(list == null ||list.isEmpty()){
                this.getView().showErrorNotification(ResManager.loadKDString("请先选择需要取消登记的记录", "InputRolloutDetailListPlugin_2", "taxc-tcvat", new Object[0]));
                return;
            }

            // Primary keys are passed as raw objects and reused directly in the id filter.
            List<Object> ids = list.stream().map(ListSelectedRow::getPrimaryKeyValue).collect(Collectors.toList());
            submitUodoRegisterClick(ids);
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent){
        // 用于处理不同的互动界面选项，以及关闭图标的返回值
        //点击确定按钮后触发后续操作
        if("undoregister".equals(messageBoxClosedEvent.getCallBackId())&&messageBoxClosedEvent.getResult().equals(MessageBoxResult.Yes)){
            // Only callback id "undoregister" answered with Yes gets here; the custom value is a
            // JSON map whose "ids" entry holds the list of record ids.
            String customVaule = messageBoxClosedEvent.getCustomVaule();
            Map<String, Object> customMap = (Map<String, Object>)SerializationUtils.fromJsonString(customVaule, Map.class);
            List<Object> list =(List<Object>)customMap.get("ids") ;
            submitUodoRegisterClick(list);
        }
    }
    /**
     * Records reach this method with isvoucher either set or not. Those with isvoucher set are
     * counted and left as loaded. The others get a cancelled status, and their ids collect in
     * signList, which then selects the apportion and sign rows to reverse.
     */
    private void submitUodoRegisterClick(List<Object> idList) {
        MainEntityType detailEntityType = EntityMetadataCache.getDataEntityType(ENTITY_NAME);
        QFilter idFilter=new QFilter("id",QCP.in,idList);
        DynamicObject[] dynamicObjects = BusinessDataServiceHelper.load(ENTITY_NAME, ENTITY_NAME_ALL_FIELDS, new QFilter[] {idFilter});
        OperationResult operationResult=null;
        // Counts records skipped because isvoucher is set; it only changes which notification is
        // shown at the end.
        int isvoucherCount = 0;
        if(dynamicObjects.length > 0) {
            // Maps each system invoice type id to its number, so invoicetype on reversal rows is
            // derived from baseinvoicetype; an id outside this set yields null.
            DynamicObject[] invoiceTypeDynamicObjects = BusinessDataServiceHelper.load("bd_invoicetype", "id,name,number",new QFilter[] {new QFilter("issystem", "=", "1")});
            Map<String, String> invoiceTypeMap = Arrays.stream(invoiceTypeDynamicObjects).collect(Collectors.toMap(o -> o.getString("id"), o -> o.getString("number")));
            List<DynamicObject> insertDynamicObjects = new ArrayList<>(dynamicObjects.length);
            List<String> signList = new ArrayList<>(8);
            for (DynamicObject obj : dynamicObjects) {
            	// 只有是否生成抵扣凭证=否的记录才进行后续的取消登记
            	if(obj.getBoolean("isvoucher")) {
            		isvoucherCount += 1;
            		continue;
            	}
            	// Status "2" marks the original as cancelled; its id in signList links it to the
            	// apportion and sign rows handled later.
            	obj.set("registerstatus", "2");
                obj.set("modifytime", new Date());
                obj.set("modifier", RequestContext.get().getUserId());
                signList.add(obj.getString("id"));

                // The reversal row copies the original's data, points back to it through
                // registercoid, and is itself active (registertype "2", registerstatus "1").
                DynamicObject dObj = new DynamicObject(detailEntityType);
                dObj.set("org", obj.get("org"));
                dObj.set("taxperiod", obj.get("taxperiod"));
                dObj.set("rollouttaxperiod", obj.get("rollouttaxperiod"));
                dObj.set("rolloutperiod", obj.get("rolloutperiod"));
                dObj.set("avaliabletaxamount", obj.get("avaliabletaxamount"));
                dObj.set("registeredtaxamount", obj.get("registeredtaxamount"));
                dObj.set("consumertype", obj.get("consumertype"));
                dObj.set("rollouttype", obj.get("rollouttype"));
                dObj.set("remark", obj.get("remark"));
                dObj.set("invoicepkid", obj.get("invoicepkid"));
                dObj.set("rolloutrate", obj.get("rolloutrate"));
                dObj.set("effectivetaxamount", obj.get("effectivetaxamount"));
                dObj.set("registerrule", obj.get("registerrule"));
                dObj.set("createtime", new Date());
                dObj.set("creator", RequestContext.get().getUserId());
                dObj.set("modifytime", new Date());
                dObj.set("modifier", RequestContext.get().getUserId());
                dObj.set("registercoid", obj.get("id"));
                // Negated amount, e.g. 120.50 becomes -120.50, so the original and its reversal
                // sum to zero.
                dObj.set("currentregistertaxamount", obj.getBigDecimal("currentregistertaxamount").multiply(new BigDecimal(-1)));
                dObj.set("registertype", "2");
                dObj.set("registerstatus", "1");
                dObj.set("summaryflag", obj.get("summaryflag"));
                dObj.set("invoicecode", obj.get("invoicecode"));
                dObj.set("invoiceno", obj.get("invoiceno"));
                dObj.set("invoicetype", invoiceTypeMap.get(obj.getString("baseinvoicetype")));
                dObj.set("baseinvoicetype", obj.get("baseinvoicetype"));
                dObj.set("invoiceregistertype", obj.get("invoiceregistertype"));
                insertDynamicObjects.add(dObj);
            }
            // Every write below shares this transaction; markRollback undoes all of them together,
            // and try-with-resources ends the handle even on the early returns.
            try (TXHandle h = TX.required()) {
                try {
            // Saves the whole loaded array through the "save" operation, which returns a result
            // instead of throwing.
            operationResult = OperationServiceHelper.executeOperate("save", ENTITY_NAME, dynamicObjects, OperateOption.create());
            // On failure the result is shown in this form and the method returns before any
            // reversal row is inserted.
            if (!operationResult.isSuccess()) {
                h.markRollback();
                this.getView().showOperationResult(operationResult);
                return;
            }

            // Inserts the reversal rows; when every record was skipped, this array is empty.
            operationResult = OperationServiceHelper.executeOperate("save", ENTITY_NAME, insertDynamicObjects.toArray(new DynamicObject[insertDynamicObjects.size()]), OperateOption.create());
            if (!operationResult.isSuccess()) {
                h.markRollback();
                this.getView().showOperationResult(operationResult);
                return;
            }

            // Apportion rows linked to the cancelled originals through registercoshareid; they are
            // changed in memory here and written only near the end of the transaction.
            DynamicObject[] apportionDynamicObjects = BusinessDataServiceHelper.load(ENTITY_NAME, "id,apportiontaxamount,registerstatus,registertype,apportionstatus,apportionmodifytime,modifier",new QFilter[] {new QFilter("registercoshareid", "in", signList)});
            if(apportionDynamicObjects.length>0) {
            	// 根据signList查询到的数据，直接相应的改为取消登记状况
            	for (DynamicObject dyo : apportionDynamicObjects) {
            		dyo.set("registerstatus", "2");
            		dyo.set("registertype", "2");
            		dyo.set("apportionstatus", "2");
            		dyo.set("apportionmodifytime", new Date());
            		dyo.set("modifier", RequestContext.get().getUserId());
                    // Apportion amount is negated in place, e.g. 30 becomes -30.
                    dyo.set("apportiontaxamount", dyo.getBigDecimal("apportiontaxamount").multiply(new BigDecimal(-1)));
            	}
            }
            // 处理：自动撤销做的抵扣明细、本次登记撤销做的抵扣明细登记
            DynamicObject[] signDynamicObjects = BusinessDataServiceHelper.load("tcvat_input_invoice_sign", "id,taxperiod,avaliabletaxamount,signedtaxamount,currentsigntaxamount,invoicetype,signrule,consumertype,remark,invoicepkid,signrate,createtime,modifytime,modifier,creator,signcoid,signstatus,invoicecode,invoiceno,taxamount,effectivetaxamount,signtype,type,refundabletaxamount,undistinguishtaxamount,rolloutid,rollouttaxamount,rollouttype,org,baseinvoicetype,deductperiod",new QFilter[] {new QFilter("rolloutid", "in", signList) , new QFilter("signstatus", QCP.equals,"1").and(new QFilter("signtype", QCP.equals,"3")).and(new QFilter("type", QCP.equals,"1"))});
            // Sized from the register array only as a capacity hint; it holds one reversal per
            // sign record found.
            List<DynamicObject> updateUndoSignDynamicObjects = new ArrayList<>(dynamicObjects.length);
            if(signDynamicObjects.length>0) {
            	for (DynamicObject obj : signDynamicObjects) {
            		// The original sign record is voided before a reversal copy is built from its
            		// values.
            		obj.set("signstatus", "2");// 签认状态为撤销
            		obj.set("modifytime", new Date());
            		obj.set("modifier", RequestContext.get().getUserId());
            		DynamicObject dObj= BusinessDataServiceHelper.newDynamicObject("tcvat_input_invoice_sign");
            		dObj.set("org", obj.get("org"));
            		dObj.set("taxperiod", obj.get("taxperiod"));
            		dObj.set("avaliabletaxamount", obj.get("avaliabletaxamount"));
            		dObj.set("signedtaxamount", obj.get("signedtaxamount"));
            		dObj.set("invoicetype", invoiceTypeMap.get(obj.getString("baseinvoicetype")));
            		dObj.set("baseinvoicetype", obj.get("baseinvoicetype"));
            		dObj.set("consumertype", obj.get("consumertype"));
            		dObj.set("remark", obj.get("remark"));
            		dObj.set("invoicepkid", obj.get("invoicepkid"));
            		dObj.set("signrate", obj.get("signrate"));
            		dObj.set("invoicecode", obj.get("invoicecode"));
            		dObj.set("invoiceno", obj.get("invoiceno"));
            		dObj.set("taxamount", obj.get("taxamount"));
            		dObj.set("effectivetaxamount", obj.get("effectivetaxamount"));
            		dObj.set("signrule", obj.get("signrule"));
            		dObj.set("createtime", new Date());
            		dObj.set("creator", RequestContext.get().getUserId());
            		dObj.set("modifytime", new Date());
            		dObj.set("modifier", RequestContext.get().getUserId());
            		// signcoid ties the reversal to the sign record it cancels, and the copied
            		// rolloutid keeps the link to the rollout.
            		dObj.set("signcoid", obj.get("id"));
            		dObj.set("currentsigntaxamount", obj.getBigDecimal("currentsigntaxamount").multiply(new BigDecimal(-1)));//取反
            		dObj.set("signtype", "2");// 签认类型为撤销
            		dObj.set("signstatus", "1");// 有效
            		dObj.set("rolloutid", obj.get("rolloutid"));// 撤销对应的转出的ID
            		dObj.set("type", obj.get("type"));
            		dObj.set("rollouttype", obj.getString("rollouttype"));
            		updateUndoSignDynamicObjects.add(dObj);
            	}
            }
            
                    // These writes call SaveServiceHelper.save directly rather than the "save"
                    // operation, so a failure throws into the catch below instead of returning a
                    // result.
                    if(apportionDynamicObjects.length>0) {
                        SaveServiceHelper.save(apportionDynamicObjects);
                    }
                    if(signDynamicObjects.length>0) {
                        SaveServiceHelper.save(signDynamicObjects);
                        // Reversal sign rows are inserted after the voided originals are saved.
                        SaveServiceHelper.save(updateUndoSignDynamicObjects.toArray(new DynamicObject[updateUndoSignDynamicObjects.size()]));
                    }
                } catch (Throwable t) {
                    // Any throwable marks the whole transaction for rollback and is rethrown to
                    // the caller.
                    h.markRollback();
                    throw t;
                }
            }
        }
        // On success the notice goes to the parent view before this form closes. A tip replaces
        // the success message when any record was skipped for isvoucher, even if others were
        // cancelled.
        if(null!=operationResult && operationResult.isSuccess()) {
        	if(isvoucherCount>0) {
        		this.getView().getParentView().showTipNotification(ResManager.loadKDString("存在已生成下推凭证的数据, 不允许变更操作", "InputRolloutDetailListPlugin_8", "taxc-tcvat", new Object[0]));
        	}else {
        		this.getView().getParentView().showSuccessNotification(ResManager.loadKDString("保存成功", "InputRolloutDetailListPlugin_6", "taxc-tcvat", new Object[0]));
        	}
            this.getView().close();
        }else {
            // Otherwise the result is shown in this form and it stays open.
            this.getView().showOperationResult(operationResult);
        }
    }
}
