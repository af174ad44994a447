package kd.bos.example.plugin;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.IImportPlugin;

/**
 * An import plugin a user would name for a form's import: its extend data names the entity the template is built for
 * and the rows are imported into; without it the form's own entity is used.
 */
public class ImportEntityPlugin implements IImportPlugin {
    private String entity;

    @Override
    public void init(Map<String, Object> params) {
        entity = (String) params.get("ExtendData");
    }

    @Override
    public MainEntityType getImportMainEntityType(String formId) {
        return entity == null ? null : EntityMetadataCache.getDataEntityType(entity);
    }

    @Override
    public MainEntityType getExportMainEntityType(String formId, DynamicObject templateData) {
        return getImportMainEntityType(formId);
    }
}
