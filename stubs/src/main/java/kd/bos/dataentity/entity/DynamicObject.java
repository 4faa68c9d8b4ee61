// Stand-in for the platform's DynamicObject: values by property name of its type.
package kd.bos.dataentity.entity;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.stub.Store;
import kd.bos.stub.Values;

/**
 * Reads follow dotted paths through references ("org.name") and the "_id" suffix of a reference field gives
 * the referenced id (0 when empty). Values are converted to the field's type when set.
 */
public class DynamicObject implements Serializable {
    private static final long serialVersionUID = 1L;
    private final DynamicObjectType type;
    private final Map<String, Object> values = new LinkedHashMap<>();
    private transient Object parent;
    private boolean fromDatabase;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            values.put(p.getName(), initial(p));
        }
    }

    private Object initial(IDataEntityProperty p) {
        if (p instanceof DynamicCollectionProperty) {
            return new DynamicObjectCollection(((DynamicCollectionProperty) p).getDynamicCollectionItemPropertyType(), this);
        }
        if (p instanceof DynamicComplexProperty) {
            return null;
        }
        DynamicProperty dp = (DynamicProperty) p;
        Object def = dp.getDefaultValue();
        if (dp.getFieldType() != null) {
            return Values.convert(dp.getFieldType(), def);
        }
        return def;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    public void beginInit() {
    }

    public void endInit() {
    }

    public Object getPkValue() {
        return type.getProperty("id") != null || values.containsKey("id") ? values.get("id") : null;
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || values.containsKey(name);
    }

    public Object get(int index) {
        if (type.getProperties().size() > index) {
            return get(type.getProperties().get(index).getName());
        }
        return values.values().toArray()[index];
    }

    public Object get(String name) {
        IDataEntityProperty p = type.getProperty(name);
        if (p != null) {
            Object v = values.get(p.getName());
            if (v == null && p instanceof DynamicCollectionProperty) {
                v = initial(p);
                values.put(p.getName(), v);
            }
            return v;
        }
        if (values.containsKey(name)) {
            return values.get(name);
        }
        int dot = name.indexOf('.');
        if (dot > 0 && containsProperty(name.substring(0, dot))) {
            Object head = get(name.substring(0, dot));
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
            if (head instanceof DynamicObjectCollection && !((DynamicObjectCollection) head).isEmpty()) {
                return ((DynamicObjectCollection) head).get(0).get(name.substring(dot + 1));
            }
            return null;
        }
        if (name.endsWith("_id")) {
            String base = name.substring(0, name.length() - 3);
            IDataEntityProperty ref = type.getProperty(base);
            if (ref instanceof DynamicComplexProperty) {
                Object v = values.get(ref.getName());
                Object pk = v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : null;
                return pk == null ? 0L : pk;
            }
        }
        if (type.isOpen()) {
            return null;
        }
        throw new IllegalArgumentException("属性 " + name + " 不存在于 " + type.getName());
    }

    public void set(String name, Object value) {
        IDataEntityProperty p = type.getProperty(name);
        if (p == null && name.endsWith("_id")) {
            IDataEntityProperty ref = type.getProperty(name.substring(0, name.length() - 3));
            if (ref instanceof DynamicComplexProperty) {
                p = ref;
                if (value instanceof DynamicObject) {
                    value = ((DynamicObject) value).getPkValue();
                }
            }
        }
        if (p == null) {
            if (type.isOpen()) {
                type.addProperty(new DynamicSimpleProperty(name, value == null ? Object.class : value.getClass(), null));
                values.put(name, value);
                return;
            }
            throw new IllegalArgumentException("属性 " + name + " 不存在于 " + type.getName());
        }
        values.put(p.getName(), convert(p, value));
    }

    private Object convert(IDataEntityProperty p, Object value) {
        if (p instanceof BasedataProp) {
            if (value == null || value instanceof DynamicObject) {
                return value;
            }
            Object id = Store.key(value);
            if (id == null) {
                return null;
            }
            return Store.load(((BasedataProp) p).getBaseEntityId(), id);
        }
        if (p instanceof DynamicCollectionProperty) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).setParent(this);
                return value;
            }
            DynamicObjectCollection rows = (DynamicObjectCollection) initial(p);
            if (value instanceof Iterable) {
                for (Object o : (Iterable<?>) value) {
                    rows.add((DynamicObject) o);
                }
            }
            return rows;
        }
        if (p instanceof DynamicProperty && ((DynamicProperty) p).getFieldType() != null) {
            return Values.convert(((DynamicProperty) p).getFieldType(), value);
        }
        return value;
    }

    public String getString(String name) {
        Object v = get(name);
        if (v == null) {
            return null;
        }
        return v instanceof String ? (String) v : Values.toText(v);
    }

    public long getLong(String name) {
        Long v = Values.toLong(get(name));
        return v == null ? 0L : v;
    }

    public int getInt(String name) {
        Integer v = Values.toInt(get(name));
        return v == null ? 0 : v;
    }

    public BigDecimal getBigDecimal(String name) {
        BigDecimal v = Values.toBigDecimal(get(name));
        return v == null ? BigDecimal.ZERO : v;
    }

    public boolean getBoolean(String name) {
        return Values.toBoolean(get(name));
    }

    public Date getDate(String name) {
        return Values.toDate(get(name));
    }

    public DynamicObject getDynamicObject(String name) {
        Object v = get(name);
        return v instanceof DynamicObject ? (DynamicObject) v : null;
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        Object v = get(name);
        return v instanceof DynamicObjectCollection ? (DynamicObjectCollection) v : null;
    }

    public LocaleString getLocaleString(String name) {
        Object v = get(name);
        return v instanceof LocaleString ? (LocaleString) v : new LocaleString(v == null ? null : Values.toText(v));
    }

    @Override
    public String toString() {
        return kd.bos.stub.Json.show(this);
    }
}
