package kd.bos.example.jobs;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.SubEntryType;
import kd.bos.example.Runner;
import kd.bos.example.World;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;

/**
 * The operation-parameter form of ExportEntryByTemplate (bos_exportentrytpl_param). The designer opens it for the
 * operation exportEntryTemplate.operation (op=) of the bill exportEntryTemplate.form with the custom params MetaContext
 * (the bill's elements: the bill, its entries and sub-entries with their type, key and caption), Parameter (the
 * operation's saved parameters) and OpType. Prints what the form sent and the values it shows.
 */
public class EntryTemplateParamJob implements Runner.Job {

    @Override
    public void run(World world, Map<String, String> options, PrintStream out) {
        String form = world.object("exportEntryTemplate").getString("form");
        String operation = options.getOrDefault("op", world.object("exportEntryTemplate").getString("operation"));
        JSONObject meta = EntityMetadataCache.definition(form).getJSONObject("operations").getJSONObject(operation);
        List<Map<String, Object>> elements = new ArrayList<>();
        for (EntityType entity : EntityMetadataCache.getDataEntityType(form).getAllEntities().values()) {
            Map<String, Object> element = new HashMap<>();
            element.put("_Type_", entity instanceof SubEntryType ? "SubEntryEntity" : entity instanceof EntryType ? "EntryEntity" : "BillEntity");
            element.put("Id", entity.getName());
            element.put("Name", entity.getDisplayName().getLocaleValue());
            elements.add(element);
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_exportentrytpl_param");
        parameter.setCustomParam("MetaContext", List.of(elements));
        parameter.setCustomParam("Parameter", new HashMap<>(meta.getJSONObject("parameter")));
        parameter.setCustomParam("OpType", meta.getString("type"));
        out.println("operation " + operation + " of " + form + ", parameter " + meta.getJSONObject("parameter"));
        int printed = SessionManager.getCurrent().getActions().size();
        IFormView view = SessionManager.getCurrent().show(parameter);
        Runner.printActions(out, printed);
        out.println("operateparam = " + view.getModel().getValue("operateparam") + ", segregated = " + view.getModel().getValue("segregated"));
    }
}
