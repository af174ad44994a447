// Stand-in for the platform: the file service; files live under a local folder (the world file's fileStore), a
// storage path "/a/b.xlsx" naming the file a/b.xlsx in it.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public class FileService {
    private final Path root;

    FileService(Path root) {
        this.root = root;
    }

    private Path file(String path) {
        Path file = root.resolve(path.replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(root)) {
            throw new IllegalArgumentException("Path outside the file store: " + path);
        }
        return file;
    }

    /** Stores the item's content under its path and returns the path. */
    public String upload(FileItem item) {
        try (InputStream in = item.getInputStream()) {
            Path file = file(item.getPath());
            Files.createDirectories(file.getParent());
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
            return item.getPath();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The content of the file stored under the path. */
    public InputStream getInputStream(String path) {
        try {
            return Files.newInputStream(file(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public FileServiceExt getFileServiceExt() {
        return new FileServiceExt();
    }

    public void delete(String path) {
        try {
            Files.deleteIfExists(file(path));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
