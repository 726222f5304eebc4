// Stand-in for the platform's schedule service: runs a job's task class now, in this thread, and keeps each task's record.
package kd.bos.servicehelper.schedule;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.context.RequestContext;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.executor.AbstractTask;

public class ScheduleServiceHelper {

    private static final Map<String, TaskInfo> TASKS = new ConcurrentHashMap<>();

    /** Runs the job's task with a copy of its parameters; returns the task id. A failing task ends FAILED with its message. */
    public static String dispatch(JobInfo jobInfo) {
        TaskInfo taskInfo = new TaskInfo();
        taskInfo.setId(UUID.randomUUID().toString());
        taskInfo.setJobId(jobInfo.getId());
        taskInfo.setStatus(TaskInfo.RUNNING);
        TASKS.put(taskInfo.getId(), taskInfo);
        try {
            AbstractTask task = (AbstractTask) Class.forName(jobInfo.getTaskClassname()).getDeclaredConstructor().newInstance();
            task.setTaskInfo(taskInfo);
            task.execute(RequestContext.get(), new HashMap<>(jobInfo.getParams()));
            taskInfo.setStatus(TaskInfo.COMPLETED);
        } catch (Exception e) {
            taskInfo.setStatus(TaskInfo.FAILED);
            taskInfo.setErrorMessage(String.valueOf(e.getMessage()));
        }
        return taskInfo.getId();
    }

    /** The task's record; an unknown id gives an empty record (no id). */
    public static TaskInfo queryTask(String taskId) {
        TaskInfo taskInfo = TASKS.get(taskId);
        return taskInfo == null ? new TaskInfo() : taskInfo;
    }
}
