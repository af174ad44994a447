package kd.bos.web.actions.utils;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * File paths as the download pages show them.
 */
public class FilePathUtil {
    /**
     * The path with its url encoding undone and '/' as the only separator, so that its last segment is the file name
     * (e.g. "download.do?path=%2Fa%2Fb.xlsx" gives "download.do?path=/a/b.xlsx"). Attachments ("attach") and other file
     * types are treated alike.
     */
    public static String dealPath(String path, String type) {
        return URLDecoder.decode(path, StandardCharsets.UTF_8).replace('\\', '/');
    }
}
