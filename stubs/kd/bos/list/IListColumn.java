// Stand-in for the platform: a column of a list grid.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityType;
import kd.bos.form.container.Container;

public interface IListColumn {

    String getListFieldKey();

    String getFieldName();

    int getSeq();

    /** Where the column shows: bit 1 in a list, bit 2 in a lookup list. */
    int getVisible();

    LocaleString getCaption();

    /** The kind of value: 0 text, 2 number, 3 date, 4 date and time. */
    int getColType();

    String getTextAlign();

    SeqColumnType getSeqColType();

    Container getParent();

    void setParent(Container parent);

    void setParentViewKey(String parentViewKey);

    void setContext(ListColumnContext context);

    boolean isListColumnHidden(EntityType entityType, boolean isList, boolean isLookUp);
}
