/*
 * Checks the export layout that MetadataService.getExportWriter builds for demo_order from
 * example/template-layout.json. It covers three cases: no template, an export template, and a
 * template whose listener class cannot be created. world parses the file with ordered keys, and
 * each test loads it before calling layout. layout keeps only the first ExportWriterFormat of the
 * returned JSON array; the entry layouts hang off its next list.
 */
package kd.bos.service.metadata;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.example.World;
import kd.bos.exception.KDBizException;
import kd.bos.service.ServiceFactory;
import kd.bos.service.metadata.export.ExportWriterFormat;

class ExportWriterBuilderTest {
    private static JSONObject world() throws Exception {
        // OrderedField keeps JSON object keys in file order instead of hash order, because these
        // layouts depend on the order of fields.
        return JSON.parseObject(Files.readString(Path.of("example/template-layout.json"), StandardCharsets.UTF_8), Feature.OrderedField);
    }

    /** The layout as the export task reads it. */
    private static ExportWriterFormat layout(long templateId) {
        String json = ServiceFactory.getService(MetadataService.class).getExportWriter("demo_order", templateId, null, null);
        return JSON.parseArray(json, ExportWriterFormat.class).get(0);
    }

    @Test
    void withoutTemplateImportableFieldsOfEntriesAndEnabledLanguages() throws Exception {
        World.load(world());
        // Template id 0 asks for the layout without any template.
        ExportWriterFormat root = layout(0);
        assertEquals(List.of("id", "billno", "billdate", "customer", "relatedcustomers", "remark", "status", "channels",
                "srcorder", "isurgent", "amount", "contract"), root.fields);
        // zh_TW is switched off by the entity's saved language setting
        assertEquals(List.of("remark.zh_CN", "remark.en_US"), root.flexColumn.get("remark"));
        // The reference srcorder expands to its billno column, displayed as 源订单.单据编号.
        assertEquals(List.of("srcorder.billno"), root.flexColumn.get("srcorder"));
        assertEquals(List.of("源订单.单据编号"), root.flexColumnDisplay.get("srcorder"));
        ExportWriterFormat entry = root.next.get(0);
        // The root has one entry, displayed as *订单明细 and starting at column 15; its sub-entry 批次
        // starts at column 21.
        assertEquals(List.of("*订单明细", 15, "批次", 21, 1), List.of(entry.displayName, entry.col, entry.next.get(0).displayName,
                entry.next.get(0).col, root.next.size()));
        // The layout for id -1 includes internalcode, which the id 0 field list does not contain.
        assertTrue(layout(-1).fields.contains("internalcode"));
    }

    @Test
    void exportTemplateColumnsWithEntrySeqAndFormats() throws Exception {
        World.load(world());
        ExportWriterFormat root = layout(2002);
        // Template 2002 is loaded as an export template.
        assertTrue(root.getForExport());
        assertEquals(List.of("billno", "billdate", "customer", "internalcode", "amount"), root.fields);
        Map<String, Object> customer = root.properties.get("customer");
        // Customer's localized name gets a language suffix only in DataKey (name.zh_CN), while
        // ImportProp keeps name; billdate takes the format yyyy/MM/dd.
        assertEquals(List.of(List.of("name", "number"), List.of("name.zh_CN", "number"), "yyyy/MM/dd"),
                List.of(customer.get("ImportProp"), customer.get("DataKey"), root.properties.get("billdate").get("InputFormat")));
        // The entry's columns begin with its sequence field, entryentity.seq, followed by the
        // template's own columns.
        assertEquals(List.of("entryentity.seq", "material", "price"), root.next.get(0).fields);
        assertFalse(root.next.get(0).isAttachPanel());
    }

    @Test
    void listenerThatCannotBeCreatedNamesTheObjectAndTemplate() throws Exception {
        JSONObject world = world();
        // The first template row, which the test then requests as 2001, gets an enabled listener
        // whose class does not exist.
        world.getJSONObject("data").getJSONArray("bos_importtemplate").getJSONObject(0)
                .put("plugin", "[{\"className\": \"no.such.Listener\", \"enabled\": true}]");
        World.load(world);
        KDBizException e = assertThrows(KDBizException.class, () -> layout(2001));
        // The exception message has to name both the object demo_order and the template number
        // IMP-ORDER; the message is also passed as the failure text.
        assertTrue(e.getMessage().contains("demo_order") && e.getMessage().contains("IMP-ORDER"), e.getMessage());
    }
}
