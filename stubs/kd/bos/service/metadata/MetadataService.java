// Stand-in for the platform: the metadata service (an entity's operations as JSON).
package kd.bos.service.metadata;

import java.util.List;

public interface MetadataService {

    /** One JSON object per operation of the entity: key, type, name, permission, parameter. */
    List<String> loadEntityAllOperationMeta(String entityNumber);

    /** The export layout (JSON array of formats) of a form, by template (0: none); comes with the layout builder. */
    String getExportWriter(String formId, long templateId, String pluginClassName, String extendData);
}
