// Stand-in for the platform: an import plugin that can give the entity a template is built for.
package kd.bos.entity.plugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;

public interface IImportDataPlugin {
    MainEntityType getExportMainEntityType(String formId, DynamicObject templateData);
}
