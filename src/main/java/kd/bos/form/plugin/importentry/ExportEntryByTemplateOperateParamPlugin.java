/*
 * Builds the option form for downloading an entry-level template. afterCreateNewData reads the
 * "MetaContext" and "Parameter" custom params, merges "OpType" into the parameter map, and hands
 * the first metadata list to updateComboItems. updateComboItems turns every EntryEntity element
 * into an option of the "operateparam" combo and preselects one. Finally the "segregated" field is
 * set from the parameter map.
 */
package kd.bos.form.plugin.importentry;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.CultureInfoUtils;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 增加子单据页签下载模板选项界面参数插件
 *
 *
 */
public class ExportEntryByTemplateOperateParamPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        // 从页面参数中获取元数据上下文
        @SuppressWarnings("unchecked")
        List<List<Map<String, Object>>> formContext = (List<List<Map<String, Object>>>)this.getView()
                .getFormShowParameter().getCustomParams().get("MetaContext");
        @SuppressWarnings("unchecked")
        Map<String, Object> parameter = (Map<String, Object>)this.getView().getFormShowParameter().getCustomParams()
                .get("Parameter");
        // Without a passed parameter map, an empty one is used so that OpType can still be merged
        // and the lookups below find no keys.
        parameter = parameter == null ? new HashMap<>(16) : parameter;
        // 合并操作类型参数
        parameter.put("OpType", this.getView().getFormShowParameter().getCustomParams().get("OpType"));
        // Only the first list inside MetaContext is scanned, so MetaContext must be present and
        // hold at least one list.
        updateComboItems(formContext.get(0), parameter);
        // "segregated" falls back to false when no saved value exists; otherwise the stored object
        // is written as is.
        this.getModel().setValue("segregated",
                (parameter == null || !parameter.containsKey("segregated")) ? false : parameter.get("segregated"));
        super.afterCreateNewData(e);
    }

    /**
     * Fills the "operateparam" combo from the metadata elements and selects a saved "entryId", or
     * the first option when none is saved. With a null list the combo is left alone and nothing is
     * selected.
     */
    private void updateComboItems(List<Map<String, Object>> formContext, Map<String, Object> parameter) {
        List<ComboItem> operateParamItems = new ArrayList<>();
        if (formContext != null) {
            for (Map<String, Object> field : formContext) {
                // Every element must carry "_Type_", because toString is called on it; the match
                // ignores case, so "entryentity" also counts.
                String fieldType = field.get("_Type_").toString();
                if (fieldType.equalsIgnoreCase("EntryEntity")) {
                    // The caption is the element's Name under the default locale id, and the
                    // stored value is its Id.
                    ComboItem item = new ComboItem(
                            new LocaleString(CultureInfoUtils.getDefaultLCId(), field.get("Name").toString()),
                            field.get("Id").toString());
                    operateParamItems.add(item);
                }
            }
            ComboEdit combo = (ComboEdit)this.getView().getControl("operateparam");
            combo.setComboItems(operateParamItems);
        }
        // For example, entries A (Id a1) and B (Id b2) with no saved entryId select a1.
        if (operateParamItems.size() > 0) {
            this.getModel().setValue("operateparam",
                    (parameter == null || !parameter.containsKey("entryId")) ? operateParamItems.get(0).getValue()
                            : parameter.get("entryId"));
        }
    }

}
