package kd.bos.export.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import kd.bos.attachment.FileTypeEnum;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.export.po.ExportFileInfo;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.mvc.export.ExcelWriter;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.io.FilenameUtils;

/**
 * Zips the pictures or attachments of an export next to its data files, and the files of an export split into several.
 */
public class ExportZipMaker {

    private static final String BOS_EXPORT = "bos-export";

    private ExportZipMaker() {
    }

    /** The name of the attachments zip of an entity ("<name>_附件"). */
    public static String genAttZipFileName(String displayName) {
        return displayName + "_" + ResManager.loadKDString("附件", "ExportZipMaker_0", BOS_EXPORT);
    }

    /**
     * Downloads each file (url to the name it gets in the zip) from the image or attachment file service into one zip
     * in the save folder, named zipName or, for pictures, after the entity; returns the zip's path.
     */
    public static String batchDownloadPictureOrAtt(FileTypeEnum type, BidiMap<String, String> urlToName, String displayName,
            File saveDir, String zipName) {
        FileService service = type == FileTypeEnum.IMAGE ? FileServiceFactory.getImageFileService()
                : FileServiceFactory.getAttachmentFileService();
        String name = zipName != null ? zipName : displayName + "_" + ResManager.loadKDString("图片", "ExportZipMaker_1", BOS_EXPORT);
        File zip = new File(saveDir, name + ".zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (Map.Entry<String, String> file : urlToName.entrySet()) {
                putEntry(out, service, service.getFileServiceExt().getRealPath(file.getKey()), file.getValue());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return zip.getAbsolutePath();
    }

    /**
     * Zips the files of an export split into several (in order, the n-th as "<its name>_<n>") and uploads the zip as
     * zipName.zip through the writer; returns the zip's url.
     */
    public static String createZipForMainEntityType(ExcelWriter writer, MainEntityType type, List<ExportFileInfo> files, String zipName) {
        FileService service = FileServiceFactory.getAttachmentFileService();
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            for (int i = 0; i < files.size(); i++) {
                String path = service.getFileServiceExt().getRealPath(files.get(i).getUrl());
                putEntry(out, service, path, FilenameUtils.getBaseName(path) + "_" + (i + 1) + "." + FilenameUtils.getExtension(path));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return writer.upload(type, zipName + ".zip", new ByteArrayInputStream(zip.toByteArray()));
    }

    /** Puts the stored file into the zip under the name. */
    private static void putEntry(ZipOutputStream out, FileService service, String path, String name) throws IOException {
        out.putNextEntry(new ZipEntry(name));
        try (InputStream in = service.getInputStream(path)) {
            in.transferTo(out);
        }
        out.closeEntry();
    }
}
