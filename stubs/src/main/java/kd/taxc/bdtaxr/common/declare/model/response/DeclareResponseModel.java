// Stand-in for the tax base module's declaration response: the cell values (key "table#row#field") and cell metadata.
package kd.taxc.bdtaxr.common.declare.model.response;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class DeclareResponseModel implements Serializable {

    private Map<String, String> data = new LinkedHashMap<>();
    private Map<String, Object> metaDataMap = new LinkedHashMap<>();

    public Map<String, String> getData() {
        return data;
    }

    public void setData(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, Object> getMetaDataMap() {
        return metaDataMap;
    }

    public void setMetaDataMap(Map<String, Object> metaDataMap) {
        this.metaDataMap = metaDataMap;
    }
}
