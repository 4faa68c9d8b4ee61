package kd.bos.servicehelper.permission;

import kd.bos.orm.query.QFilter;
import kd.bos.stub.Host;
import kd.bos.stub.Query;

/**
 * Stand-in for the platform's PermissionServiceHelper. The stand-in keeps no permission cache: its
 * answers are read from the records each time, so clearing the cache only records the effect. A
 * user holds a permission item on a form of an app in an org when a record of perm_userperm (user,
 * org, app, entity, permitem) grants it; a record without an org grants it in every org.
 */
public class PermissionServiceHelper {

    public static void clearAllCache() {
        Host.effect("permission cache cleared");
    }

    /** 1 when the user has the permission item, 0 when not. */
    public static int checkPermission(Long userId, Long orgId, String appId, String entityNum, String permItemId) {
        QFilter filter = new QFilter("user", "=", userId).and(new QFilter("app", "=", appId))
                .and(new QFilter("entity", "=", entityNum)).and(new QFilter("permitem", "=", permItemId))
                .and(QFilter.isNull("org").or(new QFilter("org", "=", orgId)));
        return Query.load("perm_userperm", filter.toArray(), null).isEmpty() ? 0 : 1;
    }
}
