// Stand-in for the platform's PermissionServiceHelper: answers from the grant records perm_userperm (user,
// org, entity, permitem; an empty org grants the item in every org) and the data rules perm_datarule (user,
// entity, dataids: the ids the user may see; no rule, no limit; a rule naming an org holds in that org only).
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
 * The orgs of an org view type are those of the org structures (bos_org_structure) of views
 * (bos_org_viewschema) of that tree type. It keeps no permission cache: clearing the cache only records the
 * effect. A grant record may also name the app.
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

    public static HasPermOrgResult getAllPermOrgs(Long userId, String appId, String entity, String permItem) {
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject g : Query.load("perm_userperm", new QFilter[] {new QFilter("user", "=", userId),
                new QFilter("app", "=", appId), new QFilter("entity", "=", entity), new QFilter("permitem", "=", permItem)}, null)) {
            if (g.getDynamicObject("org") == null) {
                return new HasPermOrgResult(true, orgs);
            }
            orgs.add(g.getLong("org_id"));
        }
        return new HasPermOrgResult(false, orgs);
    }

    /** The orgs (of an org view) in which the user has the permission item. */
    public static HasPermOrgResult getAllPermOrgs(Long userId, String orgViewType, String appId, String entity, String permItem) {
        HasPermOrgResult granted = getAllPermOrgs(userId, appId, entity, permItem);
        if (granted.hasAllOrgPerm()) {
            return granted;
        }
        List<Long> orgs = new ArrayList<>();
        for (DynamicObject s : Query.load("bos_org_structure", new QFilter[] {new QFilter("view.treetype", "=", orgViewType),
                new QFilter("org", "in", granted.getHasPermOrgs())}, null)) {
            if (!orgs.contains(s.getLong("org_id"))) {
                orgs.add(s.getLong("org_id"));
            }
        }
        return new HasPermOrgResult(false, orgs);
    }

    public static QFilter getDataPermission(Long userId, String appId, String entity) {
        return getDataPermission(userId, appId, entity, null);
    }

    /** The data rules of the user on the entity, those naming an org only in the given orgs (all when null). */
    public static QFilter getDataPermission(Long userId, String appId, String entity, List<Long> orgIds) {
        QFilter filter = new QFilter("user", "=", userId).and(new QFilter("entity", "=", entity));
        if (orgIds != null) {
            filter.and(QFilter.isNull("org").or(new QFilter("org", "in", orgIds)));
        }
        List<Object> ids = null;
        for (DynamicObject rule : Query.load("perm_datarule", filter.toArray(), null)) {
            ids = ids == null ? new ArrayList<>() : ids;
            for (String id : rule.getString("dataids").split(",")) {
                if (!id.trim().isEmpty()) {
                    ids.add(Values.toLong(id.trim()));
                }
            }
        }
        return ids == null ? new QFilter("1", "=", 1) : new QFilter("id", "in", ids);
    }
}
