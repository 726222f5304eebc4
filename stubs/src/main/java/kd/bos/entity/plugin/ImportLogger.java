// Stand-in for the platform's import logger: collects per-row messages and failures of a batch import.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ImportLogger {

    private final Map<Integer, List<String>> logs = new LinkedHashMap<>();
    private int failCount;

    public ImportLogger log(Integer rowIndex, String message) {
        logs.computeIfAbsent(rowIndex, k -> new ArrayList<>()).add(message);
        return this;
    }

    public ImportLogger fail() {
        failCount++;
        return this;
    }

    public Map<Integer, List<String>> getLogs() {
        return logs;
    }

    public int getFailCount() {
        return failCount;
    }
}
