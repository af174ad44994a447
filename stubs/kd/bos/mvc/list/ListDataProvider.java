// Stand-in for the platform: queries a bill list over the ORM. A list row is a bill, or one of its entry rows when the
// list shows entry fields; it holds the bill id, the ids of the entries shown and one value per list field (a head
// base data field and the main organisation as objects). It also gives the rows as shown, the totals of the summed
// fields and the precision of decimals (the rows as shown hold dates as {text, date}, times as {"", seconds}).
package kd.bos.mvc.list;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.DynamicTextListField;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.NumberPrecision;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.FormatFieldData;
import kd.bos.entity.list.FormatRowData;
import kd.bos.entity.list.IListDataProvider;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.list.SummaryResult;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class ListDataProvider implements IListDataProvider {
    private MainEntityType entityType;
    private String orderByExpr;
    private ListUserOption listUserOption;
    private Set<String> summaryFields;
    private final boolean isRegisterProperty = false;
    private List<ListField> listFields;
    private FilterParameter filterParameter;

    /** A provider a list plugin creates; the list initialises it (init) before it queries. */
    public ListDataProvider() {
    }

    /** Host side: what the list queries (entity, fields, summed fields, order, user options). */
    public void init(MainEntityType entityType, List<ListField> listFields, Set<String> summaryFields, String orderByExpr,
            ListUserOption listUserOption) {
        this.entityType = entityType;
        this.listFields = listFields;
        this.summaryFields = summaryFields;
        this.orderByExpr = orderByExpr;
        this.listUserOption = listUserOption;
        this.filterParameter = new FilterParameter(Collections.emptyList(), orderByExpr);
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    @Override
    public String getOrderByExpr() {
        return orderByExpr;
    }

    @Override
    public boolean isCustomListDataProvider() {
        return false;
    }

    @Override
    public List<ListField> getVisibleSelectFieldList() {
        return listFields;
    }

    @Override
    public ListUserOption getListUserOption() {
        return listUserOption;
    }

    public void setListFields(List<ListField> listFields) {
        this.listFields = listFields;
    }

    public FilterParameter getFilterParameter() {
        return filterParameter;
    }

    public void setFilterParameter(FilterParameter filterParameter) {
        this.filterParameter = filterParameter;
    }

    /** The bills the list's filters let through (only the given ones when pks is not null), in the given order. */
    public DynamicObject[] getBills(Object[] pks, String orderBy) {
        List<QFilter> filters = new ArrayList<>(filterParameter.getQFilters());
        if (pks != null) {
            filters.add(new QFilter("id", "in", Arrays.asList(pks)));
        }
        return BusinessDataServiceHelper.load(entityType.getName(), null, filters.toArray(new QFilter[0]), orderBy, -1);
    }

    /** The rows of a page the list shows: from start, at most limit of them (all when limit < 0). */
    public DynamicObjectCollection getData(int start, int limit) {
        return getData(start, limit, null).getCollection();
    }

    /** The list rows from start, at most limit of them (all when limit < 0), of the given bills only when pks is not null. */
    public QueryResult getData(int start, int limit, Object[] pks) {
        return getData(start, limit, pks, orderByExpr);
    }

    public QueryResult getData(int start, int limit, Object[] pks, String orderBy) {
        List<String> entries = new ArrayList<>();
        List<ListField> fields = new ArrayList<>();
        Set<String> keys = new LinkedHashSet<>();
        for (ListField f : listFields) {
            if (!(f instanceof DynamicTextListField) && keys.add(f.getKey())) {
                fields.add(f);
                for (String entry : entryChain(f.getKey())) {
                    if (!entries.contains(entry)) {
                        entries.add(entry);
                    }
                }
            }
        }
        List<Map<String, DynamicObject>> rows = new ArrayList<>();
        for (DynamicObject bill : getBills(pks, orderBy)) {
            rows.add(new HashMap<>(Collections.singletonMap("", bill)));
        }
        for (String entry : entries) {
            rows = ORM.expand(entityType, rows, entry);
        }
        int end = limit < 0 ? rows.size() : Math.min(rows.size(), start + limit);
        rows = start >= end ? Collections.emptyList() : rows.subList(start, end);

        DynamicObjectType rowType = rowType(fields, entries);
        DynamicObjectCollection collection = new DynamicObjectCollection(rowType, null);
        List<FormatRowData> shown = new ArrayList<>();
        for (Map<String, DynamicObject> raw : rows) {
            DynamicObject row = new DynamicObject(rowType);
            FormatRowData shownRow = new FormatRowData();
            row.set("id", raw.get("").getPkValue());
            for (String entry : entries) {
                row.set(entry + ".id", raw.get(entry) == null ? null : raw.get(entry).getPkValue());
            }
            String mainOrg = entityType.getMainOrg();
            if (mainOrg != null && !keys.contains(mainOrg)) {
                row.set(mainOrg, raw.get("").get(mainOrg));
            }
            for (ListField f : fields) {
                Object value = value(raw, f);
                row.set(f.getKey(), value);
                Object shownValue = f.getColumnDesc(rowType, mainOrg, false).getValue(row);
                if (shownValue instanceof Date) {
                    shownValue = new Object[]{((DateTimeProp) f.getFieldProp()).format(row, (Date) shownValue), shownValue};
                }
                shownRow.put(f.getKey(), new FormatFieldData(shownValue));
            }
            collection.add(row);
            shown.add(shownRow);
        }
        return new QueryResult(collection, shown, summaries(collection, fields), new NumberFormatProvider(fields));
    }

    private DynamicObjectType rowType(List<ListField> fields, List<String> entries) {
        DynamicObjectType rowType = new DynamicObjectType(entityType.getName());
        DynamicSimpleProperty pk = simple("id");
        rowType.addProperty(pk);
        rowType.setPrimaryKey(pk);
        for (String entry : entries) {
            rowType.addProperty(simple(entry + ".id"));
        }
        for (ListField f : fields) {
            rowType.addProperty(f.isHeadReference() ? reference(f.getKey(), (BasedataProp) f.getFieldProp()) : simple(f.getKey()));
        }
        String mainOrg = entityType.getMainOrg();
        if (mainOrg != null && rowType.getProperty(mainOrg) == null) {
            rowType.addProperty(reference(mainOrg, (BasedataProp) entityType.getProperty(mainOrg)));
        }
        return rowType;
    }

    private static DynamicSimpleProperty simple(String name) {
        DynamicSimpleProperty p = new DynamicSimpleProperty();
        p.setName(name);
        return p;
    }

    private static DynamicComplexProperty reference(String name, BasedataProp prop) {
        DynamicComplexProperty p = new DynamicComplexProperty();
        p.setName(name);
        p.setComplexType(prop.getComplexType());
        return p;
    }

    /** The entries a key goes through, outermost first ("entryentity.subentryentity.qty" gives both). */
    private List<String> entryChain(String key) {
        List<String> chain = new ArrayList<>();
        DynamicObjectType current = entityType;
        for (String seg : key.split("\\.")) {
            IDataEntityProperty p = current.getProperty(seg);
            if (!(p instanceof EntryProp)) {
                break;
            }
            chain.add(seg);
            current = ((EntryProp) p).getItemType();
        }
        return chain;
    }

    /** The value the key reaches: text in the current language, base data by its name (a head field as the object). */
    private Object value(Map<String, DynamicObject> raw, ListField f) {
        List<String> chain = entryChain(f.getKey());
        Object current = chain.isEmpty() ? raw.get("") : raw.get(chain.get(chain.size() - 1));
        List<String> segs = Arrays.asList(f.getKey().split("\\."));
        for (String seg : segs.subList(chain.size(), segs.size())) {
            current = current instanceof DynamicObject ? ((DynamicObject) current).get(seg) : null;
        }
        if (current instanceof ILocaleString) {
            return ((ILocaleString) current).getLocaleValue();
        } else if (current instanceof DynamicObject && !f.isHeadReference()) {
            Object name = ((DynamicObject) current).get(ListField.nameOf((BasedataProp) f.getFieldProp()));
            return name instanceof ILocaleString ? ((ILocaleString) name).getLocaleValue() : name;
        } else if (current instanceof DynamicObjectCollection) {
            List<String> names = new ArrayList<>();
            for (DynamicObject item : (DynamicObjectCollection) current) {
                DynamicObject ref = item.getDynamicObject("fbasedataid");
                Object name = ref == null ? null : ref.get(ListField.nameOf((BasedataProp) item.getDynamicObjectType().getProperty("fbasedataid")));
                names.add(name instanceof ILocaleString ? ((ILocaleString) name).getLocaleValue() : String.valueOf(name));
            }
            return String.join(";", names);
        }
        return current;
    }

    /** The totals of the summed fields over the rows (a head field counts once per bill). */
    private List<SummaryResult> summaries(DynamicObjectCollection rows, List<ListField> fields) {
        List<SummaryResult> results = new ArrayList<>();
        for (ListField f : fields) {
            if (summaryFields.contains(f.getKey()) && f.getFieldProp() instanceof DecimalProp) {
                BigDecimal sum = BigDecimal.ZERO;
                Set<Object> bills = new HashSet<>();
                boolean headField = entryChain(f.getKey()).isEmpty();
                for (DynamicObject row : rows) {
                    Object v = row.get(f.getKey());
                    if (v != null && (!headField || bills.add(row.getPkValue()))) {
                        sum = sum.add(new BigDecimal(v.toString()));
                    }
                }
                results.add(new SummaryResult(f.getKey(), new NumberPrecision(sum, ((DecimalProp) f.getFieldProp()).getScale())));
            }
        }
        return results;
    }
}
