package kd.bos.dataentity.utils;

import java.util.Objects;

/** Stand-in for the platform's dataentity ObjectUtils. */
public class ObjectUtils {

    public static boolean nullSafeEquals(Object a, Object b) {
        return Objects.deepEquals(a, b);
    }
}
