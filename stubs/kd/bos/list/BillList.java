// Stand-in for the platform: the grid of a bill list over the ORM. Its columns come from the list form's metadata (the
// bill form's "listColumns" in the world file or the module's resources) or else from the entity's head fields; the
// ticked rows from the list view; pages, counts and totals from its ListDataProvider. Shown, it caches the current page
// and the counts in the page cache as the list does.
package kd.bos.list;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.DynamicTextListField;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.QueryType;
import kd.bos.entity.filter.FilterParameter;
import kd.bos.entity.list.QueryResult;
import kd.bos.entity.list.option.ListUserOption;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.PKFieldProp;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.container.Container;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.events.CreateListDataProviderListener;
import kd.bos.list.plugin.ListViewPluginProxy;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.mvc.list.ListModel;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;

public class BillList extends Container {
    private static final String GRID = "gridview";
    private static final Pattern PART = Pattern.compile("\\{([^}]+)}");
    private static final int PAGE_SIZE = 20;

    private final ControlContext context = new ControlContext();
    private final AbstractGrid.GridState entryState = new AbstractGrid.GridState();
    private final List<CreateListDataProviderListener> providerListeners = new ArrayList<>();
    private final Map<String, ListField> listFields = new LinkedHashMap<>();
    private final Set<String> summaryFields = new LinkedHashSet<>();
    private BeforeCreateListColumnsArgs columnsArgs;
    private ListModel listModel;
    private final List<QFilter> userFilters = new ArrayList<>();
    private DynamicObjectCollection pageData;

    private ListShowParameter showParameter() {
        return (ListShowParameter) getView().getFormShowParameter();
    }

    public String getBillFormId() {
        return showParameter().getBillFormId();
    }

    public MainEntityType getEntityType() {
        return EntityMetadataCache.getDataEntityType(getView().getEntityId());
    }

    public ListUserOption getListUserOption() {
        ListUserOption option = showParameter().getListUserOption();
        return option == null ? new ListUserOption() : option;
    }

    public String getListGridViewKey() {
        return GRID;
    }

    public boolean isDetailEntry() {
        return false;
    }

    public ControlContext getContext() {
        return context;
    }

    public AbstractGrid.GridState getEntryState() {
        return entryState;
    }

    /** The columns as the list created them (before plugins changed them). */
    public BeforeCreateListColumnsArgs getBeforeCreateListColumnsArgs() {
        getItems();
        return columnsArgs;
    }

    /** The grid (created from the metadata on first use). */
    @Override
    public List<Control> getItems() {
        if (super.getItems().isEmpty()) {
            ListGridView grid = new ListGridView();
            grid.setKey(GRID);
            JSONObject form = FormMetadataCache.definition(getBillFormId());
            JSONArray defs = form == null ? null : form.getJSONArray("listColumns");
            int[] seq = {0};
            for (Object def : defs == null ? defaultColumns() : defs) {
                grid.getItems().add(column((JSONObject) def, seq));
            }
            super.getItems().add(grid);
            columnsArgs = new BeforeCreateListColumnsArgs(this, getShowListColumns());
        }
        return super.getItems();
    }

    /** The head fields of the entity, a column each. */
    private JSONArray defaultColumns() {
        JSONArray defs = new JSONArray();
        for (IDataEntityProperty p : getEntityType().getFields().values()) {
            if ((p instanceof FieldProp || p instanceof BasedataProp) && !(p instanceof PKFieldProp)) {
                JSONObject def = new JSONObject();
                def.put("key", p.getName());
                defs.add(def);
            }
        }
        return defs;
    }

    /** The column of a definition; columns are numbered in the order they are defined, group members included. */
    private Control column(JSONObject def, int[] seq) {
        String key = def.getString("key");
        JSONArray items = def.getJSONArray("items");
        if (items != null && !def.getBooleanValue("merge")) {
            ListColumnGroup group = new ListColumnGroup();
            group.setKey(key);
            group.setName(new LocaleString(def.getString("caption")));
            for (int i = 0; i < items.size(); i++) {
                group.getItems().add(column(items.getJSONObject(i), seq));
            }
            return group;
        }
        ListColumn col;
        String format = def.getString("format");
        if (items != null) {
            col = new MergeListColumn();
            for (int i = 0; i < items.size(); i++) {
                col.getItems().add(column(items.getJSONObject(i), seq));
            }
        } else if (format != null) {
            DynamicTextListColumn text = new DynamicTextListColumn();
            listFields.put(key, new DynamicTextListField(key, format));
            Matcher m = PART.matcher(format);
            while (m.find()) {
                text.getListFieldMetas().add(new ListFieldMeta(m.group(1)));
                listFields.putIfAbsent(m.group(1), ListField.create(getEntityType(), m.group(1)));
            }
            col = text;
        } else {
            ListField field = ListField.create(getEntityType(), key);
            listFields.put(key, field);
            IDataEntityProperty p = field.getFieldProp();
            col = p instanceof DecimalProp ? new DecimalListColumn() : new ListColumn();
            if (p instanceof DecimalProp) {
                ((DecimalListColumn) col).setZeroShow(def.getBooleanValue("zeroShow") || ((DecimalProp) p).isZeroShow());
            }
            col.setColType(p instanceof DecimalProp || p instanceof IntegerProp || p instanceof LongProp ? 2
                    : p instanceof DateProp ? 3 : p instanceof DateTimeProp ? 4 : 0);
            col.setSrcFieldProp(field.getSrcFieldProp());
            if (def.getString("caption") == null) {
                def.put("caption", field.getSrcFieldProp().getDisplayName().getLocaleValue());
            }
        }
        if (def.getBooleanValue("summary")) {
            summaryFields.add(key);
        }
        col.setKey(key);
        col.setListFieldKey(key);
        col.setCaption(new LocaleString(def.getString("caption")));
        col.setSeq(seq[0]++);
        col.setVisible(def.containsKey("visible") ? def.getIntValue("visible") : 3);
        if (def.getString("align") != null) {
            col.setTextAlign(def.getString("align"));
        }
        return col;
    }

    /** Orders each column container by sequence, as the grid shows them. */
    private void rearrangeAndExetendFlex() {
        rearrange(this);
    }

    private static void rearrange(Container container) {
        container.getItems().sort(Comparator.comparingInt(c -> c instanceof IListColumn ? ((IListColumn) c).getSeq() : 0));
        container.getItems().forEach(c -> {
            if (c instanceof Container) {
                rearrange((Container) c);
            }
        });
    }

    /** The columns shown (a merge column as one, not its parts), at any depth of groups. */
    public List<IListColumn> getShowListColumns() {
        List<IListColumn> shown = new ArrayList<>();
        collectShown(getItems(), shown);
        return shown;
    }

    private void collectShown(List<Control> controls, List<IListColumn> shown) {
        for (Control c : controls) {
            if (c instanceof IListColumn) {
                if (ViewCommonUtil.getListColumnVisible(true, showParameter().isLookUp(), ((IListColumn) c).getVisible())) {
                    shown.add((IListColumn) c);
                }
            } else if (c instanceof Container) {
                collectShown(((Container) c).getItems(), shown);
            }
        }
    }

    /** The fields the columns show (a dynamic text column's parts included). */
    public List<ListField> getListFields() {
        getItems();
        return new ArrayList<>(listFields.values());
    }

    public List<String> getCachedListFields() {
        getItems();
        return new ArrayList<>(listFields.keySet());
    }

    /** The user's column settings: the stand-in keeps none, so the list form's visibility holds. */
    public List<Map<String, Object>> getListFieldsControlColumns() {
        return new ArrayList<>();
    }

    public ListModel getListModel() {
        if (listModel == null) {
            getItems();
            BeforeCreateListDataProviderArgs args = new BeforeCreateListDataProviderArgs(this);
            proxy().fireBeforeCreateListDataProvider(args);
            ListDataProvider provider = args.getListDataProvider() == null ? new ListDataProvider() : args.getListDataProvider();
            provider.init(getEntityType(), getListFields(), summaryFields, orderBy(), getListUserOption());
            listModel = new ListModel(provider);
        }
        return listModel;
    }

    private String orderBy() {
        JSONObject form = FormMetadataCache.definition(getBillFormId());
        return form == null || form.getString("listOrderBy") == null ? "id" : form.getString("listOrderBy");
    }

    private ListDataProvider provider() {
        return (ListDataProvider) getListModel().getProvider();
    }

    public FilterParameter generalFilterParameter() {
        return new FilterParameter(provider().getFilterParameter().getQFilters(), provider().getOrderByExpr());
    }

    /** The ticked rows of the list view, a row per ticked bill. */
    public ListSelectedRowCollection getSelectedRows() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        for (Object pk : ((ListView) getView()).getSelectedPks()) {
            rows.add(new ListSelectedRow(pk));
        }
        return rows;
    }

    public void addCreateListDataProviderListener(CreateListDataProviderListener listener) {
        providerListeners.add(listener);
    }

    public QueryResult queryBatchData(int start, int limit) {
        return provider().getData(start, limit, null);
    }

    public QueryResult queryBatchData(boolean isExport, int start, int limit) {
        return provider().getData(start, limit, null);
    }

    /** A page in the entity's own order (by id), whatever the list is sorted by. */
    public QueryResult queryBatchDataForExportByDefaultOrder(int start, int limit, QueryType queryType) {
        return provider().getData(start, limit, null, "id");
    }

    /** The rows of the ticked bills; the listeners are told the provider is created first. */
    public QueryResult getSelectedRowDatas(List<ListField> fields, ListSelectedRowCollection selectedRows) {
        for (CreateListDataProviderListener listener : providerListeners) {
            listener.createListDataProvider(new BeforeCreateListDataProviderArgs(this));
        }
        providerListeners.clear();
        provider().setListFields(fields);
        return provider().getData(0, -1, selectedRows.getPrimaryKeyValues());
    }

    public int queryBillDataCount() {
        return provider().getBills(null, provider().getOrderByExpr()).length;
    }

    private Integer queryRealCount() {
        return getListModel().getRealCount();
    }

    /** Host side: shows the first page; the list cache then holds its rows, the bill count and the row count. */
    public void bindData() {
        getListModel().setFilterParameter(new FilterParameter(filters(), provider().getOrderByExpr()));
        QueryResult all = provider().getData(0, -1, null);
        List<Object> page = new ArrayList<>();
        for (DynamicObject row : all.getCollection().subList(0, Math.min(PAGE_SIZE, all.getCollection().size()))) {
            page.add(row.getPkValue());
        }
        Collection<Object> bills = new LinkedHashSet<>();
        all.getCollection().forEach(row -> bills.add(row.getPkValue()));
        getView().getPageCache().put(getKey() + "_currentrows", JSON.toJSONString(page));
        getView().getPageCache().put(getKey() + "_bdc", String.valueOf(bills.size()));
        getView().getPageCache().put(getKey() + "_dc", String.valueOf(all.getCollection().size()));
        pageData = provider().getData(0, PAGE_SIZE);
    }

    /**
     * The list's filters: the one it was opened with, the user's conditions, those the plugins add in setFilter and the
     * view's own (a tree list's node).
     */
    private List<QFilter> filters() {
        List<QFilter> filters = new ArrayList<>(userFilters);
        ListFilterParameter fixed = showParameter().getListFilterParameter();
        if (fixed != null && fixed.getQFilter() != null) {
            filters.add(QFilter.fromSerializedString(fixed.getQFilter()));
        }
        SetFilterEvent e = new SetFilterEvent(this, new ArrayList<>(userFilters));
        proxy().fireSetFilter(e);
        filters.addAll(e.getCustomQFilters());
        filters.addAll(((ListView) getView()).getViewFilters());
        return filters;
    }

    private ListViewPluginProxy proxy() {
        return getView().getService(ListViewPluginProxy.class);
    }

    /** Host side: the user's filter conditions (the filter panel); refreshData shows the list with them. */
    public void setUserFilters(List<QFilter> filters) {
        userFilters.clear();
        userFilters.addAll(filters);
    }

    /** Host side: the rows of the page shown. */
    public DynamicObjectCollection getPageData() {
        return pageData;
    }

    public void refreshData() {
        bindData();
    }

    public void clearSelection() {
        ((ListView) getView()).select();
    }
}
