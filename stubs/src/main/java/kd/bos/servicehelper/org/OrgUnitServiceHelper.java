package kd.bos.servicehelper.org;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

/** Stand-in for the platform's OrgUnitServiceHelper: answers from the org records (bos_org: number, name, parent, iscompany). */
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
}
