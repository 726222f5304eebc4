// Stand-in for the platform's scheduler task: one run of a job, its progress, status and the data the task fed back.
package kd.bos.schedule.api;

public class TaskInfo {

    public static final String RUNNING = "RUNNING";
    public static final String COMPLETED = "COMPLETED";
    public static final String FAILED = "FAILED";

    private String id;
    private String jobId;
    private String status;
    private int progress;
    private String desc;
    private String data;
    private String errorMessage;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public boolean isTaskEnd() {
        return COMPLETED.equals(status) || FAILED.equals(status);
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    @Override
    public String toString() {
        return "TaskInfo{id=" + id + ", status=" + status + ", progress=" + progress + ", desc=" + desc + ", data=" + data
                + (errorMessage == null ? "" : ", error=" + errorMessage) + "}";
    }
}
