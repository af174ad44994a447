// Stand-in for the platform: answers the permission service from the world file: "fieldRules" (form id -> list of
// {"org": main org id or 0 for all, "includeSubOrgs": [ids], "canNotRead": [fields], "canNotWrite": [fields]}),
// "dataRules" (entity -> serialized QFilter), "deniedPermItems" (permission item ids the user lacks) and "userApps"; the
// permission dimension of a row is its main organisation.
package kd.bos.permission.api;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.orm.query.QFilter;
import kd.bos.permission.model.CheckDimObjParam;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class PermissionServiceImpl implements PermissionService {
    private static JSONObject fieldRules = new JSONObject();
    private static JSONObject dataRules = new JSONObject();
    private static final Set<String> DENIED = new HashSet<>();
    private static JSONObject userApps = new JSONObject();

    /** Host hook: the runner hands in the world file's rules. */
    public static void setRules(JSONObject fieldRules, JSONObject dataRules, JSONArray deniedPermItems) {
        PermissionServiceImpl.fieldRules = fieldRules;
        PermissionServiceImpl.dataRules = dataRules;
        DENIED.clear();
        if (deniedPermItems != null) {
            deniedPermItems.forEach(item -> DENIED.add(item.toString()));
        }
    }

    /** Host hook: the runner hands in the world file's "userApps" (user id -> the app ids the user is limited to). */
    public static void setUserApps(JSONObject userApps) {
        PermissionServiceImpl.userApps = userApps;
    }

    /** The app ids the user is limited to (app isolation), null when the user is not limited. */
    public static Set<String> getUserAppIds(long userId) {
        JSONArray apps = userApps.getJSONArray(String.valueOf(userId));
        return apps == null ? null : new HashSet<>(apps.toJavaList(String.class));
    }

    public static boolean isGranted(String permItemId) {
        return !DENIED.contains(permItemId);
    }

    @Override
    public FieldControlRules getFieldControlRules(long userId, String appId, String formId) {
        FieldControlRules rules = new FieldControlRules();
        JSONArray defs = fieldRules.getJSONArray(formId);
        for (int i = 0; defs != null && i < defs.size(); i++) {
            JSONObject def = defs.getJSONObject(i);
            FieldControlRule rule = new FieldControlRule();
            rule.setCanNotReadFields(new HashSet<>(list(def, "canNotRead")));
            rule.setCanNotWriteFields(new HashSet<>(list(def, "canNotWrite")));
            rule.setCanNotReadRuleFields(list(def, "canNotRead"));
            rule.setCanNotWriteRuleFields(list(def, "canNotWrite"));
            List<Long> subOrgs = def.getJSONArray("includeSubOrgs") == null ? new ArrayList<>()
                    : def.getJSONArray("includeSubOrgs").toJavaList(Long.class);
            rules.getFieldControlRuleDtos().add(new FieldControlRuleDto(def.getLong("org"), !subOrgs.isEmpty(), subOrgs, rule));
        }
        return rules;
    }

    private static List<String> list(JSONObject def, String key) {
        return def.getJSONArray(key) == null ? new ArrayList<>() : def.getJSONArray(key).toJavaList(String.class);
    }

    @Override
    public QFilter getDataRule(long userId, String appId, String entityNumber) {
        String rule = dataRules.getString(entityNumber);
        return rule == null ? null : QFilter.fromSerializedString(rule);
    }

    @Override
    public Map<Object, CheckDimObjParam> getPkCheckDimObjParamMap(String entityNumber, Set<Object> pks) {
        Map<Object, CheckDimObjParam> map = new HashMap<>();
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityNumber);
        for (DynamicObject row : BusinessDataServiceHelper.load(pks.toArray(), type)) {
            DynamicObject org = type.getMainOrg() == null ? null : row.getDynamicObject(type.getMainOrg());
            map.put(row.getPkValue(), new CheckDimObjParam(org == null ? null : (Long) org.getPkValue()));
        }
        return map;
    }
}
