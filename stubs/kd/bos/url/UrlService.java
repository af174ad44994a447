// Stand-in for the platform: urls are plain strings under the world file's baseUrl; nothing listens on them. A stored
// file's url carries its storage path as the "path" parameter.
package kd.bos.url;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

public class UrlService {
    private static String baseUrl = "http://localhost/ierp";

    /** Host hook: the runner sets the base url of the world. */
    public static void setBaseUrl(String url) {
        baseUrl = url;
    }

    public static String getDomainContextUrl() {
        return baseUrl;
    }

    public static String getAttachmentFullUrl(String path) {
        return baseUrl + "/attachment/download.do?path=" + URLEncoder.encode(path, StandardCharsets.UTF_8);
    }
}
