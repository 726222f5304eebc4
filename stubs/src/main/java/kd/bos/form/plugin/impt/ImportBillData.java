// Stand-in for the platform's ImportBillData: one bill read from an import file, with its first row number.
package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSONObject;

public class ImportBillData {

    private final JSONObject data;
    private final int startIndex;
    private final ImportEntityMapping entityMapping;

    public ImportBillData(JSONObject data, int startIndex, ImportEntityMapping entityMapping) {
        this.data = data;
        this.startIndex = startIndex;
        this.entityMapping = entityMapping;
    }

    public JSONObject getData() {
        return data;
    }

    public int getStartIndex() {
        return startIndex;
    }

    public ImportEntityMapping getEntityMapping() {
        return entityMapping;
    }
}
