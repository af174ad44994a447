// Stand-in for the platform: the permission service (field rules, data rules, permission dimensions of rows).
package kd.bos.permission.api;

import java.util.Map;
import java.util.Set;

import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.CheckDimObjParam;

public interface PermissionService {

    FieldControlRules getFieldControlRules(long userId, String appId, String formId);

    QFilter getDataRule(long userId, String appId, String entityNumber);

    Map<Object, CheckDimObjParam> getPkCheckDimObjParamMap(String entityNumber, Set<Object> pks);
}
