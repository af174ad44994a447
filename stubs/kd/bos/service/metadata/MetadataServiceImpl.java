// Stand-in for the platform: answers the metadata service from the entity metadata's "operations" (README "Metadata format").
package kd.bos.service.metadata;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;

public class MetadataServiceImpl implements MetadataService {

    @Override
    public List<String> loadEntityAllOperationMeta(String entityNumber) {
        List<String> metas = new ArrayList<>();
        JSONObject operations = EntityMetadataCache.definition(entityNumber).getJSONObject("operations");
        if (operations != null) {
            operations.forEach((key, def) -> {
                JSONObject op = new JSONObject((JSONObject) def);
                op.put("key", key);
                metas.add(op.toJSONString());
            });
        }
        return metas;
    }

    /** The layout builder (ExportWriterBuilder) is not joined yet: the export by template brings it. */
    @Override
    public String getExportWriter(String formId, long templateId, String pluginClassName, String extendData) {
        throw new UnsupportedOperationException("The export layout of " + formId + " is built by ExportWriterBuilder, not joined yet.");
    }
}
