// Stand-in for the platform: a map-backed data entity of a DynamicObjectType; a reference's id is also readable and settable as "<name>_id".
package kd.bos.dataentity.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject extends DataEntityBase {
    private static final String ID_SUFFIX = "_id";
    private final DynamicObjectType type;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState state = new DataEntityState();

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        for (IDataEntityProperty p : type.getProperties()) {
            get(p);
        }
    }

    private static String key(IDataEntityProperty p) {
        return p.getName().toLowerCase();
    }

    /** The reference property whose id is named by "<name>_id", or null. */
    private IComplexProperty refOfId(String name) {
        if (name.length() > ID_SUFFIX.length() && name.toLowerCase().endsWith(ID_SUFFIX)) {
            IDataEntityProperty p = type.getProperty(name.substring(0, name.length() - ID_SUFFIX.length()));
            return p instanceof IComplexProperty ? (IComplexProperty) p : null;
        }
        return null;
    }

    private IDataEntityProperty property(String name) {
        IDataEntityProperty p = type.getProperty(name);
        if (p == null) {
            throw new IllegalArgumentException("No property " + name + " in " + type.getName());
        }
        return p;
    }

    public Object get(String name) {
        IComplexProperty ref = type.getProperty(name) == null ? refOfId(name) : null;
        return ref != null ? values.get(key(ref) + ID_SUFFIX) : get(property(name));
    }

    public Object get(IDataEntityProperty p) {
        String k = key(p);
        if (!values.containsKey(k)) {
            values.put(k, p instanceof DynamicProperty ? ((DynamicProperty) p).createDefault(this) : null);
        }
        return values.get(k);
    }

    public void set(String name, Object value) {
        IComplexProperty ref = type.getProperty(name) == null ? refOfId(name) : null;
        if (ref != null) {
            values.put(key(ref), null);
            values.put(key(ref) + ID_SUFFIX, value);
        } else {
            set(property(name), value);
        }
    }

    public void set(IDataEntityProperty p, Object value) {
        if (p instanceof IComplexProperty) {
            boolean isObject = value == null || value instanceof DynamicObject;
            values.put(key(p), isObject ? value : null);
            values.put(key(p) + ID_SUFFIX, isObject && value != null ? ((DynamicObject) value).getPkValue() : value);
        } else {
            values.put(key(p), value);
        }
    }

    public boolean containsProperty(String name) {
        return type.getProperty(name) != null || refOfId(name) != null;
    }

    public String getString(String name) {
        Object v = get(name);
        return v == null ? null : v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v.toString();
    }

    public long getLong(String name) {
        Object v = get(name);
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        return v == null || v.toString().trim().isEmpty() ? 0L : Long.parseLong(v.toString().trim());
    }

    public int getInt(String name) {
        return (int) getLong(name);
    }

    public boolean getBoolean(String name) {
        Object v = get(name);
        if (v instanceof Boolean) {
            return (Boolean) v;
        } else if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    public Date getDate(String name) {
        return (Date) get(name);
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public ILocaleString getLocaleString(String name) {
        Object v = get(name);
        return v == null || v instanceof ILocaleString ? (ILocaleString) v : new LocaleString(v.toString());
    }

    @Override
    public Object getPkValue() {
        return type.getPrimaryKey() == null ? null : get(type.getPrimaryKey());
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public IDataEntityType getDataEntityType() {
        return type;
    }

    public DataEntityState getDataEntityState() {
        return state;
    }

    @Override
    public String toString() {
        return type.getName() + values;
    }
}
