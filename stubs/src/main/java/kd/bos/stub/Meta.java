// Part of the platform stand-in: reads the form metadata, one JSON file per form or entity on the classpath
// (metadata/&lt;id&gt;.json), and builds the entity types from it.
package kd.bos.stub;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MulBasedataProp;

public final class Meta {
    private static final Map<String, JSONObject> FORMS = new HashMap<>();
    private static final Map<String, MainEntityType> TYPES = new HashMap<>();

    private Meta() {
    }

    /** The metadata of a form or entity, or null when there is none. */
    public static synchronized JSONObject form(String id) {
        if (id == null) {
            return null;
        }
        if (!FORMS.containsKey(id)) {
            JSONObject json = null;
            try (InputStream in = Meta.class.getClassLoader().getResourceAsStream("metadata/" + id + ".json")) {
                if (in != null) {
                    json = JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8));
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            FORMS.put(id, json);
        }
        return FORMS.get(id);
    }

    static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    public static boolean exists(String id) {
        return form(id) != null;
    }

    /** The id of the entity whose data a form shows: its "entity", or the form itself. */
    public static String entityOf(String formId) {
        JSONObject f = form(formId);
        if (f != null && f.getString("entity") != null) {
            return entityOf(f.getString("entity"));
        }
        return formId;
    }

    public static List<String> strings(String formId, String key) {
        JSONObject f = form(formId);
        if (f == null || f.getJSONArray(key) == null) {
            return Collections.emptyList();
        }
        return f.getJSONArray(key).toJavaList(String.class);
    }

    /** The entity type of a form or entity, built once. */
    public static synchronized MainEntityType type(String id) {
        String entity = entityOf(id);
        MainEntityType t = TYPES.get(entity);
        if (t == null) {
            JSONObject json = form(entity);
            if (json == null) {
                throw new IllegalArgumentException("没有实体 " + entity + " 的元数据 (metadata/" + entity + ".json)");
            }
            JSONObject fields = json.getJSONObject("fields");
            // base data: its metadata names its number field ("numberproperty") or declares a "number" field
            String number = json.containsKey("numberproperty") ? json.getString("numberproperty")
                    : fields != null && fields.containsKey("number") ? "number" : null;
            t = number != null ? new BasedataEntityType(entity, number) : new MainEntityType(entity);
            t.setInheritPath(json.getString("inherit"));
            t.setAppId(json.getString("app"));
            TYPES.put(entity, t);
            fill(t, json);
        }
        return t;
    }

    /**
     * The type of a list's rows: the entity's, with the list-only columns that the list form's
     * metadata names in "listcolumns" {key: type}.
     */
    public static synchronized MainEntityType listType(String formId, String entityId) {
        JSONObject f = form(formId);
        if (f == null || f.getJSONObject("listcolumns") == null) {
            return type(entityId);
        }
        MainEntityType t = TYPES.get(formId + "#list");
        if (t == null) {
            JSONObject json = (JSONObject) form(entityOf(formId)).clone();
            JSONObject fields = new JSONObject(new java.util.LinkedHashMap<>());
            fields.putAll(json.getJSONObject("fields"));
            fields.putAll(f.getJSONObject("listcolumns"));
            json.put("fields", fields);
            t = new MainEntityType(entityOf(formId));
            t.setAppId(json.getString("app"));
            fill(t, json);
            TYPES.put(formId + "#list", t);
        }
        return t;
    }

    private static void fill(DynamicObjectType t, JSONObject json) {
        JSONObject fields = json.getJSONObject("fields");
        // an entity may declare a text id (entity objects, whose id is their number)
        t.addProperty(fields != null && fields.containsKey("id") ? field("id", fields.get("id")) : new FieldProp("id", Long.class, 0L, "long"));
        if (t instanceof EntryType) {
            t.addProperty(new FieldProp("seq", Integer.class, 0, "int"));
        }
        if (fields != null) {
            for (Map.Entry<String, Object> e : fields.entrySet()) {
                if (!"id".equals(e.getKey())) {
                    t.addProperty(field(e.getKey(), e.getValue()));
                }
            }
        }
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (Map.Entry<String, Object> e : entries.entrySet()) {
                EntryType item = new EntryType(e.getKey());
                fill(item, (JSONObject) e.getValue());
                t.addProperty(new EntryProp(e.getKey(), item));
            }
        }
    }

    private static IDataEntityProperty field(String name, Object spec) {
        String type;
        Object def = null;
        String caption = null;
        if (spec instanceof JSONObject) {
            type = ((JSONObject) spec).getString("type");
            def = ((JSONObject) spec).get("default");
            caption = ((JSONObject) spec).getString("name");
        } else {
            type = String.valueOf(spec);
        }
        FieldProp simple;
        switch (type) {
            case "text":
            case "combo":
                simple = new FieldProp(name, String.class, def == null ? "" : def, type);
                break;
            case "localestring":
                simple = new FieldProp(name, LocaleString.class, def, type);
                break;
            case "int":
                simple = new FieldProp(name, Integer.class, def == null ? 0 : def, type);
                break;
            case "long":
                simple = new FieldProp(name, Long.class, def == null ? 0L : def, type);
                break;
            case "decimal":
                simple = new FieldProp(name, BigDecimal.class, def == null ? BigDecimal.ZERO : def, type);
                break;
            case "date":
                // "today": the platform's current-date default of a date field
                simple = new FieldProp(name, Date.class, "today".equals(def)
                        ? Date.from(LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant()) : def, type);
                break;
            case "boolean":
                simple = new FieldProp(name, Boolean.class, def == null ? Boolean.FALSE : def, type);
                break;
            default:
                if (type.startsWith("mul:")) {
                    EntryType item = new EntryType(name);
                    item.addProperty(new FieldProp("id", Long.class, 0L, "long"));
                    item.addProperty(new BasedataProp("fbasedataid", type.substring(4)));
                    MulBasedataProp mul = new MulBasedataProp(name, item, type.substring(4));
                    mul.setDisplayName(caption);
                    return mul;
                }
                BasedataProp ref = new BasedataProp(name, type);
                ref.setDisplayName(caption);
                return ref;
        }
        simple.setDisplayName(caption);
        return simple;
    }

    /** Finds a property of the type, or of any entry and sub-entry below it. */
    public static IDataEntityProperty findProperty(DynamicObjectType type, String name) {
        List<String> path = entryPath(type, name);
        if (path == null) {
            return null;
        }
        DynamicObjectType t = type;
        for (String entry : path) {
            t = ((DynamicCollectionProperty) t.getProperty(entry)).getDynamicCollectionItemPropertyType();
        }
        IDataEntityProperty p = t.getProperty(name);
        if (p == null && name.endsWith("_id")) {
            p = t.getProperty(name.substring(0, name.length() - 3));
        }
        return p;
    }

    /**
     * The entries (outermost first) that hold a field or an entry of this name: empty for a header
     * field, null when no such name exists.
     */
    public static List<String> entryPath(DynamicObjectType type, String name) {
        if (type.getProperty(name) != null) {
            return new ArrayList<>();
        }
        if (name.endsWith("_id") && type.getProperty(name.substring(0, name.length() - 3)) != null) {
            return new ArrayList<>();
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                List<String> sub = entryPath(((EntryProp) p).getDynamicCollectionItemPropertyType(), name);
                if (sub != null) {
                    sub.add(0, p.getName());
                    return sub;
                }
            }
        }
        return null;
    }

    /** The operations of a form: key to {type, plugins, status, ...}. */
    public static JSONObject operation(String formId, String opKey) {
        Object spec = inherited(formId, "operations", opKey);
        JSONObject op = new JSONObject();
        if (spec instanceof JSONArray) {
            op.put("plugins", spec);
        } else if (spec instanceof JSONObject) {
            op.putAll((JSONObject) spec);
        } else if (spec instanceof String) {
            op.put("type", spec);
        }
        if (!op.containsKey("type")) {
            op.put("type", opKey);
        }
        if (!op.containsKey("plugins")) {
            op.put("plugins", new JSONArray());
        }
        return op;
    }

    /** The control type declared for a key in the form's "controls", or null. */
    public static String controlType(String formId, String key) {
        Object type = inherited(formId, "controls", key);
        return type == null ? null : type.toString();
    }

    /** The operation a toolbar item runs: the form's "items" map item keys to operation keys. */
    public static String itemOperation(String formId, String itemKey) {
        Object op = inherited(formId, "items", itemKey);
        return op == null ? null : op.toString();
    }

    /** A key of a section ("controls", "items", "operations") of a form, or of the form whose data it shows (a layout). */
    private static Object inherited(String formId, String section, String key) {
        for (JSONObject f = form(formId); f != null; f = form(f.getString("entity"))) {
            JSONObject map = f.getJSONObject(section);
            if (map != null && map.containsKey(key)) {
                return map.get(key);
            }
        }
        return null;
    }
}
