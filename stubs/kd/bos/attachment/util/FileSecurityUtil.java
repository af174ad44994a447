// Stand-in for the platform: closes streams and deletes local files without failing.
package kd.bos.attachment.util;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;

public class FileSecurityUtil {
    public static void safeClose(Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            // nothing left to release
        }
    }

    public static void safeDeleteFile(File file) {
        if (file != null) {
            file.delete();
        }
    }

    public static void safeDeleteFileWithOutException(File file) {
        safeDeleteFile(file);
    }
}
