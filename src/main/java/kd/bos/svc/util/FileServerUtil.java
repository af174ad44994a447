package kd.bos.svc.util;

import java.io.InputStream;

import kd.bos.fileservice.FileItem;
import kd.bos.service.attachment.FileSource;

/**
 * Builds the items the file service uploads.
 */
public class FileServerUtil {

    private FileServerUtil() {
    }

    /** The file of the given name to store under the path; the source and the overwrite flag are the service's concern. */
    public static FileItem createFileItem(String fileName, String path, InputStream in, FileSource source, boolean overwrite) {
        return new FileItem(fileName, path, in);
    }
}
