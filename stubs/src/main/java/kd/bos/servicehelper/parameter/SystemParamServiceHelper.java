// Stand-in for the platform's SystemParamServiceHelper: an app's parameters for an org, from the records of
// bos_appparameter (appid, org, one field per parameter).
package kd.bos.servicehelper.parameter;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.param.AppParam;
import kd.bos.orm.query.QFilter;
import kd.bos.stub.Query;

public class SystemParamServiceHelper {

    /** All parameters of the app for the org, by name; empty when the org has none. */
    public static Map<String, Object> loadAppParameterFromCache(AppParam param) {
        Map<String, Object> values = new HashMap<>();
        List<DynamicObject> found = Query.load("bos_appparameter",
                new QFilter[] {new QFilter("appid", "=", param.getAppId()), new QFilter("org", "=", param.getOrgId())}, null);
        if (!found.isEmpty()) {
            for (IDataEntityProperty p : found.get(0).getDataEntityType().getProperties()) {
                if (!"id".equals(p.getName()) && !"appid".equals(p.getName()) && !"org".equals(p.getName())) {
                    values.put(p.getName(), found.get(0).get(p.getName()));
                }
            }
        }
        return values;
    }

    /** One parameter of the app for the org; null when the org has no parameters of the app. */
    public static Object loadAppParameterFromCache(AppParam param, String key) {
        List<DynamicObject> found = Query.load("bos_appparameter",
                new QFilter[] {new QFilter("appid", "=", param.getAppId()), new QFilter("org", "=", param.getOrgId())}, null);
        return found.isEmpty() || !found.get(0).containsProperty(key) ? null : found.get(0).get(key);
    }
}
