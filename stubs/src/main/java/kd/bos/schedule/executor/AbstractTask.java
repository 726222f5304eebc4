// Stand-in for the platform's scheduled task base: execute() is called by the scheduler; progress and result data are fed back to the task's record.
package kd.bos.schedule.executor;

import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.schedule.api.TaskInfo;

public abstract class AbstractTask {

    private TaskInfo taskInfo = new TaskInfo();

    public abstract void execute(RequestContext requestContext, Map<String, Object> params) throws KDException;

    public TaskInfo getTaskInfo() {
        return taskInfo;
    }

    public void setTaskInfo(TaskInfo taskInfo) {
        this.taskInfo = taskInfo;
    }

    protected void feedbackProgress(int progress, String desc, Map<String, Object> customData) {
        taskInfo.setProgress(progress);
        taskInfo.setDesc(desc);
        if (customData != null) {
            feedbackCustomdata(customData);
        }
    }

    protected void feedbackCustomdata(Map<String, Object> data) {
        taskInfo.setData(JSON.toJSONString(data));
    }
}
