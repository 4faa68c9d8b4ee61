// Part of the platform stand-in: the platform's data, as records per entity in memory.
package kd.bos.stub;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.MulBasedataProp;

/**
 * A record keeps plain values; a reference field keeps the referenced id and an entry keeps a list of row
 * records. Objects are built from the records by the entity's metadata, references included.
 */
public final class Store {
    private static final Map<String, Map<Object, Map<String, Object>>> TABLES = new LinkedHashMap<>();
    private static final ThreadLocal<Map<String, DynamicObject>> BUILDING = new ThreadLocal<>();
    private static long nextId = 1_000_001L;

    private Store() {
    }

    public static synchronized void reset() {
        TABLES.clear();
        nextId = 1_000_001L;
    }

    public static synchronized long newId() {
        return nextId++;
    }

    /** Loads records from JSON text: {"entity": [{"id": 1, ...}, ...], ...}. */
    public static synchronized void loadJson(String text) {
        JSONObject json = JSON.parseObject(text);
        for (String entity : json.keySet()) {
            for (Object o : json.getJSONArray(entity)) {
                put(entity, new LinkedHashMap<>((JSONObject) o));
            }
        }
    }

    /** The key of a record: a number as Long, a text id (an entity object's) as it is; null for none. */
    public static Object key(Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        if (pk instanceof CharSequence && !pk.toString().trim().matches("-?\\d+(\\.\\d+)?")) {
            return Values.isEmpty(pk) ? null : pk.toString().trim();
        }
        Long id = Values.toLong(pk);
        return id == null || id == 0L ? null : id;
    }

    public static synchronized void put(String entity, Map<String, Object> record) {
        Object id = key(record.get("id"));
        if (id == null) {
            id = newId();
        }
        record.put("id", id);
        TABLES.computeIfAbsent(entity, k -> new LinkedHashMap<>()).put(id, record);
        Database.write(entity, id, record);
        if (id instanceof Long && (Long) id >= nextId && (Long) id < 1_000_000_000L) {
            nextId = (Long) id + 1;
        }
    }

    public static synchronized Map<String, Object> record(String entity, Object pk) {
        Object id = key(pk);
        Map<Object, Map<String, Object>> table = TABLES.get(Meta.entityOf(entity));
        return table == null || id == null ? null : table.get(id);
    }

    public static synchronized boolean delete(String entity, Object pk) {
        Map<Object, Map<String, Object>> table = TABLES.get(Meta.entityOf(entity));
        Database.write(entity, key(pk), null);
        return table != null && table.remove(key(pk)) != null;
    }

    /** All records of an entity, as objects. */
    public static synchronized List<DynamicObject> all(String entity) {
        String name = Meta.entityOf(entity);
        List<DynamicObject> list = new ArrayList<>();
        Map<Object, Map<String, Object>> table = TABLES.get(name);
        if (table != null) {
            for (Object id : new ArrayList<>(table.keySet())) {
                list.add(load(name, id));
            }
        }
        return list;
    }

    /** One record as an object, or null. */
    public static synchronized DynamicObject load(String entity, Object pk) {
        Map<String, DynamicObject> outer = BUILDING.get();
        if (outer == null) {
            BUILDING.set(new HashMap<>());
        }
        try {
            return build(Meta.entityOf(entity), pk);
        } finally {
            if (outer == null) {
                BUILDING.remove();
            }
        }
    }

    private static DynamicObject build(String entity, Object pk) {
        Map<String, Object> rec = record(entity, pk);
        if (rec == null) {
            return null;
        }
        String key = entity + "#" + rec.get("id");
        Map<String, DynamicObject> memo = BUILDING.get();
        DynamicObject done = memo.get(key);
        if (done != null) {
            return done;
        }
        DynamicObject obj = new DynamicObject(Meta.type(entity));
        memo.put(key, obj);
        fill(obj, rec);
        obj.setFromDatabase(true);
        return obj;
    }

    private static void fill(DynamicObject obj, Map<String, Object> rec) {
        DynamicObjectType type = obj.getDataEntityType();
        for (IDataEntityProperty p : type.getProperties()) {
            if (!rec.containsKey(p.getName())) {
                continue;
            }
            Object raw = rec.get(p.getName());
            if (p instanceof BasedataProp) {
                Object id = key(raw);
                obj.set(p.getName(), id == null ? null : build(Meta.entityOf(((BasedataProp) p).getBaseEntityId()), id));
            } else if (p instanceof MulBasedataProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                rows.clear();
                if (raw instanceof List) {
                    for (Object id : (List<?>) raw) {
                        DynamicObject row = rows.addNew();
                        row.set("fbasedataid", build(Meta.entityOf(((MulBasedataProp) p).getBaseEntityId()), id));
                    }
                }
            } else if (p instanceof EntryProp) {
                DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
                rows.clear();
                if (raw instanceof List) {
                    int seq = 1;
                    for (Object r : (List<?>) raw) {
                        DynamicObject row = rows.addNew();
                        @SuppressWarnings("unchecked")
                        Map<String, Object> rowRec = (Map<String, Object>) r;
                        fill(row, rowRec);
                        if (row.getInt("seq") == 0) {
                            row.set("seq", seq);
                        }
                        seq++;
                    }
                }
            } else {
                obj.set(p.getName(), raw);
            }
        }
    }

    /** Writes an object as its entity's record, giving new ids to it and its rows; returns the id. */
    public static synchronized Object save(DynamicObject obj) {
        Map<String, Object> rec = toRecord(obj);
        put(obj.getDataEntityType().getName(), rec);
        return obj.getPkValue();
    }

    private static Map<String, Object> toRecord(DynamicObject obj) {
        if (key(obj.getPkValue()) == null) {
            obj.set("id", newId());
        }
        Map<String, Object> rec = new LinkedHashMap<>();
        for (IDataEntityProperty p : obj.getDataEntityType().getProperties()) {
            Object v = obj.get(p.getName());
            if (p instanceof BasedataProp) {
                rec.put(p.getName(), v == null ? null : ((DynamicObject) v).getPkValue());
            } else if (p instanceof MulBasedataProp) {
                List<Object> ids = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    DynamicObject ref = row.getDynamicObject("fbasedataid");
                    if (ref != null) {
                        ids.add(ref.getPkValue());
                    }
                }
                rec.put(p.getName(), ids);
            } else if (p instanceof EntryProp) {
                List<Object> rows = new ArrayList<>();
                int seq = 1;
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    row.set("seq", seq++);
                    rows.add(toRecord(row));
                }
                rec.put(p.getName(), rows);
            } else {
                rec.put(p.getName(), v);
            }
        }
        return rec;
    }
}
