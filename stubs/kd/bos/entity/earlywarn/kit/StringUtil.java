// Stand-in for the platform: a string helper.
package kd.bos.entity.earlywarn.kit;

public class StringUtil {
    public static boolean isNotEmpty(String s) {
        return s != null && !s.isEmpty();
    }
}
