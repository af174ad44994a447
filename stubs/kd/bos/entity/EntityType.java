// Stand-in for the platform: an entity (the main entity or an entry) with its caption, fields and nested entries.
package kd.bos.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.property.EntryProp;

public class EntityType extends DynamicObjectType {
    private LocaleString displayName;

    public EntityType(String name) {
        super(name);
    }

    public LocaleString getDisplayName() {
        return displayName == null ? new LocaleString(getName()) : displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    /** The properties of this entity that are not entries, by name. */
    public Map<String, IDataEntityProperty> getFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        for (IDataEntityProperty p : getProperties()) {
            if (!(p instanceof EntryProp)) {
                fields.put(p.getName(), p);
            }
        }
        return fields;
    }

    /** This entity and its entries at any depth, by name. */
    public Map<String, EntityType> getAllEntities() {
        Map<String, EntityType> all = new LinkedHashMap<>();
        all.put(getName(), this);
        for (IDataEntityProperty p : getProperties()) {
            if (p instanceof EntryProp) {
                all.putAll(((EntityType) ((EntryProp) p).getItemType()).getAllEntities());
            }
        }
        return all;
    }

    /** The fields of this entity and of its entries, by name. */
    public Map<String, IDataEntityProperty> getAllFields() {
        Map<String, IDataEntityProperty> fields = new LinkedHashMap<>();
        getAllEntities().values().forEach(e -> e.getFields().forEach(fields::putIfAbsent));
        return fields;
    }

    /** A property of this entity or of one of its entries, by name or by "entry.field". */
    public IDataEntityProperty findProperty(String name) {
        int dot = name.indexOf('.');
        if (dot > 0) {
            EntityType entry = getAllEntities().get(name.substring(0, dot));
            return entry == null ? null : entry.getProperty(name.substring(dot + 1));
        }
        IDataEntityProperty p = getProperty(name);
        if (p != null) {
            return p;
        }
        for (EntityType e : getAllEntities().values()) {
            if (e != this && (p = e.getProperty(name)) != null) {
                return p;
            }
        }
        return null;
    }
}
