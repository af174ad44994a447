// Stand-in for the platform: a field a list shows, by its key ("billno", "customer.name", "entryentity.qty"); it
// knows the entity's own field the key starts with and the property it ends on, and gives the column description.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.metadata.IComplexProperty;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityType;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.entity.list.column.AmountColumnDesc;
import kd.bos.entity.list.column.BaseDataColumnDesc;
import kd.bos.entity.list.column.BigIntColumnDesc;
import kd.bos.entity.list.column.BooleanColumnDesc;
import kd.bos.entity.list.column.ComboColumnDesc;
import kd.bos.entity.list.column.DateTimeColumnDesc;
import kd.bos.entity.list.column.DecimalColumnDesc;
import kd.bos.entity.list.column.IntegerColumnDesc;
import kd.bos.entity.list.column.TextColumnDesc;
import kd.bos.entity.list.column.TimeColumnDesc;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.TimeProp;

public class ListField {
    private final String key;
    private final IDataEntityProperty srcFieldProp;
    private final IDataEntityProperty fieldProp;

    public ListField(String key, IDataEntityProperty srcFieldProp, IDataEntityProperty fieldProp) {
        this.key = key;
        this.srcFieldProp = srcFieldProp;
        this.fieldProp = fieldProp;
    }

    /** The field of the given key in an entity: entries are entered by name, references followed to the end. */
    public static ListField create(EntityType type, String key) {
        String[] segs = key.split("\\.");
        DynamicObjectType current = type;
        int i = 0;
        while (i < segs.length - 1 && current.getProperty(segs[i]) instanceof EntryProp) {
            current = ((EntryProp) current.getProperty(segs[i++])).getItemType();
        }
        IDataEntityProperty src = "id".equals(segs[i]) ? current.getPrimaryKey() : current.getProperty(segs[i]);
        IDataEntityProperty end = src;
        for (i++; i < segs.length && end instanceof IComplexProperty; i++) {
            end = ((IComplexProperty) end).getComplexType().getProperty(segs[i]);
        }
        if (src == null || end == null) {
            throw new IllegalArgumentException("No field " + key + " in " + type.getName());
        }
        return new ListField(key, src, end);
    }

    public String getKey() {
        return key;
    }

    public IDataEntityProperty getSrcFieldProp() {
        return srcFieldProp;
    }

    public IDataEntityProperty getFieldProp() {
        return fieldProp;
    }

    public boolean isSeq() {
        return "seq".equals(key) || "fseq".equals(key);
    }

    /** A head field holding a base data object: the list row keeps the object under the key. */
    public boolean isHeadReference() {
        return fieldProp instanceof BasedataProp && key.indexOf('.') < 0;
    }

    /** The description of the column by the type of the property the key ends on. */
    public AbstractColumnDesc getColumnDesc(DynamicObjectType rowType, String mainOrg, boolean specialFormat) {
        IDataEntityProperty p = fieldProp;
        if (isHeadReference()) {
            return new BaseDataColumnDesc(key, p, srcFieldProp, new TextColumnDesc(nameOf((BasedataProp) p), null, null));
        } else if (p instanceof ComboProp) {
            return new ComboColumnDesc(key, p, srcFieldProp);
        } else if (p instanceof BooleanProp) {
            return new BooleanColumnDesc(key, p, srcFieldProp);
        } else if (p instanceof AmountProp) {
            return new AmountColumnDesc(key, p, srcFieldProp);
        } else if (p instanceof DecimalProp) {
            return new DecimalColumnDesc(key, p, srcFieldProp);
        } else if (p instanceof LongProp) {
            return new BigIntColumnDesc(key, p, srcFieldProp);
        } else if (p instanceof IntegerProp) {
            return new IntegerColumnDesc(key, p, srcFieldProp);
        } else if (p instanceof TimeProp) {
            return new TimeColumnDesc(key, p, srcFieldProp);
        } else if (p instanceof DateTimeProp) {
            return new DateTimeColumnDesc(key, p, srcFieldProp);
        }
        return new TextColumnDesc(key, p, srcFieldProp);
    }

    /** The property base data shows by: its name, else its number, else its key. */
    public static String nameOf(BasedataProp p) {
        DynamicObjectType type = p.getComplexType();
        return type.getProperty("name") != null ? "name" : type.getProperty("number") != null ? "number" : "id";
    }
}
