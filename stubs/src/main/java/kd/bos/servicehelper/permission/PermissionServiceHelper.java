package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.stub.Host;
import kd.bos.stub.Query;
import kd.bos.stub.Values;

/**
 * Stand-in for the platform's PermissionServiceHelper: answers from the grant records
 * perm_userperm (user, org, entity, permitem; an empty org grants the item in every org) and the
 * data rules perm_datarule (user, entity, dataids: the ids the user may see; no rule, no limit).
 * It keeps no permission cache: clearing the cache only records the effect. A grant record may
 * also name the app.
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

    /** Whether the user has the permission item in any org. */
    public static boolean checkPermission(Long userId, String appId, String entityNum, String permItemId) {
        QFilter filter = new QFilter("user", "=", userId).and(new QFilter("app", "=", appId))
                .and(new QFilter("entity", "=", entityNum)).and(new QFilter("permitem", "=", permItemId));
        return !Query.load("perm_userperm", filter.toArray(), null).isEmpty();
    }

    private static List<DynamicObject> grants(long userId, String entity, String permItem) {
        return Query.load("perm_userperm", new QFilter[] {new QFilter("user", "=", userId),
                new QFilter("entity", "=", entity), new QFilter("permitem", "=", permItem)}, null);
    }

    public static HasPermOrgResult getAllPermOrgs(Long userId, String appId, String entity, String permItem) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject g : grants(userId, entity, permItem)) {
            if (g.getDynamicObject("org") == null) {
                return new HasPermOrgResult(true, orgs);
            }
            orgs.add(g.getLong("org_id"));
        }
        return new HasPermOrgResult(false, orgs);
    }

    /** The orgs (of an org view) in which the user has the permission item. */
    public static HasPermOrgResult getAllPermOrgs(Long userId, String orgViewType, String appId, String entity, String permItem) {
        return getAllPermOrgs(userId, appId, entity, permItem);
    }

    public static QFilter getDataPermission(Long userId, String appId, String entity) {
        List<Object> ids = null;
        for (DynamicObject rule : Query.load("perm_datarule", new QFilter[] {new QFilter("user", "=", userId),
                new QFilter("entity", "=", entity)}, null)) {
            ids = ids == null ? new ArrayList<>() : ids;
            for (String id : rule.getString("dataids").split(",")) {
                if (!id.trim().isEmpty()) {
                    ids.add(Values.toLong(id.trim()));
                }
            }
        }
        return ids == null ? new QFilter("1", "=", 1) : new QFilter("id", "in", ids);
    }

    public static QFilter getDataPermission(Long userId, String appId, String entity, List<Long> orgIds) {
        return getDataPermission(userId, appId, entity);
    }
}
