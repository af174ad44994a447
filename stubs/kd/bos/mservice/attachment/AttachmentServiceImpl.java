// Stand-in for the platform: downloads are permission-checked when the public parameter "checkfilepermission" is on.
package kd.bos.mservice.attachment;

import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class AttachmentServiceImpl implements IAttachmentService {
    @Override
    public boolean checkFilePermission() {
        return Boolean.parseBoolean(String.valueOf(SystemParamServiceHelper.loadPublicParameterFromCache("checkfilepermission")));
    }
}
