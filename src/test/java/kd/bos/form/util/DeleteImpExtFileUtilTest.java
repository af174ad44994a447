/*
 * Checks that when exported files are deleted, a log whose file cannot be deleted stays as it was
 * and gets no success entry in the operation log. Two bos_exportlog rows are loaded. One points at
 * a stored file, /a/ok.xlsx; the other points at ../out.xlsx, which the test expects to fail. The
 * utility steps run in order: collect the paths and the logs to update, delete the files
 * (returning the ids that failed), then update the logs, leaving out the failed ones.
 */
package kd.bos.form.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.example.World;
import kd.bos.log.api.AppLogInfo;
import kd.bos.log.api.ILogService;
import kd.bos.log.api.OpLogRecorder;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class DeleteImpExtFileUtilTest {
    @TempDir
    Path store;

    @Test
    void aFileThatCannotBeDeletedLeavesItsLogAsItWas() {
        JSONObject json = JSON.parseObject("{\"files\": {\"/a/ok.xlsx\": \"x\"}, \"data\": {\"bos_exportlog\": ["
                + "{\"id\": 1, \"billno\": \"E1\", \"downloadurl\": \"/a/ok.xlsx\"}, {\"id\": 2, \"billno\": \"E2\", \"downloadurl\": \"../out.xlsx\"}]}}");
        json.put("fileStore", store.toString());
        World.load(json);
        List<DynamicObject> needUpdate = new ArrayList<>();
        DynamicObject[] logs = BusinessDataServiceHelper.load("bos_exportlog", "id,billno,downloadurl,isdeleted", null);
        // needUpdate is filled by this call and is handed to updateDeletedLogS later, so the same
        // list links the two steps.
        List<LogPath> paths = DeleteImpExtFileUtil.collectPathsAndNeedUpdateLogS(logs, needUpdate, false);

        // The last format string receives the bill number, so log E1 produces 编号E1，删除文件成功。; the
        // returned set holds the ids of logs whose deletion failed.
        Set<Object> failed = DeleteImpExtFileUtil.deleteFileInFileServer(paths, true, "删除文件", "编号%s，删除文件成功。", "bos_exportlog", "0BOS");
        DeleteImpExtFileUtil.updateDeletedLogS(needUpdate, failed);

        // The failed id comes back as the Long 2, not the int.
        assertEquals(Set.of(2L), failed);
        // Log 1 gets isdeleted "1", while log 2 keeps "", because its id is in the failed set.
        assertEquals(List.of("1", ""), List.of(BusinessDataServiceHelper.loadSingle(1L, "bos_exportlog").getString("isdeleted"),
                BusinessDataServiceHelper.loadSingle(2L, "bos_exportlog").getString("isdeleted")));
        // Only one operation log is written, and it is the one for E1.
        assertEquals(List.of("编号E1，删除文件成功。"), ((OpLogRecorder) ServiceFactory.getService(ILogService.class)).getLogs()
                .stream().map(AppLogInfo::getOpDescription).collect(Collectors.toList()));
    }
}
