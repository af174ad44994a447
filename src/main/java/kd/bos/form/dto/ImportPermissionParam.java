package kd.bos.form.dto;

import java.util.List;

import kd.bos.entity.operate.result.OperationResult;

/**
 * What an import or export checks the right of: the entities, operation and permission item; a failed check is
 * recorded in the result.
 */
public class ImportPermissionParam {

    private String realEntityId;
    private String currentEntityId;
    private String operateName;
    private String permissionItemId;
    private OperationResult result;

    /** The entity whose rights apply, else the current one. */
    public String getPermissionEntityId() {
        return realEntityId == null || realEntityId.isEmpty() ? currentEntityId : realEntityId;
    }

    public String getOperateName() {
        return operateName;
    }

    public String getPermissionItemId() {
        return permissionItemId;
    }

    public OperationResult getResult() {
        return result;
    }

    public static class Buidler {
        private final ImportPermissionParam param = new ImportPermissionParam();

        /** The app and the main organisations are not part of the check. */
        public Buidler setBizAppId(String bizAppId) {
            return this;
        }

        public Buidler setMainOrgIds(List<Long> mainOrgIds) {
            return this;
        }

        public Buidler setRealEntityId(String realEntityId) {
            param.realEntityId = realEntityId;
            return this;
        }

        public Buidler setCurrentEntityId(String currentEntityId) {
            param.currentEntityId = currentEntityId;
            return this;
        }

        public Buidler setOperateName(String operateName) {
            param.operateName = operateName;
            return this;
        }

        public Buidler setPermissionItemId(String permissionItemId) {
            param.permissionItemId = permissionItemId;
            return this;
        }

        public Buidler setResult(OperationResult result) {
            param.result = result;
            return this;
        }

        public ImportPermissionParam build() {
            return param;
        }
    }
}
