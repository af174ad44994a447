// Stand-in for the platform: per-tenant system properties, read from the JVM's system properties.
package kd.bos.session;

public class SystemPropertyUtils {
    public static int getInteger(String tenantId, String key, int defaultValue) {
        return Integer.getInteger(key, defaultValue);
    }
}
