// Stand-in for the platform: the files of bills' attachment panels for an export (the stand-in's attachment panels
// hold none yet; the export by template fills this in).
package kd.bos.servicehelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttachmentServiceHelper {
    public static Map<String, List<Map<String, Object>>> getAttachmentsByExport(String entityNumber, Object[] pks, String panelKey) {
        return new HashMap<>();
    }
}
