// Stand-in for the platform: the model of a form; setValue converts text for boolean fields and fires propertyChanged on the plugins.
// Entries show the public parameter entrypagesize rows a page (100 without it); a bill whose bill parameter
// entrysplitpage is on loads an entry longer than a page page by page (its rows are fetched into the model a page at a
// time). Entry rows are neither filtered nor sorted here. A sub-entry holds the rows of its parent entry's current row.
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.exception.KDBizException;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.param.ParameterReader;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class FormDataModel implements IDataModel {

    private static final String ENTRY_SPLIT_PAGE = "entrysplitpage";

    private final MainEntityType type;
    private final FormViewPluginProxy plugins;
    private DynamicObject dataEntity;
    private boolean dataChanged;
    private final Map<String, Integer> currentRows = new HashMap<>();

    public FormDataModel(MainEntityType type, FormViewPluginProxy plugins) {
        this.type = type;
        this.plugins = plugins;
    }

    @Override
    public void createNewData() {
        dataEntity = (DynamicObject) type.createInstance();
        dataChanged = false;
    }

    /** Loads the data entity with this primary key from the database. */
    public void load(Object pk) {
        dataEntity = BusinessDataServiceHelper.loadSingle(pk, type.getName());
        if (dataEntity == null) {
            throw new KDBizException(type.getName() + " " + pk + " does not exist.");
        }
        DynamicObject parameter = ParameterReader.getBillParameter(type.getName());
        if (parameter != null && parameter.containsProperty(ENTRY_SPLIT_PAGE) && parameter.getBoolean(ENTRY_SPLIT_PAGE)) {
            for (IDataEntityProperty p : type.getProperties()) {
                DynamicObjectCollection rows = p instanceof EntryProp ? (DynamicObjectCollection) dataEntity.get(p) : null;
                if (rows != null && rows.size() > getEntryPageSize()) {
                    rows.splitPages(getEntryPageSize());
                    dataEntity.getDataEntityState().setSplitPage(true);
                }
            }
        }
        dataChanged = false;
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return type.findProperty(key);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String key) {
        EntityType entry = type.getAllEntities().get(key);
        if (entry instanceof SubEntryType) {
            String parent = entry.getParent().getName();
            return (DynamicObjectCollection) getEntryEntity(parent).getEntryRow(currentRows.getOrDefault(parent, 0)).get(key);
        }
        return (DynamicObjectCollection) dataEntity.get(key);
    }

    @Override
    public void setEntryCurrentRowIndex(String key, int row) {
        currentRows.put(key, row);
    }

    @Override
    public int getEntryRowCount(String key) {
        return getEntryEntity(key).getEntryRowCount();
    }

    @Override
    public int getFilterEntryRowCount(String key) {
        return getEntryRowCount(key);
    }

    @Override
    public int getEntryPageSize() {
        Object pageSize = SystemParamServiceHelper.loadPublicParameterFromCache("entrypagesize");
        return pageSize == null ? 100 : Integer.parseInt(pageSize.toString());
    }

    @Override
    public boolean isFilterAndSortModel(String key) {
        return false;
    }

    @Override
    public Object getValue(String key) {
        return getProperty(key).getValue(dataEntity);
    }

    @Override
    public void setValue(String key, Object value) {
        IDataEntityProperty property = getProperty(key);
        if (property == null) {
            throw new IllegalArgumentException("no field " + key + " on " + type.getName());
        }
        if (value instanceof String && property instanceof DynamicSimpleProperty
                && ((DynamicSimpleProperty) property).getPropertyType() == Boolean.class) {
            value = Boolean.valueOf((String) value);
        }
        Object old = property.getValue(dataEntity);
        dataEntity.set(property, value);
        if (!Objects.equals(old, value)) {
            dataChanged = true;
            PropertyChangedArgs args = new PropertyChangedArgs(property,
                    new ChangeData[] {new ChangeData(value)});
            plugins.fire(p -> p.propertyChanged(args));
        }
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }
}
