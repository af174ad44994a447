/*
 * Drives two import/export settings dialogs through the current session and checks what they store
 * in ImportAndExportConfigCache. load builds a world with three languages, zh_CN being the
 * default, plus the report registry rows given as JSON text. open shows a form with the entity id
 * as a custom parameter. Each test loads the world, optionally seeds the cache for entity e1,
 * opens the dialog, changes a field, clicks btnok and reads the cache back.
 */
package kd.bos.form.plugin.parameter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;

import kd.bos.example.World;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;

class ExportOptionsTest {

    /**
     * Seeds the saved settings before a dialog opens and reads back what the dialog saved after
     * btnok.
     */
    private final ImportAndExportConfigCache cache = new ImportAndExportConfigCache();

    /**
     * registry is spliced unquoted into the bos_report_regist array, so "" gives an empty registry
     * and a row with moudlekey import and moudlestatus true marks the import monitor as on.
     */
    private static void load(String registry) {
        World.load(JSON.parseObject("{\"languages\": [{\"number\": \"zh_CN\", \"name\": \"中文\", \"default\": true},"
                + " {\"number\": \"en_US\", \"name\": \"English\"}, {\"number\": \"zh_TW\", \"name\": \"繁體\"}],"
                + " \"entities\": {\"bos_report_regist\": {\"fields\": {\"moudlekey\": {\"type\": \"text\"}, \"moudlestatus\": {\"type\": \"boolean\"}}}},"
                + " \"data\": {\"bos_report_regist\": [" + registry + "]}}"));
    }

    private static FormView open(String formId, String entityId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        parameter.setCustomParam("entityId", entityId);
        return (FormView) SessionManager.getCurrent().show(parameter);
    }

    @Test
    void multiLangDialogKeepsTheDefaultLanguageAndAppliesUncheckedOnes() {
        load("");
        // zh_CN and en_US are saved as unchecked, and zh_TW is not mentioned.
        cache.save("e1", Map.of("export_multilang", "lang_zh_cn:false,lang_en_us:false"));
        FormView view = open("bos_expt_cfg_multilang", "e1");
        // The dialog shows zh_CN checked despite the saved false because it is the default
        // language, keeps en_US unchecked, and checks zh_TW, which has no saved value.
        assertEquals(List.of(true, false, true), List.of(view.getModel().getValue("lang_zh_cn"),
                view.getModel().getValue("lang_en_us"), view.getModel().getValue("lang_zh_tw")));
        view.getModel().setValue("lang_zh_tw", false);
        view.click("btnok");
        // After the user unchecks zh_TW, all three languages are saved, and the default language
        // is stored as true rather than the false it was seeded with.
        assertEquals(Map.of("lang_zh_cn", true, "lang_en_us", false, "lang_zh_tw", false), cache.getMultilangConfig("e1"));
    }

    @Test
    void monitorSwitchIsKeptWhileTheImportMonitorIsOn() {
        load("{\"moudlekey\": \"import\", \"moudlestatus\": true}");
        // The action count is taken before the form opens, so only the actions raised by this
        // dialog are inspected below.
        int before = SessionManager.getCurrent().getActions().size();
        FormView view = open("bos_impt_cfg_monitor", "e1");
        view.getModel().setValue("monitorenable", true);
        view.click("btnok");
        assertEquals(Optional.of(true), cache.getMonitorEnable("e1"));
        // With the import monitor on in the registry, switching monitoring on is saved as true and
        // no tip notification is shown.
        assertFalse(SessionManager.getCurrent().getActions().subList(before, SessionManager.getCurrent().getActions().size())
                .stream().anyMatch(a -> "showTipNotification".equals(a.name())));
    }
}
