// Stand-in for the platform: hands out the file service; attachments and images share the world's file store folder.
package kd.bos.fileservice;

import java.nio.file.Path;

public class FileServiceFactory {
    private static Path fileStore = Path.of("target", "filestore").toAbsolutePath();
    private static FileService service = new FileService(fileStore);

    /** Host hook: the runner sets the file store folder of the world. */
    public static void setFileStore(Path folder) {
        fileStore = folder.toAbsolutePath().normalize();
        service = new FileService(fileStore);
    }

    /** Host hook: the runner lists the files in the store. */
    public static Path getFileStore() {
        return fileStore;
    }

    public static FileService getAttachmentFileService() {
        return service;
    }

    public static FileService getImageFileService() {
        return service;
    }
}
