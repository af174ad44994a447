// Stand-in for the platform: maps queries to an archive database while open; the stand-in has one database, so every
// route leads to it.
package kd.bos.db.archive;

public class ArchiveRoute implements AutoCloseable {
    public static ArchiveRoute mapRoute(String routeKey, String archiveKey) {
        return new ArchiveRoute();
    }

    @Override
    public void close() {
    }
}
