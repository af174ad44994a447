// Stand-in for the platform: the data a form edits (one data entity of the form's entity type).
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

    void createNewData();

    DynamicObject getDataEntity();

    MainEntityType getDataEntityType();

    /** A property of the entity or of one of its entries. */
    IDataEntityProperty getProperty(String key);

    /** The rows of an entry; of a sub-entry, those of the current row of its parent entry. */
    DynamicObjectCollection getEntryEntity(String key);

    /** Makes a row (its row index in the entry) the entry's current row. */
    void setEntryCurrentRowIndex(String key, int row);

    int getEntryRowCount(String key);

    int getFilterEntryRowCount(String key);

    int getEntryPageSize();

    boolean isFilterAndSortModel(String key);

    Object getValue(String key);

    void setValue(String key, Object value);

    boolean getDataChanged();

    void setDataChanged(boolean changed);
}
