// Stand-in for the platform's ResManager: returns the given text, as there is one language here.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String description, String resourceId, String systemType, Object... args) {
        if (args != null && args.length > 0) {
            return String.format(description, args);
        }
        return description;
    }
}
