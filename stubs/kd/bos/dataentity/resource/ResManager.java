// Stand-in for the platform: resource texts; returns the given default text, formatted with its arguments.
package kd.bos.dataentity.resource;

import kd.bos.lang.Lang;

public class ResManager {
    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    public static String getLanguage() {
        return Lang.get().toString();
    }
}
