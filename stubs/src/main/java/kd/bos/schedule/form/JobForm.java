// Stand-in for the platform's job form: dispatches a job from a form; the task runs through the scheduler and, when it ends, the form's close callback gets {"taskinfo": task as JSON}.
package kd.bos.schedule.form;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.servicehelper.schedule.ScheduleServiceHelper;

public class JobForm {

    public static String dispatch(JobFormInfo jobFormInfo, IFormView view) {
        String taskId = ScheduleServiceHelper.dispatch(jobFormInfo.getJobInfo());
        if (view != null) {
            TaskClientProxy.setProgressPageId(taskId, view.getPageId());
        }
        // Runs the callback at once; the platform calls it when its progress page closes.
        CloseCallBack callBack = jobFormInfo.getCloseCallBack();
        if (callBack != null && callBack.getPlugin() != null) {
            TaskInfo taskInfo = ScheduleServiceHelper.queryTask(taskId);
            Map<String, Object> returnData = new HashMap<>();
            returnData.put("taskinfo", JSON.toJSONString(taskInfo));
            callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(view, callBack.getActionId(), returnData));
        }
        return taskId;
    }
}
