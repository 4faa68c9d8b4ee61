// Stand-in for the platform's PrivacyCenterServiceHelper: a shown value is masked as the privacy rule for
// phone-like fields does: the first three and the last four characters stay, the rest is replaced by '*'.
package kd.bos.servicehelper.privacy;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/** Shorter values, and values of no field, are shown as they are. */
public class PrivacyCenterServiceHelper {

    public static Object getDesensitizeValue(IDataEntityProperty property, String lang, String scene, DynamicObject data,
            String value) {
        if (property == null || value == null || value.length() < 8) {
            return value;
        }
        StringBuilder sb = new StringBuilder(value.substring(0, 3));
        for (int i = 3; i < value.length() - 4; i++) {
            sb.append('*');
        }
        return sb.append(value.substring(value.length() - 4)).toString();
    }
}
