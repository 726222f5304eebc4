// Stand-in for the arguments of the provision bill field extension point: which draft the bill comes from.
package kd.taxc.bdtaxr.business.subplugin.provision.args;

public class ProvisionFieldBeforeArgs {

    private Long id;
    private String draftEntity;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getDraftEntity() {
        return draftEntity;
    }

    public void setDraftEntity(String draftEntity) {
        this.draftEntity = draftEntity;
    }
}
