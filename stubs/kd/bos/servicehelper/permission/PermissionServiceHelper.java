// Stand-in for the platform: whether the user holds permission items (all but those the world file denies), the apps
// the user is limited to.
package kd.bos.servicehelper.permission;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.permission.api.PermissionServiceImpl;

public class PermissionServiceHelper {
    /** The app ids the user is limited to (app isolation), null when the user is not limited. */
    public static Set<String> getUserAppIds(long userId) {
        return PermissionServiceImpl.getUserAppIds(userId);
    }

    public static Map<String, Boolean> checkMultiPermItemInfos(long userId, String entityNumber, Set<String> permItemIds) {
        Map<String, Boolean> granted = new HashMap<>();
        permItemIds.forEach(item -> granted.put(item, PermissionServiceImpl.isGranted(item)));
        return granted;
    }
}
