// Stand-in for the platform: base of operation classes; the host sets what the operation metadata says, then runs
// needSelectData, beforeInvokeOperation, checkRightInListForm (lists), invokeOperation, afterInvokeOperation.
package kd.bos.form.operate;

import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;

public class DefaultDynamicFormOperate {

    private IFormView view;
    private String entityId;
    private String type;
    private String operateKey;
    private LocaleString operateName;
    private String permissionItemId;
    private String realPermissionEntityId;
    private Map<String, Object> parameter;
    protected Long mainOrgId;

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    public String getEntityId() {
        return entityId;
    }

    public void setEntityId(String entityId) {
        this.entityId = entityId;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public LocaleString getOperateName() {
        return operateName;
    }

    public void setOperateName(LocaleString operateName) {
        this.operateName = operateName;
    }

    public String getPermissionItemId() {
        return permissionItemId;
    }

    public void setPermissionItemId(String permissionItemId) {
        this.permissionItemId = permissionItemId;
    }

    public String getRealPermissionEntityId() {
        return realPermissionEntityId;
    }

    public void setRealPermissionEntityId(String realPermissionEntityId) {
        this.realPermissionEntityId = realPermissionEntityId;
    }

    public Map<String, Object> getParameter() {
        return parameter;
    }

    public void setParameter(Map<String, Object> parameter) {
        this.parameter = parameter;
    }

    public boolean needSelectData() {
        return true;
    }

    public boolean beforeInvokeOperation(OperationResult result) {
        return true;
    }

    public int checkRightInListForm(MainEntityType entityType, OperationResult result) {
        return 1;
    }

    public OperationResult invokeOperation() {
        return new OperationResult();
    }

    public void afterInvokeOperation(OperationResult result) {
    }
}
