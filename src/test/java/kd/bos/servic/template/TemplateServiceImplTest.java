/*
 * Exercises the translation service for import template descriptions through its three steps:
 * extract, apply and build. Before each test, the world holds two bos_importtemplate rows: preset
 * template 1 with entries 11 to 15, and non-preset template 2 with entry 21. Entries 11 and 12
 * have plain-text descriptions, 13 has a multi-language JSON description, 14 is empty and 15 is
 * 1001 characters long. The helpers turn results into "code:status[:message]" strings and read the
 * stored descriptions by entry id.
 */
package kd.bos.servic.template;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.codec.digest.DigestUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.example.World;
import kd.bos.i18n.api.model.dto.ExecuteFileResult;
import kd.bos.i18n.api.model.dto.apply.ApplyFileEntity;
import kd.bos.i18n.api.model.dto.apply.ApplyFileResult;
import kd.bos.i18n.api.model.dto.apply.ApplyProcessParam;
import kd.bos.i18n.api.model.dto.apply.ApplyWordEntity;
import kd.bos.i18n.api.model.dto.build.BuildFileResult;
import kd.bos.i18n.api.model.dto.build.BuildProcessParam;
import kd.bos.i18n.api.model.dto.extract.ExtractFileResult;
import kd.bos.i18n.api.model.dto.extract.ExtractProcessParam;
import kd.bos.mservice.svc.expt.ITemplateTransService;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.QueryServiceHelper;

class TemplateServiceImplTest {
    /**
     * Holds zh_CN and en_US texts for keys a and b; the empty en_US a is what apply can fill, and
     * the apostrophe in b checks quoting in the built SQL.
     */
    private static final String JSON_DESC = "{\"zh_CN\":{\"a\":\"甲\",\"b\":\"it's 乙\"},\"en_US\":{\"a\":\"\",\"b\":\"B old\"}}";

    private final ITemplateTransService service = ServiceFactory.getService(ITemplateTransService.class);

    @BeforeEach
    void world() {
        JSONArray templates = new JSONArray();
        // Only entry 12 has an importprop, "number"; entry 15 repeats 长 1001 times.
        templates.add(template(1, true, entry(11, "number", null, "编码"), entry(12, "unit", "number", "单位"),
                entry(13, "name", null, JSON_DESC), entry(14, "x", null, ""), entry(15, "y", null, "长".repeat(1001))));
        templates.add(template(2, false, entry(21, "z", null, "{\"zh_CN\":{}}")));
        World.load(new JSONObject().fluentPut("data", new JSONObject().fluentPut("bos_importtemplate", templates)));
    }

    private static JSONObject template(long id, boolean preset, JSONObject... entries) {
        return new JSONObject().fluentPut("id", id).fluentPut("ispreset", preset).fluentPut("treeentryentity", new JSONArray(List.of(entries)));
    }

    private static JSONObject entry(long id, String number, String importProp, String description) {
        return new JSONObject().fluentPut("id", id).fluentPut("entitynumber", number).fluentPut("importprop", importProp)
                .fluentPut("entitydescription", description);
    }

    private static Map<Long, String> descriptions() {
        // A TreeMap orders descriptions by entry id; the query returns one flattened row per tree
        // entry.
        Map<Long, String> map = new TreeMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_importtemplate", "treeentryentity.id,treeentryentity.entitydescription", null)) {
            map.put(row.getLong("treeentryentity.id"), row.getString("treeentryentity.entitydescription"));
        }
        return map;
    }

    private static List<String> codesAndStatus(List<? extends ExecuteFileResult> results) {
        List<String> list = new ArrayList<>();
        // A result without a failure message gives "code:status", for example "11:0000"; one with
        // a message gives "99:9999:can not find resource".
        results.forEach(r -> list.add(r.getFileCode() + ":" + r.getStatus() + (r.getFailMsg() == null ? "" : ":" + r.getFailMsg())));
        return list;
    }

    private List<ExtractFileResult> extract(String diff, Map<String, String> fileVer) {
        ExtractProcessParam param = new ExtractProcessParam();
        param.setLangs(List.of("zh_CN", "en_US"));
        param.setDiff(diff);
        // fileVer maps file codes to version strings; the tests use it with diff "Y" to ask only
        // for changed entries.
        param.setFileVer(fileVer);
        return service.extractProcess(param);
    }

    @Test
    void extractTakesPresetDescriptionsAllOrThoseChangedSinceTheGivenVersions() {
        List<ExtractFileResult> all = extract("N", null);
        // Only entries of preset template 1 come back, and of those only 11, 12 and 13; the empty
        // 14, the 1001-character 15 and template 2's 21 are expected to be absent.
        assertEquals(List.of("11:0000", "12:0000", "13:0000"), codesAndStatus(all));
        Map<String, Map<String, String>> words = new HashMap<>();
        // Index 2 is entry 13, the JSON description; the words are collected by key to compare
        // them with JSON_DESC.
        all.get(2).getExtractFileEntity().getExtractWordEntities().forEach(w -> words.put(w.getWordKey(), w.getLangText()));
        // The empty en_US text of a is left out, while the other three texts are carried over.
        assertEquals(Map.of("a", Map.of("zh_CN", "甲"), "b", Map.of("zh_CN", "it's 乙", "en_US", "B old")), words);
        // The file version is the MD5 hex of the stored description string.
        assertEquals(DigestUtils.md5Hex(JSON_DESC), all.get(2).getExtractFileEntity().getFileVersion());

        // Entry 11's version equals the MD5 of its text 编码, so it is skipped; 12's "old" does not
        // match, so it is extracted; 13 is not in the map and is not returned either.
        assertEquals(List.of("12:0000"), codesAndStatus(extract("Y", Map.of("11", DigestUtils.md5Hex("编码"), "12", "old"))));
        // A parameter with no langs gives a single result with a null code, status 9999 and a
        // message.
        assertEquals(List.of("null:9999:参数langs为空。"), codesAndStatus(service.extractProcess(new ExtractProcessParam())));
    }

    private List<ApplyFileResult> apply(String transFileVersion, String... fileWords) {
        List<ApplyFileEntity> files = new ArrayList<>();
        for (String fileWord : fileWords) {
            // Each argument reads "code=key=text=key=text…", so "13=a=A=b=B new" becomes file 13
            // with the en_US words a→A and b→B new.
            String[] parts = fileWord.split("=");
            ApplyFileEntity file = new ApplyFileEntity();
            file.setFileCode(parts[0]);
            file.setTransFileVersion(transFileVersion);
            List<ApplyWordEntity> words = new ArrayList<>();
            for (int i = 1; i < parts.length; i += 2) {
                ApplyWordEntity word = new ApplyWordEntity();
                word.setLang("en_US");
                word.setWordKey(parts[i]);
                word.setLangText(parts[i + 1]);
                words.add(word);
            }
            file.setApplyWordEntities(words);
            files.add(file);
        }
        ApplyProcessParam param = new ApplyProcessParam();
        param.setLang("en_US");
        param.setApplyFileEntities(files);
        return service.applyProcess(param);
    }

    @Test
    void applyFillsEmptyWordsAndTurnsPlainTextIntoJsonThroughTheGivenSql() {
        // Code 99 matches no entry and fails; "abc" yields no result at all in the expected list.
        List<ApplyFileResult> results = apply(null, "11=11=Code", "12=12=Unit", "13=a=A=b=B new", "99=k=v", "abc=k=v");
        assertEquals(List.of("11:0000", "12:0000", "13:0000", "99:9999:can not find resource"), codesAndStatus(results));
        Map<Long, String> stored = descriptions();
        // Entry 11's plain text becomes JSON keyed by its entity number: the old text 编码 is kept
        // under zh_CN and the applied Code goes under en_US, even though the word key was "11".
        assertEquals(JSON.parseObject("{'en_US':{'number':'Code'},'zh_CN':{'number':'编码'}}"), JSON.parseObject(stored.get(11L)));
        // Entry 12, whose importprop is number, gets each text under the keys number, name and id
        // in both languages.
        assertEquals(JSON.parseObject("{'en_US':{'number':'Unit','name':'Unit','id':'Unit'},'zh_CN':{'number':'单位','name':'单位','id':'单位'}}"),
                JSON.parseObject(stored.get(12L)));
        // an empty translation is filled, an existing one is kept
        assertEquals(JSON.parseObject("{'zh_CN':{'a':'甲','b':\"it's 乙\"},'en_US':{'a':'A','b':'B old'}}"), JSON.parseObject(stored.get(13L)));

        String current = stored.get(13L);
        // Applying again with a transFileVersion equal to the MD5 of the stored text is rejected
        // as "same content".
        assertEquals(List.of("13:9999:same content"), codesAndStatus(apply(DigestUtils.md5Hex(current), "13=a=again")));
        // The rejected apply leaves the stored description unchanged.
        assertEquals(current, descriptions().get(13L));
    }

    @Test
    void buildScriptsTheJsonDescriptionsOfPresetTemplates() {
        BuildProcessParam param = new BuildProcessParam();
        // A build without lang gives a single 9999 result with a null code.
        assertEquals(List.of("null:9999:参数lang为空。"), codesAndStatus(service.buildProcess(param)));
        param.setLang("en_US");
        List<BuildFileResult> results = service.buildProcess(param);
        assertEquals(List.of("all_data:0000"), codesAndStatus(results));
        assertEquals("/InitData/sys", results.get(0).getBuildFileEntity().getPackagePath());
        assertTrue(results.get(0).getBuildFileEntity().getName().matches("update_imptemplate\\d{8}\\.sql"));
        // Only entry 13, the JSON description of the preset template, is scripted, and its single
        // quotes are doubled. The where clause limits the update to that entry id and to rows
        // whose description does not begin with {".
        assertEquals("update T_BAS_IMPORTTEMPLATEENTRY set fdescription = '" + JSON_DESC.replace("'", "''")
                + "' where fentryid = 13 and fdescription not like ('{\"%');\n", results.get(0).getBuildFileEntity().getContent());
    }
}
