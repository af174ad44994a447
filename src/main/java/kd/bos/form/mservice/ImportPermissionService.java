package kd.bos.form.mservice;

import java.util.Collections;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.form.dto.ImportPermissionParam;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Checks the current user's right to run an import or export operation.
 */
public class ImportPermissionService {

    /** Whether the user holds the permission item on the entity; if not, the result fails with the reason. */
    public boolean validatePermission(ImportPermissionParam param) {
        String item = param.getPermissionItemId();
        if (item == null || item.isEmpty()) {
            return true;
        }
        Boolean granted = PermissionServiceHelper.checkMultiPermItemInfos(RequestContext.get().getCurrUserId(),
                param.getPermissionEntityId(), Collections.singleton(item)).get(item);
        if (Boolean.TRUE.equals(granted)) {
            return true;
        }
        param.getResult().setSuccess(false);
        param.getResult().setMessage(String.format(ResManager.loadKDString("无“%s”操作的权限，请联系管理员。", "ImportPermissionService_0",
                "bos-export"), param.getOperateName()));
        return false;
    }

    public void doFailCheckRight(IFormView view, OperationResult result) {
        view.showErrorNotification(result.getMessage());
    }
}
