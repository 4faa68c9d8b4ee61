// Part of the platform stand-in: evaluates QFilters on the records of the store and builds query results.
package kd.bos.stub;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

/**
 * A path may run through references ("org.number") and entries ("entry.amount", or an entry field by its bare
 * name); a query that selects entry fields gives one row per entry row.
 */
public final class Query {
    private static final Pattern ALIAS = Pattern.compile("(?i)^(.+?)\\s+(?:as\\s+)?([A-Za-z_][\\w.]*)$");

    private Query() {
    }

    /** A record and, for each expanded entry, its current row. */
    static final class Ctx {
        final DynamicObject head;
        final Map<String, DynamicObject> rows;

        Ctx(DynamicObject head, Map<String, DynamicObject> rows) {
            this.head = head;
            this.rows = rows;
        }
    }

    /** The values that a path takes over the rows of an entry that is not expanded. */
    static final class Multi extends ArrayList<Object> {
        private static final long serialVersionUID = 1L;
    }

    /** The records of an entity that match all filters, in order. */
    public static List<DynamicObject> load(String entity, QFilter[] filters, String orderBy) {
        List<Ctx> ctxs = new ArrayList<>();
        // Every record of the entity is read from the store and then filtered and sorted in
        // memory, whereas the platform sends the filters and the order to the database as one
        // query.
        for (DynamicObject o : Store.all(entity)) {
            Ctx c = new Ctx(o, new HashMap<>());
            if (matches(c, filters)) {
                ctxs.add(c);
            }
        }
        sort(ctxs, orderBy);
        List<DynamicObject> list = new ArrayList<>();
        for (Ctx c : ctxs) {
            list.add(c.head);
        }
        return list;
    }

    /** Query rows of the selected fields ("a, b.c as x, 'k' as y"), top &lt;= 0 for all. */
    public static DynamicObjectCollection query(String entity, String fields, QFilter[] filters, String orderBy, int top) {
        return select(Store.all(entity), Meta.type(entity), fields, filters, orderBy, top);
    }

    public static DynamicObjectCollection select(List<DynamicObject> objs, DynamicObjectType type, String fields,
            QFilter[] filters, String orderBy, int top) {
        List<String[]> sels = parseFields(fields);
        List<List<String>> chains = new ArrayList<>();
        for (String[] s : sels) {
            if (s[2] == null) {
                List<String> chain = entries(type, s[0]);
                if (!chain.isEmpty() && !chains.contains(chain)) {
                    chains.add(chain);
                }
            }
        }
        List<Ctx> ctxs = new ArrayList<>();
        for (DynamicObject o : objs) {
            List<Ctx> expanded = new ArrayList<>();
            expanded.add(new Ctx(o, new HashMap<>()));
            Set<String> done = new LinkedHashSet<>();
            for (List<String> chain : chains) {
                for (int i = 0; i < chain.size(); i++) {
                    if (done.add(chain.get(i))) {
                        expanded = expand(expanded, i == 0 ? null : chain.get(i - 1), chain.get(i));
                    }
                }
            }
            for (Ctx c : expanded) {
                if (matches(c, filters)) {
                    ctxs.add(c);
                }
            }
        }
        sort(ctxs, orderBy);
        DynamicObjectType rowType = new DynamicObjectType(type.getName());
        rowType.setOpen(true);
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Ctx c : ctxs) {
            if (top > 0 && result.size() >= top) {
                break;
            }
            DynamicObject row = new DynamicObject(rowType);
            for (String[] s : sels) {
                row.set(s[1], s[2] != null ? constant(s[2]) : plainValue(first(resolve(c, s[0]))));
            }
            result.add(row);
        }
        return result;
    }

    private static List<Ctx> expand(List<Ctx> ctxs, String parentEntry, String entry) {
        List<Ctx> out = new ArrayList<>();
        for (Ctx c : ctxs) {
            DynamicObject parent = parentEntry == null ? c.head : c.rows.get(parentEntry);
            DynamicObjectCollection rows = parent == null ? null : parent.getDynamicObjectCollection(entry);
            if (rows == null || rows.isEmpty()) {
                out.add(c);
                continue;
            }
            for (DynamicObject row : rows) {
                Map<String, DynamicObject> m = new HashMap<>(c.rows);
                m.put(entry, row);
                out.add(new Ctx(c.head, m));
            }
        }
        return out;
    }

    /** The entries (outermost first) that a path runs through. */
    static List<String> entries(DynamicObjectType type, String path) {
        List<String> chain = new ArrayList<>();
        DynamicObjectType t = type;
        for (String seg : path.split("\\.")) {
            IDataEntityProperty p = t.getProperty(seg);
            if (p == null) {
                List<String> bare = Meta.entryPath(t, seg);
                if (bare == null || bare.isEmpty()) {
                    break;
                }
                for (String e : bare) {
                    chain.add(e);
                    t = ((DynamicCollectionProperty) t.getProperty(e)).getDynamicCollectionItemPropertyType();
                }
                p = t.getProperty(seg);
                if (p == null) {
                    break;
                }
            }
            if (p instanceof EntryProp) {
                chain.add(seg);
                t = ((EntryProp) p).getDynamicCollectionItemPropertyType();
            } else {
                break;
            }
        }
        return chain;
    }

    static List<String[]> parseFields(String fields) {
        List<String[]> list = new ArrayList<>();
        if (fields == null || fields.trim().isEmpty()) {
            list.add(new String[] {"id", "id", null});
            return list;
        }
        for (String item : splitTop(fields)) {
            String s = item.trim();
            if (s.isEmpty()) {
                continue;
            }
            String expr = s;
            String alias = s;
            Matcher m = ALIAS.matcher(s);
            if (m.matches() && !m.group(1).trim().isEmpty()) {
                expr = m.group(1).trim();
                alias = m.group(2);
            }
            String constant = null;
            if (expr.startsWith("'") || expr.matches("-?\\d+(\\.\\d+)?")) {
                constant = expr;
            }
            list.add(new String[] {expr, alias, constant});
        }
        return list;
    }

    private static List<String> splitTop(String s) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        boolean quote = false;
        StringBuilder cur = new StringBuilder();
        for (char ch : s.toCharArray()) {
            if (ch == '\'') {
                quote = !quote;
            } else if (!quote && ch == '(') {
                depth++;
            } else if (!quote && ch == ')') {
                depth--;
            } else if (!quote && depth == 0 && ch == ',') {
                parts.add(cur.toString());
                cur.setLength(0);
                continue;
            }
            cur.append(ch);
        }
        parts.add(cur.toString());
        return parts;
    }

    private static Object constant(String expr) {
        if (expr.startsWith("'")) {
            return expr.substring(1, expr.length() - 1);
        }
        return expr.contains(".") ? Values.toBigDecimal(expr) : (Object) Values.toInt(expr);
    }

    private static Object plainValue(Object v) {
        if (v instanceof DynamicObject) {
            return ((DynamicObject) v).getPkValue();
        }
        if (v instanceof LocaleString) {
            return v.toString();
        }
        return v;
    }

    private static Object first(Object v) {
        if (v instanceof Multi) {
            return ((Multi) v).isEmpty() ? null : ((Multi) v).get(0);
        }
        return v;
    }

    static Object resolve(Ctx c, String path) {
        return walk(c, c.head, path.split("\\."), 0);
    }

    private static Object walk(Ctx c, DynamicObject obj, String[] segs, int i) {
        if (obj == null) {
            return null;
        }
        if (i == segs.length) {
            return obj;
        }
        String seg = segs[i];
        DynamicObjectType t = obj.getDataEntityType();
        IDataEntityProperty p = t.getProperty(seg);
        if (p == null) {
            List<String> bare = Meta.entryPath(t, seg);
            if (bare != null && !bare.isEmpty()) {
                return walkEntry(c, obj, bare, 0, segs, i);
            }
            String rest = String.join(".", java.util.Arrays.copyOfRange(segs, i, segs.length));
            return obj.containsProperty(rest) || rest.endsWith("_id") || t.isOpen() ? obj.get(rest) : obj.get(seg);
        }
        if (p instanceof DynamicCollectionProperty) {
            List<String> one = new ArrayList<>();
            one.add(seg);
            return walkEntry(c, obj, one, 0, segs, i + 1);
        }
        Object v = obj.get(seg);
        if (i == segs.length - 1) {
            return v;
        }
        return v instanceof DynamicObject ? walk(c, (DynamicObject) v, segs, i + 1) : null;
    }

    private static Object walkEntry(Ctx c, DynamicObject obj, List<String> entries, int k, String[] segs, int next) {
        String entry = entries.get(k);
        DynamicObject row = c.rows.get(entry);
        if (row != null) {
            return k + 1 < entries.size() ? walkEntry(c, row, entries, k + 1, segs, next) : walk(c, row, segs, next);
        }
        Multi m = new Multi();
        for (DynamicObject r : obj.getDynamicObjectCollection(entry)) {
            Object v = k + 1 < entries.size() ? walkEntry(c, r, entries, k + 1, segs, next) : walk(c, r, segs, next);
            if (v instanceof Multi) {
                m.addAll((Multi) v);
            } else {
                m.add(v);
            }
        }
        return m;
    }

    private static boolean matches(Ctx c, QFilter[] filters) {
        if (filters == null) {
            return true;
        }
        for (QFilter f : filters) {
            if (f != null && !test(c, f)) {
                return false;
            }
        }
        return true;
    }

    private static boolean test(Ctx c, QFilter f) {
        boolean result = testOne(c, f);
        for (QFilter.QFilterNest n : f.getNests(true)) {
            if ("or".equals(n.getOp())) {
                result = result || test(c, n.getFilter());
            } else {
                result = result && test(c, n.getFilter());
            }
        }
        return result;
    }

    private static boolean testOne(Ctx c, QFilter f) {
        String prop = f.getProperty() == null ? "" : f.getProperty().trim();
        Object v;
        if (prop.matches("-?\\d+")) {
            v = Values.toBigDecimal(prop);
        } else {
            v = resolve(c, prop);
        }
        if (v instanceof Multi) {
            Multi m = (Multi) v;
            if (m.isEmpty()) {
                return compare(null, f.getCP(), f.getValue());
            }
            for (Object x : m) {
                if (compare(x, f.getCP(), f.getValue())) {
                    return true;
                }
            }
            return false;
        }
        return compare(v, f.getCP(), f.getValue());
    }

    /** Compares a field value to a filter value by a QCP operator. */
    public static boolean compare(Object v, String cp, Object value) {
        switch (cp) {
            case "=":
                if (isMany(value)) {
                    return in(v, value);
                }
                return Values.same(v, value);
            case "!=":
            case "<>":
                return !Values.same(v, value);
            case ">":
                return !Values.isEmpty(Values.comparable(v)) && Values.compare(v, value) > 0;
            case ">=":
                return !Values.isEmpty(Values.comparable(v)) && Values.compare(v, value) >= 0;
            case "<":
                return !Values.isEmpty(Values.comparable(v)) && Values.compare(v, value) < 0;
            case "<=":
                return !Values.isEmpty(Values.comparable(v)) && Values.compare(v, value) <= 0;
            case "in":
                return in(v, value);
            case "not in":
                return !in(v, value);
            case "like":
                return like(v, value);
            case "not like":
                return !like(v, value);
            case "ftlike":
                // This is a plain substring test on the value's text, and it is case-sensitive;
                // the platform runs ftlike as a full-text search.
                return v != null && value != null && Values.toText(Values.comparable(v)).contains(value.toString());
            case "is null":
                return isNullLike(v);
            case "is not null":
                return !isNullLike(v);
            default:
                throw new IllegalArgumentException("不支持的比较符 " + cp);
        }
    }

    private static boolean isNullLike(Object v) {
        Object x = Values.comparable(v);
        return Values.isEmpty(x);
    }

    private static boolean isMany(Object value) {
        return value instanceof Collection || (value != null && value.getClass().isArray());
    }

    private static boolean in(Object v, Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof Collection) {
            for (Object x : (Collection<?>) value) {
                if (Values.same(v, x)) {
                    return true;
                }
            }
            return false;
        }
        if (value.getClass().isArray()) {
            int n = Array.getLength(value);
            for (int i = 0; i < n; i++) {
                if (Values.same(v, Array.get(value, i))) {
                    return true;
                }
            }
            return false;
        }
        return Values.same(v, value);
    }

    private static boolean like(Object v, Object pattern) {
        if (v == null || pattern == null) {
            return false;
        }
        StringBuilder re = new StringBuilder();
        for (char ch : pattern.toString().toCharArray()) {
            if (ch == '%') {
                re.append(".*");
            } else if (ch == '_') {
                re.append('.');
            } else {
                re.append(Pattern.quote(String.valueOf(ch)));
            }
        }
        return Pattern.compile(re.toString(), Pattern.DOTALL).matcher(Values.toText(Values.comparable(v))).matches();
    }

    private static void sort(List<Ctx> ctxs, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        Comparator<Ctx> cmp = null;
        for (String part : orderBy.split(",")) {
            String[] w = part.trim().split("\\s+");
            if (w[0].isEmpty()) {
                continue;
            }
            final String path = w[0];
            final boolean desc = w.length > 1 && "desc".equalsIgnoreCase(w[1]);
            Comparator<Ctx> one = (a, b) -> {
                int r = Values.compare(first(resolve(a, path)), first(resolve(b, path)));
                return desc ? -r : r;
            };
            cmp = cmp == null ? one : cmp.thenComparing(one);
        }
        if (cmp != null) {
            ctxs.sort(cmp);
        }
    }
}
