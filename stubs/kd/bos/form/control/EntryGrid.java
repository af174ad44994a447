// Stand-in for the platform: the grid of one entry on a bill form, over the model's rows of that entry. Its columns are
// the form's field edits of the entry's fields (in the entry's field order); it shows the model's entry page size rows a
// page. The client gets a row as: its row index, one value per column (base data as {number, name}, multi-select base
// data as a list of those, decimals as plain text, dates as their text, multilingual text in the current language),
// then the row's control properties ("cprop", none here). Host hook: the user shows a page and selects rows on it.
package kd.bos.form.control;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.NumberFormatProvider;
import kd.bos.entity.datamodel.FmtField;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.form.BindingContext;
import kd.bos.form.container.Container;
import kd.bos.form.field.DecimalEdit;
import kd.bos.form.field.FieldEdit;

public class EntryGrid extends Container {

    private final EntryState entryState = new EntryState(this);

    public String getEntryKey() {
        return getKey();
    }

    public IDataModel getModel() {
        return view.getModel();
    }

    public int getPageRow() {
        return getModel().getEntryPageSize();
    }

    public EntryState getEntryState() {
        return entryState;
    }

    public int[] getSelectRows() {
        return entryState.getSelectedRows();
    }

    /** Host side: the user shows the page (from 1) and selects these rows on it (row indexes in the entry). */
    public void selectRows(int page, int... rows) {
        entryState.select(page, rows);
    }

    public List<FieldEdit> getFieldEdits() {
        List<FieldEdit> edits = new ArrayList<>();
        for (String field : getModel().getDataEntityType().getAllEntities().get(getKey()).getFields().keySet()) {
            Control control = view.getControl(field);
            if (control instanceof FieldEdit) {
                edits.add((FieldEdit) control);
            }
        }
        return edits;
    }

    @Override
    public List<Control> getItems() {
        return new ArrayList<>(getFieldEdits());
    }

    /** The position of each column's value in a row (0: the row index). */
    public Map<String, Integer> getDataIndex() {
        Map<String, Integer> index = new LinkedHashMap<>();
        for (FieldEdit edit : getFieldEdits()) {
            index.put(edit.getFieldKey(), index.size() + 1);
        }
        index.put("cprop", index.size() + 1);
        return index;
    }

    public List<Object> getRowBindValue(BindingContext ctx) {
        List<Object> row = new ArrayList<>();
        row.add(ctx.getRowIndex());
        for (FieldEdit edit : getFieldEdits()) {
            row.add(clientValue(ctx.getDataEntity(), getModel().getProperty(edit.getFieldKey())));
        }
        row.add(new HashMap<String, Object>());
        return row;
    }

    private static Object clientValue(DynamicObject row, IDataEntityProperty prop) {
        Object value = row.get(prop);
        if (prop instanceof MulBasedataProp) {
            List<Object[]> items = new ArrayList<>();
            for (DynamicObject item : (DynamicObjectCollection) value) {
                items.add(numberAndName((DynamicObject) item.get("fbasedataid")));
            }
            return items;
        }
        if (value instanceof DynamicObject) {
            return numberAndName((DynamicObject) value);
        }
        if (value instanceof Date && prop instanceof DateTimeProp) {
            return ((DateTimeProp) prop).format(row, (Date) value);
        }
        if (value instanceof BigDecimal) {
            return ((BigDecimal) value).toPlainString();
        }
        return value instanceof ILocaleString ? ((ILocaleString) value).getLocaleValue() : value;
    }

    private static Object[] numberAndName(DynamicObject ref) {
        BasedataEntityType type = (BasedataEntityType) ref.getDataEntityType();
        return new Object[]{ref.getString(type.getNumberProperty()), ref.getString(type.getNameProperty())};
    }

    /** The page shown. */
    public EntryData getEntryData() {
        int start = (entryState.getCurrentPageIndex() - 1) * getPageRow();
        return getEntryData(0, start, start + getPageRow(), entryState.getCurrentPageIndex(), getPageRow(), 1, false);
    }

    /** The rows from startIndex up to endIndex (fetched first when the entry is loaded page by page). */
    public EntryData getEntryData(int rowCount, int startIndex, int endIndex, int pageIndex, int pageRows, int batchIndex, boolean export) {
        DynamicObjectCollection entry = getModel().getEntryEntity(getKey());
        int end = Math.min(endIndex, entry.getEntryRowCount());
        List<DynamicObject> entities;
        if (entry.getEntryRowCount() > entry.size()) {
            entry.fetchEntryRows(startIndex, end - startIndex);
            entities = new ArrayList<>(entry);
        } else {
            entities = new ArrayList<>(entry.subList(startIndex, end));
        }
        List<Object> rows = new ArrayList<>();
        for (int i = 0; i < entities.size(); i++) {
            rows.add(getRowBindValue(new BindingContext(entry.getDynamicObjectType(), entities.get(i), startIndex + i, null)));
        }
        Map<String, Object> data = new HashMap<>();
        data.put("rows", rows);
        data.put("dataindex", getDataIndex());
        List<FmtField> fmtFields = new ArrayList<>();
        for (FieldEdit edit : getFieldEdits()) {
            if (edit instanceof DecimalEdit) {
                fmtFields.add(new FmtField(getModel().getProperty(edit.getFieldKey()), edit.getKey(), ((DecimalEdit) edit).getControlPropName()));
            }
        }
        NumberFormatProvider formats = new NumberFormatProvider(fmtFields,
                new DynamicObjectCollection(entry.getDynamicObjectType(), null, entities), getModel().getDataEntity(), startIndex);
        Map<String, Object> fmtInfo = new HashMap<>();
        fmtInfo.put("colfmt", formats.getColfmt());
        fmtInfo.put("currencyfmt", formats.getCurrencyfmt());
        fmtInfo.put("unitfmt", formats.getUnitfmt());
        fmtInfo.put("timezonefmt", formats.getTimeZoneFmt());
        return new EntryData(getKey(), startIndex, end, pageRows, entities.toArray(new DynamicObject[0]), data, fmtInfo);
    }
}
