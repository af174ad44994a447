// Stand-in for the platform: an operation log record whose name and description are resource texts.
package kd.bos.log.api;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public class OpLogAppInfo extends AppLogInfo {
    public void setOpName(String opKey, MultiLangEnumBridge name) {
        setOpName(opKey, name.loadKDString());
    }

    public void setOpName(String opKey, String name) {
        setOpName(name);
    }

    public void setOpDesc(MultiLangEnumBridge desc, Object... args) {
        setOpDescription(ResManager.loadKDString(desc.getDescription(), desc.getResourceID(), null, args));
    }
}
