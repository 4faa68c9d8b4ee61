package kd.bos.orm.query;

/** Stand-in for the platform's QCP: the compare operators of QFilter. */
public final class QCP {
    public static final String equals = "=";
    public static final String in = "in";
    public static final String is_null = "is null";

    private QCP() {
    }
}
