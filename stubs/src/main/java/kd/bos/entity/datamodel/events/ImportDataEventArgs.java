// Stand-in for the platform's ImportDataEventArgs: an imported row, with cancel and messages per row.
package kd.bos.entity.datamodel.events;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ImportDataEventArgs {

    private final Map<String, Object> sourceData;
    private boolean cancel;
    private final List<String> cancelMessages = new ArrayList<>();

    public ImportDataEventArgs(Map<String, Object> sourceData) {
        this.sourceData = sourceData;
    }

    public Map<String, Object> getSourceData() {
        return sourceData;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public void addCancelMessage(Integer rowIndex, Integer subRowIndex, String message) {
        cancelMessages.add(message);
    }
}
