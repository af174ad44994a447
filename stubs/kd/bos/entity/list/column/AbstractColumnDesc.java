// Stand-in for the platform: how a list column reads its value from a list row.
package kd.bos.entity.list.column;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.format.FormatObject;
import kd.bos.entity.list.option.ListUserOption;

public abstract class AbstractColumnDesc {
    protected final String key;

    protected AbstractColumnDesc(String key) {
        this.key = key;
    }

    /** The row's value under the column key (text of the current language for multilingual text); null if absent. */
    public Object getValue(DynamicObject row) {
        Object v = row == null || row.getDynamicObjectType().getProperty(key) == null ? null : row.get(key);
        return v instanceof ILocaleString ? ((ILocaleString) v).getLocaleValue() : v;
    }

    /** Values are read raw; the user's number and date format applies to the formatted row data. */
    public void setUserFormat(FormatObject format) {
    }

    public void setFormaType(int formatType) {
    }

    public void setListUserOption(ListUserOption listUserOption) {
    }

    /** The value as the privacy settings let it be exported. */
    public Object getDesensitizeValue(String lang, DynamicObject row, Object value) {
        return value;
    }
}
