// Stand-in for the platform's UserServiceHelper: answers from the user records (bos_user), whose entry
// "entryentity" holds the user's positions (dpt, position, ispartjob); the main one is the first that is not
// a part-time job.
package kd.bos.servicehelper.user;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.stub.Store;

public class UserServiceHelper {

    private static DynamicObject mainJob(long userId) {
        DynamicObject user = Store.load("bos_user", userId);
        if (user == null) {
            return null;
        }
        for (DynamicObject job : user.getDynamicObjectCollection("entryentity")) {
            if (!job.getBoolean("ispartjob")) {
                return job;
            }
        }
        return null;
    }

    /** The department of the user's main position; 0 when there is none. */
    public static long getUserMainOrgId(long userId) {
        DynamicObject job = mainJob(userId);
        return job == null || job.getDynamicObject("dpt") == null ? 0L : job.getDynamicObject("dpt").getLong("id");
    }

    /** The user's main position; null when there is none. */
    public static String getUserMainJob(long userId) {
        DynamicObject job = mainJob(userId);
        return job == null ? null : job.getString("position");
    }
}
