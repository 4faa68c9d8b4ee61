// Stand-in for the platform's AppMetadataCache: apps from the app records (bos_app: number, name; the app id
// is the record id as text).
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class AppMetadataCache {

    /** The app with this number; null when there is no such app. */
    public static AppInfo getAppInfo(String appNumber) {
        for (DynamicObject app : Store.all("bos_app")) {
            if (appNumber != null && appNumber.equals(app.getString("number"))) {
                return new AppInfo(String.valueOf(app.getPkValue()));
            }
        }
        return null;
    }
}
