// Stand-in for the platform's RequestContext: the current user and org, as the runner's "user" command set
// them.
package kd.bos.context;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Host;
import kd.bos.stub.Store;

public class RequestContext {
    private static final RequestContext CONTEXT = new RequestContext();

    public static RequestContext get() {
        return CONTEXT;
    }

    public long getCurrUserId() {
        return Host.userId();
    }

    public String getUserId() {
        return String.valueOf(Host.userId());
    }

    public long getOrgId() {
        return Host.orgId();
    }

    public String getUserName() {
        DynamicObject user = Store.load("bos_user", Host.userId());
        return user == null ? null : user.getString("name");
    }
}
