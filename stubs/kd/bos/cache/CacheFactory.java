// Stand-in for the platform: the caches; the temporary file cache keeps files in the file store under /tempfile.
package kd.bos.cache;

import java.io.InputStream;
import java.util.UUID;

import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.url.UrlService;

public class CacheFactory {
    private static final CacheFactory COMMON = new CacheFactory();

    public static CacheFactory getCommonCacheFactory() {
        return COMMON;
    }

    public TempFileCache getTempFileCache() {
        return new TempFileCache();
    }

    public static class TempFileCache {
        /** Keeps the file (the stand-in does not expire it) and returns its full url. */
        public String saveAsFullUrl(String fileName, InputStream in, int timeoutSeconds) {
            String path = "/tempfile/" + UUID.randomUUID() + "/" + fileName;
            return UrlService.getAttachmentFullUrl(FileServiceFactory.getAttachmentFileService().upload(new FileItem(fileName, path, in)));
        }
    }
}
