package kd.bos.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LegacyProgressJobTest {
    @TempDir
    Path store;

    @Test
    void showsProgressThenDownloadsAndCloses() throws Exception {
        List<String> lines = JobRun.run("legacy-progress", "example/legacy-progress.json", store);

        // 37 of 120 shows 30; 118 is capped at 95; all done holds 99 until the log has its url, then 100.
        assertEquals(List.of("0", "30", "95", "99", "99", "100", "12", "100", "50", "99", "100"), lines.stream()
                .filter(l -> l.startsWith("poll: progress ")).map(l -> l.split(" |,")[2]).collect(Collectors.toList()));
        assertTrue(lines.contains("  [bos_list] download: http://localhost:8080/ierp/attachment/download.do?path=%2Fdemo%2Facct01%2Fbos%2Fdemo_material%2Fmaterial_0801.xlsx"));
        assertTrue(lines.contains("  [bos_exporting] showErrMessage: 导出异常: 第 41 行：数据转换失败，导出已停止。"));
        // The failed export stays open; a close refused at its confirm does not keep the dialog open once the file is there.
        assertEquals(List.of("dialog closed", "dialog still open", "dialog closed", "dialog closed"),
                lines.stream().filter(l -> l.startsWith("dialog ")).collect(Collectors.toList()));
    }
}
