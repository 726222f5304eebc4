/*
 * Backs the list of land-price deduction bills. It shows each bill's tax period as one
 * start-to-end text, and it runs batch generation in two modal steps. "batchadd" opens the
 * "tcvat_fdc_jsdjmxtc" form, prefilled with the list's org filter. When that form closes with
 * data, dispatch queues a realtime job that runs LandPriceDeductBatchCalcTask. When the job form
 * closes, closedCallBack reads the task's result, reports it, logs each successfully generated
 * bill number and refreshes the list.
 */
package kd.taxc.tcvat.formplugin.account.fdckf;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PackageDataEvent;
import kd.bos.entity.filter.ControlFilters;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.form.CloseCallBack;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.bdtaxr.common.util.showpage.PageShowCommon;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.tcvat.business.service.outputtax.fdckf.LandPriceDeductBatchCalcTask;

public class LandPriceDeductOutputListPlugin extends AbstractListPlugin {


    @Override
    public void packageData(PackageDataEvent e) {
        DynamicObject data = e.getRowData();
        AbstractColumnDesc columnDesc = (AbstractColumnDesc) e.getSource();
        // Only the "skssqq" column is reformatted. It shows both period dates in the Chinese
        // year-month-day format, joined by "-".
        if ("skssqq".equals(columnDesc.getKey())) {
            // 设置 skssqq 和 skssqz 的格式化显示
            String skssqq = DateUtils.format(data.getDate("skssqq"), DateUtils.YYYYMMDD_CHINESE);
            String skssqz = DateUtils.format(data.getDate("skssqz"), DateUtils.YYYYMMDD_CHINESE);
            e.setFormatValue(skssqq + "-" + skssqz);
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operateKey = afterDoOperationEventArgs.getOperateKey();
        if ("batchadd".equals(operateKey)) {
            //获取组织条件
            Map<String, Object> customParams = new HashMap<>();
            ControlFilters controlFilters = getControlFilters();
            // Org values picked in the list's filter are converted to strings and passed as
            // "orgids". Without an org filter the parameter is left out.
            List<Object> filter = controlFilters.getFilter("org.id");
            if (filter != null) {
                List<String> orgs = filter.stream().map(a -> a.toString()).collect(Collectors.toList());
                customParams.put("orgids", orgs);
            }
            // Opens the form modally with this plugin as the close callback. closedCallBack
            // matches the action id "tcvat_fdc_jsdjmxtc".
            PageShowCommon.showForm(ShowType.Modal, "tcvat_fdc_jsdjmxtc", this.getView(), customParams, this);
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // 批量生成
        if(closedCallBackEvent.getActionId().equals("tcvat_fdc_jsdjmxtc")){
            // The dialog's return map becomes the job parameters unchanged. A null return
            // dispatches nothing.
            Map<String, Object> returnData = (Map<String, Object>) closedCallBackEvent.getReturnData();
            if (returnData != null) {
                dispatch(returnData);
            }
        } else if (StringUtil.equals(closedCallBackEvent.getActionId(), "taskcloseback")) {
            Object returnData = closedCallBackEvent.getReturnData();
            if (returnData == null) {
                return;
            }
            if (returnData instanceof Map) {
                // 强转为Map<String, Object>
                Map<String, Object> result = (Map<String, Object>) returnData;
                // The "taskinfo" entry is a JSON-serialized TaskInfo, and results are handled only
                // after the task has ended.
                if (result.containsKey("taskinfo")) {
                    String taskInfoStr = (String) result.get("taskinfo");
                    if (StringUtil.isNotBlank(taskInfoStr)) {
                        TaskInfo taskInfo = (TaskInfo) SerializationUtils.fromJsonString(taskInfoStr, TaskInfo.class);
                        // 判断任务是否结束
                        if (taskInfo.isTaskEnd()) {
                            String data = taskInfo.getData();
                            if (StringUtil.isNotBlank(data)) {
                                Map<String, Object> dataMap = (Map<String, Object>) SerializationUtils.fromJsonString(data, Map.class);
                                // "success" is compared as the string "true". When "totalmsg" is
                                // present it is shown with "detailmsg" in a message dialog.
                                // Otherwise a 3-second success toast is shown.
                                if("true".equals(dataMap.get("success"))){
                                    if (dataMap.get("totalmsg") != null) {
                                        String totalmsg = (String) dataMap.get("totalmsg");
                                        String detailmsg = (String) dataMap.get("detailmsg");
                                        this.getView().showMessage(totalmsg, detailmsg, MessageTypes.Default);
                                    }else{
                                        this.getView().showSuccessNotification(ResManager.loadKDString("批量生成任务运行结束。", "LandPriceDeductOutputListPlugin_0", "taxc-tcvat", new Object[0]), 3000);
                                    }
                                    // "successNOs" holds the comma-separated bill numbers that
                                    // logOperation records.
                                    if (dataMap.get("successNOs")!=null){
                                        String successNOs = (String) dataMap.get("successNOs");
                                        logOperation(successNOs);
                                    }
                                }else {
                                    // On failure the task's "message" is shown, or a default
                                    // failure text when the message is missing.
                                    String message=(String)dataMap.getOrDefault("message",ResManager.loadKDString("批量生成任务运行失败。", "LandPriceDeductOutputListPlugin_1", "taxc-tcvat", new Object[0]));
                                    this.getView().showErrorNotification(message);
                                }


                            }
                            // The list is refreshed whenever the task has ended, even when it
                            // returned no data.
                            BillList billlist = this.getControl("billlistap");
                            // 刷新列表数据
                            billlist.refreshData();
                        }
                    }
                }
            }
        }

    }

    /**
     * Writes one operation-log entry for each bill number against "tcvat_fdc_djdjxx_tz". Any
     * exception is caught and dropped, so a logging failure does not stop the list refresh that
     * follows.
     */
    public void logOperation(String successNOs) {
        try {
            String operatename = ResManager.loadKDString("批量生成", "LandPriceDeductOutputListPlugin_3", "taxc-tcvat", new Object[0]);
            String format = ResManager.loadKDString("编号%s，计算成功", "LandPriceDeductOutputListPlugin_4", "taxc-tcvat", new Object[0]);
            // 根据逗号分割字符串，得到billnos数组
            String[] split = successNOs.split(",");
            for (String billno : split) {
                String operateDescription = String.format(format, billno);
                OperatorDialogUtils.operateDialogByAppid("tcvat", "tcvat_fdc_djdjxx_tz", operatename, operateDescription);
            }
        } catch (Exception ignore) {
        }

    }
    /**
     * 调度任务
     */
    protected void dispatch(Map<String, Object> customParams) {
        // Builds a realtime job under the form's app id, with a fresh UUID as its id, run as the
        // current user. Closing the job form calls back with the action id "taskcloseback".
        String appId = this.getView().getFormShowParameter().getAppId();
        // 构造任务
        JobInfo jobInfo = new JobInfo();
        jobInfo.setAppId(appId);
        jobInfo.setJobType(JobType.REALTIME);
        jobInfo.setName(ResManager.loadKDString("批量生成任务", "LandPriceDeductOutputListPlugin_2", "taxc-tcvat", new Object[0]));
        jobInfo.setId(UUID.randomUUID().toString());
        jobInfo.setTaskClassname(LandPriceDeductBatchCalcTask.class.getName());// 设置任务的实现类
        jobInfo.setRunByUserId(RequestContext.getOrCreate().getCurrUserId());
        // 设置任务参数
        jobInfo.setParams(customParams);
        //构造任务关闭回调信息
        CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
        JobFormInfo jobFormInfo = new JobFormInfo(jobInfo);
        jobFormInfo.setCloseCallBack(closeCallBack);
        // 调用JobForm的dispatch方法调度任务
        JobForm.dispatch(jobFormInfo, this.getView());
    }


}
