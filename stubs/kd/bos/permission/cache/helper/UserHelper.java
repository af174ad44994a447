// Stand-in for the platform: a user's groups (the world format has no user groups, so a user is in none).
package kd.bos.permission.cache.helper;

import java.util.HashSet;
import java.util.Set;

public class UserHelper {
    public static Set<Long> getUsrGrpId(Long userId) {
        return new HashSet<>();
    }
}
