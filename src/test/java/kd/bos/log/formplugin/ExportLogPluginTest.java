/*
 * Checks that clicking btnexport on an export log refuses the download when the user lacks the
 * permission item carried in the file's attachment id. The world comes from
 * example/export-results.json, with deniedPermItems listing that item and exportencrypt set to
 * false. The first log's download url embeds an attachId built by PermissionParam.genAttacId for
 * the same item. The log bill 401 is opened with demo_order as its parent entity, and then the
 * button is clicked.
 */
package kd.bos.log.formplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.example.World;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;
import kd.bos.svc.util.PermissionParam;

class ExportLogPluginTest {
    @TempDir
    Path store;

    @Test
    void refusesTheDownloadWithoutThePermissionItemOfItsId() throws Exception {
        JSONObject json = JSON.parseObject(Files.readString(Path.of("example/export-results.json"), StandardCharsets.UTF_8));
        json.put("fileStore", store.toString());
        json.put("deniedPermItems", new JSONArray(List.of("4730fc5d000004ae")));
        json.getJSONObject("parameters").getJSONObject("public").put("exportencrypt", false);
        // The attachment id names the same denied item 4730fc5d000004ae and the same log id 401
        // that is opened below.
        json.getJSONObject("data").getJSONArray("bos_exportlog").getJSONObject(0).put("downloadurl", "http://localhost:8080/ierp/"
                + "attachment/download.do?attachId=" + PermissionParam.genAttacId("2AB3C4D5", "demo_order", "bos_exportlog", 401L, "", "4730fc5d000004ae"));
        World.load(json);

        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("bos_exportlog");
        parameter.setPkId(401L);
        parameter.setCustomParam("ParentEntityId", "demo_order");
        // The count is taken before show, so the compared actions include both opening the bill
        // and the click.
        int before = SessionManager.getCurrent().getActions().size();
        ((FormView) SessionManager.getCurrent().show(parameter)).click("btnexport");

        List<SessionManager.Action> actions = SessionManager.getCurrent().getActions();
        // Once hide actions are dropped, the only action left is one error notification that names
        // the entity as 销售订单 and the permission as 导出.
        assertEquals(List.of("showErrorNotification: 无“销售订单”的“导出”权限。"), actions.subList(before, actions.size()).stream()
                .filter(a -> !"hide".equals(a.name())).map(a -> a.name() + ": " + a.value()).collect(Collectors.toList()));
    }
}
