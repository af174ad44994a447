// Stand-in for the platform: the metadata service (an entity's operations as JSON, a template's column layout).
package kd.bos.service.metadata;

import java.util.List;

public interface MetadataService {

    /** One JSON object per operation of the entity: key, type, name, permission, parameter. */
    List<String> loadEntityAllOperationMeta(String entityNumber);

    /** The column layout (JSON) of the form's import/export spreadsheet, by the template (0: none, import). */
    String getExportWriter(String formId, long templateId, String pluginClassName, String extenddata);
}
