// Stand-in for the platform: the attachment panels of a form, from its entity metadata's "attachmentPanels" (key -> caption).
package kd.bos.form.attachment.common;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.metadata.form.control.AttachmentPanelAp;

public class AttachmentKit {
    public static List<AttachmentPanelAp> getAttachmentPanelAps(String formId, boolean unused) {
        List<AttachmentPanelAp> panels = new ArrayList<>();
        JSONObject defs = EntityMetadataCache.definition(formId).getJSONObject("attachmentPanels");
        if (defs != null) {
            defs.forEach((key, caption) -> panels.add(new AttachmentPanelAp(key, new LocaleString(caption.toString()))));
        }
        return panels;
    }
}
