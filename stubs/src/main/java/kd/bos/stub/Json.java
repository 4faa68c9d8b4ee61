// Part of the platform stand-in: shows objects as JSON for the runner's output.
package kd.bos.stub;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;

public final class Json {
    private Json() {
    }

    public static String show(Object value) {
        return JSON.toJSONString(plain(value, 0));
    }

    /** Plain maps and lists; a referenced record shows as its id, number and name. */
    public static Object plain(Object v, int depth) {
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            Map<String, Object> m = new LinkedHashMap<>();
            if (depth > 0 && o.getPkValue() != null) {
                m.put("id", o.getPkValue());
                for (String k : new String[] {"number", "name"}) {
                    if (o.getDataEntityType().getProperty(k) != null) {
                        m.put(k, plain(o.get(k), depth + 1));
                    }
                }
                return m;
            }
            for (kd.bos.dataentity.metadata.IDataEntityProperty p : o.getDataEntityType().getProperties()) {
                Object x = o.get(p.getName());
                if (x instanceof DynamicObjectCollection) {
                    m.put(p.getName(), plainRows((DynamicObjectCollection) x, depth));
                } else {
                    m.put(p.getName(), plain(x, depth + 1));
                }
            }
            return m;
        }
        if (v instanceof DynamicObjectCollection) {
            return plainRows((DynamicObjectCollection) v, depth);
        }
        if (v instanceof Map) {
            Map<Object, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                m.put(e.getKey(), plain(e.getValue(), depth + 1));
            }
            return m;
        }
        if (v instanceof List) {
            List<Object> l = new ArrayList<>();
            for (Object x : (List<?>) v) {
                l.add(plain(x, depth + 1));
            }
            return l;
        }
        if (v instanceof Date) {
            return Values.format((Date) v);
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).stripTrailingZeros().toPlainString();
        }
        if (v instanceof LocaleString) {
            return v.toString();
        }
        if (v instanceof Map) {
            Map<Object, Object> m = new LinkedHashMap<>();
            for (Map.Entry<?, ?> e : ((Map<?, ?>) v).entrySet()) {
                m.put(e.getKey(), plain(e.getValue(), Math.max(depth, 1)));
            }
            return m;
        }
        if (v instanceof List && !(v instanceof DynamicObjectCollection)) {
            List<Object> l = new ArrayList<>();
            for (Object x : (List<?>) v) {
                l.add(plain(x, depth));
            }
            return l;
        }
        if (v instanceof Object[]) {
            List<Object> l = new ArrayList<>();
            for (Object x : (Object[]) v) {
                l.add(plain(x, depth + 1));
            }
            return l;
        }
        return v;
    }

    private static List<Object> plainRows(DynamicObjectCollection rows, int depth) {
        List<Object> l = new ArrayList<>();
        for (DynamicObject row : rows) {
            l.add(plain(row, 0));
        }
        return l;
    }
}
