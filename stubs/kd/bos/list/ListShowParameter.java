// Stand-in for the platform: opens the list of a bill or base data form.
package kd.bos.list;

import kd.bos.entity.list.option.ListUserOption;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;

public class ListShowParameter extends FormShowParameter {

    private String billFormId;
    private ListUserOption listUserOption;
    private ListFilterParameter listFilterParameter;
    private boolean multiSelect = true;

    public String getBillFormId() {
        return billFormId;
    }

    public void setBillFormId(String billFormId) {
        this.billFormId = billFormId;
    }

    /** The bill type the list shows (bills of the stand-in have none). */
    public String getBillTypeId() {
        return null;
    }

    /** Whether the list was opened to pick rows for another form (the stand-in opens lists to work on them). */
    public boolean isLookUp() {
        return false;
    }

    public ListUserOption getListUserOption() {
        return listUserOption;
    }

    public void setListUserOption(ListUserOption listUserOption) {
        this.listUserOption = listUserOption;
    }

    /** A list shows its bill form: caption and entity are the bill form's. */
    @Override
    public FormConfig getFormConfig() {
        return FormMetadataCache.getFormConfig(billFormId);
    }

    /** A list's user settings are kept under its bill form. */
    @Override
    public String getSettingKey() {
        return billFormId;
    }

    public ListFilterParameter getListFilterParameter() {
        return listFilterParameter;
    }

    public void setListFilterParameter(ListFilterParameter listFilterParameter) {
        this.listFilterParameter = listFilterParameter;
    }

    /** Whether the user may tick several rows (ListView.select keeps the first one only when not). */
    public boolean isMultiSelect() {
        return multiSelect;
    }

    public void setMultiSelect(boolean multiSelect) {
        this.multiSelect = multiSelect;
    }
}
