// Stand-in for the platform: loads business data through the ORM stand-in (H2); the "FromCache" variants read the database too.
package kd.bos.servicehelper;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {
    /** The rows meeting the filters; the objects carry all fields of the entity, whatever selectFields names. */
    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        return ORM.find(EntityMetadataCache.getDataEntityType(entityName), filters, orderBy, top).toArray(new DynamicObject[0]);
    }

    public static DynamicObject[] load(String entityName, String selectFields, QFilter[] filters) {
        return load(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return ORM.load(type, pks);
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        DynamicObject[] found = ORM.load(EntityMetadataCache.getDataEntityType(entityName), new Object[]{pk});
        return found.length == 0 ? null : found[0];
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectFields, QFilter[] filters) {
        List<DynamicObject> found = ORM.find(EntityMetadataCache.getDataEntityType(entityName), filters, null, 1);
        return found.isEmpty() ? null : found.get(0);
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject obj : ORM.load(EntityMetadataCache.getDataEntityType(entityName), pks)) {
            map.put(obj.getPkValue(), obj);
        }
        return map;
    }
}
