// Stand-in for the platform: the files in bills' attachment panels, kept as rows of the host entity bos_attachment
// (formid, interid = the bill's key, panel, name, url; the world file defines it and its rows).
package kd.bos.servicehelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;

public class AttachmentServiceHelper {
    /** The files of the panel for each of the bills that have some: bill key (as text) -> name, url and panel of each. */
    public static Map<String, List<Map<String, Object>>> getAttachmentsByExport(String entityNumber, Object[] pks, String panelKey) {
        Map<String, List<Map<String, Object>>> files = new HashMap<>();
        QFilter filter = new QFilter("formid", "=", entityNumber).and("panel", "=", panelKey)
                .and("interid", "in", Arrays.stream(pks).map(String::valueOf).collect(Collectors.toList()));
        for (DynamicObject row : QueryServiceHelper.query("bos_attachment", "interid,panel,name,url", new QFilter[]{filter}, "id", -1)) {
            Map<String, Object> file = new HashMap<>();
            file.put("name", row.getString("name"));
            file.put("url", row.getString("url"));
            file.put("panel", row.getString("panel"));
            files.computeIfAbsent(row.getString("interid"), k -> new ArrayList<>()).add(file);
        }
        return files;
    }
}
