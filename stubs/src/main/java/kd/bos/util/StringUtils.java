package kd.bos.util;

/** Stand-in for the platform's kd.bos.util.StringUtils. */
public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}
