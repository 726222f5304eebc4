// Stand-in for the platform's task client proxy: remembers which page shows the progress of a task.
package kd.bos.schedule.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class TaskClientProxy {

    private static final Map<String, String> PROGRESS_PAGES = new ConcurrentHashMap<>();

    public static void setProgressPageId(String taskId, String pageId) {
        PROGRESS_PAGES.put(taskId, pageId);
    }

    public static String getProgressPageId(String taskId) {
        return PROGRESS_PAGES.get(taskId);
    }
}
