// Stand-in for the platform's "organisations a user has permission on" result: all organisations, or a list.
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.List;

public class HasPermOrgResult {

    private final boolean allOrgPerm;
    private final List<Long> hasPermOrgs;

    public HasPermOrgResult(boolean allOrgPerm, List<Long> hasPermOrgs) {
        this.allOrgPerm = allOrgPerm;
        this.hasPermOrgs = new ArrayList<>(hasPermOrgs);
    }

    public boolean hasAllOrgPerm() {
        return allOrgPerm;
    }

    public List<Long> getHasPermOrgs() {
        return hasPermOrgs;
    }
}
