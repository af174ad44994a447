// Stand-in for the platform: the masking strategy of a field in a scene (see PrivacyCenterServiceHelper), as text
// "<kept at start>,<kept at end>"; null when the field is not masked.
package kd.bos.privacy.service;

import com.alibaba.fastjson.JSONArray;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.privacy.PrivacyCenterServiceHelper;

public class PrivacyDataPermissionService {
    public String getDesensitizeStrategy(String entityNumber, String field, String scene, DynamicObject row) {
        JSONArray rule = PrivacyCenterServiceHelper.getRule(entityNumber, field);
        return rule == null ? null : rule.getIntValue(0) + "," + rule.getIntValue(1);
    }
}
