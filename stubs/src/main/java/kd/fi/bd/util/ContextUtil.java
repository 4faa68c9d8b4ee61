// Stand-in for the maker's ContextUtil: the current request's user.
package kd.fi.bd.util;

import kd.bos.context.RequestContext;

public class ContextUtil {

    public static Long getUserId() {
        return RequestContext.get().getCurrUserId();
    }
}
