// Stand-in for the platform: an import plugin that takes the caller's extend data and gives the entity to import into.
package kd.bos.entity.plugin;

import java.util.Map;

import kd.bos.entity.MainEntityType;

public interface IImportPlugin extends IImportDataPlugin {
    void init(Map<String, Object> params);

    MainEntityType getImportMainEntityType(String formId);
}
