// Stand-in for the tax base module's engine model: org, period, declaration type, page cache and custom parameters
// shared by the engines of one run.
package kd.taxc.bdtaxr.common.taxdeclare.engine;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IPageCache;

public class EngineModel implements Serializable {

    private String orgId;
    private String startDate;
    private String endDate;
    private String declareType;
    private transient IPageCache pageCache;
    private Map<String, Object> custom = new ConcurrentHashMap<>();

    public EngineModel(String orgId, String startDate, String endDate) {
        this.orgId = orgId;
        this.startDate = startDate;
        this.endDate = endDate;
    }

    public EngineModel(String orgId, String startDate, String endDate, String declareType, IPageCache pageCache) {
        this(orgId, startDate, endDate);
        this.declareType = declareType;
        this.pageCache = pageCache;
    }

    public String getOrgId() {
        return orgId;
    }

    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public String getDeclareType() {
        return declareType;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    public Map<String, Object> getCustom() {
        return custom;
    }

    public void addCustom(String key, Object value) {
        if (value == null) {
            custom.remove(key);
        } else {
            custom.put(key, value);
        }
    }

    public Object getCustomValue(String key) {
        return custom.get(key);
    }
}
