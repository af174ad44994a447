// Stand-in for the platform: the file service's extras; the real path of a stored file's url is the storage path
// it carries (UrlService puts it in the "path" parameter); any other value is taken as a path already.
package kd.bos.fileservice;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileServiceExt {
    private static final Pattern PATH_PARAM = Pattern.compile("[?&]path=([^&]*)");

    public String getRealPath(String url) {
        Matcher m = PATH_PARAM.matcher(url);
        return m.find() ? URLDecoder.decode(m.group(1), StandardCharsets.UTF_8) : url;
    }
}
