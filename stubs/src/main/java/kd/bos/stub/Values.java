// Part of the platform stand-in: the value conversions that fields and filters share.
package kd.bos.stub;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;

public final class Values {
    private Values() {
    }

    public static boolean isEmpty(Object v) {
        return v == null || (v instanceof CharSequence && v.toString().trim().isEmpty());
    }

    public static BigDecimal toBigDecimal(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (v instanceof DynamicObject) {
            return toBigDecimal(((DynamicObject) v).getPkValue());
        }
        String s = v.toString().trim().replace(",", "");
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    public static Long toLong(Object v) {
        if (v instanceof DynamicObject) {
            return toLong(((DynamicObject) v).getPkValue());
        }
        BigDecimal d = toBigDecimal(v);
        return d == null ? null : d.longValue();
    }

    public static Integer toInt(Object v) {
        BigDecimal d = toBigDecimal(v);
        return d == null ? null : d.intValue();
    }

    public static boolean toBoolean(Object v) {
        if (v == null) {
            return false;
        }
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static Date toDate(Object v) {
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        if (v instanceof Number) {
            return new Date(((Number) v).longValue());
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd", "yyyy/MM/dd"};
        for (String p : patterns) {
            try {
                SimpleDateFormat f = new SimpleDateFormat(p);
                f.setLenient(false);
                return f.parse(s);
            } catch (ParseException e) {
                // next pattern
            }
        }
        throw new IllegalArgumentException("not a date: " + s);
    }

    public static String toText(Object v) {
        if (v == null) {
            return null;
        }
        if (v instanceof Date) {
            return format((Date) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        if (v instanceof DynamicObject) {
            Object pk = ((DynamicObject) v).getPkValue();
            return pk == null ? null : pk.toString();
        }
        return v.toString();
    }

    public static String format(Date d) {
        if (d == null) {
            return null;
        }
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        String s = f.format(d);
        return s.endsWith(" 00:00:00") ? s.substring(0, 10) : s;
    }

    /** Converts a value to the class of a field of the given stand-in field type. */
    public static Object convert(String fieldType, Object v) {
        if (fieldType == null) {
            return v;
        }
        switch (fieldType) {
            case "decimal":
                BigDecimal d = toBigDecimal(v);
                return d == null ? BigDecimal.ZERO : d;
            case "int":
                Integer i = toInt(v);
                return i == null ? 0 : i;
            case "long":
                Long l = toLong(v);
                return l == null ? 0L : l;
            case "boolean":
                return toBoolean(v);
            case "date":
                return toDate(v);
            case "text":
            case "combo":
                return v == null ? "" : toText(v);
            case "localestring":
                if (v == null || v instanceof LocaleString) {
                    return v == null ? new LocaleString("") : v;
                }
                return new LocaleString(toText(v));
            default:
                return v;
        }
    }

    /** The value that stands for a field when comparing: ids for records, numbers as BigDecimal. */
    public static Object comparable(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            v = v.toString();
        }
        if (v instanceof Number) {
            return toBigDecimal(v);
        }
        if (v instanceof Enum) {
            return ((Enum<?>) v).name();
        }
        return v;
    }

    /** Equality as a database sees it: 1 = "1", true = "1", ids equal their records. */
    public static boolean same(Object a, Object b) {
        a = comparable(a);
        b = comparable(b);
        if (a == null || b == null) {
            return isEmpty(a) && isEmpty(b);
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return toBoolean(a) == toBoolean(b);
        }
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            try {
                BigDecimal x = toBigDecimal(a);
                BigDecimal y = toBigDecimal(b);
                return x != null && y != null && x.compareTo(y) == 0;
            } catch (NumberFormatException e) {
                return false;
            }
        }
        if (a instanceof Date && b instanceof Date) {
            return ((Date) a).getTime() == ((Date) b).getTime();
        }
        if (a instanceof Date || b instanceof Date) {
            try {
                return toDate(a).getTime() == toDate(b).getTime();
            } catch (RuntimeException e) {
                return false;
            }
        }
        return a.toString().equals(b.toString());
    }

    /** Orders two values: numbers, dates and texts; an empty value comes first. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static int compare(Object a, Object b) {
        a = comparable(a);
        b = comparable(b);
        if (isEmpty(a) || isEmpty(b)) {
            return Boolean.compare(!isEmpty(a), !isEmpty(b));
        }
        if (a instanceof BigDecimal || b instanceof BigDecimal) {
            try {
                return toBigDecimal(a).compareTo(toBigDecimal(b));
            } catch (NumberFormatException e) {
                return a.toString().compareTo(b.toString());
            }
        }
        if (a instanceof Date || b instanceof Date) {
            return toDate(a).compareTo(toDate(b));
        }
        if (a instanceof Comparable && a.getClass() == b.getClass()) {
            return ((Comparable) a).compareTo(b);
        }
        return a.toString().compareTo(b.toString());
    }
}
