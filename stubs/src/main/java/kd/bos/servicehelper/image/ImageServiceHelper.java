// Stand-in for the platform's ImageServiceHelper (the image platform is not rebuilt).
package kd.bos.servicehelper.image;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

/** Its image strategy numbers a bill by the number of the org it is filed under and the bill number. */
public class ImageServiceHelper {

    public static String excuteImageStrategy(DynamicObject billImageMap, Long orgId) {
        DynamicObject org = Store.load("bos_org", orgId);
        String prefix = org == null ? String.valueOf(orgId) : org.getString("number");
        return prefix + "-" + billImageMap.getString("billnumber");
    }
}
