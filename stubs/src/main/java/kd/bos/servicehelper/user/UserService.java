// Stand-in for the platform's user service used by filters: the current user.
package kd.bos.servicehelper.user;

import kd.bos.context.RequestContext;

public class UserService {

    public long getCurrentUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
