// Stand-in for the platform: reads a parameter of a url's query string.
package kd.bos.form.control;

public class UrlUtil {
    /** The value of the first parameter of that name, as written in the url; null when there is none. */
    public static String getParam(String url, String name) {
        for (String pair : url.substring(url.indexOf('?') + 1).split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv[0].equals(name)) {
                return kv.length > 1 ? kv[1] : "";
            }
        }
        return null;
    }
}
