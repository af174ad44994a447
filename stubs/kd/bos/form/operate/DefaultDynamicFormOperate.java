// Stand-in for the platform: base of operation classes; the host sets what the operation metadata says, then runs
// needSelectData, then execute: beforeInvokeOperation, checkRightInListForm, invokeOperation, afterInvokeOperation.
package kd.bos.form.operate;

import java.util.Map;

import java.util.Collections;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.log.api.AppLogInfo;
import kd.bos.servicehelper.devportal.BizAppServiceHelp;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * Holds the settings the host copies from the operation metadata and runs the operation through
 * execute. A false beforeInvokeOperation, or a result that checkRightInListForm leaves failed,
 * ends the run before invokeOperation; the int that checkRightInListForm returns is never read. A
 * null from invokeOperation keeps the result passed in, which afterInvokeOperation then gets.
 */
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

    /** Operations of the stand-in all write operation logs. */
    public boolean isLogEnable() {
        return true;
    }

    /** No application of the stand-in is open to all users. */
    public boolean isAllUserApp() {
        return false;
    }

    /** The rows ticked on the list the operation runs on. */
    public ListSelectedRowCollection getListSelectedData() {
        return view instanceof IListView ? ((BillList) view.getControl("billlistap")).getSelectedRows() : new ListSelectedRowCollection();
    }

    /** Fails the result unless the user holds the permission item on the entity (the organisation does not matter here). */
    protected void doPermission(OperationResult result, String permissionItemId, long orgId) {
        doPermission(result, permissionItemId, Collections.singletonList(orgId));
    }

    protected void doPermission(OperationResult result, String permissionItemId, List<Long> orgIds) {
        if (permissionItemId != null && !PermissionServiceHelper.checkMultiPermItemInfos(RequestContext.get().getCurrUserId(),
                entityId, Collections.singleton(permissionItemId)).get(permissionItemId)) {
            result.setSuccess(false);
            result.setMessage(String.format(ResManager.loadKDString("无“%s”的操作权限。", "DefaultDynamicFormOperate_0", "bos-form-core"),
                    operateName));
        }
    }

    /** An operation log of this operation on its entity. */
    protected AppLogInfo buildLogInfo(String description, Long orgId) {
        AppLogInfo log = new AppLogInfo();
        log.setBizAppID(BizAppServiceHelp.getAppIdByFormNum(entityId));
        log.setBizObjID(entityId);
        log.setOpName(operateName.getLocaleValue());
        log.setOpDescription(description);
        return log;
    }

    /** Host side: runs the operation after the selection check, as the platform does; returns its result. */
    public OperationResult execute(OperationResult result) {
        if (!beforeInvokeOperation(result)) {
            return result;
        }
        checkRightInListForm(EntityMetadataCache.getDataEntityType(entityId), result);
        if (!result.isSuccess()) {
            return result;
        }
        OperationResult invoked = invokeOperation();
        if (invoked != null) {
            result = invoked;
        }
        afterInvokeOperation(result);
        return result;
    }

    public boolean needSelectData() {
        return true;
    }

    protected boolean beforeInvokeOperation(OperationResult result) {
        return true;
    }

    protected int checkRightInListForm(MainEntityType entityType, OperationResult result) {
        return 1;
    }

    public OperationResult invokeOperation() {
        return new OperationResult();
    }

    protected void afterInvokeOperation(OperationResult result) {
    }
}
