package kd.bos.svc.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Local folders of export files and the zip of their content.
 */
public class FileHandlerUtil {

    private FileHandlerUtil() {
    }

    /** A new empty folder of its own under the temporary folder, named after the use. */
    public static File createSaveDir(String name) {
        try {
            return Files.createTempDirectory(name).toFile();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Zips the files of the folder (by name, sorted) into a new file named name + suffix beside the folder; the zipped
     * files are deleted when deleteFiles is set. Returns the zip's path.
     */
    public static String createZipForLocal(String name, String suffix, File dir, boolean deleteFiles) {
        File zip = new File(dir.getParentFile(), dir.getName() + "_" + name + suffix);
        File[] files = dir.listFiles(File::isFile);
        Arrays.sort(files);
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (File file : files) {
                out.putNextEntry(new ZipEntry(file.getName()));
                Files.copy(file.toPath(), out);
                out.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        if (deleteFiles) {
            Arrays.stream(files).forEach(File::delete);
        }
        return zip.getAbsolutePath();
    }
}
