package kd.bos.servicehelper.permission;

import kd.bos.stub.Host;

/**
 * Stand-in for the platform's PermissionServiceHelper. The stand-in keeps no permission cache: its
 * answers are read from the records each time, so clearing the cache only records the effect.
 */
public class PermissionServiceHelper {

    public static void clearAllCache() {
        Host.effect("permission cache cleared");
    }
}
