/*
 * Runs the options job, then reads the stored choices back through the export service and the
 * config cache. For demo_purorder these are CSV at list, no automatic line, picture export,
 * per-language flags, all-log-data on and monitoring off, while demo_material keeps the defaults.
 * It also checks the session actions this run added: a tip on the monitor form and two forms shown
 * in order.
 */
package kd.bos.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import kd.bos.form.FormShowParameter;
import kd.bos.form.plugin.parameter.IExportConfigKeyEnum;
import kd.bos.form.plugin.parameter.ImportAndExportConfigCache;
import kd.bos.mservice.svc.expt.IExportService;
import kd.bos.mvc.SessionManager;
import kd.bos.service.ServiceFactory;

class OptionsJobTest {
    @TempDir
    Path store;

    @Test
    void savesOptionsPerEntityAndShowsTheConfigurationForm() throws Exception {
        // Actions already in the session are counted so that only those this run adds are checked
        // below.
        int before = SessionManager.getCurrent().getActions().size();
        JobRun.run("options", "example/options.json", store);

        IExportService service = ServiceFactory.getService(IExportService.class);
        assertEquals(Optional.of(true), service.getSettingOfIsCsvFileAtList("demo_purorder"));
        assertFalse(service.getSettingOfAutoLine("demo_purorder"));
        assertEquals(Optional.of(Map.of("forimgexport", "true", "combofieldpicname", "1")), service.getSettingOfExportImg("demo_purorder"));
        assertEquals(Map.of("zh_cn", true, "en_us", true, "zh_tw", false), service.getSettingOfMultilang("demo_purorder"));
        assertEquals(Optional.of("true"), new ImportAndExportConfigCache().getConfigCache("demo_purorder", IExportConfigKeyEnum.ExportConfigForAllLogData));
        assertEquals(Optional.of(false), new ImportAndExportConfigCache().getMonitorEnable("demo_purorder"));
        // Settings are kept per entity: demo_material has no CSV setting stored and keeps
        // automatic line on.
        assertEquals(Optional.empty(), service.getSettingOfIsCsvFileAtList("demo_material"));
        assertTrue(service.getSettingOfAutoLine("demo_material"));

        List<SessionManager.Action> actions = SessionManager.getCurrent().getActions();
        actions = actions.subList(before, actions.size());
        assertTrue(actions.stream().anyMatch(a -> "showTipNotification".equals(a.name()) && "bos_impt_cfg_monitor".equals(a.formId())));
        List<FormShowParameter> shown = actions.stream().filter(a -> "showForm".equals(a.name()))
                .map(a -> (FormShowParameter) a.value()).collect(Collectors.toList());
        assertEquals(List.of("bos_impt_user_config", "bos_mobile_cfg"), shown.stream().map(FormShowParameter::getFormId).collect(Collectors.toList()));
        // The user-config form receives the main org ids as a JSON array string, and the bill form
        // id, as custom parameters.
        assertEquals("[100001,100002]", shown.get(0).getCustomParam("MainOrgIds"));
        assertEquals("demo_purorder", shown.get(0).getCustomParam("BillFormId"));
    }
}
