// Stand-in for the platform: whether exported files must be encrypted (public parameter "exportencrypt").
package kd.bos.form.attachment.util;

import kd.bos.form.IFormView;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class AttachmentManageUtil {
    public static boolean needEncrypt(IFormView view, boolean isExport) {
        return needEncrypt(view.getEntityId(), isExport);
    }

    public static boolean needEncrypt(String formId, boolean isExport) {
        return isExport && Boolean.parseBoolean(String.valueOf(SystemParamServiceHelper.loadPublicParameterFromCache("exportencrypt")));
    }
}
