// Stand-in for the platform: answers the metadata service from the entity metadata's "operations" (README "Metadata format")
// and hands a layout request on to the module's ExportWriterBuilder.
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

    @Override
    public String getExportWriter(String formId, long templateId, String pluginClassName, String extenddata) {
        return new ExportWriterBuilder().build(formId, templateId, pluginClassName, extenddata);
    }
}
