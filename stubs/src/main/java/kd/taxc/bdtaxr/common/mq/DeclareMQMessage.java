// Stand-in for the tax base module's declaration message: which declaration (entity, id, org, period) had which event.
package kd.taxc.bdtaxr.common.mq;

public class DeclareMQMessage {

    private String sbbid;
    private String event;
    private String type;
    private String entityName;
    private String orgId;
    private String skssqq;
    private String skssqz;
    private String data;

    public String getSbbid() {
        return sbbid;
    }

    public void setSbbid(String sbbid) {
        this.sbbid = sbbid;
    }

    public String getEvent() {
        return event;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getEntityName() {
        return entityName;
    }

    public void setEntityName(String entityName) {
        this.entityName = entityName;
    }

    public String getOrgId() {
        return orgId;
    }

    public void setOrgId(String orgId) {
        this.orgId = orgId;
    }

    public String getSkssqq() {
        return skssqq;
    }

    public void setSkssqq(String skssqq) {
        this.skssqq = skssqq;
    }

    public String getSkssqz() {
        return skssqz;
    }

    public void setSkssqz(String skssqz) {
        this.skssqz = skssqz;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }
}
