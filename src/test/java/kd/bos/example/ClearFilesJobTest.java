/*
 * Runs the clear-files job over an example world whose files live in a temporary store, then
 * checks the isdeleted flag of each export and import log and which files remain. The second test
 * runs with clearing off and shows the flags the world starts with, so comparing the two maps
 * shows which logs the job marked.
 */
package kd.bos.example;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.servicehelper.QueryServiceHelper;

class ClearFilesJobTest {
    @TempDir
    Path store;

    /**
     * Both log entities go into one map keyed by billno, so their numbers must differ; the EX- and
     * IM- prefixes keep them apart.
     */
    private static Map<String, String> deletedFlags() {
        Map<String, String> flags = new TreeMap<>();
        for (String entity : new String[]{"bos_exportlog", "bos_importlog"}) {
            for (DynamicObject row : QueryServiceHelper.query(entity, "billno,isdeleted", null)) {
                flags.put(row.getString("billno"), row.getString("isdeleted"));
            }
        }
        return flags;
    }

    /**
     * Stored paths begin with '/', which is dropped so that resolve stays inside the store instead
     * of treating the path as absolute.
     */
    private boolean stored(String path) {
        return Files.exists(store.resolve(path.substring(1)));
    }

    @Test
    void clearsFilesOfLogsUpToTheCutOff() throws Exception {
        JobRun.run("clear-files", "example/clear-files.json", store);
        // On or before 2023-06-12 and not yet deleted: files gone, logs marked; later or already handled: untouched.
        assertEquals(Map.of("EX-0001", "1", "EX-0002", "1", "EX-0003", "0", "EX-0004", "1",
                "IM-0001", "1", "IM-0002", "2", "IM-0003", "0"), deletedFlags());
        assertEquals(List.of(false, false, true, true), List.of(
                stored("/demo/acct01/bos/bd_material3f9a1c2e/material_0520.xlsx"),
                stored("/demo/acct01/bos/import/bd_material_0601.xlsx"),
                stored("/demo/acct01/bos/bd_supplier0d5e8b13/supplier_0401.xlsx"),
                stored("/demo/acct01/bos/import/bd_customer_0610.xlsx")));
        // Seven files exist when nothing is cleared, so three were removed here, one more than the
        // paths checked above.
        assertEquals(4, Files.walk(store).filter(Files::isRegularFile).count());
    }

    @Test
    void changesNothingWhenClearingIsOff() throws Exception {
        JobRun.run("clear-files", "example/clear-files.json", store, "clearing=off");
        assertEquals(Map.of("EX-0001", "0", "EX-0002", "0", "EX-0003", "0", "EX-0004", "1",
                "IM-0001", "0", "IM-0002", "2", "IM-0003", "0"), deletedFlags());
        assertEquals(7, Files.walk(store).filter(Files::isRegularFile).count());
    }
}
