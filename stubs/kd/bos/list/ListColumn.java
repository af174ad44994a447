// Stand-in for the platform: a list column over a field; built by BillList from the list form's metadata.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityType;
import kd.bos.form.container.Container;

public class ListColumn extends Container implements IListColumn {
    private String listFieldKey;
    private LocaleString caption;
    private int seq;
    private int visible = 3;
    private int colType;
    private String textAlign = "default";
    private IDataEntityProperty srcFieldProp;
    private Container parent;
    private ListColumnContext context;

    @Override
    public String getListFieldKey() {
        return listFieldKey;
    }

    public void setListFieldKey(String listFieldKey) {
        this.listFieldKey = listFieldKey;
    }

    @Override
    public String getFieldName() {
        return listFieldKey;
    }

    @Override
    public int getSeq() {
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    @Override
    public int getVisible() {
        return visible;
    }

    public void setVisible(int visible) {
        this.visible = visible;
    }

    @Override
    public LocaleString getCaption() {
        return caption;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    @Override
    public int getColType() {
        return colType;
    }

    public void setColType(int colType) {
        this.colType = colType;
    }

    @Override
    public String getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    /** No column of the stand-in's lists is an entry sequence column. */
    @Override
    public SeqColumnType getSeqColType() {
        return SeqColumnType.None;
    }

    public IDataEntityProperty getSrcFieldProp() {
        return srcFieldProp;
    }

    public void setSrcFieldProp(IDataEntityProperty srcFieldProp) {
        this.srcFieldProp = srcFieldProp;
    }

    /** A column of the bill's head (not of an entry). */
    public boolean isHeaderField() {
        return srcFieldProp == null || !(srcFieldProp.getParent() instanceof kd.bos.entity.EntryType);
    }

    @Override
    public Container getParent() {
        return parent;
    }

    @Override
    public void setParent(Container parent) {
        this.parent = parent;
    }

    @Override
    public void setParentViewKey(String parentViewKey) {
    }

    @Override
    public void setContext(ListColumnContext context) {
        this.context = context;
    }

    /** Hidden when its field is one the user may not read or a black-listed one. */
    @Override
    public boolean isListColumnHidden(EntityType entityType, boolean isList, boolean isLookUp) {
        String field = listFieldKey == null ? getKey() : listFieldKey;
        return context != null && (context.getCanNotReadFields().contains(field) || context.getBlackFields().contains(field));
    }
}
