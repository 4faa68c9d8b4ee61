package kd.bos.lang;

/** Stand-in for the platform's Lang: the current language, always simplified Chinese here. */
public enum Lang {
    zh_CN;

    public static Lang get() {
        return zh_CN;
    }
}
