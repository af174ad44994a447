// Stand-in for the platform: an attachment panel of a form (key and caption).
package kd.bos.metadata.form.control;

import kd.bos.dataentity.entity.LocaleString;

public class AttachmentPanelAp {
    private final String key;
    private final LocaleString name;

    public AttachmentPanelAp(String key, LocaleString name) {
        this.key = key;
        this.name = name;
    }

    public String getKey() {
        return key;
    }

    public LocaleString getName() {
        return name;
    }
}
