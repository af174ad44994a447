package kd.bos.example.plugin;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.BasedataProp;
import kd.bos.form.plugin.BeforeDownloadImportTemplateEvent;
import kd.bos.form.plugin.ImportTemplateListener;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * A template listener a user would bind on an import template (its "plugin" list): each base data column offers
 * the values of its import property (e.g. the numbers) of the base data rows as a drop-down, and cell A2 says so.
 */
public class BaseDataDropDownListener implements ImportTemplateListener {
    @Override
    public void beforeSetBaseData(BeforeDownloadImportTemplateEvent evt) {
        @SuppressWarnings("unchecked")
        List<MainEntityType> entityTypes = (List<MainEntityType>) evt.getSource();
        evt.getBaseDataImportType().forEach((field, importProp) -> {
            for (MainEntityType type : entityTypes) {
                if (type.findProperty(field) instanceof BasedataProp) {
                    String refEntity = ((BasedataProp) type.findProperty(field)).getBaseEntityId();
                    List<String> values = new ArrayList<>();
                    for (DynamicObject row : QueryServiceHelper.query(refEntity, importProp, null, importProp, -1)) {
                        values.add(row.getString(importProp));
                    }
                    evt.getBaseDataDropDownValues().put(field, values);
                }
            }
        });
    }

    @Override
    public List<String> customTemplateA2Tips() {
        return List.of("Base data columns offer the values that exist; pick one from the drop-down.");
    }
}
