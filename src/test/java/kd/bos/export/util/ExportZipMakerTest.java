/*
 * Checks that zipping the files of a split export keeps their upload order and gives same-named
 * files distinct entry names. The test loads a world from example/export-entry.json with the file
 * store pointed at a temporary directory. It uploads two files that are both named 明细_0105.xlsx,
 * each holding its own path as content, and asks ExportZipMaker for a zip. It then reads the zip
 * back out of the store and pairs each entry name with that entry's content.
 */
package kd.bos.export.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.example.World;
import kd.bos.export.po.ExportFileInfo;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.mvc.export.ListExporter;

class ExportZipMakerTest {
    @TempDir
    Path store;

    @Test
    void filesOfASplitExportAreZippedInOrderUnderDistinctNames() throws Exception {
        JSONObject json = JSON.parseObject(Files.readString(Path.of("example/export-entry.json"), StandardCharsets.UTF_8));
        json.put("fileStore", store.toString());
        World.load(json);
        List<ExportFileInfo> files = new ArrayList<>();
        // Both paths end in the same file name, so the zip has to tell them apart; each file's
        // bytes are its own path so that every entry can be traced back to its source below.
        for (String path : new String[]{"/a/1/明细_0105.xlsx", "/a/2/明细_0105.xlsx"}) {
            ExportFileInfo file = new ExportFileInfo();
            file.setUrl(FileServiceFactory.getAttachmentFileService().upload(
                    new FileItem("明细_0105.xlsx", path, new ByteArrayInputStream(path.getBytes(StandardCharsets.UTF_8)))));
            files.add(file);
        }
        String zip = ExportZipMaker.createZipForMainEntityType(new ListExporter("s", new ArrayList<>(), true),
                EntityMetadataCache.getDataEntityType("demo_saleorder"), files, "导出分录数据_0105");
        List<String> entries = new ArrayList<>();
        // The returned zip path starts with a slash; dropping that first character makes it
        // relative, so resolve keeps it under the temporary store instead of treating it as an
        // absolute path.
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(store.resolve(zip.substring(1))))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                entries.add(entry.getName() + "=" + new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        // The upload order decides the suffix: the content /a/1/明细_0105.xlsx ends up in
        // 明细_0105_1.xlsx and /a/2/… ends up in 明细_0105_2.xlsx.
        assertEquals(List.of("明细_0105_1.xlsx=/a/1/明细_0105.xlsx", "明细_0105_2.xlsx=/a/2/明细_0105.xlsx"), entries);
        assertEquals("导出分录数据_0105.zip", Path.of(zip).getFileName().toString());
    }
}
