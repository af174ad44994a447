// Stand-in for the platform: the open views of the session by page id, and the record of what they sent to the user.
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListView;

public class SessionManager {

    /** One thing a view sent to the user: a shown form, a notification, a confirm, a download... */
    public record Action(String pageId, String formId, String name, Object value) {
    }

    private static final SessionManager CURRENT = new SessionManager();

    private final Map<String, IFormView> views = new LinkedHashMap<>();
    private final List<Action> actions = new ArrayList<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public synchronized IFormView getView(String pageId) {
        return views.get(pageId);
    }

    /** Host side: opens a form as a user would, firing its plugins' events; returns its view. */
    public IFormView show(FormShowParameter parameter) {
        if (parameter.getPageId() == null) {
            parameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        FormConfig config = FormMetadataCache.getFormConfig(parameter.getFormId());
        JSONObject form = FormMetadataCache.definition(parameter.getFormId());
        boolean treeList = form != null && form.getBooleanValue("treeList");
        FormView view = parameter instanceof ListShowParameter
                ? treeList ? new TreeListView((ListShowParameter) parameter, config) : new ListView((ListShowParameter) parameter, config)
                : parameter instanceof BillShowParameter ? new BillView((BillShowParameter) parameter, config)
                : new FormView(parameter, config);
        synchronized (this) {
            views.put(parameter.getPageId(), view);
        }
        view.open();
        return view;
    }

    public synchronized void remove(String pageId) {
        views.remove(pageId);
    }

    public synchronized void record(IFormView view, String name, Object value) {
        actions.add(new Action(view.getPageId(), view.getFormShowParameter().getFormId(), name, value));
    }

    /** Host side: everything recorded so far, in order. */
    public synchronized List<Action> getActions() {
        return new ArrayList<>(actions);
    }
}
