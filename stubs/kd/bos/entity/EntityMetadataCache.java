// Stand-in for the platform: entity metadata, built from the plain JSON format (README "Metadata format") read from
// the module's resources (metadata/entity/<name>.json) and from the world file's "entities", which win.
package kd.bos.entity;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.AdminDivisionProp;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.AttachmentProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MulComboProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.entity.property.PictureProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.RefBillProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.exception.KDBizException;

public class EntityMetadataCache {
    private static final Map<String, Class<? extends DynamicProperty>> FIELD_TYPES = new HashMap<>();
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();
    private static final Map<String, JSONObject> WORLD_ENTITIES = new ConcurrentHashMap<>();
    private static final Set<String> ENTITY_KEYS = new HashSet<>(Arrays.asList(
            "kind", "caption", "app", "alias", "billNo", "mainOrg", "pkType", "fields", "entries", "operations", "attachmentPanels"));

    static {
        FIELD_TYPES.put("text", TextProp.class);
        FIELD_TYPES.put("largetext", LargeTextProp.class);
        FIELD_TYPES.put("multilang", MuliLangTextProp.class);
        FIELD_TYPES.put("integer", IntegerProp.class);
        FIELD_TYPES.put("long", LongProp.class);
        FIELD_TYPES.put("decimal", DecimalProp.class);
        FIELD_TYPES.put("amount", AmountProp.class);
        FIELD_TYPES.put("price", PriceProp.class);
        FIELD_TYPES.put("qty", QtyProp.class);
        FIELD_TYPES.put("boolean", BooleanProp.class);
        FIELD_TYPES.put("date", DateProp.class);
        FIELD_TYPES.put("datetime", DateTimeProp.class);
        FIELD_TYPES.put("time", TimeProp.class);
        FIELD_TYPES.put("combo", ComboProp.class);
        FIELD_TYPES.put("mulcombo", MulComboProp.class);
        FIELD_TYPES.put("basedata", BasedataProp.class);
        FIELD_TYPES.put("mulbasedata", MulBasedataProp.class);
        FIELD_TYPES.put("attachment", AttachmentProp.class);
        FIELD_TYPES.put("picture", PictureProp.class);
        FIELD_TYPES.put("flex", FlexProp.class);
        FIELD_TYPES.put("admindivision", AdminDivisionProp.class);
        FIELD_TYPES.put("refbill", RefBillProp.class);
    }

    public static MainEntityType getDataEntityType(String name) {
        MainEntityType type = TYPES.get(name);
        if (type == null) {
            type = build(name, definition(name));
            TYPES.put(name, type);
        }
        return type;
    }

    /** Host hook: the runner hands in the world file's entities; types built before are dropped. */
    public static void setWorldEntities(JSONObject entities) {
        WORLD_ENTITIES.clear();
        TYPES.clear();
        if (entities != null) {
            entities.forEach((name, def) -> WORLD_ENTITIES.put(name, (JSONObject) def));
        }
    }

    /** The entity's metadata as written (world file or resource). */
    public static JSONObject definition(String name) {
        if (WORLD_ENTITIES.containsKey(name)) {
            return WORLD_ENTITIES.get(name);
        }
        try (InputStream in = EntityMetadataCache.class.getResourceAsStream("/metadata/entity/" + name + ".json")) {
            if (in == null) {
                throw new KDBizException("Entity " + name + " is neither in the world file's entities nor in metadata/entity/.");
            }
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8), Feature.OrderedField);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static MainEntityType build(String name, JSONObject def) {
        BillEntityType type = "basedata".equals(def.getString("kind")) ? new BasedataEntityType(name) : new BillEntityType(name);
        type.setBillNo(def.getString("billNo"));
        type.setAppId(def.getString("app"));
        type.setMainOrg(def.getString("mainOrg"));
        type.setAlias(def.getString("alias") == null ? "T_" + name.toUpperCase() : def.getString("alias"));
        type.setDisplayName(new LocaleString(def.getString("caption") == null ? name : def.getString("caption")));
        PKFieldProp pk = new PKFieldProp("string".equals(def.getString("pkType")) ? String.class : Long.class);
        pk.setAlias("FID");
        type.addProperty(pk);
        type.setPrimaryKey(pk);
        addFields(type, def);
        for (Map.Entry<String, Object> option : def.entrySet()) {
            if (!ENTITY_KEYS.contains(option.getKey())) {
                setOption(type, option.getKey(), option.getValue());
            }
        }
        return type;
    }

    private static void addFields(EntityType type, JSONObject def) {
        JSONObject fields = def.getJSONObject("fields");
        if (fields != null) {
            fields.forEach((key, fieldDef) -> type.addProperty(field(type, key, (JSONObject) fieldDef)));
        }
        JSONObject entries = def.getJSONObject("entries");
        if (entries != null) {
            entries.forEach((key, value) -> {
                JSONObject entryDef = (JSONObject) value;
                EntryType entry = type instanceof MainEntityType ? new EntryType(key) : new SubEntryType(key);
                entry.setAlias(entryDef.getString("alias") == null ? type.getAlias() + "_" + key.toUpperCase() : entryDef.getString("alias"));
                entry.setDisplayName(new LocaleString(entryDef.getString("caption") == null ? key : entryDef.getString("caption")));
                entry.setParent(type);
                PKFieldProp pk = new PKFieldProp(Long.class);
                pk.setAlias(entry instanceof SubEntryType ? "FDETAILID" : "FENTRYID");
                entry.addProperty(pk);
                entry.setPrimaryKey(pk);
                IntegerProp seq = new IntegerProp();
                seq.setName("seq");
                seq.setAlias("FSEQ");
                seq.setSysField(true);
                entry.addProperty(seq);
                addFields(entry, entryDef);
                EntryProp prop = new EntryProp();
                prop.setName(key);
                prop.setDisplayName(entry.getDisplayName());
                prop.setItemType(entry);
                prop.setEntryMustInput(entryDef.getBooleanValue("mustInput"));
                type.addProperty(prop);
            });
        }
    }

    /** A field of the given type; its other options are set through the property's setters. */
    private static DynamicProperty field(EntityType owner, String key, JSONObject def) {
        Class<? extends DynamicProperty> cls = FIELD_TYPES.get(def.getString("type"));
        if (cls == null) {
            throw new KDBizException("Field " + owner.getName() + "." + key + " has an unknown type: " + def.getString("type"));
        }
        DynamicProperty prop;
        try {
            prop = cls.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        prop.setName(key);
        prop.setAlias(def.getString("alias") == null ? "F" + key.toUpperCase() : def.getString("alias"));
        prop.setDisplayName(new LocaleString(def.getString("caption") == null ? key : def.getString("caption")));
        for (Map.Entry<String, Object> option : def.entrySet()) {
            switch (option.getKey()) {
                case "type":
                case "alias":
                case "caption":
                    break;
                case "ref":
                    refTo(owner, prop, option.getValue().toString());
                    break;
                case "items":
                    ((JSONObject) option.getValue()).forEach((value, caption) ->
                            ((ComboProp) prop).getComboItems().add(new ValueMapItem(value, new LocaleString(caption.toString()), true)));
                    break;
                default:
                    setOption(prop, option.getKey(), option.getValue());
            }
        }
        if (prop instanceof AttachmentProp && def.get("ref") == null) {
            refTo(owner, prop, "bd_attachment");
        }
        return prop;
    }

    private static void refTo(EntityType owner, DynamicProperty prop, String entity) {
        if (prop instanceof BasedataProp || prop instanceof RefBillProp) {
            setOption(prop, "baseEntityId", entity);
        } else {
            MulBasedataProp mul = (MulBasedataProp) prop;
            DynamicObjectType item = new DynamicObjectType(prop.getName());
            item.setAlias(owner.getAlias() + "_" + prop.getName().toUpperCase());
            PKFieldProp pk = new PKFieldProp(Long.class);
            pk.setName("pkid");
            pk.setAlias("FPKID");
            item.addProperty(pk);
            item.setPrimaryKey(pk);
            BasedataProp ref = new BasedataProp();
            ref.setName("fbasedataid");
            ref.setAlias("FBASEDATAID");
            ref.setBaseEntityId(entity);
            item.addProperty(ref);
            mul.setItemType(item);
        }
    }

    /** Sets an option of an entity, field or control through its setter ("scale" calls setScale). */
    public static void setOption(Object target, String key, Object value) {
        String setter = "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1);
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(setter) && m.getParameterCount() == 1) {
                try {
                    Class<?> t = m.getParameterTypes()[0];
                    String text = value.toString();
                    m.invoke(target, t == boolean.class ? (Object) Boolean.parseBoolean(text) : t == int.class ? (Object) Integer.parseInt(text) : t == Object.class ? value : text);
                    return;
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        throw new KDBizException(target + " has an unknown metadata option: " + key);
    }
}
