// Stand-in for the platform: the ORM over the embedded H2 database. Tables and columns carry the metadata's aliases
// (an entry's table holds its parent's key column; a multi-select field has its own table); rows are read into
// DynamicObjects (entries nested, references loaded) and QFilters are evaluated on them, a path through an entry
// matching as a join would.
package kd.bos.orm;

import java.sql.ResultSetMetaData;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.ISimpleProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.DBServiceHelper;

public final class ORM {
    private static final DBRoute ROUTE = DBRoute.base;
    /** How many levels of references a load fills in (a log's source object's app is two levels down). */
    private static final int REF_DEPTH = 3;
    private static final Set<String> TABLES = ConcurrentHashMap.newKeySet();

    private ORM() {
    }

    /** Drops all tables: a new world starts empty. */
    public static void reset() {
        DB.execute(ROUTE, "DROP ALL OBJECTS", null);
        TABLES.clear();
    }

    // ---------------------------------------------------------------- schema

    private static List<IDataEntityProperty> columns(DynamicObjectType type) {
        List<IDataEntityProperty> cols = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            boolean stored = p instanceof FieldProp ? !((FieldProp) p).isDbIgnore() : p instanceof IComplexProperty;
            if (stored && p != type.getPrimaryKey() && p.getAlias() != null) {
                cols.add(p);
            }
        }
        return cols;
    }

    private static List<ICollectionProperty> collections(DynamicObjectType type) {
        List<ICollectionProperty> list = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof ICollectionProperty && ((ICollectionProperty) p).getItemType().getAlias() != null) {
                list.add((ICollectionProperty) p);
            }
        }
        return list;
    }

    private static String sqlType(IDataEntityProperty p) {
        switch (p instanceof ISimpleProperty ? ((ISimpleProperty) p).getDbType() : Types.VARCHAR) {
            case Types.BIGINT:
                return "BIGINT";
            case Types.INTEGER:
                return "INTEGER";
            case Types.DECIMAL:
                return "DECIMAL(38,10)";
            case Types.BOOLEAN:
                return "BOOLEAN";
            case Types.TIMESTAMP:
                return "TIMESTAMP";
            default:
                return "VARCHAR";
        }
    }

    /** Creates the tables of a type and of its entries and multi-select fields, once. */
    public static void ensureTable(DynamicObjectType type) {
        createTable(type, null);
    }

    private static void createTable(DynamicObjectType type, ISimpleProperty parentPk) {
        ISimpleProperty pk = type.getPrimaryKey();
        if (TABLES.add(type.getAlias().toUpperCase())) {
            StringJoiner cols = new StringJoiner(", ");
            cols.add(pk.getAlias() + " " + sqlType(pk) + " PRIMARY KEY");
            if (parentPk != null) {
                cols.add(parentPk.getAlias() + " " + sqlType(parentPk));
            }
            for (IDataEntityProperty p : columns(type)) {
                if (parentPk == null || !p.getAlias().equalsIgnoreCase(parentPk.getAlias())) {
                    cols.add(p.getAlias() + " " + sqlType(p));
                }
            }
            DB.execute(ROUTE, "CREATE TABLE IF NOT EXISTS " + type.getAlias() + " (" + cols + ")", null);
        }
        for (ICollectionProperty c : collections(type)) {
            createTable(c.getItemType(), pk);
        }
    }

    // ---------------------------------------------------------------- save and delete

    private static boolean isEmptyId(Object id) {
        return id == null || id.toString().trim().isEmpty() || (id instanceof Number && ((Number) id).longValue() == 0);
    }

    public static void save(DynamicObject obj) {
        ensureTable(obj.getDynamicObjectType());
        saveRow(obj, null, null);
    }

    private static void saveRow(DynamicObject row, ISimpleProperty parentPk, Object parentId) {
        DynamicObjectType type = row.getDynamicObjectType();
        ISimpleProperty pk = type.getPrimaryKey();
        if (isEmptyId(row.getPkValue())) {
            long id = DBServiceHelper.genGlobalLongId();
            row.set(pk, pk.getDbType() == Types.BIGINT ? (Object) id : String.valueOf(id));
        }
        List<String> names = new ArrayList<>(Arrays.asList(pk.getAlias()));
        List<Object> values = new ArrayList<>(Arrays.asList(row.getPkValue()));
        if (parentPk != null) {
            names.add(parentPk.getAlias());
            values.add(parentId);
        }
        for (IDataEntityProperty p : columns(type)) {
            if (!names.contains(p.getAlias())) {
                names.add(p.getAlias());
                values.add(toDb(p, row));
            }
        }
        String marks = String.join(",", Collections.nCopies(names.size(), "?"));
        DB.execute(ROUTE, "MERGE INTO " + type.getAlias() + " (" + String.join(",", names) + ") KEY (" + pk.getAlias()
                + ") VALUES (" + marks + ")", values.toArray());
        for (ICollectionProperty c : collections(type)) {
            deleteRows(c.getItemType(), pk, row.getPkValue());
            int seq = 0;
            for (DynamicObject item : (DynamicObjectCollection) row.get(c)) {
                seq++;
                if (item.containsProperty("seq") && item.getInt("seq") == 0) {
                    item.set("seq", seq);
                }
                saveRow(item, pk, row.getPkValue());
            }
        }
        row.getDataEntityState().setFromDatabase(true);
    }

    private static Object toDb(IDataEntityProperty p, DynamicObject row) {
        if (p instanceof IComplexProperty) {
            Object id = row.get(p.getName() + "_id");
            return isEmptyId(id) ? null : id.toString();
        }
        Object v = row.get(p);
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).isEmpty() ? null : JSON.toJSONString(v);
        }
        return v instanceof Date ? new Timestamp(((Date) v).getTime()) : v;
    }

    /** Deletes the rows of an entry (or multi-select field) under one parent, with their own entries. */
    private static void deleteRows(DynamicObjectType itemType, ISimpleProperty parentPk, Object parentId) {
        String where = " WHERE " + parentPk.getAlias() + " = ?";
        for (ICollectionProperty c : collections(itemType)) {
            String pkAlias = itemType.getPrimaryKey().getAlias();
            for (Map<String, Object> raw : rows("SELECT " + pkAlias + " FROM " + itemType.getAlias() + where, parentId)) {
                deleteRows(c.getItemType(), itemType.getPrimaryKey(), raw.get(pkAlias.toUpperCase()));
            }
        }
        DB.execute(ROUTE, "DELETE FROM " + itemType.getAlias() + where, new Object[]{parentId});
    }

    public static int delete(DynamicObjectType type, Object[] pks) {
        ensureTable(type);
        int count = 0;
        for (Object pk : pks) {
            Object id = toPk(type, pk);
            for (ICollectionProperty c : collections(type)) {
                deleteRows(c.getItemType(), type.getPrimaryKey(), id);
            }
            count += rows("SELECT 1 FROM " + type.getAlias() + " WHERE " + type.getPrimaryKey().getAlias() + " = ?", id).size();
            DB.execute(ROUTE, "DELETE FROM " + type.getAlias() + " WHERE " + type.getPrimaryKey().getAlias() + " = ?",
                    new Object[]{id});
        }
        return count;
    }

    // ---------------------------------------------------------------- load

    private static List<Map<String, Object>> rows(String sql, Object param) {
        return DB.query(ROUTE, sql, param == null ? null : new Object[]{param}, rs -> {
            List<Map<String, Object>> list = new ArrayList<>();
            ResultSetMetaData md = rs.getMetaData();
            while (rs.next()) {
                Map<String, Object> raw = new HashMap<>();
                for (int i = 1; i <= md.getColumnCount(); i++) {
                    raw.put(md.getColumnLabel(i).toUpperCase(), rs.getObject(i));
                }
                list.add(raw);
            }
            return list;
        });
    }

    /** The key as the entity's key type holds it (a long key from any number or text). */
    public static Object toPk(DynamicObjectType type, Object pk) {
        if (pk instanceof DynamicObject) {
            pk = ((DynamicObject) pk).getPkValue();
        }
        return pk != null && type.getPrimaryKey().getDbType() == Types.BIGINT && !(pk instanceof Long)
                ? Long.valueOf(pk.toString().trim()) : pk;
    }

    private static List<DynamicObject> select(DynamicObjectType type, String column, Object value, int depth,
            Map<String, DynamicObject> refs) {
        String pkAlias = type.getPrimaryKey().getAlias();
        String order = type.getProperty("seq") instanceof FieldProp ? type.getProperty("seq").getAlias() + ", " + pkAlias : pkAlias;
        String sql = "SELECT * FROM " + type.getAlias() + (column == null ? "" : " WHERE " + column + " = ?") + " ORDER BY " + order;
        List<DynamicObject> result = new ArrayList<>();
        for (Map<String, Object> raw : rows(sql, value)) {
            DynamicObject obj = new DynamicObject(type);
            obj.set(type.getPrimaryKey(), raw.get(pkAlias.toUpperCase()));
            for (IDataEntityProperty p : columns(type)) {
                Object v = raw.get(p.getAlias().toUpperCase());
                if (p instanceof IComplexProperty) {
                    if (!isEmptyId(v)) {
                        DynamicObjectType refType = ((IComplexProperty) p).getComplexType();
                        Object id = toPk(refType, v);
                        DynamicObject ref = depth <= 0 ? null : loadRef(refType, id, depth - 1, refs);
                        obj.set(p, ref != null ? ref : id);
                    }
                } else if (p instanceof MuliLangTextProp) {
                    OrmLocaleValue text = new OrmLocaleValue();
                    if (v != null) {
                        JSON.parseObject(v.toString()).forEach((lang, t) -> text.put(lang, t == null ? null : t.toString()));
                    }
                    obj.set(p, text);
                } else {
                    obj.set(p, v instanceof Timestamp ? new Date(((Timestamp) v).getTime()) : v);
                }
            }
            for (ICollectionProperty c : collections(type)) {
                ((DynamicObjectCollection) obj.get(c)).addAll(select(c.getItemType(), pkAlias, obj.getPkValue(), depth, refs));
            }
            obj.getDataEntityState().setFromDatabase(true);
            result.add(obj);
        }
        return result;
    }

    private static DynamicObject loadRef(DynamicObjectType type, Object id, int depth, Map<String, DynamicObject> refs) {
        String key = type.getName() + "#" + id;
        if (!refs.containsKey(key)) {
            ensureTable(type);
            List<DynamicObject> found = select(type, type.getPrimaryKey().getAlias(), id, depth, refs);
            refs.put(key, found.isEmpty() ? null : found.get(0));
        }
        return refs.get(key);
    }

    /** The rows with the given primary keys, in the order of the keys; missing ones are left out. */
    public static DynamicObject[] load(DynamicObjectType type, Object[] pks) {
        ensureTable(type);
        Map<String, DynamicObject> refs = new HashMap<>();
        List<DynamicObject> list = new ArrayList<>();
        for (Object pk : pks) {
            list.addAll(select(type, type.getPrimaryKey().getAlias(), toPk(type, pk), REF_DEPTH, refs));
        }
        return list.toArray(new DynamicObject[0]);
    }

    /** The rows meeting all filters, sorted by orderBy ("field [desc], ..."), at most top of them (top <= 0: all). */
    public static List<DynamicObject> find(DynamicObjectType type, QFilter[] filters, String orderBy, int top) {
        ensureTable(type);
        List<Map<String, DynamicObject>> rows = new ArrayList<>();
        // Every row of the type is read from the table and the filters, the order and the top
        // count are then applied to the loaded objects in memory, unlike the platform ORM, which
        // puts the filters into the SQL it runs on the database.
        for (DynamicObject obj : select(type, null, null, REF_DEPTH, new HashMap<>())) {
            rows.add(new HashMap<>(Collections.singletonMap("", obj)));
        }
        List<DynamicObject> result = new ArrayList<>();
        for (Map<String, DynamicObject> row : filterSortTop(rows, filters, orderBy, top)) {
            result.add(row.get(""));
        }
        return result;
    }

    /**
     * Flat rows with the selected fields as keys ("entry.field" included): one row per row of the entries the
     * fields go through; a reference gives its id, a multilingual field the current language's text.
     */
    public static DynamicObjectCollection query(DynamicObjectType type, String fields, QFilter[] filters, String orderBy, int top) {
        ensureTable(type);
        List<String> keys = new ArrayList<>();
        Set<String> entries = new LinkedHashSet<>();
        for (String key : fields.split(",")) {
            if (!key.trim().isEmpty()) {
                keys.add(key.trim());
                entries.addAll(chain(type, key.trim().split("\\.")[0]));
            }
        }
        List<Map<String, DynamicObject>> rows = new ArrayList<>();
        // As in find, all rows are loaded first and the entry rows are joined, filtered and sorted
        // in memory, unlike the platform ORM, which filters in the SQL query itself.
        for (DynamicObject obj : select(type, null, null, REF_DEPTH, new HashMap<>())) {
            rows.add(new HashMap<>(Collections.singletonMap("", obj)));
        }
        for (String entry : entries) {
            rows = expand(type, rows, entry);
        }
        DynamicObjectType rowType = new DynamicObjectType(type.getName());
        for (String key : keys) {
            DynamicSimpleProperty p = new DynamicSimpleProperty();
            p.setName(key);
            rowType.addProperty(p);
        }
        DynamicObjectCollection result = new DynamicObjectCollection(rowType, null);
        for (Map<String, DynamicObject> row : filterSortTop(rows, filters, orderBy, top)) {
            DynamicObject out = new DynamicObject(rowType);
            for (String key : keys) {
                List<Object> vs = values(row, key);
                Object v = vs.isEmpty() ? null : vs.get(0);
                out.set(key, v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue()
                        : v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v);
            }
            result.add(out);
        }
        return result;
    }

    /**
     * Rows that map "" to a main object and each entry joined so far to its row: one row per row of the entry, joined
     * under its parent's row (a row with no entry row when that has none).
     */
    public static List<Map<String, DynamicObject>> expand(DynamicObjectType type, List<Map<String, DynamicObject>> rows, String entry) {
        List<String> chain = chain(type, entry);
        String parent = chain.size() > 1 ? chain.get(chain.size() - 2) : "";
        List<Map<String, DynamicObject>> expanded = new ArrayList<>();
        for (Map<String, DynamicObject> row : rows) {
            DynamicObject owner = row.get(parent);
            List<DynamicObject> items = owner == null ? Collections.emptyList() : owner.getDynamicObjectCollection(entry);
            for (DynamicObject item : items.isEmpty() ? Collections.<DynamicObject>singletonList(null) : items) {
                Map<String, DynamicObject> copy = new HashMap<>(row);
                copy.put(entry, item);
                expanded.add(copy);
            }
        }
        return expanded;
    }

    private static List<Map<String, DynamicObject>> filterSortTop(List<Map<String, DynamicObject>> rows, QFilter[] filters,
            String orderBy, int top) {
        List<Map<String, DynamicObject>> kept = new ArrayList<>();
        for (Map<String, DynamicObject> row : rows) {
            Function<String, List<Object>> valuesOf = path -> values(row, path);
            if (filters == null || Arrays.stream(filters).allMatch(f -> f == null || f.test(valuesOf))) {
                kept.add(row);
            }
        }
        if (orderBy != null && !orderBy.trim().isEmpty()) {
            Comparator<Map<String, DynamicObject>> order = null;
            for (String part : orderBy.split(",")) {
                String[] words = part.trim().split("\\s+");
                Comparator<Map<String, DynamicObject>> c = Comparator.comparing(row -> first(values(row, words[0])), ORM::compare);
                c = words.length > 1 && "desc".equalsIgnoreCase(words[1]) ? c.reversed() : c;
                order = order == null ? c : order.thenComparing(c);
            }
            kept.sort(order);
        }
        return top > 0 && kept.size() > top ? new ArrayList<>(kept.subList(0, top)) : kept;
    }

    private static Object first(List<Object> values) {
        Object v = values.isEmpty() ? null : values.get(0);
        return v instanceof DynamicObject ? ((DynamicObject) v).getPkValue() : v instanceof ILocaleString ? v.toString() : v;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static int compare(Object a, Object b) {
        if (a == null || b == null) {
            return a == null ? (b == null ? 0 : -1) : 1;
        }
        return a instanceof Comparable && a.getClass() == b.getClass() ? ((Comparable) a).compareTo(b)
                : a.toString().compareTo(b.toString());
    }

    /** The entries from the main entity down to the named entry ([] when the name is no entry). */
    private static List<String> chain(DynamicObjectType type, String entry) {
        for (IDataEntityProperty p : type.getProperties()) {
            if (p instanceof EntryProp) {
                if (p.getName().equalsIgnoreCase(entry)) {
                    return new ArrayList<>(Collections.singletonList(p.getName()));
                }
                List<String> sub = chain(((EntryProp) p).getItemType(), entry);
                if (!sub.isEmpty()) {
                    sub.add(0, p.getName());
                    return sub;
                }
            }
        }
        return new ArrayList<>();
    }

    /**
     * The values a path reaches in a row: the row maps "" to the main object and each joined entry to its row;
     * a path through an entry not joined reaches all of its rows.
     */
    private static List<Object> values(Map<String, DynamicObject> row, String path) {
        DynamicObject main = row.get("");
        List<String> segs = new ArrayList<>(Arrays.asList(path.trim().split("\\.")));
        List<String> chain = chain(main.getDynamicObjectType(), segs.get(0));
        if (!chain.isEmpty()) {
            segs.remove(0);
            segs.addAll(0, chain);
        }
        List<Object> current = Collections.singletonList(main);
        int from = 0;
        for (int i = chain.size() - 1; i >= 0; i--) {
            if (row.containsKey(chain.get(i))) {
                current = Collections.singletonList(row.get(chain.get(i)));
                from = i + 1;
                break;
            }
        }
        for (int i = from; i < segs.size(); i++) {
            boolean idOnly = i == segs.size() - 1 || (i == segs.size() - 2 && "id".equalsIgnoreCase(segs.get(i + 1)));
            boolean done = false;
            List<Object> next = new ArrayList<>();
            for (Object o : current) {
                if (!(o instanceof DynamicObject)) {
                    next.add(null);
                    continue;
                }
                DynamicObject d = (DynamicObject) o;
                IDataEntityProperty p = d.getDynamicObjectType().getProperty(segs.get(i));
                if (p == null) {
                    throw new IllegalArgumentException("No property " + segs.get(i) + " in " + d.getDynamicObjectType().getName());
                } else if (p instanceof ICollectionProperty) {
                    DynamicObjectCollection items = (DynamicObjectCollection) d.get(p);
                    next.addAll(items.isEmpty() ? Collections.singletonList(null) : items);
                } else if (p instanceof IComplexProperty && idOnly) {
                    next.add(d.get(p.getName() + "_id"));
                    done = true;
                } else {
                    next.add(d.get(p));
                }
            }
            current = next;
            if (done) {
                break;
            }
        }
        return current;
    }
}
