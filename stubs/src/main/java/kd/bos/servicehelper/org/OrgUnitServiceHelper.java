// Stand-in for the platform's OrgUnitServiceHelper: answers from the org records (bos_org: number, name,
// parent, iscompany, orgfunctions = the view type codes of its functions, e.g. "01,10,08") and the
// delegations between functions (bos_org_delegate: fromviewtype, toviewtype, fromorg, toorg).
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;
import kd.bos.stub.Store;

public class OrgUnitServiceHelper {

    /** The company an org belongs to: the org itself or its nearest parent marked as a company; empty when none. */
    public static Map<String, Object> getCompanyfromOrg(Object orgId) {
        Map<String, Object> company = new HashMap<>();
        DynamicObject org = Store.load("bos_org", orgId);
        for (int depth = 0; org != null && depth < 50; depth++) {
            if (org.getBoolean("iscompany")) {
                company.put("id", org.getPkValue());
                company.put("number", org.getString("number"));
                company.put("name", org.getString("name"));
                return company;
            }
            org = org.getDynamicObject("parent");
        }
        return company;
    }

    /** Whether an org has the function of the view type (one of the codes in its orgfunctions). */
    public static boolean checkOrgFunction(Long orgId, String viewType) {
        DynamicObject org = Store.load("bos_org", orgId);
        if (org == null || org.getString("orgfunctions") == null) {
            return false;
        }
        return java.util.Arrays.asList(org.getString("orgfunctions").split("\\s*,\\s*")).contains(viewType);
    }

    /** The org that an org of one function delegates to in another function; null when there is none. */
    public static Long getToOrg(String fromViewType, String toViewType, Long orgId, boolean flag) {
        QFilter f = new QFilter("fromviewtype", "=", fromViewType).and("toviewtype", "=", toViewType).and("fromorg", "=", orgId);
        for (DynamicObject d : Query.load("bos_org_delegate", f.toArray(), "id")) {
            if (d.getDynamicObject("toorg") != null) {
                return (Long) d.getDynamicObject("toorg").getPkValue();
            }
        }
        return null;
    }

    /** The root org: the org record without a parent (the first one); 0 when there is none. */
    public static long getRootOrgId() {
        for (DynamicObject org : Store.all("bos_org")) {
            if (org.getDynamicObject("parent") == null) {
                return org.getLong("id");
            }
        }
        return 0L;
    }

    /** The superior orgs (parent chain) of the orgs, with the orgs themselves when includeSelf; a new list. */
    public static List<Long> getAdminOrgRelation(List<Long> orgIds, boolean includeSelf) {
        List<Long> orgs = new ArrayList<>();
        for (Long orgId : orgIds) {
            DynamicObject org = Store.load("bos_org", orgId);
            for (int depth = 0; org != null && depth < 50; depth++) {
                Long id = (Long) org.getPkValue();
                if ((includeSelf || !id.equals(orgId)) && !orgs.contains(id)) {
                    orgs.add(id);
                }
                org = org.getDynamicObject("parent");
            }
        }
        return orgs;
    }
}
